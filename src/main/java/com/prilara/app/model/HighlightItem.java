/*
 * Holds one detected highlight and converts it to and from JSON. toJson writes the three fields,
 * and parseList reads an array of such objects back into a list in array order.
 */
package com.prilara.app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个高光时刻：视频内的位置（毫秒）、标签和检测分数。
 * 高光检测结果是这些条目的 JSON 数组，例如 [{"timestamp":4000,"label":"高能时刻","score":0.62}]。
 */
public class HighlightItem {

    /** 在视频中的位置（毫秒） */
    public final long timestamp;
    public final String label;
    /** 检测分数 0..1 */
    public final double score;

    public HighlightItem(long timestamp, String label, double score) {
        this.timestamp = timestamp;
        this.label = label;
        this.score = score;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("timestamp", timestamp);
        o.put("label", label);
        o.put("score", score);
        return o;
    }

    /** 解析高光检测结果的 JSON 数组 */
    public static List<HighlightItem> parseList(String json) throws JSONException {
        List<HighlightItem> items = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // timestamp is required, and a missing one throws JSONException; a missing label
            // becomes the empty string and a missing score becomes 0.
            items.add(new HighlightItem(o.getLong("timestamp"), o.optString("label"), o.optDouble("score", 0)));
        }
        return items;
    }
}
