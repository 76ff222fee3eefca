/*
 * Describes a file upload. The target url and the local File go out with the request, and the
 * server's reply comes back in data, whose one value is the new user image address.
 */
package com.tallatix.android.model.json;

import java.io.File;

/**
 * 文件上传：上传地址、本地文件与服务器应答
 */
public class FileUploadBean extends BaseBeen {

    private String url;

    /** 只在本地使用，不参与 JSON */
    private transient File file;

    private Data data;

    /**
     * The no-argument constructor leaves url null until setUrl is called.
     */
    public FileUploadBean() {
    }

    public FileUploadBean(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        /** 上传头像后的头像地址 */
        private String userImage;

        public String getUserImage() {
            return userImage;
        }
    }
}
