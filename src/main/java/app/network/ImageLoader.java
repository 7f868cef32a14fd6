/*
 * Defines a Volley image request that puts itself on the shared queue as soon as it is built, so
 * creating one starts the download. The queue from NetworkManager.init must already exist.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import network.NetworkManager;

/**
 * Fetches an image; it adds itself to the shared queue.
 */
public class ImageLoader extends ImageRequest {

    public ImageLoader(Context context, String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                       ImageView.ScaleType scaleType, Bitmap.Config config, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, config, errorListener);
        NetworkManager.requestQueue.add(this);
    }
}
