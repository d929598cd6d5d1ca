package com.obvaren.sourcandy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvaren.sourcandy.utils.Utilities;

/**
 * {@link Class} that allows you to create a swipe interface that doesn't recreate the views
 * for every click. It keeps the same collection of views.
 *
 */
public abstract class SwipeActivity extends AppCompatActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * Intent extra key holding the page index to open. It is read as an int, and when there are no
     * extras the activity opens page 0.
     */
    public static final String OPEN_PAGE = "com.obvaren.sourcandy.swipeactivity.openpage";
    private static final String TAG = "SwipeActivity";

    private LinearLayout indicators;

    private View[] indicatorList;
    /**
     * The {@link PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link FragmentStatePagerAdapter}.
     */
    protected FragmentPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    protected ViewPager mViewPager;

    /**
     * Load the views handler into the view pager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below. The frame returned by getSwipeFrame has
        // to contain both R.id.swipe_indicators and R.id.pager.
        setContentView(getSwipeFrame());

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return getPageCount();
            }

            @Override
            public Fragment getItem(final int position) {
                // Each position gets its own fragment, which keeps the position in its arguments.
                // Its view is inflated in onCreateView, so bindViews runs every time that view is
                // created, which may be more than once per position.
                final Fragment fragment = new PageFragment();
                final Bundle arguments = new Bundle();
                arguments.putInt(OPEN_PAGE, position);
                fragment.setArguments(arguments);
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // getTitle must return a string resource id, not a literal.
                return getString(getTitle(position));
            }
        };

        this.indicators = findViewById(R.id.swipe_indicators);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        Bundle bundle = getIntent().getExtras();
        int openPage = 0;

        if (bundle != null) {
            // getInt returns 0 when the key is absent.
            openPage = bundle.getInt(OPEN_PAGE);
        }

        mViewPager.setCurrentItem(openPage);
        // Called directly so the indicators are built and the opening page is highlighted without
        // waiting for a page change event from the pager.
        onPageSelected(openPage);
    }

    /**
     * Return the total number of pages that will appear in the swipe layout.
     *
     * @return the number of pages
     */
    public abstract int getPageCount();

    /**
     * Layout used as the frame of the swipe activity.
     *
     * @return the resource id of the frame layout
     */
    protected int getSwipeFrame() {
        return R.layout.swipe_layout_frame;
    }

    /**
     * Get the layout id that will be used for this view.
     *
     * @return the resource id of the layout file
     */
    public abstract int getPage(int position);

    /**
     * Return the string resource for the title of the layout.
     * This is used as the page title of the pager adapter.
     */
    public abstract int getTitle(int position);

    /**
     * Bind all the views for the fragment. This is called when the fragment's view
     * is created. This way you don't have to worry about finding your views
     * every time the user does something.
     */
    public abstract void bindViews(int position, View fragment);

    /**
     * Build and attach the views that are used to represent the current page of the
     * pager.
     */
    private void setIndicators() {

        // When indicators are off, indicatorList stays null, and onPageSelected returns early on
        // every call.
        if (isIndicatorsLive()) {
            int count = getPageCount();

            indicators.removeAllViews();

            this.indicatorList = new View[count];

            for (byte x = 0; x < count; x++) {
                this.indicatorList[x] = new View(this);
                this.indicatorList[x].setBackgroundResource(R.drawable.round_bg_muted);
                indicators.addView(this.indicatorList[x]);
                // Must follow addView. A new View has no layout params until the LinearLayout
                // gives it some, so reading them before this would return null.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.indicatorList[x].getLayoutParams();
                // Each dot is a square 5dp on each side. Only dots after the first get a 3dp left
                // margin, so the spacing falls between dots.
                params.height = (int) Utilities.fromDPtoInt(this, 5);
                params.width = params.height;

                if (x > 0) {
                    params.leftMargin = (int) Utilities.fromDPtoInt(this, 3);
                }
            }
        }
    }

    /**
     * Tells the activity if the indicator list at the bottom of the pages should be
     * active or not.
     *
     * @return if the indicators should live
     */
    public abstract boolean isIndicatorsLive();

    /**
     * {@link ViewPager} that listens to the page change as the user swipes.
     */
    @Override
    public void onPageSelected(int position) {

        // Builds the indicators lazily on first use, or when the list exists but its first slot
        // was never filled.
        if (this.indicatorList == null ||
                this.indicatorList.length == 0 || indicatorList[0] == null) {
            setIndicators();
        }

        if (this.indicatorList == null ||
                !isIndicatorsLive()) {
            return;
        }

        // A null slot means the list was only partly built, so it is rebuilt and the call is
        // retried. position must be below getPageCount().
        for (View v : this.indicatorList) {
            if (v == null) {
                setIndicators();
                onPageSelected(position);
                return;
            }
            // Every dot is reset to muted first, so only the current page ends up green.
            v.setBackgroundResource(R.drawable.round_bg_muted);
        }

        indicatorList[position].setBackgroundResource(R.drawable.round_bg_obvaren_green);
    }

    /**
     * One page. The support library only takes fragments that are public static classes.
     */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int position = getArguments().getInt(OPEN_PAGE);
            final SwipeActivity activity = (SwipeActivity) getActivity();
            // attachToRoot is false because the fragment manager attaches the returned
            // view to the container itself.
            View view = inflater.inflate(activity.getPage(position), container, false);

            activity.bindViews(position, view);

            return view;
        }
    }
}
