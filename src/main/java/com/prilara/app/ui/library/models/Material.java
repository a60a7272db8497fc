/*
 * Mutable record of one media material. Identity and file facts (id, title, date, duration, tag,
 * content type, path, size and placeholder image) are fixed at construction. Thumbnail path,
 * summary, transcription, category tag and processing phase start null and are filled in later
 * through setters. The has helpers let display code treat empty text as absent.
 */
package com.prilara.app.ui.library.models;

/**
 * 素材：本地或 PC 上的一个视频/音频文件，以及它的转录、摘要和处理状态。
 */
public class Material {
    private final int id;
    private final String title;
    private final String date;
    private final String duration;
    private final String tag;
    private final int thumbnailResId;
    /**
     * status is the only constructor value that can change later, through setStatus.
     */
    private String status;
    private final String contentType;
    private final String filePath;
    private final long fileSize;
    /**
     * Null until it is set. It is separate from thumbnailResId, the image resource given to the
     * constructor.
     */
    private String thumbnailPath;
    private String summary;
    private String transcription;
    private String categoryTag;
    private String processingPhase;

    public Material(int id, String title, String date, String duration, String tag, int thumbnailResId,
                    String status, String contentType, String filePath, long fileSize) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.duration = duration;
        this.tag = tag;
        this.thumbnailResId = thumbnailResId;
        this.status = status;
        this.contentType = contentType;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getDate() { return date; }
    public String getDuration() { return duration; }
    public String getTag() { return tag; }
    public int getThumbnailResId() { return thumbnailResId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getContentType() { return contentType; }
    public String getFilePath() { return filePath; }
    public long getFileSize() { return fileSize; }
    public String getThumbnailPath() { return thumbnailPath; }
    public void setThumbnailPath(String thumbnailPath) { this.thumbnailPath = thumbnailPath; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getTranscription() { return transcription; }
    public void setTranscription(String transcription) { this.transcription = transcription; }
    public String getCategoryTag() { return categoryTag; }
    public void setCategoryTag(String categoryTag) { this.categoryTag = categoryTag; }
    public String getProcessingPhase() { return processingPhase; }
    public void setProcessingPhase(String processingPhase) { this.processingPhase = processingPhase; }

    /**
     * Whitespace-only text counts as absent: both "  " and null return false.
     */
    public boolean hasTranscription() { return transcription != null && !transcription.trim().isEmpty(); }
    public boolean hasSummary() { return summary != null && !summary.trim().isEmpty(); }
    /**
     * Unlike the two checks above, no trim is applied, so a status of " " counts as present.
     */
    public boolean hasStatus() { return status != null && !status.isEmpty(); }
}
