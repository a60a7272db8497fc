/*
 * A plain holder for one history entry; Gson reads and writes its public fields by name when
 * SummaryStore saves the list.
 */
package com.prilara.app.data;

/**
 * 摘要/转录历史记录
 */
public class SummaryRecord {
    public String id;
    public String fileName;
    public String filePath;
    public long createdAt;
    public String summary;
    public String shortSummary;
    public String transcription;
    public String txtPath;
    public String srtPath;
}
