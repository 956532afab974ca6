// Stand-in for the afinal image loader (FinalBitmap): display fetches an image URL off the main
// thread (HttpURLConnection), decodes it (BitmapFactory) and sets it on the ImageView on the main
// thread. Decoded images stay in a memory cache of the size configMemoryCacheSize sets (bytes;
// an eighth of the heap until set). A view rebound to another URL before its image arrives gets
// only the last one; a failed fetch leaves the view as it is.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class FinalBitmap {
	private static final String TAG = "FinalBitmap";
	private static final int TIMEOUT = 10000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The URL each view shows last; touched on the main thread only. */
	private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();
	private LruCache<String, Bitmap> mCache;

	private FinalBitmap() {
		configMemoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 8));
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	public FinalBitmap configMemoryCacheSize(int size) {
		mCache = new LruCache<String, Bitmap>(size) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		return this;
	}

	public void display(final ImageView imageView, final String url) {
		mWanted.put(imageView, url);
		Bitmap cached = mCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		final LruCache<String, Bitmap> cache = mCache;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mWanted.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			InputStream in = conn.getInputStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					Log.e(TAG, "not an image: " + url);
				}
				return bitmap;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "fetch " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
