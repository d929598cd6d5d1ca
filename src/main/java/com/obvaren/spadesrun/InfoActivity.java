/*
 * Shows a three-page information screen in a ViewPager, with a row of inflated title views above
 * it whose bold entry follows the selected page. TABS, TITLES and the *_TAB constants are parallel
 * by index. The adapter sizes itself from TITLES, and each page fragment inflates TABS at its
 * section, then makes the credits text clickable or loads the how-to-play HTML into a WebView.
 * onClick turns icon taps into view or e-mail intents.
 */
package com.obvaren.spadesrun;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "InfoActivity";

    /**
     * Indexed by the *_TAB constants and kept the same length as TITLES, which sets the page
     * count.
     */
    private static final int[] TABS = new int[] {
            R.layout.tab_credits, R.layout.tab_obvaren, R.layout.tab_how_to_play
    };

    private static final int[] TITLES = new int[] {
            R.string.credits, R.string.obvaren, R.string.how_to_play
    };

    private static final int CREDITS_TAB = 0, OBVAREN_TAB = 1, HOW_TO_PLAY_TAB = 2;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    private LinearLayout titlesLayout;

    /**
     * The first two icons open a URL from string resources. The third starts a chooser for
     * ACTION_SENDTO with a mailto address and the app name plus " User" as subject. Any other id
     * leaves intent null, so nothing starts.
     */
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case android.R.id.icon:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.obvaren_twitter_url)));
                break;

            case android.R.id.icon1:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.obvaren_facebook_url)));
                break;

            case android.R.id.icon2:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto", getString(R.string.obvaren_contact_email), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " User");
                intent = Intent.createChooser(intent, getString(R.string.send_via));
        }

        if (intent != null)
            startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        titlesLayout = findViewById(android.R.id.widget_frame);

        // Titles are added in TITLES order, so child i of titlesLayout belongs to page i; with no
        // parent passed, the inflated view's XML layout params are dropped and the LinearLayout's
        // defaults apply.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        TextView title;
        for (int i : TITLES) {
            title = (TextView) inflater.inflate(R.layout.info_titles_view, null);
            title.setText(i);
            titlesLayout.addView(title);
        }

        //Start on the Obvaren tab with its title highlighted
        onPageSelected(OBVAREN_TAB);
        mViewPager.setCurrentItem(OBVAREN_TAB);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Bolds the title at the selected index and sets every other one to normal, so the previous
     * page's highlight is cleared in the same pass.
     */
    @Override
    public void onPageSelected(int position) {
        TextView title;
        for (byte i = 0; i < titlesLayout.getChildCount(); i++) {
            title = (TextView) titlesLayout.getChildAt(i);
            title.setTypeface(null, position == i ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Keeps the section in the arguments Bundle, which the framework restores when it
         * recreates the fragment.
         */
        static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The section indexes TABS directly, so it must lie between 0 and TABS.length - 1.
            int section = getArguments().getInt(ARG_SECTION_NUMBER);
            View rootView = inflater.inflate(TABS[section], container, false);

            // The credits strings hold HTML; LinkMovementMethod makes their links respond to taps.
            if (section == CREDITS_TAB) {
                TextView soundsMsg = rootView.findViewById(R.id.sound_credits);
                TextView graphicsMsg = rootView.findViewById(R.id.graphicss_credits);
                TextView iconsMsg = rootView.findViewById(R.id.icons_credits);

                soundsMsg.setText(Html.fromHtml(getString(R.string.sounds_credits)));
                graphicsMsg.setText(Html.fromHtml(getString(R.string.graphics_credits)));
                iconsMsg.setText(Html.fromHtml(getString(R.string.icons_credit)));

                soundsMsg.setMovementMethod(LinkMovementMethod.getInstance());
                graphicsMsg.setMovementMethod(LinkMovementMethod.getInstance());
                iconsMsg.setMovementMethod(LinkMovementMethod.getInstance());

            } else if (section == HOW_TO_PLAY_TAB) {
                // The tab layout's widget_frame here is a WebView, filled from a string resource
                // as UTF-8 HTML.
                WebView webView = rootView.findViewById(android.R.id.widget_frame);
                webView.loadData(getString(R.string.how_to_play_wiki_article), "text/html", "UTF-8");

            }
            return rootView;
        }
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
         */
        @Override
        public Fragment getItem(int i) {
            return PlaceholderFragment.newInstance(i);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles come from the same TITLES entries as the title row.
            return getString(TITLES[position]);
        }
    }
}
