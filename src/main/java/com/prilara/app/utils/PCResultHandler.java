package com.prilara.app.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PC结果处理器 - 处理PC端返回的处理结果
 */
public class PCResultHandler {
    
    private static final String TAG = "PCResultHandler";
    
    /**
     * Holds the application context, so the handler keeps no Activity alive; it is used for every
     * broadcast and for ContentResolver queries.
     */
    private final Context context;
    /**
     * Built once in the constructor and shared with callers through getDataManager. Every save,
     * mirror and read-back in this class goes through this one instance.
     */
    private final MaterialDataManager dataManager;
    /**
     * Used only to serialize the outgoing metadata and ack messages; incoming text is parsed with
     * JsonParser instead.
     */
    private final Gson gson;
    
    // 简单去重缓存（进程内），按任务/文件维度记录最近一次结果的内容指纹与时间戳
    private final Map<String, String> lastResultHash = new ConcurrentHashMap<>();
    /**
     * Paired with lastResultHash under the same "task:" or "file:" key. A stored hash only counts
     * as a repeat while its timestamp here is under 10,000 ms old.
     */
    private final Map<String, Long> lastResultTs = new ConcurrentHashMap<>();
    // 单次接收锁：一旦首次接受某个任务/文件的结果，在该窗口内不再接收其他结果（防覆盖）
    private final Map<String, Long> firstAcceptTs = new ConcurrentHashMap<>();
    /**
     * Returns null or empty input unchanged, and also any text with no character in the CJK range
     * U+4E00 to U+9FA5. Otherwise it swaps a fixed set of 16 traditional characters for their
     * simplified forms one char at a time, so the length never changes; for example "學習" becomes
     * "学习". Any other traditional character is left as it is.
     */
    private static String toSimplifiedSafe(String input) {
        if (input == null || input.isEmpty()) return input;
        // 只有含中文才尝试转简体
        if (!input.matches(".*[\\u4e00-\\u9fa5]+.*")) return input;
        try {
            // 无新增依赖的轻量映射（常见高频字）
            return input
                    .replace('學', '学').replace('習', '习').replace('錄', '录')
                    .replace('視', '视').replace('訊', '讯').replace('顯', '显')
                    .replace('覽', '览').replace('貝', '贝').replace('進', '进')
                    .replace('級', '级').replace('廣', '广').replace('體', '体')
                    .replace('簡', '简').replace('總', '总').replace('筆', '笔')
                    .replace('問', '问');
        } catch (Throwable ignore) {
            return input;
        }
    }
    /**
     * 规范化 ASR 文本：修正明显的品牌/术语（如 NexJS → Next.js），统一空白与标点。
     * 保守规则，仅做常见纠偏。
     */
    private static String normalizeAsrText(String text) {
        // Null or empty text is returned unchanged. The steps below run in a fixed order:
        // whitespace first, then term fixes, then punctuation.
        if (text == null || text.isEmpty()) return text;
        String s = text;
        // 统一空白
        s = s.replace('\u00A0', ' ');
        // Runs of tabs and carriage returns become a single space. The next line caps newline runs
        // at one blank line, so "a\n\n\n\nb" becomes "a\n\nb".
        s = s.replaceAll("[\t\r]+", " ");
        s = s.replaceAll("\n{3,}", "\n\n");
        // The two script flags are taken once, after the whitespace cleanup. Mixed text sets both
        // flags, so it gets both punctuation passes.
        boolean zh = s.matches(".*[\\u4e00-\\u9fa5]+.*");
        boolean latin = s.matches(".*[a-zA-Z]+.*");
        // 术语/品牌纠偏（常见 ASR 误识别）
        s = s.replaceAll("(?i)NexJS", "Next.js");
        // Case-insensitive term corrections. The Socket and AI Club rules have no effect beyond
        // fixing the casing, so "socket" becomes "Socket".
        s = s.replaceAll("(?i)Nex\\.js", "Next.js");
        s = s.replaceAll("(?i)Five Coating", "Five Coding");
        s = s.replaceAll("(?i)Socket", "Socket"); // 保持一致
        s = s.replaceAll("(?i)AI Club", "AI Club");
        // 中文标点空格优化（只在含中文时优化）
        if (zh) {
            // The full-width ideographic space becomes an ASCII space before the spacing rules
            // run, so the next rule can remove it.
            s = s.replaceAll("\u3000", " ");
            // Whitespace before a full-width comma, full stop, exclamation mark, semicolon or
            // question mark is removed.
            s = s.replaceAll("\\s+([，。！；？])", "$1");
            // A run of two or more of these marks shrinks to one. Java keeps the last repetition
            // in $1, so "，。" becomes "。" and "！！" becomes "！".
            s = s.replaceAll("([，。！；？]){2,}", "$1");
        }
        if (latin) {
            // 含拉丁字母：去掉标点前多余空格
            s = s.replaceAll("\\s+([,.!;:])", "$1");
            s = s.replaceAll("([,.!;:]){2,}", "$1");
            // 轻量英文标点规范：句号后补一个空格（若后续为大写字母）
            s = s.replaceAll("([.!?])([A-Z])", "$1 $2");
        }
        // Leading and trailing whitespace is trimmed last, after all the replacements.
        return s.trim();
    }
    // 通知监听器
    private OnResultReceivedListener listener;
    /**
     * Optional, like listener: while it is null, no completion callbacks are made.
     */
    private OnFinalizedListener finalizedListener;

    /**
     * 结果接收监听器
     */
    public interface OnResultReceivedListener {
        /**
         * Called with the resolved path, which may be a virtual key. The text is the normalized
         * transcription, or the raw text when it was fetched from a URL.
         */
        void onTranscriptionReceived(String filePath, String transcription);
        void onSummaryReceived(String filePath, String summary);
        /**
         * The phase is whatever the PC sent, defaulting to "processing". This class also sends
         * "done" and "polished", each with progress 100.
         */
        void onProgressUpdate(String filePath, String phase, int progress);
        /**
         * The error text is the message's "error" field, or "Unknown error" when that field is
         * absent.
         */
        void onError(String filePath, String error);
    }

    /**
     * 任务完成终结监听器（用于通知上层取消超时、关闭指示器并刷新UI）
     */
    public interface OnFinalizedListener {
        /**
         * Fired after a result is stored, after a result is skipped by either window, on a "done"
         * or 100% progress, and on plain-text completion. One path can therefore get it more than
         * once.
         */
        void onFinalized(String filePath);
    }

    /**
     * The context must be non-null. The data manager is built from the context as passed, while
     * this class keeps only its application context.
     */
    public PCResultHandler(Context context) {
        this.context = context.getApplicationContext();
        this.dataManager = new MaterialDataManager(context);
        this.gson = new Gson();
    }
    
    /**
     * 设置结果监听器
     */
    public void setOnResultReceivedListener(OnResultReceivedListener listener) {
        // Replaces any earlier listener; passing null turns the callbacks off.
        this.listener = listener;
    }

    /**
     * 设置终结监听器（用于通知任务最终完成）
     */
    public void setOnFinalizedListener(OnFinalizedListener finalizedListener) {
        // Replaces any earlier finalized listener; passing null turns completion notices off.
        this.finalizedListener = finalizedListener;
    }
    
    // taskId 到 filePath 的映射（当消息中缺少filePath时使用）
    private final Map<String, String> taskToFile = new ConcurrentHashMap<>();

    /**
     * 注册 taskId 与 filePath 的映射
     */
    public void registerTaskFile(String taskId, String filePath) {
        try {
            // Null or empty ids and paths are ignored. Registering the same taskId again
            // overwrites its path, and the entry stays until clearTask runs after a terminal
            // event.
            if (taskId != null && !taskId.isEmpty() && filePath != null && !filePath.isEmpty()) {
                taskToFile.put(taskId, filePath);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * 清理任务映射
     */
    public void clearTask(String taskId) {
        // A null id is ignored, and removing an id that isn't registered does nothing.
        if (taskId == null) return;
        try { taskToFile.remove(taskId); } catch (Throwable ignore) {}
    }

    /**
     * 处理从PC传来的消息
     */
    public void handlePCMessage(String messageText) {
        // Null, empty or whitespace-only text is dropped before any parsing.
        if (messageText == null || messageText.trim().isEmpty()) {
            Log.w(TAG, "收到空消息，忽略");
            return;
        }
        
        Log.d(TAG, "收到PC消息: " + messageText);
        
        try {
            // 宽松解析：兼容 JSON、纯文本、原始包装对象，避免抛出 Not a JSON Object
            JsonElement el = JsonParser.parseString(messageText);
            // Gson's lenient parser can return a primitive or an array as well as an object. Those
            // non-object forms go to plain-text handling, while input it rejects falls to the
            // catch at the end and is only logged.
            if (!el.isJsonObject()) {
                // A primitive gives its string value, and an array or other element gives its JSON
                // text.
                String text = el.isJsonPrimitive() ? el.getAsJsonPrimitive().getAsString() : String.valueOf(el);
                Log.d(TAG, "非JSON对象消息，作为完成事件处理: " + text);
                handlePlainTextMessage(text);
                return;
            }
            JsonObject messageObj = el.getAsJsonObject();
            // A missing or JSON-null type becomes "", which falls to the default branch below.
            String type = messageObj.has("type") && !messageObj.get("type").isJsonNull() ? messageObj.get("type").getAsString() : "";
            
            Log.d(TAG, "解析PC消息成功，类型: " + type);
            
            switch (type) {
                // These three type names are treated alike and share the same result handling.
                case "result":
                case "oob-result":
                case "asr_transcribe_result":
                    Log.d(TAG, "处理结果消息");
                    handleResultMessage(messageObj);
                    break;
                case "progress":
                    Log.d(TAG, "处理进度消息");
                    handleProgressMessage(messageObj);
                    break;
                case "error":
                    Log.d(TAG, "处理错误消息");
                    handleErrorMessage(messageObj);
                    break;
                // Heartbeats and pings are only logged; no reply is sent from here.
                case "heartbeat":
                case "ping":
                    Log.d(TAG, "处理心跳消息");
                    handleHeartbeatMessage(messageObj);
                    break;
                case "polish-result": {
                    Log.d(TAG, "处理润色结果消息");
                    try {
                        // Each field is read only when it is present and not JSON null. A missing
                        // "ok" counts as false.
                        boolean ok = messageObj.has("ok") && !messageObj.get("ok").isJsonNull() && messageObj.get("ok").getAsBoolean();
                        String reqId = messageObj.has("requestId") && !messageObj.get("requestId").isJsonNull() ? messageObj.get("requestId").getAsString() : null;
                        String polished = messageObj.has("polishedText") && !messageObj.get("polishedText").isJsonNull() ? messageObj.get("polishedText").getAsString() : null;
                        String err = messageObj.has("error") && !messageObj.get("error").isJsonNull() ? messageObj.get("error").getAsString() : null;
                        String filePath = messageObj.has("filePath") && !messageObj.get("filePath").isJsonNull() ? messageObj.get("filePath").getAsString() : null;
                        String fileName = messageObj.has("fileName") && !messageObj.get("fileName").isJsonNull() ? messageObj.get("fileName").getAsString() : null;
                        String androidPath = messageObj.has("androidPath") && !messageObj.get("androidPath").isJsonNull() ? messageObj.get("androidPath").getAsString() : null;
                        String androidMediaId = messageObj.has("androidMediaId") && !messageObj.get("androidMediaId").isJsonNull() ? messageObj.get("androidMediaId").getAsString() : null;
                        // Only non-null fields are added as extras, while "ok" is always added, so
                        // receivers must treat a missing extra as absent.
                        Intent resultIntent = new Intent("com.prilara.app.POLISH_RESULT");
                        resultIntent.putExtra("ok", ok);
                        if (reqId != null) resultIntent.putExtra("requestId", reqId);
                        if (polished != null) resultIntent.putExtra("polishedText", polished);
                        if (err != null) resultIntent.putExtra("error", err);
                        if (filePath != null) resultIntent.putExtra("filePath", filePath);
                        if (fileName != null) resultIntent.putExtra("fileName", fileName);
                        if (androidPath != null) resultIntent.putExtra("androidPath", androidPath);
                        if (androidMediaId != null) resultIntent.putExtra("androidMediaId", androidMediaId);
                        context.sendBroadcast(resultIntent);
                        // 桥接持久化：保存润色文本到本地目录，使页面刷新后也能读取
                        try {
                            // Storage happens only when ok is true and the polished text is not
                            // blank. androidPath wins over filePath as the key, and if both are
                            // blank nothing is saved even though the result broadcast has already
                            // gone out.
                            if (ok && polished != null && !polished.trim().isEmpty()) {
                                String target = (androidPath != null && !androidPath.trim().isEmpty()) ? androidPath : filePath;
                                if (target != null && !target.trim().isEmpty()) {
                                    dataManager.savePolish(target, polished);
                                    // 广播物料更新，便于 UI 刷新详情页
                                    try {
                                        // The update broadcast carries the same key the text was
                                        // saved under, so a detail page can reload that entry.
                                        Intent updateIntent = new Intent("com.prilara.app.MATERIAL_UPDATED");
                                        updateIntent.putExtra("filePath", target);
                                        if (fileName != null) updateIntent.putExtra("fileName", fileName);
                                        context.sendBroadcast(updateIntent);
                                    } catch (Throwable ignore) {}
                                }
                            }
                        } catch (Throwable e) {
                            // A failure while saving does not undo the result broadcast already
                            // sent above.
                            Log.w(TAG, "保存润色文本失败: " + e.getMessage());
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, "广播/保存润色结果失败: " + e.getMessage());
                    }
                    break;
                }
                // Handled like polish-result but only rebroadcast, with no local storage. It also
                // carries the "scope" field.
                case "translate-result": {
                    Log.d(TAG, "处理翻译结果消息");
                    try {
                        boolean ok = messageObj.has("ok") && !messageObj.get("ok").isJsonNull() && messageObj.get("ok").getAsBoolean();
                        String reqId = messageObj.has("requestId") && !messageObj.get("requestId").isJsonNull() ? messageObj.get("requestId").getAsString() : null;
                        String scope = messageObj.has("scope") && !messageObj.get("scope").isJsonNull() ? messageObj.get("scope").getAsString() : null;
                        String translated = messageObj.has("translatedText") && !messageObj.get("translatedText").isJsonNull() ? messageObj.get("translatedText").getAsString() : null;
                        String err = messageObj.has("error") && !messageObj.get("error").isJsonNull() ? messageObj.get("error").getAsString() : null;
                        String filePath = messageObj.has("filePath") && !messageObj.get("filePath").isJsonNull() ? messageObj.get("filePath").getAsString() : null;
                        String fileName = messageObj.has("fileName") && !messageObj.get("fileName").isJsonNull() ? messageObj.get("fileName").getAsString() : null;
                        String androidPath = messageObj.has("androidPath") && !messageObj.get("androidPath").isJsonNull() ? messageObj.get("androidPath").getAsString() : null;
                        String androidMediaId = messageObj.has("androidMediaId") && !messageObj.get("androidMediaId").isJsonNull() ? messageObj.get("androidMediaId").getAsString() : null;
                        Intent resultIntent = new Intent("com.prilara.app.TRANSLATE_RESULT");
                        resultIntent.putExtra("ok", ok);
                        if (reqId != null) resultIntent.putExtra("requestId", reqId);
                        if (scope != null) resultIntent.putExtra("scope", scope);
                        if (translated != null) resultIntent.putExtra("translatedText", translated);
                        if (err != null) resultIntent.putExtra("error", err);
                        if (filePath != null) resultIntent.putExtra("filePath", filePath);
                        if (fileName != null) resultIntent.putExtra("fileName", fileName);
                        if (androidPath != null) resultIntent.putExtra("androidPath", androidPath);
                        if (androidMediaId != null) resultIntent.putExtra("androidMediaId", androidMediaId);
                        context.sendBroadcast(resultIntent);
                    } catch (Throwable e) {
                        Log.w(TAG, "广播翻译结果失败: " + e.getMessage());
                    }
                    break;
                }
                // Messages with an empty or unknown type are handled as results only when they
                // hold a summary, transcription or polish field. Any other message is dropped
                // after the log line.
                case "":
                default:
                    Log.w(TAG, "未知消息类型: " + type + "，尝试作为结果消息处理");
                    // 作为备用处理，检查是否包含结果数据
                    if (messageObj.has("summary") || messageObj.has("transcription") || messageObj.has("polish")) {
                        Log.d(TAG, "消息包含摘要或转录内容，作为结果处理");
                        handleResultMessage(messageObj);
                    }
                    break;
            }
            
        } catch (Exception e) {
            // This catch covers parse failures as well as errors in any branch, so one bad message
            // never reaches the caller.
            Log.e(TAG, "解析PC消息失败: " + messageText, e);
        }
    }

    /**
     * 处理无法解析为JSON的纯文本消息。尝试识别“完成/done/complete”等完成事件，
     * 使用 taskToFile 中第一个有效映射触发 onFinalized 通知。
     */
    private void handlePlainTextMessage(String text) {
        // Null is ignored. Completion is detected from the text alone, because the message carries
        // no task or file.
        if (text == null) return;
        try {
            String lower = text.toLowerCase(Locale.ROOT).trim();
            // The text counts as completion when, trimmed, it equals "完成" exactly, or when its
            // lower-case form contains "done" or "complete". These are substring checks, so
            // "Upload completed" also counts.
            boolean isDone = "完成".equals(text.trim()) || lower.contains("done") || lower.contains("complete");
            if (!isDone) {
                Log.d(TAG, "Plain text not terminal, ignored: " + text);
                return;
            }
            // 取第一个带有效 filePath 的 taskId/filePath 用于结束通知
            String lastTaskId = null;
            String lastFilePath = null;
            // ConcurrentHashMap gives no iteration order, so with several tasks registered the
            // chosen one is arbitrary. The loop stops at the first path that isn't blank; with an
            // empty map both values stay null and nothing is notified.
            for (Map.Entry<String, String> e : taskToFile.entrySet()) {
                lastTaskId = e.getKey();
                lastFilePath = e.getValue();
                if (lastFilePath != null && !lastFilePath.trim().isEmpty()) break;
            }
            // A synthetic "done" progress at 100 goes out before the finalize callback, so the
            // listener sees progress end before completion.
            if (listener != null && lastFilePath != null) {
                // 补一个进度完成以关闭顶部指示器
                listener.onProgressUpdate(lastFilePath, "done", 100);
            }
            if (finalizedListener != null && lastFilePath != null) {
                finalizedListener.onFinalized(lastFilePath);
            }
            // Only the chosen task is cleared, and any other registered tasks remain.
            if (lastTaskId != null) clearTask(lastTaskId);
        } catch (Throwable t) {
            Log.w(TAG, "handlePlainTextMessage failed: " + t.getMessage());
        }
    }
    
    /**
     * 处理结果消息
     */
    private void handleResultMessage(JsonObject messageObj) {
        try {
            // The taskId, and the filePath when present, are read as strings. The filePath may be
            // a PC path that needs mapping below.
            String taskId = messageObj.has("taskId") ? messageObj.get("taskId").getAsString() : null;
            String filePath = messageObj.has("filePath") ? messageObj.get("filePath").getAsString() : null;
            // 若消息携带 androidPath（回传端已完成路径映射），优先使用它作为 Android 目录中的目标路径
            try {
                // A non-blank androidPath replaces filePath outright, before the taskId and name
                // mappings below run.
                if (messageObj.has("androidPath") && !messageObj.get("androidPath").isJsonNull()) {
                    String androidPath = messageObj.get("androidPath").getAsString();
                    if (androidPath != null && !androidPath.trim().isEmpty()) {
                        filePath = androidPath;
                    }
                }
            } catch (Throwable ignore) {}
            Log.d(TAG, "处理结果消息 - taskId: " + taskId + ", filePath: " + filePath);
            String fileName = messageObj.has("fileName") ? messageObj.get("fileName").getAsString() : null;
            String url = messageObj.has("url") ? messageObj.get("url").getAsString() : null;
            
            // 尝试通过taskId映射真实文件路径（当缺少或为PC路径时）
            if (taskId != null) {
                String mapped = taskToFile.get(taskId);
                if (mapped != null && !mapped.trim().isEmpty()) {
                    // 如果缺少filePath或filePath看起来是PC路径，则采用映射
                    if (filePath == null || looksLikePCPath(filePath)) {
                        Log.d(TAG, "Mapped by taskId: " + taskId + " => " + mapped);
                        filePath = mapped;
                    }
                }
            }
            // 当仍缺少filePath时，根据fileName在媒体库中查找本地路径
            if (filePath == null && fileName != null) {
                String found = findFilePathByName(fileName);
                if (found != null) filePath = found;
            }

            // 若filePath仍为PC路径，尝试用fileName映射到Android
            if (fileName != null && looksLikePCPath(filePath)) {
                String mappedByName = findFilePathByName(fileName);
                if (mappedByName != null) {
                    Log.d(TAG, "Mapped PC path to Android path by name: " + filePath + " => " + mappedByName);
                    filePath = mappedByName;
                }
            }

            // 若仍无法映射到本机路径，则为“链接导入/无源文件”的场景生成虚拟路径，保证详情页可以展示结果
            if (filePath == null || filePath.trim().isEmpty()) {
                if (taskId != null && !taskId.isEmpty()) {
                    filePath = "task://" + taskId;
                } else if (url != null && !url.isEmpty()) {
                    filePath = "url://" + PCResultHandlerHelpers.sha1(url);
                } else {
                    filePath = "virtual://" + System.currentTimeMillis();
                }
                try {
                    // 先在本地创建最小元数据，保证页面的源项存在
                    dataManager.saveMaterialMetadata(filePath, "web", 0L, "链接导入");
                } catch (Throwable ignore) {}
                Log.w(TAG, "Using virtual filePath for URL-import result: " + filePath);
            }

            // 接受锁：限定窗口内只接受一次结果（按 taskId/filePath）
            try {
                // The accept-once window applies per key, using "task:<id>" when a taskId exists
                // and otherwise "file:<path>". If the first accepted result is under 30,000 ms
                // old, nothing is saved, but the path is still finalized and the task cleared. For
                // example, results at t+12s are skipped, while one at t+31s is processed again.
                String acceptKey = (taskId != null && !taskId.isEmpty()) ? ("task:" + taskId) : ("file:" + filePath);
                Long firstTs = firstAcceptTs.get(acceptKey);
                if (firstTs != null && (System.currentTimeMillis() - firstTs) < 30_000) {
                    Log.d(TAG, "Result ignored by accept-once window for: " + acceptKey + ", file=" + filePath);
                    // 仍视为完成，关闭界面并通知一次，避免UI挂起
                    if (finalizedListener != null && filePath != null) {
                        finalizedListener.onFinalized(filePath);
                    }
                    if (taskId != null) {
                        clearTask(taskId);
                    }
                    return;
                }
            } catch (Throwable ignore) {}
            
            // 如果提供了URL或路径而非直接文本，拉取远端文本内容
            String remoteTranscription = null;
            // The remote text is fetched here, before dedup, so the fingerprint can include it.
            // Only values that the helper's isHttp accepts are fetched.
            if (messageObj.has("transcriptionUrl") && PCResultHandlerHelpers.isHttp(PCResultHandlerHelpers.safeGet(messageObj, "transcriptionUrl"))) {
                String transcriptionUrl = PCResultHandlerHelpers.safeGet(messageObj, "transcriptionUrl");
                remoteTranscription = PCResultHandlerHelpers.fetchText(transcriptionUrl);
            }
            // The fallbacks are tried in order: transcriptionPath, then txtPath. Values that
            // aren't http are only logged, because the phone cannot open a path on the PC.
            if (remoteTranscription == null) {
                // 兼容本地文件路径（例如PC上的 E:/...srt 或 .txt）——手机端无法直接读取，仅记录
                if (messageObj.has("transcriptionPath")) {
                    String transcriptionPath = PCResultHandlerHelpers.safeGet(messageObj, "transcriptionPath");
                    if (PCResultHandlerHelpers.isHttp(transcriptionPath)) {
                        remoteTranscription = PCResultHandlerHelpers.fetchText(transcriptionPath);
                    } else {
                        Log.w(TAG, "transcriptionPath为本地PC路径，无法在手机端直接读取: " + transcriptionPath);
                    }
                }
                if (remoteTranscription == null && messageObj.has("txtPath")) {
                    String txtPath = PCResultHandlerHelpers.safeGet(messageObj, "txtPath");
                    if (PCResultHandlerHelpers.isHttp(txtPath)) {
                        remoteTranscription = PCResultHandlerHelpers.fetchText(txtPath);
                    } else {
                        Log.w(TAG, "txtPath为本地PC路径，无法在手机端直接读取: " + txtPath);
                    }
                }
            }

            // 快速去重：若在最近窗口内已收到相同结果，则跳过本次处理
            // 以 taskId 或 filePath 作为去重键
            try {
                // The fingerprint is the inline transcription (or the remote text), then
                // "\n---\n", then the summary, all trimmed and hashed. It is compared with the
                // hash that a previous completed run stored for the same key at its end.
                String transcriptionText = messageObj.has("transcription") ? messageObj.get("transcription").getAsString() : null;
                if (transcriptionText == null) transcriptionText = remoteTranscription;
                String summaryText = messageObj.has("summary") ? messageObj.get("summary").getAsString() : null;
                String fingerprintText = ((transcriptionText == null ? "" : transcriptionText) + "\n---\n" + (summaryText == null ? "" : summaryText)).trim();
                String resultHash = PCResultHandlerHelpers.sha1(fingerprintText);
                String dupKey = (taskId != null && !taskId.isEmpty()) ? ("task:" + taskId) : ("file:" + filePath);
                String prevHash = lastResultHash.get(dupKey);
                Long prevTs = lastResultTs.get(dupKey);
                long now = System.currentTimeMillis();
                // A matching hash under 10,000 ms old skips all storage but still finalizes and
                // clears the task, the same as the accept-once skip.
                if (prevHash != null && prevHash.equals(resultHash) && prevTs != null && (now - prevTs) < 10_000) {
                    Log.d(TAG, "Duplicate result within window ignored for: " + dupKey + ", file=" + filePath);
                    // 最后一次尝试也通知完成
                    if (finalizedListener != null && filePath != null) finalizedListener.onFinalized(filePath);
                    if (taskId != null) clearTask(taskId);
                    return;
                }
            } catch (Throwable ignore) {}

            // 是否收到了任意成功生成的转录内容
            boolean appliedAny = false;

            // 处理转录内容
            if (messageObj.has("transcription")) {
                String transcription = messageObj.get("transcription").getAsString();
                // 按语言规范化：
                // - 中文：先尝试轻量繁→简转换，再做术语、空白与标点的轻量规范；
                // - 其他：仅做术语、空白与标点的轻量规范。
                if (transcription != null && !transcription.trim().isEmpty()) {
                    // Text containing Han characters is first simplified and then normalized;
                    // other text is only normalized. For example, "學習 ，" becomes "学习，". If
                    // normalizing fails, the text from before the failed step is kept.
                    boolean containsChinese = transcription.matches(".*[\\u4e00-\\u9fa5]+.*");
                    try {
                        if (containsChinese) {
                            String simplified = toSimplifiedSafe(transcription);
                            simplified = normalizeAsrText(simplified);
                            transcription = simplified;
                        } else {
                            transcription = normalizeAsrText(transcription);
                        }
                    } catch (Throwable ignore) {}
                }
                // Only text that is not blank after normalizing is saved. A blank one leaves
                // appliedAny false, so the remote text or a split summary can fill the
                // transcription slot instead.
                if (transcription != null && !transcription.trim().isEmpty()) {
                    // 记录保存前文本长度，便于排查 0 字符问题
                    Log.d(TAG, "保存转录内容到: " + filePath + ", 长度: " + transcription.length());
                    dataManager.saveTranscription(filePath, transcription);
                    Log.d(TAG, "Saved transcription for: " + filePath);

                    // 冗余镜像：若消息携带了 androidMediaId，则按ID镜像保存，提升稳健性
                    try {
                        // When androidMediaId is present, the text is also written under that id
                        // as an extra mirror.
                        String androidMediaId = messageObj.has("androidMediaId") && !messageObj.get("androidMediaId").isJsonNull()
                            ? messageObj.get("androidMediaId").getAsString()
                            : null;
                        if (androidMediaId != null && !androidMediaId.trim().isEmpty()) {
                            dataManager.mirrorTranscriptionToId(androidMediaId, transcription);
                        }
                    } catch (Throwable ignore) {}

                    // 冗余镜像：按 stableId 与 fileName 双保险写入，提升在不同 key 体系下的可见性
                    try {
                        // The stable id is derived from filePath by the data manager. A stable id
                        // that isn't all digits triggers an extra by-name write, and when there is
                        // no stable id, three by-name mirrors run instead.
                        String sid = dataManager.generateStableId(filePath);
                        String fname = null;
                        if (messageObj.has("fileName") && !messageObj.get("fileName").isJsonNull()) {
                            fname = messageObj.get("fileName").getAsString();
                        }
                        if (fname == null && filePath != null) {
                            try { fname = new File(filePath).getName(); } catch (Throwable ignore) {}
                        }
                        if (sid != null && !sid.trim().isEmpty()) {
                            dataManager.mirrorTranscriptionToId(sid, transcription);
                            // 若sid不是纯数字（非Media ID），再尝试按名称镜像一次，实现downloads/<ID>反向映射
                            if (!sid.matches("\\d+") && fname != null && !fname.trim().isEmpty()) {
                                try { dataManager.mirrorTranscriptionIdToMediaStoreByName(fname, transcription); } catch (Throwable ignore) {}
                            }
                        } else if (fname != null && !fname.trim().isEmpty()) {
                            dataManager.mirrorTranscriptionToAllByFileName(fname, transcription);
                            try { dataManager.mirrorTranscriptionToMediaStoreByName(fname, transcription); } catch (Throwable ignore) {}
                            // 额外：按名称镜像到 downloads/<ID>，确保转录以Media ID形式可被读取
                            try { dataManager.mirrorTranscriptionIdToMediaStoreByName(fname, transcription); } catch (Throwable ignore) {}
                        }
                        // 额外：当存在 fileName 时，确保 downloads/<ID> 也包含当前文本
                        try {
                            // These by-name writes run whatever the branch above did, so one name
                            // can be written two or three times for one message. The mirror
                            // methods therefore have to tolerate repeated writes.
                            if (fname == null && filePath != null) {
                                try { fname = new File(filePath).getName(); } catch (Throwable ignore) {}
                            }
                            if (fname != null && !fname.trim().isEmpty()) {
                                try { dataManager.mirrorTranscriptionToMediaStoreByName(fname, transcription); } catch (Throwable ignore) {}
                                dataManager.mirrorTranscriptionIdToMediaStoreByName(fname, transcription);
                            }
                        } catch (Throwable ignore) {}
                    } catch (Throwable ignore) {}
                    
                    // The listener hears about the transcription only after the primary save and
                    // all mirrors are attempted.
                    if (listener != null) {
                        Log.d(TAG, "通知监听器转录已接收");
                        listener.onTranscriptionReceived(filePath, transcription);
                    }
                    // 广播物料内容已更新（转录持久化完成）
                    try {
                        Intent evt = new Intent("com.prilara.app.MATERIAL_UPDATED");
                        evt.putExtra("filePath", filePath);
                        String fname = null;
                        try { if (filePath != null) fname = new File(filePath).getName(); } catch (Throwable ignore) {}
                        if (fname != null) evt.putExtra("fileName", fname);
                        context.sendBroadcast(evt);
                    } catch (Throwable ignore) {}

                    // 同步更新悬浮字幕（若开启）
                    try {
                        // This broadcast is sent for every saved transcription, whether or not any
                        // subtitle receiver is running.
                        Intent rt = new Intent("com.prilara.app.RT_SUB_SET_FINAL");
                        rt.putExtra("text", transcription);
                        context.sendBroadcast(rt);
                    } catch (Throwable t) {
                        Log.w(TAG, "更新悬浮字幕失败: " + t.getMessage());
                    }
                    appliedAny = true;
                }
            }
            
            // 如果上面未直接提供 transcription，但存在 transcriptionUrl/transcriptionPath，处理远端内容
            if (!appliedAny && remoteTranscription != null && !remoteTranscription.trim().isEmpty()) {
                dataManager.saveTranscription(filePath, remoteTranscription);
                Log.d(TAG, "Saved transcription(fromUrl/path) for: " + filePath);
                if (listener != null) { listener.onTranscriptionReceived(filePath, remoteTranscription); }
                appliedAny = true;
            }
            
            // 处理摘要
            summaryBlock:
            if (messageObj.has("summary")) {
                // A summary that is blank is skipped entirely, and so is one whose inline value is
                // missing.
                String summary = messageObj.get("summary").getAsString();
                if (summary != null && !summary.trim().isEmpty()) {
                    // 如果尚未应用任何转录，尝试将 summary 中混合的转录与视频摘要分离
                    if (!appliedAny) {
                        // The split is tried only when no transcription was applied yet. For
                        // example, "hello【视频摘要】key points" splits into "hello" and "key points".
                        String[] split = trySplitCombinedText(summary);
                        if (split != null && split.length == 2) {
                            String transcription = split[0];
                            String realSummary = split[1];
                            if (transcription != null && !transcription.trim().isEmpty()) {
                                // 保存为转录（统一简体并规范化）
                                String simplified = transcription;
                                // If normalizing throws, the raw left-hand text is saved instead.
                                try { simplified = normalizeAsrText(toSimplifiedSafe(transcription)); } catch (Throwable ignore) {}
                                dataManager.saveTranscription(filePath, simplified);
                                // 镜像到多处，提升可见性
                                try {
                                    // Unlike the direct transcription path, this one adds no
                                    // androidMediaId mirror. Name-based mirrors run only when
                                    // there is no stable id.
                                    String sid = dataManager.generateStableId(filePath);
                                    if (sid != null && !sid.trim().isEmpty()) {
                                        dataManager.mirrorTranscriptionToId(sid, simplified);
                                    } else {
                                        String mirrorName = (fileName != null && !fileName.isEmpty()) ? fileName : (filePath != null ? new File(filePath).getName() : null);
                                        if (mirrorName != null) {
                                            dataManager.mirrorTranscriptionToAllByFileName(mirrorName, simplified);
                                            // 兜底直接按名称镜像到 downloads（MediaStore）
                                            try { dataManager.mirrorTranscriptionToMediaStoreByName(mirrorName, simplified); } catch (Throwable ignore) {}
                                            // 额外：按名称镜像到 downloads/<ID>
                                            dataManager.mirrorTranscriptionIdToMediaStoreByName(mirrorName, simplified);
                                        }
                                    }
                                } catch (Throwable ignore) {}
                                if (listener != null) listener.onTranscriptionReceived(filePath, simplified);
                            }
                            // The break below skips the whole-summary fallback. When the part
                            // after the marker is blank, control falls through instead, and the
                            // full combined text is also saved as the summary.
                            if (realSummary != null && !realSummary.trim().isEmpty()) {
                                dataManager.saveSummary(filePath, realSummary);
                                // 镜像摘要到多处
                                try {
                                    String sid = dataManager.generateStableId(filePath);
                                    if (sid != null && !sid.trim().isEmpty()) {
                                        dataManager.mirrorSummaryToId(sid, realSummary);
                                    } else {
                                        String mirrorName = (fileName != null && !fileName.isEmpty()) ? fileName : (filePath != null ? new File(filePath).getName() : null);
                                        if (mirrorName != null) {
                                            dataManager.mirrorSummaryToAllByFileName(mirrorName, realSummary);
                                            // 兜底：按名称镜像到 downloads（MediaStore）
                                            try { dataManager.mirrorSummaryToMediaStoreByName(mirrorName, realSummary); } catch (Throwable ignore) {}
                                            // 额外：按名称镜像到 downloads/<ID>
                                            try { dataManager.mirrorSummaryIdToMediaStoreByName(mirrorName, realSummary); } catch (Throwable ignore) {}
                                        }
                                    }
                                    // 额外冗余镜像：以 fileName 写入 downloads/<ID>
                                    try {
                                        // This by-name write runs whether or not the stable-id
                                        // branch above already ran.
                                        String mirrorName = (fileName != null && !fileName.isEmpty()) ? fileName : (filePath != null ? new File(filePath).getName() : null);
                                        if (mirrorName != null && !mirrorName.trim().isEmpty()) {
                                            try { dataManager.mirrorSummaryToMediaStoreByName(mirrorName, realSummary); } catch (Throwable ignore) {}
                                            dataManager.mirrorSummaryIdToMediaStoreByName(mirrorName, realSummary);
                                        }
                                    } catch (Throwable ignore) {}
                                } catch (Throwable ignore) {}
                                // 广播物料更新和摘要保存（用于详情页即时刷新）
                                try {
                                    // Two broadcasts go out: a general material update, then a
                                    // summary-saved event, both carrying the same path and name.
                                    Intent evt = new Intent("com.prilara.app.MATERIAL_UPDATED");
                                    evt.putExtra("filePath", filePath);
                                    String fname = null; try { if (filePath != null) fname = new File(filePath).getName(); } catch (Throwable ignore) {}
                                    if (fname != null) evt.putExtra("fileName", fname);
                                    context.sendBroadcast(evt);

                                    Intent summaryEvt = new Intent("com.prilara.app.SUMMARY_SAVED");
                                    summaryEvt.putExtra("filePath", filePath);
                                    if (fname != null) summaryEvt.putExtra("fileName", fname);
                                    context.sendBroadcast(summaryEvt);
                                } catch (Throwable ignore) {}

                                if (listener != null) listener.onSummaryReceived(filePath, realSummary);
                                // 已完成拆分处理，不再把 combined summary 作为摘要写入
                                break summaryBlock;
                            }
                        }
                    }

                    // 如果未能拆分，则按原逻辑处理 summary（但不要把明显的“完成”作为摘要）
                    String trimmed = summary.trim();
                    // Exactly "完成", or anything shorter than 3 characters after trimming, is
                    // treated as status text. For example, "ok" is ignored and "abc" is saved. The
                    // saved value is the untrimmed summary.
                    if (!"完成".equals(trimmed) && trimmed.length() >= 3) {
                        Log.d(TAG, "保存摘要内容到: " + filePath + ", 长度: " + summary.length());
                        dataManager.saveSummary(filePath, summary);
                        Log.d(TAG, "Saved summary for: " + filePath);

                        // 冗余镜像：若消息携带 androidMediaId，则按ID镜像保存摘要
                        try {
                            // The same androidMediaId mirror as for transcriptions, applied to the
                            // summary.
                            String androidMediaId = messageObj.has("androidMediaId") && !messageObj.get("androidMediaId").isJsonNull()
                                ? messageObj.get("androidMediaId").getAsString()
                                : null;
                            if (androidMediaId != null && !androidMediaId.trim().isEmpty()) {
                                dataManager.mirrorSummaryToId(androidMediaId, summary);
                            }
                        } catch (Throwable ignore) {}

                        // 冗余镜像：将摘要以文件名与stableId为Key双写，增加可见性
                        try {
                            // Writes under the stable id when one exists, and otherwise uses the
                            // by-name mirrors.
                            String sid = dataManager.generateStableId(filePath);
                            if (sid != null && !sid.trim().isEmpty()) {
                                dataManager.mirrorSummaryToId(sid, summary);
                            } else {
                                String mirrorName = (fileName != null && !fileName.isEmpty()) ? fileName : (filePath != null ? new File(filePath).getName() : null);
                                if (mirrorName != null) {
                                    dataManager.mirrorSummaryToAllByFileName(mirrorName, summary);
                                    try { dataManager.mirrorSummaryToMediaStoreByName(mirrorName, summary); } catch (Throwable ignore) {}
                                    // 额外：按名称镜像到 downloads/<ID>
                                    try { dataManager.mirrorSummaryIdToMediaStoreByName(mirrorName, summary); } catch (Throwable ignore) {}
                                }
                            }
                            // 额外兜底：无论 stableId 是否为纯数字，都按文件名镜像到 downloads/<ID>
                            try {
                                // This by-name write always runs when a name can be found,
                                // repeating writes the branch above may have made.
                                String mirrorName = (fileName != null && !fileName.isEmpty()) ? fileName : (filePath != null ? new File(filePath).getName() : null);
                                if (mirrorName != null && !mirrorName.trim().isEmpty()) {
                                    try { dataManager.mirrorSummaryToMediaStoreByName(mirrorName, summary); } catch (Throwable ignore) {}
                                    dataManager.mirrorSummaryIdToMediaStoreByName(mirrorName, summary);
                                }
                            } catch (Throwable ignore) {}
                        } catch (Throwable ignore) {}

                        // 广播物料更新和摘要保存（用于详情页即时刷新）
                        try {
                            Intent evt = new Intent("com.prilara.app.MATERIAL_UPDATED");
                            evt.putExtra("filePath", filePath);
                            String fname = null; try { if (filePath != null) fname = new File(filePath).getName(); } catch (Throwable ignore) {}
                            if (fname != null) evt.putExtra("fileName", fname);
                            context.sendBroadcast(evt);

                            Intent summaryEvt = new Intent("com.prilara.app.SUMMARY_SAVED");
                            summaryEvt.putExtra("filePath", filePath);
                            if (fname != null) summaryEvt.putExtra("fileName", fname);
                            context.sendBroadcast(summaryEvt);
                        } catch (Throwable ignore) {}

                        if (listener != null) {
                            Log.d(TAG, "通知监听器摘要已接收");
                            listener.onSummaryReceived(filePath, summary);
                        }
                    } else {
                        Log.w(TAG, "忽略疑似状态文本的摘要: '" + trimmed + "'");
                    }
                }
            }
            
            // 处理润色内容（以转录键持久化，保证跨页面可见）
            if (messageObj.has("polish")) {
                // Polish runs after transcription and summary. Because the polished text is also
                // saved as the transcription, it overwrites any transcription saved earlier in
                // this same message.
                String polish = messageObj.get("polish").getAsString();
                if (polish != null && !polish.trim().isEmpty()) {
                    // 记录保存前文本长度，便于排查 0 字符问题
                    Log.d(TAG, "保存润色内容到: " + filePath + ", 长度: " + polish.length());
                    // 1) 保留专门的 polish 键，便于 UI 区分展示
                    dataManager.savePolish(filePath, polish);
                    try {
                        // 2) 同步更新转录内容（采用键双保险 and fileName 兜底）
                        dataManager.saveTranscription(filePath, polish);
                        // The polished text is mirrored under the stable id, then by name. The
                        // name comes from the message's fileName, or else from the last path
                        // segment.
                        String sid = dataManager.generateStableId(filePath);
                        if (sid != null && !sid.trim().isEmpty()) {
                            dataManager.mirrorTranscriptionToId(sid, polish);
                        }
                        String mirrorName;
                        try {
                            if (messageObj.has("fileName") && !messageObj.get("fileName").isJsonNull()) {
                                mirrorName = messageObj.get("fileName").getAsString();
                            } else {
                                mirrorName = null;
                            }
                        } catch (Throwable ignore) {
                            mirrorName = null;
                        }
                        if (mirrorName == null && filePath != null) {
                            try { mirrorName = new File(filePath).getName(); } catch (Throwable ignore) {}
                        }
                        if (mirrorName != null && !mirrorName.trim().isEmpty()) {
                            try { dataManager.mirrorTranscriptionToMediaStoreByName(mirrorName, polish); } catch (Throwable ignore) {}
                            // 额外：按名称镜像到 downloads/<ID>
                            try { dataManager.mirrorTranscriptionIdToMediaStoreByName(mirrorName, polish); } catch (Throwable ignore) {}
                            try { dataManager.mirrorTranscriptionToAllByFileName(mirrorName, polish); } catch (Throwable ignore) {}
                        }
                        // 3) 广播物料更新事件
                        try {
                            Intent evt = new Intent("com.prilara.app.MATERIAL_UPDATED");
                            evt.putExtra("filePath", filePath);
                            String fname = null;
                            try { if (filePath != null) fname = new File(filePath).getName(); } catch (Throwable ignore) {}
                            if (fname != null) evt.putExtra("fileName", fname);
                            context.sendBroadcast(evt);
                        } catch (Throwable ignore) {}
                    } catch (Throwable t) {
                        Log.w(TAG, "同步润色到转录失败: " + t.getMessage());
                    }
                    // Reports "polished" at 100 through the listener only. Completion is still
                    // signalled later by the finalize step at the end.
                    if (listener != null) {
                        listener.onProgressUpdate(filePath, "polished", 100);
                    }
                }
            }
            
            // 处理音频文件路径
            if (messageObj.has("audioPath")) {
                // Any failure while saving audioPath is swallowed, so the rest of the message is
                // still handled.
                try { 
                    String audioPath = messageObj.get("audioPath").getAsString();
                    if (audioPath != null && !audioPath.trim().isEmpty()) {
                        dataManager.saveAudioPath(filePath, audioPath);
                    }
                } catch (Exception e) {
                    // 忽略音频路径保存失败
                }
            }
            
            // 处理音频 URL
            if (messageObj.has("audioUrl")) {
                // The audio URL goes to the same saveAudioPath slot, so when both fields are
                // present the URL, written second, is the one that remains.
                String audioUrl = PCResultHandlerHelpers.safeGet(messageObj, "audioUrl");
                if (audioUrl != null && !audioUrl.trim().isEmpty()) {
                    dataManager.saveAudioPath(filePath, audioUrl);
                }
            }
            
            // 处理SRT文件路径
            if (messageObj.has("srtPath")) {
                // The SRT location is only logged and not stored.
                String srtPath = messageObj.get("srtPath").getAsString();
                Log.d(TAG, "SRT file available at: " + srtPath);
            }

            // 记录该结果的指纹到去重缓存
            try {
                // The fingerprint is built from the values read back after saving, not from the
                // message text. This is what the 10-second check above compares against.
                String transNow = dataManager.getTranscription(filePath);
                String sumNow = dataManager.getSummary(filePath);
                String fingerprint = PCResultHandlerHelpers.sha1(((transNow == null ? "" : transNow) + "\n---\n" + (sumNow == null ? "" : sumNow)));
                String dupKey = (taskId != null && !taskId.isEmpty()) ? ("task:" + taskId) : ("file:" + filePath);
                lastResultHash.put(dupKey, fingerprint);
                lastResultTs.put(dupKey, System.currentTimeMillis());
            } catch (Throwable ignore) {}

            // 结果落盘后，锁定该任务/文件的首次接受窗口
            try {
                String acceptKey = (taskId != null && !taskId.isEmpty()) ? ("task:" + taskId) : ("file:" + filePath);
                // putIfAbsent keeps the time of the very first acceptance and never refreshes it.
                // After the first 30 seconds, each later result for that key is therefore
                // accepted.
                firstAcceptTs.putIfAbsent(acceptKey, System.currentTimeMillis());
            } catch (Throwable ignore) {}

            // 通知最终完成（若监听器存在）
            if (finalizedListener != null && filePath != null) {
                // Finalize and clearTask run only when every step above completed. The catch below
                // skips both of them.
                finalizedListener.onFinalized(filePath);
            }
            // 完成后清理 taskId 映射，防止泄漏
            if (taskId != null) clearTask(taskId);
            
        } catch (Exception e) {
            // An exception partway through leaves the earlier saves in place. Later steps, the
            // dedup record, the finalize callback and clearTask are all skipped.
            Log.e(TAG, "Error handling result message", e);
        }
    }

    /** 尝试从 combinedText 中分离转录与摘要（常见格式：转录文本 + "【视频摘要】" 标记） */
    private String[] trySplitCombinedText(String combined) {
        // The markers are tried in order: "【视频摘要】", then "【摘要】", then "[Video Summary]". A later
        // marker is searched for only when the earlier ones are absent.
        if (combined == null) return null;
        String marker = "【视频摘要】";
        int idx = combined.indexOf(marker);
        if (idx < 0) {
            marker = "【摘要】";
            idx = combined.indexOf(marker);
        }
        if (idx < 0) {
            marker = "[Video Summary]"; // fallback
            idx = combined.indexOf(marker);
        }
        // An index of 0 means the text starts with the marker and has no transcription part, so
        // the split fails. An index of -1 means no marker was found.
        if (idx <= 0) return null; // 无标记或在开头，视为不可分离
        String left = combined.substring(0, idx).trim();
        String right = combined.substring(idx).trim();
        // 去掉标记本身
        right = right.replaceFirst("^【视频摘要】", "").replaceFirst("^【摘要】", "").replaceFirst("^\\[Video Summary]", "").trim();
        return new String[]{left, right};
    }
    
    /**
     * 处理进度消息
     */
    private void handleProgressMessage(JsonObject messageObj) {
        try {
            // Fields are read through the helper's safeGet. A missing or blank phase becomes
            // "processing".
            String taskId = PCResultHandlerHelpers.safeGet(messageObj, "taskId");
            String filePath = PCResultHandlerHelpers.safeGet(messageObj, "filePath");
            String fileName = PCResultHandlerHelpers.safeGet(messageObj, "fileName");
            String phase = PCResultHandlerHelpers.safeGet(messageObj, "phase");
            if (phase == null || phase.trim().isEmpty()) phase = "processing";
            // The -1 sentinel means "progress" is missing or negative, and then "percent" is used,
            // defaulting to 0.
            int progress = PCResultHandlerHelpers.safeGetInt(messageObj, "progress", -1);
            if (progress < 0) progress = PCResultHandlerHelpers.safeGetInt(messageObj, "percent", 0);
            
            Log.d(TAG, String.format("Progress update - TaskId: %s, File: %s, Phase: %s, Progress: %d%%", 
                taskId, filePath, phase, progress));
            
            // 若缺少 filePath，尝试用 taskId/fileName 映射
            if (taskId != null && filePath == null) {
                String mapped = taskToFile.get(taskId);
                if (mapped != null && !mapped.trim().isEmpty()) {
                    Log.d(TAG, "Progress: Mapped by taskId: " + taskId + " => " + mapped);
                    filePath = mapped;
                }
            }
            if (filePath == null && fileName != null) {
                String mappedByName = findFilePathByName(fileName);
                if (mappedByName != null) {
                    Log.d(TAG, "Progress: Mapped by fileName: " + fileName + " => " + mappedByName);
                    filePath = mappedByName;
                }
            }
            
            // 如果仍然没有filePath，使用taskId生成虚拟路径
            if (filePath == null && taskId != null) {
                // 创建虚拟路径用于异步任务追踪
                filePath = "task://" + taskId;
                Log.d(TAG, "Progress: Created virtual path for taskId: " + taskId + " => " + filePath);
            }
            
            // 即便没有 filePath，也不要丢失进度更新：提供一个通用虚拟路径，确保 UI 可接收并以导入指示器呈现
            if (filePath == null) {
                // All unidentified progress shares this one generic key, so the UI can still show
                // an import indicator for it.
                filePath = "virtual://import";
                Log.w(TAG, "Progress: Using generic virtual path for UI routing => virtual://import");
            }

            if (listener != null && filePath != null) {
                Log.d(TAG, "通知监听器进度更新: " + filePath + ", 阶段: " + phase + ", 进度: " + progress + "%");
                listener.onProgressUpdate(filePath, phase, progress);
            } else if (filePath == null) {
                Log.w(TAG, "无法确定filePath，进度更新无法通知UI: taskId=" + taskId + ", fileName=" + fileName);
            }

            // 在完成或 100% 时，触发完成回调与清理
            if ("done".equalsIgnoreCase(phase) || progress >= 100) {
                // Completion fires on phase "done" in any case, or on any progress of 100 or more.
                // For example, phase "upload" at 100 also finalizes and clears the task.
                if (finalizedListener != null && filePath != null) {
                    finalizedListener.onFinalized(filePath);
                }
                if (taskId != null) clearTask(taskId);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error handling progress message", e);
        }
    }
    
    /**
     * 处理错误消息
     */
    private void handleErrorMessage(JsonObject messageObj) {
        try {
            // The error text defaults to "Unknown error". Paths are resolved like progress, but
            // there is no generic virtual fallback.
            String taskId = messageObj.has("taskId") ? messageObj.get("taskId").getAsString() : null;
            String filePath = messageObj.has("filePath") ? messageObj.get("filePath").getAsString() : null;
            String fileName = messageObj.has("fileName") ? messageObj.get("fileName").getAsString() : null;
            String error = messageObj.has("error") ? messageObj.get("error").getAsString() : "Unknown error";
            
            Log.e(TAG, String.format("Error from PC - TaskId: %s, File: %s, Error: %s", 
                taskId, filePath, error));
            
            // 若缺少 filePath，尝试用 taskId/fileName 映射
            if (taskId != null && filePath == null) {
                String mapped = taskToFile.get(taskId);
                if (mapped != null && !mapped.trim().isEmpty()) {
                    Log.d(TAG, "Error: Mapped by taskId: " + taskId + " => " + mapped);
                    filePath = mapped;
                }
            }
            if (filePath == null && fileName != null) {
                String mappedByName = findFilePathByName(fileName);
                if (mappedByName != null) {
                    Log.d(TAG, "Error: Mapped by fileName: " + fileName + " => " + mappedByName);
                    filePath = mappedByName;
                }
            }
            
            // 如果仍然没有filePath，使用taskId生成虚拟路径
            if (filePath == null && taskId != null) {
                // 创建虚拟路径用于异步任务追踪
                filePath = "task://" + taskId;
                Log.d(TAG, "Error: Created virtual path for taskId: " + taskId + " => " + filePath);
            }
            
            // With no resolvable path the error is only logged. Error handling never finalizes or
            // clears the task, so its mapping remains.
            if (listener != null && filePath != null) {
                Log.d(TAG, "通知监听器错误信息: " + filePath + ", 错误: " + error);
                listener.onError(filePath, error);
            } else if (filePath == null) {
                Log.w(TAG, "无法确定filePath，错误信息无法通知UI: taskId=" + taskId + ", fileName=" + fileName);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error handling error message", e);
        }
    }
    
    /**
     * 处理心跳消息
     */
    private void handleHeartbeatMessage(JsonObject messageObj) {
        // Only logged; the message contents are not read.
        Log.d(TAG, "Received heartbeat from PC");
    }
    
    /**
     * 创建文件元数据消息
     */
    public String createFileMetadataMessage(String filePath, String fileName, long fileSize) {
        // Builds a "file-metadata" message whose timestamp is epoch milliseconds at build time.
        // Returns null if building or serializing throws.
        try {
            JsonObject message = new JsonObject();
            message.addProperty("type", "file-metadata");
            message.addProperty("filePath", filePath);
            message.addProperty("fileName", fileName);
            message.addProperty("fileSize", fileSize);
            message.addProperty("timestamp", System.currentTimeMillis());
            
            return gson.toJson(message);
        } catch (Exception e) {
            Log.e(TAG, "Error creating file metadata message", e);
            return null;
        }
    }
    
    /**
     * 创建确认消息
     */
    public String createAckMessage(String messageId, String status) {
        // Builds an "ack" message echoing messageId and status with the current epoch
        // milliseconds. Returns null on failure.
        try {
            JsonObject message = new JsonObject();
            message.addProperty("type", "ack");
            message.addProperty("messageId", messageId);
            message.addProperty("status", status);
            message.addProperty("timestamp", System.currentTimeMillis());
            
            return gson.toJson(message);
        } catch (Exception e) {
            Log.e(TAG, "Error creating ack message", e);
            return null;
        }
    }
    
    /**
     * 获取数据管理器
     */
    public MaterialDataManager getDataManager() {
        // Returns the same instance this handler writes to, so reads through it see the results
        // saved here.
        return dataManager;
    }
    
    /**
     * 根据文件名在媒体库中查找文件路径
     */
    private String findFilePathByName(String fileName) {
        // Searches external video first and falls back to audio only when video finds nothing.
        // Returns the DATA column of the first match, or null on a null name or any failure.
        if (fileName == null) return null;
        try {
            // 先查视频库，再查音频库
            String path = queryMediaStoreForName(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA
            }, MediaStore.Video.Media.DISPLAY_NAME + " = ?", new String[]{fileName});
            if (path != null) return path;
            path = queryMediaStoreForName(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA
            }, MediaStore.Audio.Media.DISPLAY_NAME + " = ?", new String[]{fileName});
            return path;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The projection must list the name column first and the path column second. Each returned row
     * is rechecked with a case-insensitive comparison against the first selection argument, and
     * the cursor is closed in every case.
     */
    private String queryMediaStoreForName(Uri contentUri, String[] projection, String selection, String[] selectionArgs) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (c != null) {
                int nameIdx = c.getColumnIndexOrThrow(projection[0]);
                int pathIdx = c.getColumnIndexOrThrow(projection[1]);
                while (c.moveToNext()) {
                    String name = c.getString(nameIdx);
                    String path = c.getString(pathIdx);
                    if (fileNameEquals(name, selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null)) {
                        return path;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "MediaStore query failed: " + t.getMessage());
        } finally {
            if (c != null) { try { c.close(); } catch (Throwable ignore) {} }
        }
        return null;
    }

    /**
     * A null on either side never matches. Otherwise the names are compared ignoring case, so
     * "A.MP4" equals "a.mp4".
     */
    private boolean fileNameEquals(String a, String b) {
        if (a == null || b == null) return false;
        return a.equalsIgnoreCase(b);
    }

    /**
     * Any backslash makes a path count as PC-style, so "C:\v\a.mp4" and "dir\a" are both true.
     * "E:/v/a.mp4" and null are both false.
     */
    private boolean looksLikePCPath(String path) {
        if (path == null) return false;
        return path.contains(":\\") || path.contains("\\");
    }
}
