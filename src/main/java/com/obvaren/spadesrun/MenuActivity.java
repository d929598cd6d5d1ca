/*
 * Runs the lobby: a three-page ViewPager of series, home and points sections with a row of
 * indicator dots, where the last viewed section is saved in onStop and restored in onCreate. All
 * icon taps arrive in onClick, which reads the current page to choose between SeriesGame and
 * PointsGame. It then starts a game or opens the settings, info, scores or market screen.
 * bindContinue keeps a section's continue icon clickable only while that game type has a saved
 * instance; it runs when a page view is created, when a page is selected and before the restart
 * prompt.
 */
package com.obvaren.spadesrun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.SwipeActivity;
import com.obvaren.sourcandy.utils.AppRater;
import com.obvaren.sourcandy.utils.Utilities;

public class MenuActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "MenuActivity";

    /**
     * Page indexes; LAYOUTS and SCREEN_NAMES follow the same order, series 0, home 1, points 2.
     */
    private static final byte HOME_SECTION = 1, SERIES_SECTION = 0, POINTS_SECTION = 2;

    private static final String PREF_MENU_PREFERENCES = "menu_activity_preferences",
            PREF_LAST_SECTION = "last_menu_section";

    private static final int[] LAYOUTS = new int[] {
            R.layout.lobby_series, R.layout.lobby_home, R.layout.lobby_points
    };

    private static final String[] SCREEN_NAMES = new String[] {
            "Lobby Series", "Lobby Home", "Lobby Points"
    };

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    private LinearLayout indicators;

    /**
     * Does nothing for the home page or a null view, which findViewWithTag gives before that
     * page's view exists. A section with no saved game gets a muted, unclickable continue icon;
     * one with a saved game gets the alternate background and accepts taps.
     */
    private static void bindContinue(int position, View rootView) {
        if (rootView != null
                && (position == POINTS_SECTION || position == SERIES_SECTION)) {
            View view = rootView.findViewById(R.id.continue_icon);
            if (view != null) {
                Context context = rootView.getContext();
                if ((position == POINTS_SECTION && !PointsGame.hasSavedInstance(context))
                        ||
                        (position == SERIES_SECTION && !SeriesGame.hasSavedInstance(context))) {
                    view.setBackgroundResource(R.drawable.muted_circle);
                    view.setClickable(false);
                } else {
                    view.setBackgroundResource(R.drawable.round_background_alternate);
                    view.setClickable(true);
                }
            }
        }
    }

    /**
     * The series page selects SeriesGame and any other page PointsGame, but on the home page
     * isSeriesPoints makes the game-related cases return early. Activity intents carry NEW_TASK
     * and CLEAR_TOP, and the runType extra tells the game how to start.
     */
    public void onClick(final View view) {
        int picked = mViewPager.getCurrentItem();
        final boolean isSeries = picked == SERIES_SECTION;
        boolean isSeriesPoints = isSeries || picked == POINTS_SECTION, isFull = "Demo".equals("Full");
        Class<?> gameClass = isSeries ? SeriesGame.class : PointsGame.class;

        Intent intent = null;
        switch (view.getId()) {
            case R.id.continue_icon:
                if (isSeriesPoints) {
                    boolean hasInstance = isSeries ? SeriesGame.hasSavedInstance(this) :
                            PointsGame.hasSavedInstance(this);

                    // Without a saved game, the icon is muted again and nothing starts.
                    if (hasInstance) {
                        intent = new Intent(this, gameClass);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("com.example.spadesrun.gamecontroller.runType", GameController.CONTINUE_GAME);
                    } else {
                        view.setBackgroundResource(R.drawable.muted_circle);
                        return;
                    }

                } else return;
                break;

            case R.id.group_icon:
                if (!isSeriesPoints) return;

                if (isFull) {
                    intent = new Intent(MenuActivity.this, gameClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("com.example.spadesrun.gamecontroller.runType", (byte) 2);
                } else {
                    // This upgrade dialog offers to open the market listing for the full package;
                    // cancel just closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.upgrade_title);
                    builder.setMessage(R.string.upgrade_message);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.get_full_version,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utilities.openMarket(view.getContext(), "com.obvaren.spadesrun.full");
                                }
                            }
                    );

                    builder.show();
                }

                break;

            case R.id.info_icon:
                intent = new Intent(this, InfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            case R.id.preferences_icon:
                intent = new Intent(this, PreferencesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            case R.id.rate_icon:
                AppRater.openMarket(this, "com.obvaren.spadesrun");
                break;

            case R.id.run_icon:
                if (isSeriesPoints) {
                    // With a saved game for this section, the continue icon is refreshed and the
                    // user must confirm before startNewGame runs; without one, the new game starts
                    // at once.
                    if ((isSeries && SeriesGame.hasSavedInstance(this))
                            || (!isSeries && PointsGame.hasSavedInstance(this))) {
                        bindContinue(picked, findViewById(android.R.id.content).findViewWithTag(picked));
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.continue_title);
                        builder.setMessage(R.string.continue_msg);
                        builder.setNegativeButton(R.string.cancel, null);
                        // Copied into a final local so the anonymous listener can capture it.
                        final Class<?> c = gameClass;
                        builder.setPositiveButton(R.string.continue_pos_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startNewGame(c);
                                    }
                                }
                        );

                        builder.show();
                    } else startNewGame(gameClass);

                } else return;
                break;

            case R.id.settings_icon:
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            case R.id.share_icon:
                AppRater.openShare(this, "com.obvaren.spadesrun",
                        "Spades Run" + (isFull ? "" : " Free"));
                break;

            case R.id.stats_icon:
                if (isSeriesPoints) {
                    intent = new Intent(this, ScoresActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // OPEN_PAGE picks the scores page: 0 for series, 1 for points.
                    intent.putExtra(SwipeActivity.OPEN_PAGE, isSeries ? 0 : 1);
                } else return;
                break;
        }

        if (intent != null) startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        SharedPreferences preferences = getSharedPreferences(PREF_MENU_PREFERENCES, MODE_PRIVATE);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        indicators = findViewById(R.id.lobby_indicators);

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        //Restore the last viewed section and its indicators
        int section = preferences.getInt(PREF_LAST_SECTION, HOME_SECTION);
        // onPageSelected reads both indicators and the adapter, so it runs only after both are
        // set; the section falls back to HOME_SECTION when nothing was saved.
        onPageSelected(section);
        mViewPager.setCurrentItem(section);

        AppRater.app_launched(this, "com.obvaren.spadesrun",
                "Spades Run" + ("Demo".equals("Full") ? "" : " Free"));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only the new page's neighbours are muted before it is highlighted. This covers the previous
     * page on a one-step swipe and on slideHome, since home sits between the other two. Example:
     * moving to 2 mutes 1 and highlights 2, leaving 0 untouched.
     */
    @Override
    public void onPageSelected(int position) {
        //Set next page indicator
        if (mSectionsPagerAdapter.getCount() - 1 != position)
            indicators.getChildAt(position + 1).setBackgroundResource(R.drawable.muted_circle);

        //Set previous page indicator
        if (position > 0)
            indicators.getChildAt(position - 1).setBackgroundResource(R.drawable.muted_circle);

        //Set selected page indicator
        indicators.getChildAt(position).setBackgroundResource(R.drawable.round_background_primary);

        // position autoboxes to an Integer and findViewWithTag compares tags with equals, so this
        // finds the root tagged in onCreateView.
        bindContinue(position, findViewById(android.R.id.content).findViewWithTag(position));
    }

    /**
     * Saves the current page before the activity stops, so onCreate can reopen it; apply writes in
     * the background.
     */
    @Override
    public void onStop() {
        SharedPreferences preferences = getSharedPreferences(PREF_MENU_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_LAST_SECTION, mViewPager.getCurrentItem());
        editor.apply();
        super.onStop();
    }

    /**
     * Smooth-scrolls to the home page; the page change listener then updates the dots and the
     * continue icon.
     */
    public void slideHome(View view) {
        mViewPager.setCurrentItem(HOME_SECTION, true);
    }

    /**
     * Starts the chosen game class with the RUN_NEW_GAME run type.
     */
    private void startNewGame(Class<?> gameClass) {
        Intent intent = new Intent(this, gameClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.example.spadesrun.gamecontroller.runType", GameController.RUN_NEW_GAME);

        startActivity(intent);
    }

    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Stores the section in the arguments, so a recreated fragment inflates the same layout.
         */
        private static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            
            int section = getArguments().getInt(ARG_SECTION_NUMBER);
            View rootView = inflater.inflate(LAYOUTS[section], container, false);
            // The tag lets the activity find this root by page index, and bindContinue sets the
            // continue icon as soon as the view exists.
            rootView.setTag(section);
            bindContinue(section, rootView);
            return rootView;
        }
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Must match the length of LAYOUTS, which onCreateView indexes by position.
         */
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }

        /**
         * Pages have no titles; the indicator dots show the position instead.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
