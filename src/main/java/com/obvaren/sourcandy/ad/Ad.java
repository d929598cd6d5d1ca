/*
 * Pairs an ad's view with the string that AdsLocal parses as a URI and opens when the view is
 * clicked.
 */
package com.obvaren.sourcandy.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class Ad {
    final View adView;
    final String actionString;

    public Ad(View view, String actionString) {
        this.adView = view;
        this.actionString = actionString;
    }

    public Ad(Context context, int res, String actionString) {
        // The layout is inflated with no parent, so it has no layout params until added to a
        // container.
        this(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(res, null),
                actionString);
    }
}
