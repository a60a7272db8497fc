package com.prilara.app.model;

/**
 * PC 端单个驱动器的空间信息（来自 PC 的磁盘空间回复）。
 */
public class DriveInfo {

    /** 盘符，例如 "C"；未知时为 null */
    public String letter;
    /** 总容量（字节） */
    public long totalBytes;
    /** 空闲空间（字节） */
    public long freeBytes;

    public DriveInfo() {
    }

    public DriveInfo(String letter, long totalBytes, long freeBytes) {
        this.letter = letter;
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;
    }
}
