/*
 * Provides a shared Volley error listener that ignores every failure.
 */
package listeners;

import com.android.volley.Response;

public class Listeners {

    public static final Response.ErrorListener errorListener = error -> {};
}
