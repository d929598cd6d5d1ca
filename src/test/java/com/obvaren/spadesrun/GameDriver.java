package com.obvaren.spadesrun;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays the user's part of a started game: runs the main looper (the game's delays and animations
 * run on its clock), sends the bid dialog, taps a legal card of the user's hand in the user's turn,
 * closes the score overview and the between-hand ad. Other dialogs are left to the test.
 */
final class GameDriver {

    /** The user's playing position. */
    static final byte USER = 2;

    /** Rule settings and preferences: key, Integer, Boolean or String value, ... */
    static void prefs(Object... keyValues) {
        SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Integer)
                e.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
            else if (keyValues[i + 1] instanceof String)
                e.putString((String) keyValues[i], (String) keyValues[i + 1]);
            else
                e.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
        }
        e.commit();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first shown view of the activity that matches, or null. */
    static View shown(Activity activity, Predicate<View> which) {
        return shown(activity.getWindow().getDecorView(), which);
    }

    private static View shown(View view, Predicate<View> which) {
        if (!view.isShown())
            return null;
        if (which.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), which);
            if (found != null)
                return found;
        }
        return null;
    }

    static View shownId(Activity activity, int id) {
        return shown(activity, v -> v.getId() == id);
    }

    static View shownText(Activity activity, int stringId) {
        String text = activity.getString(stringId);
        return shown(activity, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static Hand hand(SpadesGame game, int position) {
        return (Hand) game.playerHands[position];
    }

    /** A tap 2 px inside the card's top-left corner (the user's cards overlap). */
    static void tap(Hand hand, Card card) {
        float x = card.getX() + 2, y = card.getY() + 2;
        long now = SystemClock.uptimeMillis();
        hand.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        hand.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Plays the user's part until done holds; fails on another dialog or a stall. */
    static void playUntil(SpadesGame game, BooleanSupplier done) {
        for (int step = 0; step < 20000; step++) {
            if (done.getAsBoolean())
                return;
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing())
                fail("dialog: " + shadowOf(alert).getMessage());
            act(game);
            idle(100);
        }
        fail("the game stalled");
    }

    private static void act(SpadesGame game) {
        View button = shownId(game, R.id.acceptButton);              // the bid dialog's send
        if (button == null)
            button = shownId(game, R.id.score_overview_button);
        if (button == null)
            button = shownText(game, R.string.lay_close);           // the ad's, once shown
        if (button != null) {
            button.performClick();
            return;
        }
        Player user = game.getPlayerByPlayingPosition(USER);
        for (byte suit = 0; suit < 4 && game.isPlayAllowed(USER); suit++)
            for (Card card : hand(game, USER).getSuit(suit))
                if (user.isPlayable(card)) {
                    tap(hand(game, USER), card);
                    return;
                }
    }
}
