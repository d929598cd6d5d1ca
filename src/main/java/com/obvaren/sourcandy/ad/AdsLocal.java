package com.obvaren.sourcandy.ad;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds a list of ads and an index to the current one. A click on any registered ad view opens the
 * current ad's actionString.
 */
public abstract class AdsLocal implements View.OnClickListener {

    public final static byte MAX_DURATION = 10;
    public final static byte MIN_DURATION = 3;

    private final List<Ad> ads = new ArrayList<>();
    private final Random random = new Random();
    private byte duration = 3;
    /**
     * Current ad that will be displayed when in show.
     */
    private int currentAd;

    public abstract void setListener(LocalAdListener listener);

    /**
     * Abstract method responsible for hiding or removing an ad view from
     * a container in a manner that is up to the user.
     */
    public abstract void hide();

    public abstract void show();

    /**
     * When user clicks on the ad it will automatically launch the intent.
     *
     * @param v Ad View that was clicked
     */
    @Override
    public void onClick(View v) {
        // Uses the current ad, not the clicked view, so the current index must match the ad on
        // screen. FLAG_ACTIVITY_NEW_TASK lets the view's context start the activity even when that
        // context is not an activity.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse((getCurrentAd()).actionString));
        web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        v.getContext().startActivity(web);
    }

    /**
     * Add an Ad to the queue.
     *
     * @param ad Ad to add.
     */
    public void addAd(Ad ad) {
        ads.add(ad);
        ad.adView.setOnClickListener(this);

        // Detaches the view from any previous parent, since a container's addView throws if the
        // view already has one.
        if (ad.adView.getParent() != null) {
            ((ViewGroup) ad.adView.getParent()).removeView(ad.adView);
        }
    }

    /**
     * Amount of time in seconds that the ad is shown before it can be closed.
     *
     * @return duration in seconds. Maximum duration is 10 sec and Min is 3 sec.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Amount of time in seconds that the ad is shown before it can be closed.
     *
     * @param seconds Max duration is 10 and min duration is 3.
     */
    public void setDuration(byte seconds) {
        // Clamps the value into 3..10. For example, 20 becomes 10 and 0 becomes 3.
        if (seconds > MAX_DURATION)
            seconds = MAX_DURATION;
        else if (seconds < MIN_DURATION)
            seconds = MIN_DURATION;

        duration = seconds;
    }

    /**
     * @return The size of ads saved
     */
    public final int size() {
        return ads.size();
    }

    /**
     * Returns the current ad that shall be displayed.
     *
     * @return current Ad to display. If there is no ads, then this will throw an
     * {@link IndexOutOfBoundsException}.
     */
    public final Ad getCurrentAd() {
        return ads.get(this.currentAd);
    }

    /**
     * Reload or randomly choose an ad to display.
     */
    public void loadAd() {
        // Random.nextInt throws IllegalArgumentException when no ads have been added.
        this.currentAd = random.nextInt(ads.size());
    }

    /**
     * Add the given ad and choose it as the ad to display.
     */
    public void loadAd(Ad ad) {
        addAd(ad);
        // addAd appends, so the new ad is always the last index.
        this.currentAd = ads.size() - 1;
    }
}
