/*
 * Immutable entry for the home screen's recent list, holding title, date and status text plus one
 * of two sources for its picture: a material path or a fixed image resource. Each constructor sets
 * exactly one of them, leaving filePath null or thumbnailResId 0.
 */
package com.prilara.app.ui.home.models;

/**
 * 最近素材条目：标题、日期、状态，以及文件路径或占位图
 */
public class RecentItem {

    private final String title;
    private final String date;
    private final String status;
    private final String filePath;
    private final int thumbnailResId;

    /**
     * 对应一个素材路径（本地路径、content:// 或链接）的条目，无占位图。
     */
    public RecentItem(String title, String date, String status, String filePath) {
        this.title = title;
        this.date = date;
        this.status = status;
        this.filePath = filePath;
        this.thumbnailResId = 0;
    }

    /**
     * 无路径的占位条目，显示给定的图片资源。
     */
    public RecentItem(String title, String date, String status, int thumbnailResId) {
        this.title = title;
        this.date = date;
        this.status = status;
        this.filePath = null;
        this.thumbnailResId = thumbnailResId;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * 0 表示没有指定图片。
     */
    public int getThumbnailResId() {
        return thumbnailResId;
    }
}
