/*
 * Shows the current ad full screen on a black layer over the given view group, with a close button
 * that appears only after the ad's duration. The constructor adds the hidden layer; show puts the
 * current ad in it and schedules the button, and hide removes the ad, cancels the pending button
 * and notifies the listener. An ad must be loaded before show, since getCurrentAd throws on an
 * empty list.
 */
package com.obvaren.sourcandy.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obvaren.sourcandy.R;

public class LocalFullScreenAd extends AdsLocal {

    private final ViewGroup container;
    private final Button closeButton;
    private LocalAdListener listener;
    private boolean isShowing;
    private final Handler handler = new Handler();
    /**
     * Runs after the delay and brings the button above the ad, which was added after it and would
     * otherwise cover it.
     */
    private final Runnable showHideButton = new Runnable() {
        @Override
        public void run() {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.bringToFront();
        }
    };

    public boolean isShowing() {
        return isShowing;
    }

    public LocalFullScreenAd(ViewGroup contentView) {
        LayoutInflater inflater;
        Context context = contentView.getContext();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.closeButton = (Button) inflater.inflate(R.layout.adview_close_button, null);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // Create the view to hold the ad.
        this.container = new RelativeLayout(context);
        this.container.setVisibility(View.GONE);
        contentView.addView(container);
        // The layout params exist only once addView has attached the container, so sizing must
        // follow it.
        this.container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.container.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.container.addView(this.closeButton);
        this.container.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void setListener(LocalAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // A second add of the same view would throw, as it already has a parent.
        if (isShowing) return;

        View currentAd = getCurrentAd().adView;

        this.closeButton.setVisibility(View.GONE);
        // The cast below relies on this addView giving the ad RelativeLayout params.
        this.container.addView(currentAd);

        // centers the ad in the view
        ((RelativeLayout.LayoutParams) currentAd.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        this.container.setVisibility(View.VISIBLE);
        this.container.bringToFront();

        // Duration is in seconds, from 3 to 10, so 5 gives a 5000 ms delay.
        handler.postDelayed(showHideButton, getDuration() * 1000);
        isShowing = true;

        if (listener != null) listener.onShow();
    }

    @Override
    public void hide() {
        // Removes whichever ad is current now, so the current ad must stay the same between show
        // and hide.
        this.container.removeView(getCurrentAd().adView);
        this.container.setVisibility(View.GONE);
        handler.removeCallbacks(showHideButton);
        isShowing = false;

        if (listener != null) listener.onHide();
    }
}
