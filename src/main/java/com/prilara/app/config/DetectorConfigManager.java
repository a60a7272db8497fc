/*
 * Holds the highlight detection threshold. getThreshold reads it from local preferences and falls
 * back to 0.25. refreshAsync reads the backend base address and, only when one is set, queues a
 * fetch on a single background thread. refresh builds the URL, parses "threshold" from the JSON
 * reply and stores it when it lies in (0, 1]. A failed request, a missing field or an out-of-range
 * value leaves the stored value unchanged.
 */
package com.prilara.app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 高光检测配置（进程内单例）
 * 检测阈值保存在本地，作为最近一次成功取得的配置；refreshAsync 在后台从后端重新拉取，
 * 失败或内容无效时沿用上次的配置。
 */
public class DetectorConfigManager {
    private static final String TAG = "DetectorConfigManager";

    private static final String PREFS = "detector_config";
    private static final String KEY_THRESHOLD = "diff_threshold";
    /** 相邻两次采样的画面差异达到该比例（0..1）即视为高光 */
    public static final float DEFAULT_THRESHOLD = 0.25f;
    /** 后端的检测配置接口，相对 backend_settings/backend_api_base，返回 {"threshold": 0.25} */
    public static final String CONFIG_PATH = "api/detector/config";

    /**
     * volatile lets the double-checked locking in getInstance hand other threads only a fully
     * constructed object.
     */
    private static volatile DetectorConfigManager instance;

    /**
     * A single thread runs refreshes one at a time, so their writes land in the order the calls
     * were made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private DetectorConfigManager() {
    }

    public static DetectorConfigManager getInstance() {
        if (instance == null) {
            synchronized (DetectorConfigManager.class) {
                if (instance == null) {
                    instance = new DetectorConfigManager();
                }
            }
        }
        return instance;
    }

    public float getThreshold(Context context) {
        return prefs(context).getFloat(KEY_THRESHOLD, DEFAULT_THRESHOLD);
    }

    /** 在后台线程刷新配置；未配置后端地址时不请求 */
    public void refreshAsync(Context context) {
        // The application context is what the background task keeps, so the caller's activity is
        // not held while the request runs.
        Context app = context.getApplicationContext();
        String base = app.getSharedPreferences("backend_settings", Context.MODE_PRIVATE)
                .getString("backend_api_base", "");
        if (base == null || base.trim().isEmpty()) {
            return;
        }
        executor.execute(() -> refresh(app, base.trim()));
    }

    private void refresh(Context app, String base) {
        String url = (base.endsWith("/") ? base : base + "/") + CONFIG_PATH;
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "检测配置请求失败: HTTP " + response.code());
                return;
            }
            JSONObject json = new JSONObject(response.body().string());
            // getDouble throws when the key is absent or not numeric; the catch below turns that
            // into keeping the old value.
            double threshold = json.getDouble("threshold");
            // 超出 0..1 的阈值无意义，保留上次的配置
            if (threshold <= 0 || threshold > 1) {
                Log.w(TAG, "检测阈值无效: " + threshold);
                return;
            }
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next getThreshold already returns the new value.
            prefs(app).edit().putFloat(KEY_THRESHOLD, (float) threshold).apply();
            Log.d(TAG, "检测配置已更新: threshold=" + threshold);
        } catch (Exception e) {
            Log.w(TAG, "刷新检测配置失败，沿用上次配置: " + e.getMessage());
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
