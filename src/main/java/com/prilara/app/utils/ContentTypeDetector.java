package com.prilara.app.utils;

import java.util.Locale;

/**
 * 素材内容类型的显示名称。
 */
public class ContentTypeDetector {

    private ContentTypeDetector() {}

    /**
     * 内容类型（"video"/"audio"/"image"/"text"）对应的中文名称；其他值或 null 显示为“文件”。
     */
    public static String getContentTypeDisplayName(String contentType) {
        String type = contentType == null ? "" : contentType.trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "video":
                return "视频";
            case "audio":
                return "音频";
            case "image":
                return "图片";
            case "text":
                return "文本";
            default:
                return "文件";
        }
    }
}
