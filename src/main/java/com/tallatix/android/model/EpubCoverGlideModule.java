/*
 * Plugs epub cover loading into Glide: once the module is registered, any EpubFileModel given to
 * Glide is turned into an image stream through EpubFileModel.Factory.
 */
package com.tallatix.android.model;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * 向 Glide 注册 EpubFileModel 的封面 Loader。需在 AndroidManifest 中以
 * meta-data（value 为 GlideModule）声明。
 */
public class EpubCoverGlideModule implements GlideModule {

    /**
     * Left empty so Glide keeps its default builder settings.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(EpubFileModel.class, InputStream.class, new EpubFileModel.Factory());
    }
}
