/*
 * Fetches the font list from the server and hands the result to a CategoryListCallback. load
 * builds a request through SessionDialogHelper, creates the FontListApi service and enqueues
 * getFontList; the ApiCallback then reports a non-null result with onLoadSuccess. A null result
 * and a failed request both reach onLoadError with the same code, -1, so the listener can't tell
 * them apart.
 */
package com.tallatix.android.view.reader.font;

import com.tallatix.android.common.download.ApiCallback;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.network.download.api.FontListApi;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.SettingFontListBean;
import com.tallatix.android.view.bookstore.callback.CategoryListCallback;

import retrofit2.Response;

public class FontListLoader extends BaseBeen {
    private CategoryListCallback listener;

    /**
     * The listener is used on every result without a null check, so it must not be null.
     */
    public FontListLoader(CategoryListCallback listener) {
        this.listener = listener;
    }

    public void load() {
        // The call is asynchronous: load returns at once and the listener is called later from the
        // callback.
        new SessionDialogHelper().buildRequest((BaseBeen) null).create(FontListApi.class).getFontList().enqueue(new ApiCallback<SettingFontListBean>() {
            @Override
            public void onSuccess(RetrofitResult<SettingFontListBean> retrofitResult) {
                SettingFontListBean data = retrofitResult.getData();
                if (data != null) {
                    listener.onLoadSuccess(data);
                } else {
                    listener.onLoadError(-1);
                }
            }

            @Override
            public void onError(Throwable e, Response<RetrofitResult<SettingFontListBean>> response) {
                listener.onLoadError(-1);
            }
        });
    }
}
