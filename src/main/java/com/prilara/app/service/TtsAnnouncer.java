/*
 * Speaks prompt text through one TextToSpeech engine bound to the application context. getInstance
 * builds the announcer, and its constructor starts engine initialization. speak calls made before
 * onInit reports back are held in pending and replayed in order once init succeeds. A failed init
 * drops the buffer and turns later speak calls into no-ops. All state is guarded by the instance
 * monitor.
 */
package com.prilara.app.service;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.prilara.app.PrilaraApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 语音播报：用应用上下文的 TextToSpeech 朗读提示语。
 * 引擎初始化完成前的句子先排队，初始化成功后按顺序播出；初始化失败则不再播报。
 */
public class TtsAnnouncer {

    private static TtsAnnouncer instance;

    private final Context appContext;
    private final TextToSpeech tts;
    private final List<String> pending = new ArrayList<>();
    private boolean ready = false;
    private boolean failed = false;

    public static synchronized TtsAnnouncer getInstance() {
        Context app = PrilaraApplication.getInstance();
        // A new instance is built whenever the application object now returned differs from the
        // one the cached announcer was built with.
        if (instance == null || instance.appContext != app) {
            instance = new TtsAnnouncer(app);
        }
        return instance;
    }

    private TtsAnnouncer(Context appContext) {
        this.appContext = appContext;
        this.tts = new TextToSpeech(appContext, this::onInit);
    }

    private synchronized void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            failed = true;
            pending.clear();
            return;
        }
        tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
        ready = true;
        for (String text : pending) {
            say(text);
        }
        pending.clear();
    }

    public synchronized void speak(String text) {
        if (failed) return;
        if (ready) {
            say(text);
        } else {
            pending.add(text);
        }
    }

    private void say(String text) {
        // QUEUE_ADD appends after anything already being spoken instead of cutting it off, and the
        // nanoTime suffix gives each utterance its own id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "announce_" + System.nanoTime());
    }
}
