/*
 * Caches bitmaps in two tiers: get looks only in the memory LRU, getBitmap only on disk under the
 * key's MD5 name, and put writes to both. diskCacheLock guards the disk side. initDiskCache must
 * run once, off the main thread, before getBitmap can return, because readers block until it has
 * run. closeCache detaches the folder until initDiskCache runs again.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory and disk cache for the bitmaps ImageWorker loads. The memory cache holds drawables in an
 * LruCache; the disk cache keeps one file per key in a folder of the app's cache dir. The instance
 * is kept by a retained fragment, so it outlives a recreated host activity.
 */
public class ImageCache {

	private static final String TAG = ImageCache.class.getSimpleName();
	/**
	 * JPEG has no alpha channel, so transparent images come back from disk with an opaque
	 * background.
	 */
	private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
	private static final int COMPRESS_QUALITY = 90;

	private ImageCacheParams cacheParams;
	private LruCache<String, BitmapDrawable> memoryCache;
	/**
	 * The disk cache folder while the disk cache is open, null otherwise.
	 */
	private File diskCacheDir;
	/**
	 * True until the first initDiskCache; disk reads wait for it.
	 */
	private boolean diskCacheStarting = true;
	private final Object diskCacheLock = new Object();

	private ImageCache(ImageCacheParams cacheParams) {
		this.cacheParams = cacheParams;
		// The LruCache bound is in the same unit sizeOf returns, kilobytes; e.g. a memCacheSize of
		// 8192 lets about 8 MB of pixel data stay in memory.
		memoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {

			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				// Runs on eviction, on replacement by a put under the same key, and for every
				// entry on evictAll, clearing the mark put set.
				if (oldValue instanceof RecyclingBitmapDrawable) {
					((RecyclingBitmapDrawable) oldValue).setCacheUsed(false);
				}
			}

			// In kilobytes, at least 1.
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				// getRowBytes times height is the pixel memory, e.g. 100x100 ARGB_8888 gives 400 x
				// 100 = 40000 bytes, 39 KB; a bitmap under 1 KB would count as 0 and never fill
				// the cache, hence the minimum.
				int size = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				return size == 0 ? 1 : size;
			}
		};
	}

	/**
	 * Returns the cache kept by the fragment manager's retained fragment, creating both on first
	 * use. Must run on the main thread.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			// commitAllowingStateLoss avoids the exception a plain commit throws after the
			// activity has saved its state.
			fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}
		if (retainFragment.imageCache == null) {
			retainFragment.imageCache = new ImageCache(cacheParams);
		}
		return retainFragment.imageCache;
	}

	/**
	 * Opens the disk cache, creating its folder. Runs in the background.
	 */
	public void initDiskCache() {
		synchronized (diskCacheLock) {
			File dir = cacheParams.diskCacheDir;
			// isDirectory is checked first because mkdirs returns false for a folder that already
			// exists.
			if (dir.isDirectory() || dir.mkdirs()) {
				diskCacheDir = dir;
			} else {
				Log.e(TAG, "initDiskCache - cannot create " + dir);
			}
			// Set and notified even when the folder could not be made, so waiting readers wake,
			// find diskCacheDir null and return null.
			diskCacheStarting = false;
			diskCacheLock.notifyAll();
		}
	}

	/**
	 * Adds the drawable to the memory cache and its bitmap to the disk cache.
	 */
	public void put(String key, BitmapDrawable value) {
		if (key == null || value == null) {
			return;
		}
		if (value instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) value).setCacheUsed(true);
		}
		memoryCache.put(key, value);

		synchronized (diskCacheLock) {
			if (diskCacheDir != null) {
				File file = new File(diskCacheDir, hashKey(key));
				// An existing file is never overwritten, so a later put under the same key keeps
				// the first bitmap on disk.
				if (!file.exists()) {
					OutputStream out = null;
					boolean written = false;
					try {
						out = new FileOutputStream(file);
						written = value.getBitmap().compress(COMPRESS_FORMAT, COMPRESS_QUALITY, out);
					} catch (IOException e) {
						Log.e(TAG, "put - " + e);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								written = false;
							}
						}
						// Removing a failed or partial file matters because the exists check above
						// would otherwise skip every later write for this key.
						if (!written) {
							file.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Memory cache only.
	 */
	public BitmapDrawable get(String key) {
		return memoryCache.get(key);
	}

	/**
	 * Disk cache only. Waits while the disk cache is starting; runs in the background.
	 */
	public Bitmap getBitmap(String key) {
		synchronized (diskCacheLock) {
			// A loop rather than a single wait guards against spurious wakeups; it ends only after
			// initDiskCache has run.
			while (diskCacheStarting) {
				try {
					diskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (diskCacheDir != null) {
				File file = new File(diskCacheDir, hashKey(key));
				if (file.exists()) {
					return BitmapFactory.decodeFile(file.getPath());
				}
			}
		}
		return null;
	}

	/**
	 * Empties the memory cache and deletes the disk cache's files.
	 */
	public void clearCache() {
		memoryCache.evictAll();
		synchronized (diskCacheLock) {
			// Uses the folder from the params rather than diskCacheDir, so files are deleted even
			// while the disk cache is closed.
			File[] files = cacheParams.diskCacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Each put writes and closes its file at once, so there is nothing left to write.
	 */
	public void flushCache() {
	}

	/**
	 * Closes the disk cache until the next initDiskCache; the memory cache stays.
	 */
	public void closeCache() {
		synchronized (diskCacheLock) {
			diskCacheDir = null;
		}
	}

	/**
	 * The file name for a key: the MD5 of the key in hex.
	 */
	private static String hashKey(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff turns the signed byte into 0-255 for two hex digits, e.g. -1 gives ff;
				// the 16-byte digest yields a 32-character name.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (IOException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * Parameters of an ImageCache.
	 */
	public static class ImageCacheParams {
		/**
		 * In kilobytes.
		 */
		public int memCacheSize;
		public File diskCacheDir;

		/**
		 * The memory cache gets an eighth of the heap; the disk cache is the folder
		 * diskCacheDirectoryName in the app's cache dir.
		 */
		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			// maxMemory is in bytes, so a 256 MB heap becomes 262144 KB and then 32768 KB here.
			memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}
	}

	/**
	 * Holds the cache across configuration changes.
	 */
	public static class RetainFragment extends Fragment {
		private ImageCache imageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this fragment, and the imageCache it holds, across a configuration change; a
			// new process still starts empty.
			setRetainInstance(true);
		}
	}
}
