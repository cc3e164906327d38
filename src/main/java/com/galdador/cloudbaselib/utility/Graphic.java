/*
 * Bitmap and display helpers that keep no state of their own. The bitmap methods scale an image to
 * fit a box, crop its centre and scale it to a fixed size, or pad it onto a white square.
 * aniFromTo slides and fades between two views. The remaining methods query the default display
 * for density, size, smallest width and layout. createScaledCropBitmapAspectRatio gets its source
 * region from calcRectMatchedGrid. isDensityTVDPI and the isSw* checks build on getDensityDpi and
 * getSmallWidthDp, so a null Context makes them return false.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public final class Graphic {
    /**
     * The tvdpi density bucket. isDensityTVDPI matches only this exact densityDpi value.
     */
    private static final int DENSITY_DPI_TVDPI = DisplayMetrics.DENSITY_TV;
    /**
     * Smallest-width values in dp. The isSw* checks compare for equality, so a device at 601dp
     * matches none of them.
     */
    private static final int SMALL_WIDTH_600_DP = 600;
    private static final int SMALL_WIDTH_768_DP = 768;
    private static final int SMALL_WIDTH_800_DP = 800;

    private Graphic() {
        //hides constructor
    }

    /**
     * Scales a Bitmap proportionally. The returned bitmap is scaled
     * with restrict aspect ratio. In other words, the final width
     * and height do NOT go beyond the given constraint.
     */
    public static Bitmap createScaledBitmapAspectRatio(Bitmap src,
                                                       int constraint) {
        return createScaledBitmapAspectRatio(src, constraint, constraint);
    }

    /**
     * Scales a Bitmap proportionally. The returned bitmap is scaled
     * with restrict aspect ratio. In other words, the final width
     * and height do NOT go beyond the given constraint.
     */
    public static Bitmap createScaledBitmapAspectRatio(Bitmap src,
                                                       int constraintWidth, int constraintHeight) {
        // Fits the whole image inside the box. For example, 400x200 into 100x100 gives scale =
        // min(100/200, 100/400) = 0.25, so the result is 100x50.
        int h = src.getHeight();
        int w = src.getWidth();
        // Scale
        float scale = Math.min(constraintHeight / (float) h,
                constraintWidth / (float) w);
        // The compound assignment casts back to int and truncates, so 50.7 becomes 50.
        h *= scale;
        w *= scale;
        // Sanitize to avoid zero width or height
        h = (int) Math.max(h, 1f);
        w = (int) Math.max(w, 1f);

        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /**
     * Crops the center of the Bitmap to the aspect ratio of minWidth x minHeight
     * and scales it to that size.
     */
    public static Bitmap createScaledCropBitmapAspectRatio(Bitmap src,
                                                           int minWidth, int minHeight) {

        // RGB_565 has no alpha channel, so the thumbnail is always opaque.
        Bitmap thumbBitmap = Bitmap
                .createBitmap(minWidth, minHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(thumbBitmap);
        // The source region already has the minWidth:minHeight ratio, so stretching it over the
        // whole destination crops the image without distorting it.
        Rect srcRect = calcRectMatchedGrid(src, minWidth, minHeight);
        Rect dstRect = new Rect(0, 0, minWidth, minHeight);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setFilterBitmap(true);
        canvas.drawBitmap(src, srcRect, dstRect, p);

        return thumbBitmap;
    }


    /**
     * Fill in background color to a Bitmap square shape
     */
    public static Bitmap bitmapFillInColorToSquare(Bitmap src) {
        // A null source yields null.
        Bitmap result = null;

        if (src != null) {
            // The canvas side is the longer source side. For example, 300x200 gives a 300x300
            // canvas.
            int length = Math.max(src.getWidth(), src.getHeight());
            result = Bitmap.createBitmap(length, length, Bitmap.Config.RGB_565);

            Canvas c = new Canvas(result);
            // Opaque white, which shows in the padded bands around the image.
            c.drawARGB(255, 255, 255, 255);

            Rect rc = new Rect();
            // A narrower source is centred horizontally at full height. Otherwise it is centred
            // vertically, and a square source gets top 0 and fills the canvas.
            if (src.getWidth() != length) {
                // An odd leftover rounds down on the left. For example, length 301 and width 200
                // give left 50 and right 251, stretching the image by one pixel.
                rc.left = (length - src.getWidth()) / 2;
                rc.right = length - rc.left;
                rc.top = 0;
                rc.bottom = length;
            } else {
                // For 300x200 this gives top 50 and bottom 250.
                rc.top = (length - src.getHeight()) / 2;
                rc.bottom = length - rc.top;
                rc.left = 0;
                rc.right = length;
            }
            Rect source = new Rect(0, 0, src.getWidth(), src.getHeight());
            c.drawBitmap(src, source, rc, null);
        }

        return result;
    }

    // Largest centered crop of the bitmap that matches the thumbWidth/thumbHeight ratio
    private static Rect calcRectMatchedGrid(Bitmap bmp, float thumbWidth, float thumbHeight) {
        // A null bitmap gives a null rect.
        Rect rect = null;

        if (bmp != null) {
            rect = new Rect();

            float rawWidth = bmp.getWidth(), rawHeight = bmp.getHeight();
            float currWidth = rawWidth, currHeight = rawHeight;

            // For example, 400x200 with a 100x100 thumb gives rawRatio 2 and thumbRatio 1. The
            // full height 200 is kept and the width is cut to 200, so the rect is left 100, top 0,
            // right 300, bottom 200.
            float rawRatio = rawWidth / rawHeight;
            float thumbRatio = thumbWidth / thumbHeight;
            if (rawRatio >= thumbRatio) {
                currHeight = rawHeight;
                currWidth = currHeight * thumbRatio;
            } else {
                currWidth = rawWidth;
                currHeight = currWidth / thumbRatio;
            }

            // The float edges are truncated to int pixel coordinates.
            rect.left = (int) ((rawWidth - currWidth) / 2.0f);
            rect.right = (int) (rawWidth - (rawWidth - currWidth) / 2.0f);
            rect.top = (int) ((rawHeight - currHeight) / 2.0f);
            rect.bottom = (int) (rawHeight - (rawHeight - currHeight) / 2.0f);
        }

        return rect;
    }

    // Animations
    public static void aniFromTo(View vFrom, View vTo, int duration) {
        // vFrom moves by the gap between the two views' left edges, and vTo starts offset back by
        // that gap. vTo therefore appears to come from vFrom's position and slides into its own
        // place, with no vertical movement.
        Animation aniOut = new TranslateAnimation(0, vTo.getLeft()
                - vFrom.getLeft(), 0, 0);

        AlphaAnimation alphaOut = new AlphaAnimation(1, 0);

        // Passing false lets each child keep its own interpolator. setDuration on the set gives
        // the translate and alpha parts the same length.
        AnimationSet aniSetout = new AnimationSet(false);
        aniSetout.addAnimation(aniOut);
        aniSetout.addAnimation(alphaOut);
        aniSetout.setDuration(duration);

        Animation aniIn = new TranslateAnimation(vFrom.getLeft()
                - vTo.getLeft(), 0, 0, 0);

        AlphaAnimation alphaIn = new AlphaAnimation(0, 1);

        AnimationSet aniSetIn = new AnimationSet(false);
        aniSetIn.addAnimation(aniIn);
        aniSetIn.addAnimation(alphaIn);
        aniSetIn.setDuration(duration);

        vFrom.startAnimation(aniSetout);
        vTo.startAnimation(aniSetIn);

        // Visibility is switched right after the animations start, not when they end.
        vFrom.setVisibility(View.INVISIBLE);
        vTo.setVisibility(View.VISIBLE);
    }

    public static float getDensity(Context context) {
        if (context != null) {
            // Metrics of the default display. density is the dp-to-pixel scale, while densityDpi
            // in getDensityDpi is the density bucket.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            return metrics.density;
        }
        return 0;
    }

    public static int getDensityDpi(Context context) {
        if (context != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            return metrics.densityDpi;
        }
        return 0;
    }

    public static String getScreenMetrics(Context context) {
        String s = "";
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        int w, h;
        // getSize is used from API 13 on, and the older getWidth/getHeight calls before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {//13
            Point size = new Point();
            d.getSize(size);
            w = size.x;
            h = size.y;
        } else {
            w = d.getWidth();
            h = d.getHeight();
        }
        // Only these two exact pixel sizes map to a label. Any other size, including the same two
        // sizes swapped for the other orientation, returns the empty string.
        if (w == 1280 && h == 752) {
            s = "picaso_1";
        } else if (w == 1920 && h == 1128) {
            s = "picaso_2";
        }

        return s;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Height in pixels of the default display, read from its metrics.
        return metrics.heightPixels;
    }

    public static int getSmallWidthDp(Context context) {
        if (context != null) {
            // From API 13 on, the configuration supplies the smallest width directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {//13
                return context.getResources().getConfiguration().smallestScreenWidthDp;
            } else {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // Both pixel sides are converted to dp and rounded to the nearest integer, and the
                // smaller is taken. For example, 800x480 at density 1.5 gives 533 and 320, so the
                // result is 320.
                int minWidthDp = (int) (display.getWidth() / metrics.density + 0.5);
                int minHeightDp = (int) (display.getHeight() / metrics.density + 0.5);
                return Math.min(minWidthDp, minHeightDp);
            }
        }
        return 0;
    }

    public static int getScreenLayout(Context context) {
        if (context != null) {
            // Returned unmasked, so the value packs the size bits together with the other
            // screenLayout flags.
            return context.getResources().getConfiguration().screenLayout;
        }
        return 0;
    }

    public static boolean isDensityTVDPI(Context context) {
        // Only an exact densityDpi match counts, so nearby bucket values return false.
        return getDensityDpi(context) == DENSITY_DPI_TVDPI;
    }

    public static boolean isSw600Dp(Context context) {
        return getSmallWidthDp(context) == SMALL_WIDTH_600_DP;
    }

    public static boolean isSw800Dp(Context context) {
        return getSmallWidthDp(context) == SMALL_WIDTH_800_DP;
    }

    public static boolean isSw768Dp(Context context) {
        return getSmallWidthDp(context) == SMALL_WIDTH_768_DP;
    }
}
