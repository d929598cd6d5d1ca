package com.obvaren.spadesrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the screens the way a user does: launcher, swipes, taps. */
final class LobbyDriver {

    private LobbyDriver() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    static ActivityController<? extends Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        return start(main.setClassName(info.packageName, info.name));
    }

    static MenuActivity lobby() {
        return (MenuActivity) launch().get();
    }

    /** Starts the activity an intent names, as the system would. */
    static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        return (T) start(intent).get();
    }

    static void swipe(Activity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        idle();
    }

    /** The icon on the lobby's current page. */
    static View icon(Activity lobby, int id) {
        ViewPager pager = lobby.findViewById(R.id.pager);
        return pager.findViewWithTag(pager.getCurrentItem()).findViewById(id);
    }

    /** Taps the view and returns the intent it started, or null. */
    static Intent tap(View view) {
        view.performClick();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the row of the preference with this title in a preference list; returns it. */
    static Preference tap(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return (Preference) row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The resource a view's background was made from. */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
