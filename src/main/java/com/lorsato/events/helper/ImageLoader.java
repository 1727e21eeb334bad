package com.lorsato.events.helper;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * Volley's image loader, plus preload to warm the caches for an image before a view shows it.
 * Like Volley's, it must be used on the main thread.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

	private static final ImageListener PRELOAD_LISTENER = new ImageListener() {
		@Override
		public void onResponse(ImageContainer response, boolean isImmediate) {
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};

	/** Priority for the request that the current preload call makes; null means Volley's own. */
	private Request.Priority preloadPriority;

	public ImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
	}

	/**
	 * Fetches the image into the caches. A null or empty url does nothing.
	 */
	public void preload(String url) {
		if (url != null && url.length() > 0) {
			get(url, PRELOAD_LISTENER);
		}
	}

	/**
	 * Like preload(url), with the given network priority.
	 */
	public void preload(String url, Request.Priority priority) {
		preloadPriority = priority;
		try {
			preload(url);
		} finally {
			preloadPriority = null;
		}
	}

	@Override
	protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
			ScaleType scaleType, final String cacheKey) {
		if (preloadPriority == null) {
			return super.makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
		}
		final Request.Priority priority = preloadPriority;
		return new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				onGetImageSuccess(cacheKey, response);
			}
		}, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onGetImageError(cacheKey, error);
			}
		}) {
			@Override
			public Priority getPriority() {
				return priority;
			}
		};
	}
}
