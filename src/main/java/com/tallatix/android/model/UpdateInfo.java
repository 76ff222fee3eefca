/*
 * Update-check response parsed only through Deserializer, which @JsonAdapter ties to the class for
 * every Gson parse of UpdateInfo. Each parse fills a new instance and also overwrites the static
 * src and MD5. getSrc and getMD5 therefore return the values from the most recent parse, not those
 * of any one object. This shared state is not synchronized.
 */
package com.tallatix.android.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * 版本更新信息。安装包地址与 MD5 为静态值：每次解析更新应答时记下最近一次检查得到的安装包。
 */
@JsonAdapter(UpdateInfo.Deserializer.class)
public class UpdateInfo {

    /**
     * Never null: the deserializer stores "" for a missing or null value.
     */
    private static String src = "";

    private static String MD5 = "";

    private ResponseInfo responseInfo;

    private String updateVersion;

    private String updateInfo;

    private boolean forceUpdate;

    public static String getSrc() {
        return src;
    }

    public static String getMD5() {
        return MD5;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    static class Deserializer implements JsonDeserializer<UpdateInfo> {

        @Override
        public UpdateInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Input that is not an object yields null and leaves src and MD5 unchanged.
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            JsonObject object = json.getAsJsonObject();
            UpdateInfo info = new UpdateInfo();
            // Delegates to the context, so ResponseInfo is handled by Gson's default mapping.
            info.responseInfo = context.deserialize(object.get("responseInfo"), ResponseInfo.class);
            info.updateVersion = text(object, "updateVersion");
            info.updateInfo = text(object, "updateInfo");
            // True only when the key is present, not null and true; a missing key leaves false.
            info.forceUpdate = object.has("forceUpdate") && !object.get("forceUpdate").isJsonNull()
                    && object.get("forceUpdate").getAsBoolean();
            String newSrc = text(object, "src");
            String newMd5 = text(object, "MD5");
            // Replaced on every parse of an object, so a response without src resets it to "".
            src = newSrc == null ? "" : newSrc;
            MD5 = newMd5 == null ? "" : newMd5;
            return info;
        }

        private static String text(JsonObject object, String name) {
            JsonElement e = object.get(name);
            // Missing keys and JSON null both give null; getAsString also accepts numbers and
            // booleans, so 3 becomes "3".
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }
}
