/*
 * Mutable holder of a shelf folder's id and name.
 */
package com.tallatix.android.model;

/**
 * 书架文件夹记录，folderId 为 0 的是书架根目录
 */
public class FolderInfo {

    private int folderId;

    /**
     * Starts as "" rather than null, though the constructor and setter accept null.
     */
    private String folderName = "";

    public FolderInfo() {
    }

    public FolderInfo(int folderId, String folderName) {
        this.folderId = folderId;
        this.folderName = folderName;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
}
