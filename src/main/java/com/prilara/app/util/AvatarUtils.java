package com.prilara.app.util;

import android.graphics.Color;

/**
 * 头像工具：按昵称得到固定的背景色。
 */
public class AvatarUtils {
    private static final int[] COLORS = {
            Color.parseColor("#EF5350"), Color.parseColor("#AB47BC"), Color.parseColor("#5C6BC0"),
            Color.parseColor("#29B6F6"), Color.parseColor("#26A69A"), Color.parseColor("#9CCC65"),
            Color.parseColor("#FFA726"), Color.parseColor("#8D6E63")
    };

    public static int getAvatarColor(String name) {
        if (name == null || name.isEmpty()) return COLORS[0];
        return COLORS[Math.floorMod(name.hashCode(), COLORS.length)];
    }
}
