/*
 * Provides a shared Volley success listener that discards every response.
 */
package listeners;

import com.android.volley.Response;

public class ResponseListeners {

    public static final Response.Listener<String> successListener = response -> {};
}
