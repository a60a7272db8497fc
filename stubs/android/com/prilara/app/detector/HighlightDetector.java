package com.prilara.app.detector;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the on-device highlight model (no served package has it): a sampled frame counts
 * as a highlight when it differs enough from the previous sample. The difference is the mean
 * luminance change over a 16x16 grid of points, from 0 (same picture) to 1 (black to white).
 */
public class HighlightDetector {

    public static final String LABEL = "高能时刻";
    private static final int GRID = 16;

    private final float threshold;
    private int[] previous;
    private float lastScore;

    public HighlightDetector(float threshold) {
        this.threshold = threshold;
    }

    /** Feeds the next sample; returns the label when it is a highlight, else null. */
    public String next(Bitmap frame) {
        int[] current = luminanceGrid(frame);
        int[] before = previous;
        previous = current;
        if (before == null) {
            lastScore = 0f;
            return null;
        }
        long sum = 0;
        for (int i = 0; i < current.length; i++) {
            sum += Math.abs(current[i] - before[i]);
        }
        lastScore = sum / (255f * current.length);
        return lastScore >= threshold ? LABEL : null;
    }

    /** The difference score of the last sample fed. */
    public float getLastScore() {
        return lastScore;
    }

    private static int[] luminanceGrid(Bitmap frame) {
        int[] grid = new int[GRID * GRID];
        int w = frame.getWidth();
        int h = frame.getHeight();
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                int c = frame.getPixel((2 * x + 1) * w / (2 * GRID), (2 * y + 1) * h / (2 * GRID));
                grid[y * GRID + x] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            }
        }
        return grid;
    }
}
