/*
 * Applies the language stored under app_language in the app_settings preferences to the
 * application and to every activity. attachBaseContext wraps the base context in a configuration
 * with that locale. A lifecycle callback rewrites each activity's resources just before it is
 * created. Both paths build their configuration through languageConfiguration, which also changes
 * the JVM default locale. The static instance is set in onCreate, so getInstance returns null
 * until that has run.
 */
package com.prilara.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * 应用入口：保存的界面语言（app_settings / app_language，默认中文）作用于应用和每个页面。
 */
public class PrilaraApplication extends Application {

    private static PrilaraApplication instance;

    public static PrilaraApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping before attachment means the application's own resources resolve strings in the
        // saved language from the start.
        super.attachBaseContext(applyLanguage(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 每个页面创建前换成保存的语言，重启后选择依然有效
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                Configuration config = languageConfiguration(activity);
                // The activity's existing resources are updated in place before its onCreate runs,
                // so layouts it inflates already use the saved locale.
                activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
            }
            @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}
            @Override public void onActivityStarted(@NonNull Activity activity) {}
            @Override public void onActivityResumed(@NonNull Activity activity) {}
            @Override public void onActivityPaused(@NonNull Activity activity) {}
            @Override public void onActivityStopped(@NonNull Activity activity) {}
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
            @Override public void onActivityDestroyed(@NonNull Activity activity) {}
        });
    }

    /** 返回使用已保存语言的上下文 */
    public static Context applyLanguage(Context context) {
        return context.createConfigurationContext(languageConfiguration(context));
    }

    private static Configuration languageConfiguration(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The stored code becomes the locale; for example "en" gives English, and with nothing
        // stored the code is "zh". Locale.setDefault affects the whole process, so
        // locale-sensitive formatting elsewhere follows the same choice.
        Locale locale = new Locale(prefs.getString("app_language", "zh"));
        Locale.setDefault(locale);
        // Copying the current configuration keeps every other setting, such as screen size or
        // night mode, and changes only the locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return config;
    }
}
