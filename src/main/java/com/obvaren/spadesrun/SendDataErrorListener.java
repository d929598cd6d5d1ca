/*
 * Handles failures of data-sending Volley requests by printing the error's stack trace, with no
 * retry or message to the user.
 */
package com.obvaren.spadesrun;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class SendDataErrorListener implements Response.ErrorListener {
    private final SpadesGame outer;

    SendDataErrorListener(SpadesGame outer) {
        this.outer = outer;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
