/*
 * Owns the single Volley request queue that the request classes add themselves to. The queue has
 * no disk cache and uses the basic URL-connection stack. Synchronization stops two racing init
 * calls from creating and starting two queues.
 */
package network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

public class NetworkManager {

    public static RequestQueue requestQueue;

    /**
     * Makes and starts the shared request queue, once.
     */
    public static synchronized void init() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
    }
}
