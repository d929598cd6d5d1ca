/*
 * Handles a successful data-sending Volley request by logging the server's string reply under the
 * "SpadesGame" tag, without parsing or acting on it.
 */
package com.obvaren.spadesrun;

import com.android.volley.Response;
import com.obvaren.sourcandy.utils.Logger;

class SendDataResponseListener implements Response.Listener<String> {
    private final SpadesGame outer;

    SendDataResponseListener(SpadesGame outer) {
        this.outer = outer;
    }

    @Override
    public void onResponse(String response) {
        Logger.d("SpadesGame", "Response from sending data to Acme Studio " + response);
    }
}
