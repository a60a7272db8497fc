/*
 * Persists the history as a single JSON array string in the summary_store preferences. getAll
 * decodes the whole array on every call. deleteById decodes the array, filters it and writes all
 * of it back.
 */
package com.prilara.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 摘要历史存储：记录列表以 JSON 保存在 SharedPreferences 中
 */
public class SummaryStore {

    private static final String PREFS_NAME = "summary_store";
    private static final String KEY_RECORDS = "records";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public SummaryStore(Context context) {
        // The application context keeps a long-lived store from holding an activity alive.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<SummaryRecord> getAll() {
        String json = prefs.getString(KEY_RECORDS, "[]");
        Type type = new TypeToken<List<SummaryRecord>>(){}.getType();
        List<SummaryRecord> list = gson.fromJson(json, type);
        // Gson yields null when the stored text is the literal null, and this turns that case into
        // an empty list.
        return list != null ? list : new ArrayList<>();
    }

    public void clear() {
        prefs.edit().remove(KEY_RECORDS).apply();
    }

    public void deleteById(String id) {
        List<SummaryRecord> list = getAll();
        Iterator<SummaryRecord> it = list.iterator();
        while (it.hasNext()) {
            SummaryRecord r = it.next();
            // Every record whose id matches is removed, so duplicates go together. A null id
            // matches nothing, and null entries are skipped but kept.
            if (r != null && id != null && id.equals(r.id)) it.remove();
        }
        // The list is rewritten even when nothing matched.
        prefs.edit().putString(KEY_RECORDS, gson.toJson(list)).apply();
    }
}
