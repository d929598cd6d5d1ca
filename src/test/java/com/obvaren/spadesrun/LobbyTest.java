/*
 * Checks the menu activity from the launcher onward. It covers the page count, page titles and
 * indicator dots, the remembered page, the rate and share intents, the rating prompt's schedule
 * and the upgrade dialog behind the group icon. LobbyDriver starts each activity from its intent
 * as the system would, and reads started intents from the application shadow. The rating test also
 * rewrites the stored first-launch time in the rater's own shared preferences file.
 */
package com.obvaren.spadesrun;

import static com.obvaren.spadesrun.LobbyDriver.background;
import static com.obvaren.spadesrun.LobbyDriver.icon;
import static com.obvaren.spadesrun.LobbyDriver.launch;
import static com.obvaren.spadesrun.LobbyDriver.lobby;
import static com.obvaren.spadesrun.LobbyDriver.string;
import static com.obvaren.spadesrun.LobbyDriver.swipe;
import static com.obvaren.spadesrun.LobbyDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    /** Three pages with their dots, the last page comes back, continue muted. */
    @Test
    public void lobbyOpensFromLauncherAndRemembersItsPage() {
        ActivityController<? extends Activity> controller = launch();
        MenuActivity lobby = (MenuActivity) controller.get();
        ViewPager pager = lobby.findViewById(R.id.pager);
        ViewGroup dots = lobby.findViewById(R.id.lobby_indicators);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // The lobby opens on the middle page, index 1.
        assertEquals(1, pager.getCurrentItem());
        int[] titles = {R.string.lay_series, R.string.app_name, R.string.lay_points};
        // The first child of each page root is its title.
        for (int page = 0; page < 3; page++)
            assertEquals(string(titles[page]), ((TextView) ((ViewGroup) pager.findViewWithTag(page))
                    .getChildAt(0)).getText().toString());
        // The dot for the current page gets the primary round background.
        assertEquals(R.drawable.round_background_primary, background(dots.getChildAt(1)));

        swipe(lobby, 2);
        // After the swipe the highlight moves to dot 2, and dot 1 turns muted.
        assertEquals(R.drawable.round_background_primary, background(dots.getChildAt(2)));
        assertEquals(R.drawable.muted_circle, background(dots.getChildAt(1)));
        View resume = icon(lobby, R.id.continue_icon);
        assertEquals(R.drawable.muted_circle, background(resume));
        assertFalse(resume.isClickable());
        // With no saved game the continue icon is muted and unclickable, so tapping it starts
        // nothing.
        assertNull(tap(resume));

        // Destroying the lobby and opening a new one must bring back page 2.
        controller.pause().stop().destroy();
        MenuActivity again = lobby();
        assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(R.drawable.round_background_primary,
                background(((ViewGroup) again.findViewById(R.id.lobby_indicators)).getChildAt(2)));
    }

    /** Rate opens the store page, share a chooser with the store link. */
    @Test
    public void rateAndShareIconsStartTheirIntents() {
        MenuActivity lobby = lobby();
        Intent rate = tap(icon(lobby, R.id.rate_icon));
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.obvaren.spadesrun", rate.getDataString());

        Intent chooser = tap(icon(lobby, R.id.share_icon));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the failure message, so a mismatch prints it.
        assertTrue(text, text.startsWith("Spades Run Free") && text.endsWith("id=com.obvaren.spadesrun"));
    }

    /**
     * The rating prompt needs 7 launches and 3 days since the first; later starts the
     * count over, rate now opens the store page and ends the prompts.
     */
    @Test
    public void ratingPromptAfterEnoughLaunchesAndDays() {
        // The rater keeps its own shared preferences file, which backdate rewrites.
        SharedPreferences rater = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.obvaren.sourcandy.apprater", Context.MODE_PRIVATE);
        // The first launch stores the first-launch time that backdate moves.
        launch();
        backdate(rater);
        // Launches 2 to 6 show no prompt, and the 7th does.
        for (int i = 2; i < 7; i++)
            assertFalse(promptAfterLaunch());
        assertTrue(promptAfterLaunch());
        // The neutral button, later, starts the count over.
        tapPrompt(AlertDialog.BUTTON_NEUTRAL);

        // Seven more launches bring no prompt, because the days since the reset are too few.
        for (int i = 1; i < 8; i++)
            assertFalse("too soon", promptAfterLaunch());
        // Once 4 days are moved back, the next launch prompts again.
        backdate(rater);
        assertTrue(promptAfterLaunch());
        assertEquals("Rate Spades Run Free", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The positive button opens the store page, and after it no launch prompts again.
        Intent market = tapPrompt(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.obvaren.spadesrun", market.getDataString());
        assertFalse(promptAfterLaunch());
    }

    /** The group icon shows the upgrade dialog; its button opens the full version's page. */
    @Test
    public void groupIconOffersTheFullVersion() {
        MenuActivity lobby = lobby();
        swipe(lobby, 0);
        // The group icon starts no activity, and only shows the upgrade dialog.
        assertNull(tap(icon(lobby, R.id.group_icon)));
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(string(R.string.upgrade_message), shadowOf(upgrade).getMessage().toString());
        Intent market = tap(upgrade.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.obvaren.spadesrun.full", market.getDataString());
    }

    private static boolean promptAfterLaunch() {
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be one left from an earlier launch, so it must also be showing to
        // count as a prompt.
        return prompt != null && prompt.isShowing();
    }

    private static Intent tapPrompt(int button) {
        return tap(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    /** Moves the first launch AppRater stored 4 days back. */
    private static void backdate(SharedPreferences rater) {
        String key = "com.obvaren.sourcandy.apprater.firstlaunch";
        // Four days in milliseconds is 4 × 24 × 60 × 60 × 1000 = 345,600,000. The L suffix keeps
        // the sum in long arithmetic, and a missing key counts as 0.
        rater.edit().putLong(key, rater.getLong(key, 0) - 4 * 24 * 60 * 60 * 1000L).commit();
    }
}
