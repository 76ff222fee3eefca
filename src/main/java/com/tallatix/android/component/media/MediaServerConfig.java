/*
 * Reads the media server address from preferences on every call and returns "" when none has been
 * saved; nothing here writes it.
 */
package com.tallatix.android.component.media;

import com.tallatix.android.common.util.PrefUtil;

/**
 * 图片等媒体文件的服务器地址，由服务器配置下发后保存；未配置时为空
 */
public class MediaServerConfig {
    private static final String KEY_MEDIA_SERVER = "media_server_address";
    private static final MediaServerConfig INSTANCE = new MediaServerConfig();

    private MediaServerConfig() {
    }

    public static MediaServerConfig getInstance() {
        return INSTANCE;
    }

    public String getMediaServer() {
        return PrefUtil.getString(KEY_MEDIA_SERVER, "");
    }
}
