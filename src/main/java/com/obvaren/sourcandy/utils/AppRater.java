package com.obvaren.sourcandy.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Rating and sharing for an app: opens its store page, shares its store link, and after enough
 * launches and days asks the user to rate it.
 *
 */
public class AppRater {

    /**
     * The prompt shows once the app was launched at least this many times...
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * ...and at least this many days have passed since the first counted launch.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;

    private static final String PREF_APP_RATER = "com.obvaren.sourcandy.apprater",
            PREF_DONT_SHOW_AGAIN = "com.obvaren.sourcandy.apprater.dontshowagain",
            PREF_LAUNCH_COUNT = "com.obvaren.sourcandy.apprater.launchcount",
            PREF_FIRST_LAUNCH = "com.obvaren.sourcandy.apprater.firstlaunch";

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";

    /**
     * Counts this launch and, once there are enough launches and days, shows the rating dialog.
     * Call it from the launcher activity's onCreate.
     *
     * @param context The activity the dialog shows on.
     * @param packageName The package whose store page is rated.
     * @param title The app's name as the user sees it.
     */
    public static void app_launched(Context context, String packageName, String title) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_APP_RATER, Context.MODE_PRIVATE);

        // The user chose never, or already rated.
        if (preferences.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        long launchCount = preferences.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PREF_LAUNCH_COUNT, launchCount);

        long firstLaunch = preferences.getLong(PREF_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_FIRST_LAUNCH, firstLaunch);
        }

        editor.apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT &&
                System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, preferences, packageName, title);
        }
    }

    /**
     * Opens the store page of the given package.
     */
    public static void openMarket(Context context, String packageName) {
        Utilities.openMarket(context, packageName);
    }

    /**
     * Opens a chooser that shares the app's title and its store link as plain text.
     */
    public static void openShare(Context context, String packageName, String title) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, title + " " + STORE_LINK + packageName);

        Intent chooser = Intent.createChooser(share, "Share " + title);
        // The context is not always an activity, and starting from a plain context needs a task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(chooser);
    }

    /**
     * Rate opens the store page and stops the prompts, later starts the count again, and never
     * stops the prompts.
     */
    private static void showRateDialog(final Context context, final SharedPreferences preferences,
                                       final String packageName, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Rate " + title);
        builder.setMessage("If you enjoy playing " + title + ", please take a moment to rate it. "
                + "Thanks for your support!");

        builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                openMarket(context, packageName);
            }
        });

        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Counting starts over from the next launch.
                preferences.edit()
                        .putLong(PREF_LAUNCH_COUNT, 0)
                        .putLong(PREF_FIRST_LAUNCH, 0)
                        .apply();
            }
        });

        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
            }
        });

        builder.show();
    }
}
