/*
 * Immutable pair of a display title and a drawable resource id, read by QuickActionAdapter when it
 * binds a row.
 */
package com.prilara.app.ui.home.models;

/**
 * 快捷操作：标题 + 图标
 */
public class QuickAction {

    private final String title;
    private final int iconResId;

    public QuickAction(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }
}
