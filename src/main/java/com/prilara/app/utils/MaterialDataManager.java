package com.prilara.app.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 素材数据管理工具
 * 负责管理转录和摘要数据的缓存
 * 使用基于文件路径的映射确保数据正确显示
 */
public class MaterialDataManager {
    
    private static final String TAG = "MaterialDataManager";
    /**
     * The file name and the five entry names under which the maps are stored. If one of them is
     * renamed, data already stored under the old name is no longer read, and the next save
     * overwrites it under the new name.
     */
    private static final String PREFS_NAME = "material_data";
    private static final String KEY_TRANSCRIPTIONS = "transcriptions";
    private static final String KEY_SUMMARIES = "summaries";
    private static final String KEY_MATERIAL_METADATA = "material_metadata";
    private static final String KEY_CHAPTERS = "chapters";
    private static final String KEY_POLISH = "polish";

    /**
     * The caches are shared by all instances, so a save by one instance keeps what another saved.
     * They are plain HashMaps and nothing in this class synchronizes them.
     */
    private static Map<String, String> transcriptionCache = new HashMap<>();
    private static Map<String, String> summaryCache = new HashMap<>();
    private static Map<String, MaterialMetadata> metadataCache = new HashMap<>();
    private static Map<String, java.util.List<Chapter>> chapterCache = new HashMap<>();
    private static Map<String, String> polishCache = new HashMap<>();
    /**
     * The preferences object the static maps were last loaded from. The constructor compares it by
     * reference, so when the platform hands back the same object for the same file name, later
     * instances reuse the maps instead of reloading and replacing them.
     */
    private static SharedPreferences loadedFrom;
    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson;

    // 生成稳定的文件ID：基于MediaStore ID或文件名哈希
    public String generateStableId(String location) {
        try {
            if (location == null || location.trim().isEmpty()) return null;
            
            // 如果是 URI，尝试获取持久化 ID
            if (location.startsWith("content://")) {
                // 尝试从 URI 获取持久化 ID
                try {
                    Uri uri = Uri.parse(location);
                    String id = uri.getLastPathSegment();
                    // getLastPathSegment returns the decoded segment, so a document URI ending in
                    // a segment such as "video:12" fails this digits-only test and falls through
                    // to the query below.
                    if (id != null && id.matches("\\d+")) {
                        return id;
                    }
                } catch (Throwable ignore) {}
                
                // 如果无法获取 ID，使用 URI 查询获取持久化 ID
                try {
                    Uri uri = Uri.parse(location);
                    String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
                    // A provider that has no _ID column makes getColumnIndexOrThrow throw. That
                    // exception is swallowed, and the name-based lookup runs instead.
                    try (android.database.Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                            String id = String.valueOf(cursor.getLong(idIndex));
                            if (id != null) return id;
                        }
                    }
                } catch (Throwable ignore) {}
            }
            
            // 如果无法获取 MediaStore ID，基于文件名生成稳定ID
            String fileName = safeName(location);
            if (fileName != null) {
                // 尝试从 MediaStore 查找相同文件名的记录
                String stableId = queryIdByDisplayName(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileName);
                if (stableId == null) {
                    stableId = queryIdByDisplayName(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fileName);
                }
                if (stableId != null) return stableId;
            }
            
            // 最后使用文件名SHA1生成稳定ID
            String nameForId = fileName != null ? fileName : location;
            // Locale.ROOT keeps lower-casing independent of the device language. Otherwise, for
            // example, a Turkish locale would map "I" differently and change the id.
            return sha1(nameForId.trim().toLowerCase(java.util.Locale.ROOT));
        } catch (Throwable ignore) {}
        return null;
    }

    // 基于路径字符串生成稳定的标识符
    public String generateNameStableId(String location) {
        // No MediaStore lookup is done here, so the same text always yields the same 40-character
        // id. For example, " Clip.mp4 " and "clip.mp4" produce the same id.
        if (location == null) return null;
        String normalized = location.trim().toLowerCase(java.util.Locale.ROOT);
        // 使用SHA1生成短ID，避免过长的key
        return sha1(normalized);
    }

    private String sha1(String input) {
        // Returns 40 lowercase hex characters, two for each of the 20 digest bytes.
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] bytes = input.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            byte[] digest = md.digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // With %02x a byte is printed as its unsigned value in two hex digits; for
                // example, -1 prints as "ff" and 10 prints as "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Throwable e) {
            // If SHA-1 is unavailable, the decimal String.hashCode is used instead. It is shorter,
            // can be negative, and is far more likely to collide than the digest.
            return String.valueOf(input.hashCode());
        }
    }

    private String queryIdByDisplayName(Uri uri, String displayName) {
        // Returns the _ID of the newest row (by DATE_ADDED) whose DISPLAY_NAME equals the argument
        // exactly. It returns null when there is no row or on any error, and the finally block
        // closes the cursor on every path.
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
            String[] selectionArgs = {displayName};
            String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";
            
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                return String.valueOf(cursor.getLong(idIndex));
            }
        } catch (Throwable ignore) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignore) {}
            }
        }
        return null;
    }

    // 以稳定ID镜像缓存（与路径键同时存在）
    public void mirrorTranscriptionToId(String stableId, String text) {
        if (stableId == null || text == null) return;
        String key = "id://" + stableId;
        transcriptionCache.put(key, text);
        MaterialMetadata meta = metadataCache.get(key);
        if (meta == null) meta = new MaterialMetadata();
        meta.filePath = key;
        meta.hasTranscription = true;
        meta.lastModified = System.currentTimeMillis();
        metadataCache.put(key, meta);
        // saveCaches serialises all five maps on every call, so each mirror write costs one full
        // rewrite of the stored data.
        saveCaches();
    }

    public void mirrorSummaryToId(String stableId, String text) {
        // Same as mirrorTranscriptionToId but for the summary map. It sets hasSummary and leaves
        // hasTranscription unchanged.
        if (stableId == null || text == null) return;
        String key = "id://" + stableId;
        summaryCache.put(key, text);
        MaterialMetadata meta = metadataCache.get(key);
        if (meta == null) meta = new MaterialMetadata();
        meta.filePath = key;
        meta.hasSummary = true;
        meta.lastModified = System.currentTimeMillis();
        metadataCache.put(key, meta);
        saveCaches();
    }

    public String getTranscriptionById(String stableId) {
        if (stableId == null) return null;
        return transcriptionCache.get("id://" + stableId);
    }

    public String getSummaryById(String stableId) {
        if (stableId == null) return null;
        return summaryCache.get("id://" + stableId);
    }

    // 在 MediaStore 中查找相同文件名的记录并镜像到所有相关键
    public void mirrorTranscriptionIdToMediaStoreByName(String fileName, String text) {
        if (fileName == null || text == null) return;
        try {
            Uri[] uris = {MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI};
            for (Uri uri : uris) {
                try (android.database.Cursor cursor = context.getContentResolver().query(
                        uri,
                        new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                        MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                        new String[]{fileName},
                        null)) {
                    if (cursor != null) {
                        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                        while (cursor.moveToNext()) {
                            String id = String.valueOf(cursor.getLong(idIndex));
                            mirrorTranscriptionToId(id, text);
                        }
                    }
                }
            }
        } catch (Throwable ignore) {}
    }

    public void mirrorSummaryIdToMediaStoreByName(String fileName, String text) {
        // The summary counterpart of mirrorTranscriptionIdToMediaStoreByName, with the same search
        // order, one save per match and the same silent stop on error.
        if (fileName == null || text == null) return;
        try {
            Uri[] uris = {MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI};
            for (Uri uri : uris) {
                try (android.database.Cursor cursor = context.getContentResolver().query(
                        uri,
                        new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                        MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                        new String[]{fileName},
                        null)) {
                    if (cursor != null) {
                        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                        while (cursor.moveToNext()) {
                            String id = String.valueOf(cursor.getLong(idIndex));
                            mirrorSummaryToId(id, text);
                        }
                    }
                }
            }
        } catch (Throwable ignore) {}
    }

    // 在相册（MediaStore）中查找同名媒体，并镜像文本结果到对应 content://id 的 key
    public void mirrorTranscriptionToMediaStoreByName(String fileName, String text) {
        if (fileName == null || text == null) return;
        try {
            // 查询视频
            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] proj = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
            String sel = MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
            String[] args = new String[]{fileName};
            // Both queries sit inside one outer try, so a failure in the video query also skips
            // the audio query.
            try (android.database.Cursor videoCursor = context.getContentResolver().query(videoUri, proj, sel, args, null)) {
                if (videoCursor != null) {
                    int idCol = videoCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                    while (videoCursor.moveToNext()) {
                        long id = videoCursor.getLong(idCol);
                        String key = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString();
                        mirrorTranscriptionToKey(key, text);
                    }
                }
            }
            // 也查询音频
            Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            try (android.database.Cursor audioCursor = context.getContentResolver().query(audioUri, proj, sel, args, null)) {
                if (audioCursor != null) {
                    int idCol = audioCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                    while (audioCursor.moveToNext()) {
                        long id = audioCursor.getLong(idCol);
                        String key = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString();
                        mirrorTranscriptionToKey(key, text);
                    }
                }
            }
        } catch (Throwable ignore) {}
    }

    public void mirrorSummaryToMediaStoreByName(String fileName, String text) {
        if (fileName == null || text == null) return;
        try {
            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] proj = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
            String sel = MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
            String[] args = new String[]{fileName};
            try (android.database.Cursor videoCursor = context.getContentResolver().query(videoUri, proj, sel, args, null)) {
                if (videoCursor != null) {
                    int idCol = videoCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                    while (videoCursor.moveToNext()) {
                        long id = videoCursor.getLong(idCol);
                        String key = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString();
                        mirrorSummaryToKey(key, text);
                    }
                }
            }
            Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            try (android.database.Cursor audioCursor = context.getContentResolver().query(audioUri, proj, sel, args, null)) {
                if (audioCursor != null) {
                    int idCol = audioCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                    while (audioCursor.moveToNext()) {
                        long id = audioCursor.getLong(idCol);
                        String key = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString();
                        mirrorSummaryToKey(key, text);
                    }
                }
            }
        } catch (Throwable ignore) {}
    }
    
    public MaterialDataManager(Context context) {
        // Only the application context is kept, so the manager does not hold the caller's
        // Activity. gson must be assigned before loadCaches, which uses it. loadCaches replaces
        // the field-initialized maps, once per preferences file.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        if (loadedFrom != prefs) { loadCaches(); loadedFrom = prefs; }
    }
    
    /**
     * 加载缓存数据
     */
    private void loadCaches() {
        try {
            // 加载转录数据
            String transcriptionsJson = prefs.getString(KEY_TRANSCRIPTIONS, "{}");
            Type transcriptionType = new TypeToken<Map<String, String>>(){}.getType();
            // fromJsonOrNull yields null for an empty string, a stored "null" or a value that
            // does not parse, so only that map falls back to an empty HashMap.
            transcriptionCache = fromJsonOrNull(transcriptionsJson, transcriptionType);
            if (transcriptionCache == null) {
                transcriptionCache = new HashMap<>();
            }
            
            // 加载摘要数据
            String summariesJson = prefs.getString(KEY_SUMMARIES, "{}");
            Type summaryType = new TypeToken<Map<String, String>>(){}.getType();
            summaryCache = fromJsonOrNull(summariesJson, summaryType);
            if (summaryCache == null) {
                summaryCache = new HashMap<>();
            }
            
            // 加载元数据
            String metadataJson = prefs.getString(KEY_MATERIAL_METADATA, "{}");
            // Gson fills MaterialMetadata's public fields by name. A renamed field therefore loads
            // as its default value, for example 0 or false, until it is saved again.
            Type metadataType = new TypeToken<Map<String, MaterialMetadata>>(){}.getType();
            metadataCache = fromJsonOrNull(metadataJson, metadataType);
            if (metadataCache == null) {
                metadataCache = new HashMap<>();
            }

            // 加载章节时间轴
            String chaptersJson = prefs.getString(KEY_CHAPTERS, "{}");
            // Gson builds List values as ArrayList, so a loaded chapter list accepts the add calls
            // made by addChapter.
            Type chaptersType = new TypeToken<Map<String, java.util.List<Chapter>>>(){}.getType();
            chapterCache = fromJsonOrNull(chaptersJson, chaptersType);
            if (chapterCache == null) {
                chapterCache = new HashMap<>();
            }

            // 加载润色数据
            String polishJson = prefs.getString(KEY_POLISH, "{}");
            Type polishType = new TypeToken<Map<String, String>>(){}.getType();
            polishCache = fromJsonOrNull(polishJson, polishType);
            if (polishCache == null) {
                polishCache = new HashMap<>();
            }
            
            Log.d(TAG, "Loaded caches - Transcriptions: " + transcriptionCache.size() + 
                  ", Summaries: " + summaryCache.size() + ", Metadata: " + metadataCache.size() +
                  ", Chapters: " + chapterCache.size());
                  
        } catch (Exception e) {
            // On any other error the manager still constructs; the maps reset here start empty.
            Log.e(TAG, "Error loading caches", e);
            // 初始化空缓存
            transcriptionCache = new HashMap<>();
            summaryCache = new HashMap<>();
            metadataCache = new HashMap<>();
            chapterCache = new HashMap<>();
        }
    }
    
    private <T> T fromJsonOrNull(String json, Type type) {
        try {
            // T is fixed by the caller's assignment. Malformed JSON makes Gson throw a
            // JsonSyntaxException, which is a RuntimeException and is caught here, so a corrupt
            // entry costs only the map it belongs to.
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error parsing a stored cache", e);
            return null;
        }
    }

    /**
     * 保存缓存数据
     */
    private void saveCaches() {
        // All five maps are serialised in full every time, so the cost of each save grows with the
        // total amount of stored text.
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_TRANSCRIPTIONS, gson.toJson(transcriptionCache));
            editor.putString(KEY_SUMMARIES, gson.toJson(summaryCache));
            editor.putString(KEY_MATERIAL_METADATA, gson.toJson(metadataCache));
            editor.putString(KEY_CHAPTERS, gson.toJson(chapterCache));
            editor.putString(KEY_POLISH, gson.toJson(polishCache));
            // apply() commits to memory at once and writes to disk in the background without
            // reporting failures. The catch below only sees errors raised while building the JSON
            // or the editor.
            editor.apply();
            
            Log.d(TAG, "Saved caches successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error saving caches", e);
        }
    }
    
    /**
     * 生成素材的唯一标识符
     * @param filePath 文件路径
     * @return 唯一标识符
     */
    private String generateMaterialKey(String filePath) {
        // Returns null for null or blank input. A HashMap accepts null as a key, so callers that
        // put or get with the result still run.
        if (filePath == null || filePath.trim().isEmpty()) {
            return null;
        }
        
        try {
            // 如果是 URI，优先获取持久化 ID
            if (filePath.startsWith("content://")) {
                // 尝试从 URI 获取持久化 ID
                try {
                    Uri uri = Uri.parse(filePath);
                    String id = uri.getLastPathSegment();
                    if (id != null && id.matches("\\d+")) {
                        return "id://" + id;
                    }
                } catch (Throwable ignore) {}
                
                // 如果无法获取 ID，使用 URI 查询获取持久化 ID
                try {
                    Uri uri = Uri.parse(filePath);
                    String[] projection = {MediaStore.MediaColumns._ID};
                    try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                            String id = String.valueOf(cursor.getLong(idIndex));
                            if (id != null) return "id://" + id;
                        }
                    }
                } catch (Throwable ignore) {}
            }
            String displayName = safeName(filePath);
            String base = (displayName != null && !displayName.trim().isEmpty()) ? displayName : filePath;
            // 针对 content:// 按显示名（或原始路径）生成带前缀的哈希键
            if (filePath.startsWith("content://")) {
                return sha1("content://" + base.trim().toLowerCase(java.util.Locale.ROOT));
            } else if (filePath.startsWith("file://")) {
                // file:// and plain paths are keyed by the whole path, so same-named files in
                // different folders keep their own data.
                return sha1("file://" + filePath.trim().toLowerCase(java.util.Locale.ROOT));
            } else {
                return sha1("path://" + filePath.trim().toLowerCase(java.util.Locale.ROOT));
            }
        } catch (Throwable ignore) {
            // This fallback hashes the raw path without trimming or lower-casing, so it does not
            // line up with the keys produced above.
            return String.valueOf(filePath.hashCode());
        }
    }
    
    /**
     * 保存转录数据
     * @param filePath 文件路径
     * @param transcription 转录文本
     */
    public void saveTranscription(String filePath, String transcription) {
        // Null arguments return without saving. An empty transcription is stored, but
        // hasTranscription treats blank text as absent.
        if (filePath == null || transcription == null) return;

        String materialKey = generateMaterialKey(filePath);
        transcriptionCache.put(materialKey, transcription);
        
        // 同时按“文件名”作为辅助key缓存一份
        try {
            String displayName = null;
            if (filePath.startsWith("content://")) {
                int slash = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
                if (slash >= 0 && slash + 1 < filePath.length()) {
                    displayName = filePath.substring(slash + 1);
                } else {
                    displayName = filePath;
                }
            } else {
                displayName = new java.io.File(filePath).getName();
            }
            if (displayName != null && !displayName.trim().isEmpty()) {
                String nameKey = "nameonly://" + displayName;
                transcriptionCache.put(nameKey, transcription);
            }
        } catch (Throwable ignore) {}
        
        // 更新或创建元数据
        MaterialMetadata metadata = metadataCache.get(materialKey);
        if (metadata == null) {
            // New metadata stores filePath exactly as passed. The ByFileName methods later derive
            // the name from this value.
            metadata = new MaterialMetadata(filePath, null, 0, null);
        }
        metadata.hasTranscription = true;
        metadata.lastModified = System.currentTimeMillis();
        // Every transcription save replaces the tag with this fixed label, overwriting any tag set
        // earlier through saveMaterialMetadata.
        try { metadata.tag = "已完成"; } catch (Throwable ignore) {}
        metadataCache.put(materialKey, metadata);
        
        saveCaches();
        Log.d(TAG, "Saved transcription for: " + filePath);
    }
    
    /**
     * 保存摘要数据
     * @param filePath 文件路径
     * @param summary 摘要文本
     */
    public void saveSummary(String filePath, String summary) {
        // Unlike saveTranscription, this never creates metadata. If none exists at the key, the
        // summary is stored but hasSummary is not recorded, so getProcessedMaterialPaths does not
        // list the item. The tag is left unchanged.
        if (filePath == null || summary == null) return;
        
        String materialKey = generateMaterialKey(filePath);
        summaryCache.put(materialKey, summary);

        // 同步按“文件名”作为辅助key缓存
        try {
            String displayName = null;
            if (filePath.startsWith("content://")) {
                int slash = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
                if (slash >= 0 && slash + 1 < filePath.length()) {
                    displayName = filePath.substring(slash + 1);
                } else {
                    displayName = filePath;
                }
            } else {
                displayName = new java.io.File(filePath).getName();
            }
            if (displayName != null && !displayName.trim().isEmpty()) {
                String nameKey = "nameonly://" + displayName;
                summaryCache.put(nameKey, summary);
            }
        } catch (Throwable ignore) {}
        
        // 更新元数据
        MaterialMetadata metadata = metadataCache.get(materialKey);
        if (metadata != null) {
            metadata.hasSummary = true;
            metadata.lastModified = System.currentTimeMillis();
        }
        
        saveCaches();
        Log.d(TAG, "Saved summary for: " + filePath);
    }
    
    /**
     * 保存素材元数据
     * @param filePath 文件路径
     * @param fileType 文件类型
     * @param fileSize 文件大小
     * @param tag 标签
     */
    public void saveMaterialMetadata(String filePath, String fileType, long fileSize, String tag) {
        if (filePath == null) return;
        
        String materialKey = generateMaterialKey(filePath);
        // A fresh object replaces contentType, fileSize, tag and lastModified. Only the two result
        // flags and audioPath are carried over from an existing entry, so a tag set by
        // saveTranscription is replaced by the one passed here.
        MaterialMetadata metadata = new MaterialMetadata(filePath, fileType, fileSize, tag);
        
        // 保持现有的转录和摘要状态
        MaterialMetadata existing = metadataCache.get(materialKey);
        if (existing != null) {
            metadata.hasTranscription = existing.hasTranscription;
            metadata.hasSummary = existing.hasSummary;
            // 同步保留音频路径，避免重建元数据时丢失
            metadata.audioPath = existing.audioPath;
        }
        
        metadataCache.put(materialKey, metadata);
        saveCaches();
        Log.d(TAG, "Saved metadata for: " + filePath);
    }
    
    /**
     * 获取转录数据
     * @param filePath 文件路径
     * @return 转录文本，如果没有则返回null
     */
    public String getTranscription(String filePath) {
        // Looks up the exact key only; a path that now resolves to another key returns null.
        // Name-based recovery is left to findTranscriptionByFileName.
        if (filePath == null) return null;
        
        String materialKey = generateMaterialKey(filePath);
        return transcriptionCache.get(materialKey);
    }

    // 通过文件名在所有已处理素材中查找现有的转录结果
    public String findTranscriptionByFileName(String displayName) {
        // Searches in two passes. The first pass checks each metadata entry's file name (found
        // through safeName, which may query the provider) for an exact case-insensitive match or
        // an equal base name without the last extension, and returns the first non-blank
        // transcription stored at that entry's key. With several matches, the winner depends on
        // HashMap iteration order.
        if (displayName == null || displayName.trim().isEmpty()) return null;
        String target = displayName.toLowerCase(java.util.Locale.ROOT);
        // The regex removes the last dot and everything after it: "Clip.MOV" gives "clip",
        // "a.tar.gz" gives "a.tar", and a name with no dot is unchanged. ".mp4" gives an empty
        // base, which equals the base of any other dot-leading name.
        String baseTarget = target.replaceAll("\\.[^.]*$", "");
        // 遍历元数据找到同名的键，再从转录缓存取值
        for (java.util.Map.Entry<String, MaterialMetadata> e : metadataCache.entrySet()) {
            MaterialMetadata md = e.getValue();
            if (md == null || md.filePath == null) continue;
            String fileName = safeName(md.filePath);
            if (fileName == null) continue;
            String name = fileName.toLowerCase(java.util.Locale.ROOT);
            String base = name.replaceAll("\\.[^.]*$", "");
            if (name.equals(target) || base.equals(baseTarget)) {
                String t = transcriptionCache.get(e.getKey());
                if (t != null && !t.trim().isEmpty()) return t;
            }
        }
        // 兜底：直接尝试按“文件名”专用key读取
        for (java.util.Map.Entry<String, String> e : transcriptionCache.entrySet()) {
            String key = e.getKey();
            if (key == null) continue;
            // 优先匹配专用的“仅文件名”key
            if (key.startsWith("nameonly://")) {
                String nameOnly = key.substring("nameonly://".length());
                if (nameOnly != null) {
                    String lowerName = nameOnly.toLowerCase(java.util.Locale.ROOT);
                    String base = lowerName.replaceAll("\\.[^.]*$", "");
                    if (lowerName.equals(target) || base.equals(baseTarget)) {
                        String val = e.getValue();
                        if (val != null && !val.trim().isEmpty()) return val;
                    }
                }
            }
            String name = safeName(key);
            if (name == null) continue;
            String lowerName = name.toLowerCase(java.util.Locale.ROOT);
            String base = lowerName.replaceAll("\\.[^.]*$", "");
            if (lowerName.equals(target) || base.equals(baseTarget)) {
                String val = e.getValue();
                if (val != null && !val.trim().isEmpty()) return val;
            }
        }
        return null;
    }

    // 以精确materialKey镜像转录数据，并更新元数据的lastModified
    public void mirrorTranscriptionToKey(String filePath, String transcription) {
        // Writes under the material key of the given path. Metadata is updated only if it already
        // exists, and unlike saveTranscription no name-only copy is written and the tag is left
        // alone.
        if (filePath == null || transcription == null) return;
        String materialKey = generateMaterialKey(filePath);
        transcriptionCache.put(materialKey, transcription);
        MaterialMetadata meta = metadataCache.get(materialKey);
        if (meta != null) {
            meta.lastModified = System.currentTimeMillis();
            meta.hasTranscription = true;
        }
        saveCaches();
    }

    // 将同名文件在所有已处理素材键下同步写入转录结果
    public void mirrorTranscriptionToAllByFileName(String displayName, String transcription) {
        // Matches metadata entries by file name or base name, in the same way as
        // findTranscriptionByFileName, and mirrors the text to each match's path. Each match
        // causes one full save.
        if (displayName == null || transcription == null) return;
        String target = displayName.toLowerCase(java.util.Locale.ROOT);
        String baseTarget = target.replaceAll("\\.[^.]*$", "");
        for (java.util.Map.Entry<String, MaterialMetadata> e : metadataCache.entrySet()) {
            MaterialMetadata md = e.getValue();
            if (md == null || md.filePath == null) continue;
            String fileName = safeName(md.filePath);
            if (fileName == null) continue;
            String name = fileName.toLowerCase(java.util.Locale.ROOT);
            String base = name.replaceAll("\\.[^.]*$", "");
            if (name.equals(target) || base.equals(baseTarget)) {
                // The callee only puts into transcriptionCache and changes fields of existing
                // metadata objects. Because it never adds or removes metadata entries, this loop
                // over metadataCache is not structurally modified while it runs.
                mirrorTranscriptionToKey(md.filePath, transcription);
            }
        }
    }

    // 安全获取展示名：File用文件名；content://尝试OpenableColumns.DISPLAY_NAME；virtual://、task://、url:// 返回null
    private String safeName(String filePath) {
        try {
            if (filePath == null || filePath.trim().isEmpty()) return null;
            String normalized = filePath;
            int qIdx = normalized.indexOf('?');
            // Only a '?' after the first character starts a query string that is removed; a string
            // that begins with '?' is kept whole.
            if (qIdx > 0) normalized = normalized.substring(0, qIdx);
            if (normalized.startsWith("content://")) {
                try {
                    android.net.Uri uri = android.net.Uri.parse(normalized);
                    String[] proj = {android.provider.OpenableColumns.DISPLAY_NAME};
                    // This provider query runs on every call. The ByFileName loops therefore make
                    // one query for each content-URI entry they visit.
                    try (android.database.Cursor c = context.getContentResolver().query(uri, proj, null, null, null)) {
                        if (c != null && c.moveToFirst()) {
                            int idx = c.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME);
                            String disp = c.getString(idx);
                            if (disp != null && !disp.trim().isEmpty()) return disp;
                        }
                    } catch (Throwable ignore) {}
                } catch (Throwable ignore) {}
                // 兜底使用尾段
                try {
                    return new java.io.File(normalized).getName();
                } catch (Throwable ignore) {
                    return null;
                }
            }
            if (normalized.startsWith("virtual://") || normalized.startsWith("task://") || normalized.startsWith("url://")) {
                return null;
            }
            return new java.io.File(normalized).getName();
        } catch (Throwable ignore) {
            return null;
        }
    }
    
    /**
     * 获取摘要数据
     * @param filePath 文件路径
     * @return 摘要文本，如果没有则返回null
     */
    public String getSummary(String filePath) {
        // Exact-key lookup, as in getTranscription. For name-based recovery use
        // findSummaryByFileName.
        if (filePath == null) return null;
        
        String materialKey = generateMaterialKey(filePath);
        return summaryCache.get(materialKey);
    }

    // 通过文件名在所有已处理素材中查找现有的摘要结果
    public String findSummaryByFileName(String displayName) {
        // The same two-pass name search as findTranscriptionByFileName, reading summaryCache:
        // first metadata entries matched by name or base name, then summary keys directly,
        // returning the first non-blank value found.
        if (displayName == null || displayName.trim().isEmpty()) return null;
        String target = displayName.toLowerCase(java.util.Locale.ROOT);
        String baseTarget = target.replaceAll("\\.[^.]*$", "");
        for (java.util.Map.Entry<String, MaterialMetadata> e : metadataCache.entrySet()) {
            MaterialMetadata md = e.getValue();
            if (md == null || md.filePath == null) continue;
            String fileName = safeName(md.filePath);
            if (fileName == null) continue;
            String name = fileName.toLowerCase(java.util.Locale.ROOT);
            String base = name.replaceAll("\\.[^.]*$", "");
            if (name.equals(target) || base.equals(baseTarget)) {
                String s = summaryCache.get(e.getKey());
                if (s != null && !s.trim().isEmpty()) return s;
            }
        }
        // 兜底：遍历摘要缓存，匹配“仅文件名”key或由文件生成的key
        for (java.util.Map.Entry<String, String> e : summaryCache.entrySet()) {
            String key = e.getKey();
            if (key == null) continue;
            if (key.startsWith("nameonly://")) {
                String nameOnly = key.substring("nameonly://".length());
                if (nameOnly != null) {
                    String lowerName = nameOnly.toLowerCase(java.util.Locale.ROOT);
                    String base = lowerName.replaceAll("\\.[^.]*$", "");
                    if (lowerName.equals(target) || base.equals(baseTarget)) {
                        String val = e.getValue();
                        if (val != null && !val.trim().isEmpty()) return val;
                    }
                }
            }
            String name = safeName(key);
            if (name == null) continue;
            String lowerName = name.toLowerCase(java.util.Locale.ROOT);
            String base = lowerName.replaceAll("\\.[^.]*$", "");
            if (lowerName.equals(target) || base.equals(baseTarget)) {
                String val = e.getValue();
                if (val != null && !val.trim().isEmpty()) return val;
            }
        }
        return null;
    }

    // 以精确materialKey镜像摘要数据
    public void mirrorSummaryToKey(String filePath, String summary) {
        // Stores the summary under the path's material key. hasSummary and lastModified are set
        // only when metadata already exists there.
        if (filePath == null || summary == null) return;
        String materialKey = generateMaterialKey(filePath);
        summaryCache.put(materialKey, summary);
        MaterialMetadata meta = metadataCache.get(materialKey);
        if (meta != null) {
            meta.lastModified = System.currentTimeMillis();
            meta.hasSummary = true;
        }
        saveCaches();
    }

    // 将同名文件在所有已处理素材键下同步写入摘要结果
    public void mirrorSummaryToAllByFileName(String displayName, String summary) {
        // Mirrors the summary to the path of every metadata entry whose name or base name matches.
        // The callee never adds metadata entries, so the loop stays valid.
        if (displayName == null || summary == null) return;
        String target = displayName.toLowerCase(java.util.Locale.ROOT);
        String baseTarget = target.replaceAll("\\.[^.]*$", "");
        for (java.util.Map.Entry<String, MaterialMetadata> e : metadataCache.entrySet()) {
            MaterialMetadata md = e.getValue();
            if (md == null || md.filePath == null) continue;
            String fileName = safeName(md.filePath);
            if (fileName == null) continue;
            String name = fileName.toLowerCase(java.util.Locale.ROOT);
            String base = name.replaceAll("\\.[^.]*$", "");
            if (name.equals(target) || base.equals(baseTarget)) {
                mirrorSummaryToKey(md.filePath, summary);
            }
        }
    }

    // 润色数据：保存/读取
    public String getPolishById(String stableId) {
        if (stableId == null) return null;
        return polishCache.get("id://" + stableId);
    }

    public void mirrorPolishToId(String stableId, String text) {
        // Creates or updates metadata at the id key but sets neither result flag, so a polish-only
        // entry is absent from getProcessedMaterialPaths. Refreshing lastModified keeps it from
        // expiring for another 30 days.
        if (stableId == null || text == null) return;
        String key = "id://" + stableId;
        polishCache.put(key, text);
        MaterialMetadata meta = metadataCache.get(key);
        if (meta == null) meta = new MaterialMetadata();
        meta.filePath = key;
        meta.lastModified = System.currentTimeMillis();
        metadataCache.put(key, meta);
        saveCaches();
    }

    public void mirrorPolishToKey(String filePath, String text) {
        // Stores under the path's material key. Existing metadata only gets a new lastModified,
        // because there is no polish flag to set.
        if (filePath == null || text == null) return;
        String materialKey = generateMaterialKey(filePath);
        polishCache.put(materialKey, text);
        MaterialMetadata meta = metadataCache.get(materialKey);
        if (meta != null) meta.lastModified = System.currentTimeMillis();
        saveCaches();
    }

    public String findPolishByFileName(String displayName) {
        // The same two-pass name search as findTranscriptionByFileName, reading polishCache:
        // metadata-matched keys first, then polish keys directly.
        if (displayName == null || displayName.trim().isEmpty()) return null;
        String target = displayName.toLowerCase(java.util.Locale.ROOT);
        String baseTarget = target.replaceAll("\\.[^.]*$", "");
        for (java.util.Map.Entry<String, MaterialMetadata> e : metadataCache.entrySet()) {
            MaterialMetadata md = e.getValue();
            if (md == null || md.filePath == null) continue;
            String fileName = safeName(md.filePath);
            if (fileName == null) continue;
            String name = fileName.toLowerCase(java.util.Locale.ROOT);
            String base = name.replaceAll("\\.[^.]*$", "");
            if (name.equals(target) || base.equals(baseTarget)) {
                String s = polishCache.get(e.getKey());
                if (s != null && !s.trim().isEmpty()) return s;
            }
        }
        for (java.util.Map.Entry<String, String> e : polishCache.entrySet()) {
            String key = e.getKey();
            if (key == null) continue;
            if (key.startsWith("nameonly://")) {
                String nameOnly = key.substring("nameonly://".length());
                if (nameOnly != null) {
                    String lowerName = nameOnly.toLowerCase(java.util.Locale.ROOT);
                    String base = lowerName.replaceAll("\\.[^.]*$", "");
                    if (lowerName.equals(target) || base.equals(baseTarget)) {
                        String val = e.getValue();
                        if (val != null && !val.trim().isEmpty()) return val;
                    }
                }
            }
            String name = safeName(key);
            if (name == null) continue;
            String lowerName = name.toLowerCase(java.util.Locale.ROOT);
            String base = lowerName.replaceAll("\\.[^.]*$", "");
            if (lowerName.equals(target) || base.equals(baseTarget)) {
                String val = e.getValue();
                if (val != null && !val.trim().isEmpty()) return val;
            }
        }
        return null;
    }

    public void mirrorPolishToAllByFileName(String displayName, String text) {
        // Mirrors the polished text to every metadata entry whose name or base name matches, with
        // one full save per match.
        if (displayName == null || text == null) return;
        String target = displayName.toLowerCase(java.util.Locale.ROOT);
        String baseTarget = target.replaceAll("\\.[^.]*$", "");
        for (java.util.Map.Entry<String, MaterialMetadata> e : metadataCache.entrySet()) {
            MaterialMetadata md = e.getValue();
            if (md == null || md.filePath == null) continue;
            String fileName = safeName(md.filePath);
            if (fileName == null) continue;
            String name = fileName.toLowerCase(java.util.Locale.ROOT);
            String base = name.replaceAll("\\.[^.]*$", "");
            if (name.equals(target) || base.equals(baseTarget)) {
                mirrorPolishToKey(md.filePath, text);
            }
        }
    }
    
    /**
     * 获取素材元数据
     * @param filePath 文件路径
     * @return 元数据对象，如果没有则返回null
     */
    public MaterialMetadata getMaterialMetadata(String filePath) {
        // Returns the cached object itself, not a copy. Changing its fields changes the cache, but
        // nothing is stored until the next call that runs saveCaches.
        if (filePath == null) return null;
        
        String materialKey = generateMaterialKey(filePath);
        return metadataCache.get(materialKey);
    }
    
    /**
     * 检查文件是否有转录数据
     * @param filePath 文件路径
     * @return 是否有转录数据
     */
    public boolean hasTranscription(String filePath) {
        if (filePath == null) return false;
        
        String materialKey = generateMaterialKey(filePath);
        // The containsKey and null checks guard the trim call. Blank text, such as "   ", counts
        // as no transcription.
        return transcriptionCache.containsKey(materialKey) && 
               transcriptionCache.get(materialKey) != null &&
               !transcriptionCache.get(materialKey).trim().isEmpty();
    }
    
    /**
     * 检查文件是否有摘要数据
     * @param filePath 文件路径
     * @return 是否有摘要数据
     */
    public boolean hasSummary(String filePath) {
        if (filePath == null) return false;
        
        String materialKey = generateMaterialKey(filePath);
        // Same rule as hasTranscription: only non-blank summary text counts.
        return summaryCache.containsKey(materialKey) && 
               summaryCache.get(materialKey) != null &&
               !summaryCache.get(materialKey).trim().isEmpty();
    }
    
    /**
     * 删除文件相关的所有数据
     * @param filePath 文件路径
     */
    public void deleteMaterialData(String filePath) {
        if (filePath == null) return;
        
        String materialKey = generateMaterialKey(filePath);
        transcriptionCache.remove(materialKey);
        summaryCache.remove(materialKey);
        metadataCache.remove(materialKey);
        chapterCache.remove(materialKey);
        polishCache.remove(materialKey);
        // The file-name and stable-id copies go too, so lookups by name or id find nothing.
        for (String key : new String[]{"nameonly://" + new java.io.File(filePath).getName(), "id://" + generateStableId(filePath)}) {
            transcriptionCache.remove(key);
            summaryCache.remove(key);
            metadataCache.remove(key);
            polishCache.remove(key);
        }
        saveCaches();
        Log.d(TAG, "Deleted data for: " + filePath);
    }
    
    /**
     * 获取所有已处理的素材路径
     * @return 已处理素材路径列表
     */
    public List<String> getProcessedMaterialPaths() {
        List<String> paths = new ArrayList<>();
        for (MaterialMetadata metadata : metadataCache.values()) {
            if (metadata.hasTranscription || metadata.hasSummary) {
                paths.add(metadata.filePath);
            }
        }
        return paths;
    }
    
    /**
     * 保存音频路径
     * @param filePath 源文件路径
     * @param audioPath 音频文件路径
     */
    public void saveAudioPath(String filePath, String audioPath) {
        // Creates metadata if needed, so an audio path can be stored before any text result.
        // saveMaterialMetadata later carries this path over.
        if (filePath == null || audioPath == null) return;
        String materialKey = generateMaterialKey(filePath);
        MaterialMetadata meta = metadataCache.get(materialKey);
        if (meta == null) {
            meta = new MaterialMetadata(filePath, null, 0, null);
        }
        meta.audioPath = audioPath;
        meta.lastModified = System.currentTimeMillis();
        metadataCache.put(materialKey, meta);
        saveCaches();
        Log.d(TAG, "Saved audio path for: " + filePath + " => " + audioPath);
    }

    /**
     * 获取关联的音频路径
     * @param filePath 源文件路径
     * @return 音频文件路径，如果没有则返回null
     */
    public String getAudioPath(String filePath) {
        // Returns null both when there is no metadata and when the metadata has no audio path.
        if (filePath == null) return null;
        String materialKey = generateMaterialKey(filePath);
        MaterialMetadata meta = metadataCache.get(materialKey);
        return meta != null ? meta.audioPath : null;
    }
    
    /**
     * 清理过期数据（超过30天的数据）
     */
    public void cleanupExpiredData() {
        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is more than Integer.MAX_VALUE. The
        // 30L keeps the product in long arithmetic so it does not overflow.
        long thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000);
        List<String> toRemove = new ArrayList<>();
        
        // Keys are collected first and removed afterwards, because removing from metadataCache
        // while iterating its entry set would throw ConcurrentModificationException. Only keys
        // that have metadata are checked, so name-only copies and text saved without metadata
        // never expire here. Metadata whose lastModified is 0 is always older than the cutoff.
        for (Map.Entry<String, MaterialMetadata> entry : metadataCache.entrySet()) {
            if (entry.getValue().lastModified < thirtyDaysAgo) {
                toRemove.add(entry.getKey());
            }
        }
        
        for (String key : toRemove) {
            transcriptionCache.remove(key);
            summaryCache.remove(key);
            metadataCache.remove(key);
            chapterCache.remove(key);
            polishCache.remove(key);
        }
        
        // Storage is rewritten only when at least one entry was removed.
        if (!toRemove.isEmpty()) {
            saveCaches();
            Log.d(TAG, "Cleaned up " + toRemove.size() + " expired entries");
        }
    }
    
    /**
     * 获取缓存统计信息
     * @return 统计信息字符串
     */
    public String getCacheStats() {
        // The counts include name-only and id mirror keys, so one file can be counted several
        // times. String.format uses the default locale for the digits.
        return String.format("转录: %d, 摘要: %d, 元数据: %d", 
            transcriptionCache.size(), summaryCache.size(), metadataCache.size());
    }

    // ================= 章节时间轴 API =================
    public static class Chapter {
        /**
         * Gson reads and writes chapters through these two public fields and the no-argument
         * constructor. Values are stored as given, with no ordering or range check.
         */
        public long tsMs;
        public String label;
        public Chapter() {}
        public Chapter(long tsMs, String label) { this.tsMs = tsMs; this.label = label; }
    }

    public void addChapter(String filePath, long tsMs, String label) {
        // Appends without sorting or removing duplicates, so adding the same tsMs twice gives two
        // entries. A new list is placed in the map before the add so that the entry exists when
        // saveCaches runs.
        if (filePath == null) return;
        String key = generateMaterialKey(filePath);
        java.util.List<Chapter> list = chapterCache.get(key);
        if (list == null) {
            list = new java.util.ArrayList<>();
            chapterCache.put(key, list);
        }
        list.add(new Chapter(tsMs, label));
        saveCaches();
    }

    public void setChapters(String filePath, java.util.List<Chapter> list) {
        // Stores the caller's list object itself, so later changes the caller makes to it show up
        // in the cache and are written by the next save. A null list removes the entry.
        if (filePath == null) return;
        String key = generateMaterialKey(filePath);
        if (list == null) {
            chapterCache.remove(key);
        } else {
            chapterCache.put(key, list);
        }
        saveCaches();
    }

    public java.util.List<Chapter> getChapters(String filePath) {
        // Returns the live cached list, or null when the path has no chapters.
        if (filePath == null) return null;
        String key = generateMaterialKey(filePath);
        return chapterCache.get(key);
    }
    
    /**
     * 保存润色数据
     * @param filePath 文件路径
     * @param polish 润色文本
     */
    public void savePolish(String filePath, String polish) {
        // Writes no name-only copy and sets no flag. Metadata, if present, only gets a new
        // lastModified.
        if (filePath == null || polish == null) return;
        
        String materialKey = generateMaterialKey(filePath);
        polishCache.put(materialKey, polish);
        
        // 更新元数据
        MaterialMetadata metadata = metadataCache.get(materialKey);
        if (metadata != null) {
            metadata.lastModified = System.currentTimeMillis();
        }
        
        saveCaches();
    }
    
    /**
     * 获取润色数据
     * @param filePath 文件路径
     * @return 润色文本，如果没有则返回null
     */
    public String getPolish(String filePath) {
        if (filePath == null) return null;
        
        // Exact-key lookup; returns null for a null path before any key is built.
        String materialKey = generateMaterialKey(filePath);
        return polishCache.get(materialKey);
    }
    
    /**
     * 检查文件是否有润色数据
     * @param filePath 文件路径
     * @return 是否有润色数据
     */
    public boolean hasPolish(String filePath) {
        // A null path gives null from getPolish, and therefore false. Blank text also counts as
        // absent.
        String polish = getPolish(filePath);
        return polish != null && !polish.trim().isEmpty();
    }
    
    /**
     * 获取所有素材路径
     * @return 所有素材文件路径列表
     */
    public List<String> getAllMaterialPaths() {
        // Lists every metadata path except those keyed by id, including items with no text
        // results, unlike getProcessedMaterialPaths. Null entries and null paths are skipped.
        List<String> paths = new ArrayList<>();
        for (MaterialMetadata metadata : metadataCache.values()) {
            if (metadata != null && metadata.filePath != null && !metadata.filePath.startsWith("id://")) {
                paths.add(metadata.filePath);
            }
        }
        return paths;
    }
    
    /**
     * 素材元数据类
     */
    public static class MaterialMetadata {
        /**
         * Gson stores every public field by name. The no-argument constructor leaves lastModified
         * at 0 and both flags false until a caller sets them, as the ToId mirrors do.
         */
        public String filePath;
        public String contentType;
        public long fileSize;
        public String tag;
        public long lastModified;
        public boolean hasTranscription;
        public boolean hasSummary;
        // 关联的音频文件路径
        public String audioPath;
        
        public MaterialMetadata() {}
        
        public MaterialMetadata(String filePath, String contentType, long fileSize, String tag) {
            this.filePath = filePath;
            this.contentType = contentType;
            this.fileSize = fileSize;
            this.tag = tag;
            // Only this constructor stamps the current time. Entries built with it start a fresh
            // 30-day window in cleanupExpiredData.
            this.lastModified = System.currentTimeMillis();
            this.hasTranscription = false;
            this.hasSummary = false;
            this.audioPath = null;
        }
    }
}
