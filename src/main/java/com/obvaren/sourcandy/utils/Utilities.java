package com.obvaren.sourcandy.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.TypedValue;

/**
 * Small helpers for sizes, the display and the store.
 *
 */
public class Utilities {

    /**
     * Converts density independent pixels into pixels for the given context's display.
     * The result is not rounded, so callers cast it to an int.
     *
     * @param context The context whose display metrics are used.
     * @param dp The size in dp.
     * @return the size in pixels
     */
    public static float fromDPtoInt(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * @return the size of the activity's display in pixels, x the width and y the height
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Activity activity) {
        Point size = new Point();

        activity.getWindowManager().getDefaultDisplay().getSize(size);

        return size;
    }

    /**
     * Opens the store page of the given package.
     *
     * @param context The context that starts the store.
     * @param packageName The package whose page is opened, for example "com.obvaren.spadesrun".
     */
    public static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // The context is not always an activity, and starting from a plain context needs a task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
