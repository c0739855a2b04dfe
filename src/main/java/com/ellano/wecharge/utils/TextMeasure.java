/*
 * Measures a string's drawn width and height in pixels for a given Paint.
 */
package com.ellano.wecharge.utils;

import android.graphics.Paint;
import android.graphics.Rect;

public class TextMeasure {

    /**
     * Width in pixels of the text drawn with the paint.
     */
    public static int measureWidth(Paint paint, String text) {
        // measureText returns a float advance width, and the cast truncates it: 42.8 becomes 42.
        return (int) paint.measureText(text);
    }

    /**
     * Height in pixels of the text's bounds drawn with the paint.
     */
    public static int measureHeight(Paint paint, String text) {
        Rect bounds = new Rect();
        // The bounds are the tight box around the glyphs actually drawn, so the height depends on
        // the characters: "ace" is shorter than "Agy". It is not the font's line height.
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }
}
