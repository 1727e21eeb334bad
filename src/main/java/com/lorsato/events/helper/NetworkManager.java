/*
 * Keeps one app-wide Volley request queue and an ImageLoader built on that queue, both created in
 * the constructor. getInstance lazily builds the instance with a MEMORY image cache. init replaces
 * the instance with one whose image cache type the caller picks, and that also builds a new,
 * separate queue.
 */
package com.lorsato.events.helper;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.lorsato.events.util.BitmapLruCache;
import com.lorsato.events.util.DiskBitmapLruCache;

public class NetworkManager {
  public enum CacheType {
    DISK,
    MEMORY
  }

  /**
   * Static because getRequestQueue reads it. The constructor must set it before calling
   * getRequestQueue, or the cache directory lookup has no Context to use.
   */
  private static Context context;
  private static NetworkManager instance;
  private ImageLoader imageLoader;
  private RequestQueue requestQueue;
  private CacheType type;

  private NetworkManager(final Context context) {
    this(context, CacheType.MEMORY);
  }

  private NetworkManager(final Context context, final CacheType type) {
    NetworkManager.context = context;
    this.type = type;

    getRequestQueue();

    if (this.type.equals(CacheType.MEMORY)) {
      // MEMORY pairs the loader with BitmapLruCache; any other type uses DiskBitmapLruCache.
      imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(context));
    } else {
      imageLoader = new ImageLoader(requestQueue, new DiskBitmapLruCache(context));
    }
  }

  public static synchronized NetworkManager getInstance(final Context context) {
    if (instance == null) {
      instance = new NetworkManager(context);
    }

    return instance;
  }

  public static void init(final Context context, final CacheType type) {
    instance = new NetworkManager(context, type);
  }

  public RequestQueue getRequestQueue() {
    if (requestQueue == null) {
      // Responses are cached on disk in the app's cache directory, up to 1024 * 1024 = 1,048,576
      // bytes.
      final Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
      final Network network = new BasicNetwork(new HurlStack());

      requestQueue = new RequestQueue(cache, network);
      requestQueue.start();
    }

    return requestQueue;
  }

  public ImageLoader getImageLoader() {
    return imageLoader;
  }
}
