/*
 * Sends a Volley string request whose form parameters come from a map given at construction.
 * Volley calls getParams when it builds the request body.
 */
package com.obvaren.spadesrun;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

class PostStringRequest extends StringRequest {
    private final SpadesGame outer;
    private final Map postParams;

    @SuppressWarnings("rawtypes")
    PostStringRequest(SpadesGame outer, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, Map postParams) {
        super(method, url, listener, errorListener);

        this.outer = outer;
        this.postParams = postParams;
    }

    @Override
    protected Map<String, String> getParams(){
        return postParams;
    }
}
