/*
 * Defines a Volley form request that puts itself on the shared queue when constructed, so building
 * one sends it. NetworkManager.init must have run first so that the queue exists.
 */
package app.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import network.NetworkManager;

/**
 * Sends its params as a form to the ads backend; it adds itself to the shared queue.
 */
public class AnalyticsRequest extends StringRequest {

    public Map<String, String> params;

    public AnalyticsRequest(Context context, int method, String url, Map<String, String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
        NetworkManager.requestQueue.add(this);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes this map as the form body for POST or PUT requests.
        return params;
    }
}
