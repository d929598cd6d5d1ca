/*
 * Drives the app's screens from the lobby under Robolectric and checks what each screen shows and
 * what it stores for the game. Each test either seeds state first (the points stats) or changes it
 * through the screens. It then reads the result back through the classes the game reads its
 * settings with (PointsSettings, Preferences, Settings), over the same default shared preferences.
 * The private helpers turn view trees into plain values, such as row texts or whether a tab title
 * is bold, so the assertions can compare lists and booleans.
 */
package com.obvaren.spadesrun;

import static com.obvaren.spadesrun.LobbyDriver.icon;
import static com.obvaren.spadesrun.LobbyDriver.lobby;
import static com.obvaren.spadesrun.LobbyDriver.open;
import static com.obvaren.spadesrun.LobbyDriver.string;
import static com.obvaren.spadesrun.LobbyDriver.swipe;
import static com.obvaren.spadesrun.LobbyDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvaren.sourcandy.SwipeActivity;
import com.obvaren.sourcandy.utils.StatisticalAdapter;
import com.obvaren.spadesrun.settings.PointsSettings;
import com.obvaren.spadesrun.settings.Preferences;
import com.obvaren.spadesrun.settings.Settings;
import com.obvaren.spadesrun.stats.PointsStatsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests seed this store and read back from it, so an assertion such as the 750 winning
     * points passes only if the screens write to this same default store.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Each mode's stats icon opens its records, which show the saved counts. */
    @Test
    public void statsIconsOpenTheirModesRecords() {
        // A points game played, saved the way PointsGame saves it.
        StatisticalAdapter points = PointsStatsController.getAdapter(app);
        // The count is raised on the adapter, which then writes it into the editor. Commit writes
        // synchronously, so the saved count is there before the lobby is opened.
        PointsStatsController.addGamePlayed(points);
        SharedPreferences.Editor editor = prefs.edit();
        points.bindStats(editor);
        editor.commit();

        MenuActivity lobby = lobby();
        // From lobby page 2 the stats icon asks for scores page 1, whose records show the one game
        // saved above and zero wins and ties.
        swipe(lobby, 2);
        Intent intent = tap(icon(lobby, R.id.stats_icon));
        // A default of -1 keeps a missing extra from passing as page 0.
        assertEquals(1, intent.getIntExtra(SwipeActivity.OPEN_PAGE, -1));
        assertEquals(Arrays.asList("Games played 1", "Wins 0", "Ties 0"), records(open(intent)));

        // Back on page 0, a different mode's records open with all counts at 0 and the label
        // "Games won" instead of "Wins".
        swipe(lobby, 1);
        swipe(lobby, 0);
        assertEquals(Arrays.asList("Games played 0", "Games won 0", "Ties 0"),
                records(open(tap(icon(lobby, R.id.stats_icon)))));
    }

    /** Three tabs, the maker tab first, and its icons start their intents. */
    @Test
    public void infoShowsThreeTabsAndMakerLinks() {
        InfoActivity info = open(tap(icon(lobby(), R.id.info_icon)));
        // The tab titles sit in widget_frame in page order, so child 1 is the "Obvaren" tab the
        // pager starts on.
        ViewGroup titles = info.findViewById(android.R.id.widget_frame);
        assertEquals(Arrays.asList("Credits", "Obvaren", "How to play"), texts(titles));
        ViewPager pager = info.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // Three children means every page's view is built at once, which is why sound_credits on
        // the credits page can be found from the activity.
        assertEquals(3, pager.getChildCount());
        assertTrue(((TextView) info.findViewById(R.id.sound_credits)).getText().length() > 0);
        // The current tab is marked by a bold title.
        assertTrue(bold(titles, 1));

        // The three maker icons are icon, icon1 and icon2: two plain VIEW intents for the web
        // links and one chooser for mail.
        Intent twitter = tap(info.findViewById(android.R.id.icon));
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals(string(R.string.obvaren_twitter_url), twitter.getDataString());
        assertEquals(string(R.string.obvaren_facebook_url),
                tap(info.findViewById(android.R.id.icon1)).getDataString());
        Intent mail = tap(info.findViewById(android.R.id.icon2));
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The chooser wraps the real SENDTO intent; its mailto data's scheme-specific part is the
        // bare address.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto", send.getData().getScheme());
        assertEquals(string(R.string.obvaren_contact_email), send.getData().getSchemeSpecificPart());

        // Moving to tab 0 moves the bold to it and takes it off tab 1.
        swipe(info, 0);
        assertTrue(bold(titles, 0));
        assertFalse(bold(titles, 1));
    }

    /**
     * A rule picked in the settings is read by the next game's settings; team play
     * shows the upgrade dialog and stays on; the sliders icon opens the preferences.
     */
    @Test
    public void settingsChangeTheNextGameAndKeepTeamPlay() {
        SettingsActivity settings = open(tap(icon(lobby(), R.id.settings_icon)));
        ListView list = settings.getListView();
        // Tapping the row returns its Preference; the list dialog it opens is then the latest
        // dialog.
        Preference winning = tap(list, string(R.string.title_winning_points));
        assertEquals("500 points", winning.getSummary());
        Dialog choices = ShadowDialog.getLatestDialog();
        tap(choices.findViewById(android.R.id.list), "750 points");
        // Picking an entry closes the dialog and updates the summary. A fresh PointsSettings built
        // from prefs then reads 750, so the choice was written, not only shown.
        assertFalse(choices.isShowing());
        assertEquals("750 points", winning.getSummary());
        assertEquals(750, new PointsSettings(app.getResources(), prefs).winningPoints);

        // Tapping team play both shows the upgrade dialog and leaves the box checked, and a fresh
        // PointsSettings sees teams on.
        CheckBoxPreference team = (CheckBoxPreference) tap(list, string(R.string.title_team_play));
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(string(R.string.upgrade_message_teamplay), shadowOf(upgrade).getMessage().toString());
        assertTrue(team.isChecked());
        assertTrue(new PointsSettings(app.getResources(), prefs).isTeamsOn);
        assertEquals("market://details?id=com.obvaren.spadesrun.full",
                tap(upgrade.getButton(AlertDialog.BUTTON_POSITIVE)).getDataString());

        // The toggle view is the sliders icon. Opening its intent checks only that
        // PreferencesActivity starts.
        Intent sliders = tap(settings.findViewById(android.R.id.toggle));
        assertEquals(PreferencesActivity.class.getName(), sliders.getComponent().getClassName());
        open(sliders);
    }

    /**
     * A changed name is the game's name for the seat, an emptied one falls back to the
     * default; the player's row shows the stored name and skill, and the skill is the AI's.
     */
    @Test
    public void preferencesNameAndSkillReachTheGame() {
        PreferencesActivity preferences = open(tap(icon(lobby(), R.id.preferences_icon)));
        // The row's summary is the stored skill; tapping it opens a sub-screen dialog whose list
        // holds the name, skill and picture rows.
        Preference you = tap(preferences.getListView(), string(R.string.title_you));
        assertEquals("Average", you.getSummary());
        ListView sub = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);

        rename(sub, "Ada");
        // Seat 2 is the seat this row edits: the new name reaches Preferences.getName and becomes
        // the row's title.
        assertEquals("Ada", Preferences.getName(preferences, 2));
        assertEquals("Ada", you.getTitle());
        // An emptied name is stored empty, and getName then gives the default R.string.You.
        rename(sub, "");
        assertEquals(string(R.string.You), Preferences.getName(preferences, 2));

        tap(sub, string(R.string.title_skill));
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.list), "Expert");
        assertEquals("Expert", you.getSummary());
        // Expert skill (32) with the default, balanced aggression (2).
        assertEquals(32 | 2, Settings.getDNA(preferences, 2, false));
    }

    /**
     * Picture lists keep resource paths as strings: the choice shows as its icon in the
     * player's screen header and is the game's picture for the seat.
     */
    @Test
    public void pictureChoiceShowsItsIconAndReachesTheGame() {
        PreferencesActivity preferences = open(tap(icon(lobby(), R.id.preferences_icon)));
        tap(preferences.getListView(), string(R.string.title_you));
        Dialog sub = ShadowDialog.getLatestDialog();
        ImageView header = sub.findViewById(android.R.id.icon);
        // Before any choice the sub-screen's header shows ic_man.
        assertEquals(R.drawable.ic_man, shadowOf(header.getDrawable()).getCreatedFromResId());

        Preference picture = tap(sub.findViewById(android.R.id.list), string(R.string.title_picture));
        // Choosing "West" changes the summary and the header icon at once. The stored value is the
        // resource path string "drawable/west", not a resource id.
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.list), "West");
        assertEquals("West", picture.getSummary());
        assertEquals(R.drawable.ic_west, shadowOf(header.getDrawable()).getCreatedFromResId());
        assertEquals("drawable/west", new Preferences(preferences).profileImgList[2]);
    }

    private static void rename(ListView sub, String name) {
        EditTextPreference field = (EditTextPreference) tap(sub, string(R.string.title_name));
        field.getEditText().setText(name);
        // The latest alert dialog is the edit field's own, and its positive button saves the text.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The records on ScoresActivity's current page, as "label value". */
    private static List<String> records(ScoresActivity scores) {
        // The shown page is the pager's current item; the fragment whose OPEN_PAGE argument equals
        // it holds the list. Each fragment must carry arguments, and if none matches, list stays
        // null and the loop below throws.
        int page = ((ViewPager) scores.findViewById(R.id.pager)).getCurrentItem();
        ListView list = null;
        for (Fragment fragment : scores.getSupportFragmentManager().getFragments())
            if (fragment.getArguments().getInt(SwipeActivity.OPEN_PAGE) == page)
                list = fragment.getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // Only rows the ListView has laid out are children here. Each row's first two TextViews
        // are joined with a space, for example "Games played" and "1" give "Games played 1".
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts((ViewGroup) list.getChildAt(i)).get(0) + " "
                    + texts((ViewGroup) list.getChildAt(i)).get(1));
        return rows;
    }

    private static boolean bold(ViewGroup titles, int tab) {
        Typeface typeface = ((TextView) titles.getChildAt(tab)).getTypeface();
        // A null typeface is the default, not bold. Masking with BOLD also counts BOLD_ITALIC (3 &
        // 1 = 1) as bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }
}
