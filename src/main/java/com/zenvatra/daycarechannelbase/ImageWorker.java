/*
 * Loads bitmaps into ImageViews off the UI thread, checks an ImageCache first and leaves decoding
 * to subclasses through processBitmap. On a memory-cache miss, loadImage binds a BitmapWorkerTask
 * to the view through an AsyncDrawable placeholder. The task then tries the cache's bitmap lookup,
 * then processBitmap, stores the result and fades it in only if the view still points back to it.
 * View and task hold each other only through weak references, so a recycled view gets a new task
 * and the old task drops its result. Caching happens only after initCache, and setPauseWork and
 * setExitTasksEarly control running tasks through a shared lock.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

// This class wraps up completing some arbitrary long running work when loading a bitmap to an
// ImageView. It handles things like using a memory and disk cache, running the work in a background
// thread and setting a placeholder image.
public abstract class ImageWorker {
	/**
	 * Cache
	 */
	private ImageCache imageCache;
	/**
	 * Cache parmas
	 */
	private ImageCache.ImageCacheParams cacheParams;
	/**
	 * Placeholder
	 */
	private Bitmap loadingBitmap;
	/**
	 * Fade in
	 */
	private boolean fadeIn = true;
	/**
	 * Exit task early
	 */
	private boolean exitTasksEarly = false;
	/**
	 * Pause work
	 */
	protected boolean pauseWork = false;
	/**
	 * Pause lock
	 */
	private final Object pauseWorkLock = new Object();
	/**
	 * Resources
	 */
	protected Resources resources;
	
	/**
	 * Constructor
	 * @param context Context
	 */
	protected ImageWorker(Context context) {
		resources = context.getResources();
	}

	/**
	 * Load image
	 * @param data Data
	 * @param imageView Image view
	 */
	public void loadImage(Object data, ImageView imageView) {
		// Null data loads nothing and leaves the view's current image in place.
		if (data == null) {
			return;
		}

		BitmapDrawable value = null;

		if (imageCache != null) {
			// The cache key is String.valueOf(data), so data objects with the same string form
			// share one entry.
			value = imageCache.get(String.valueOf(data));
		}

		if (value != null) {
			// Bitmap found in memory cache
			imageView.setImageDrawable(value);
		} else if (cancelPotentialWork(data, imageView)) {
			// Reached when no task was bound or a task for different data was just cancelled. If
			// the same data is already loading, nothing new starts.
			final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			// The placeholder shows loadingBitmap, and it is how getBitmapWorkerTask later finds
			// this task from the view.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);

			// Runs on AsyncTask's thread pool, so several images load at once
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Init cache in the given host
	 * @param fragmentManager Cache host
	 * @param cacheParams Cache params
	 */
	public void initCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		this.cacheParams = cacheParams;
		// The memory cache is obtained right away. The disk cache is set up later on a background
		// CacheTask with code 1.
		imageCache = ImageCache.getInstance(fragmentManager, this.cacheParams);
		// 1: init disk cache
		new CacheTask().execute(1);
	}

	/**
	 * Fade in
	 * @param fadeIn Fade in
	 */
	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	/**
	 * Exit task early
	 * @param exitTasksEarly Exit task early
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
		// Turning pause off wakes tasks blocked in doInBackground, so they see the exit flag and
		// return instead of staying blocked.
		setPauseWork(false);
	}

	/**
	 * Background processing.
	 * @param data Data
	 * @return Bitmap
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Image cache
	 * @return Image cache
	 */
	protected ImageCache getImageCache() {
		return imageCache;
	}

	/**
	 * Cancels any pending work attached to the provided ImageView.
	 * 
	 * @param imageView
	 */
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Returns true if the current download has been canceled or if there was no
	 * download in progress on this image view. Returns false if the download in
	 * progress deals with the same url. The download is not stopped in that
	 * case.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			// Running work is matched to new data with equals, not with the string key the cache
			// uses.
			final Object bitmapData = bitmapWorkerTask.data;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData == null || !bitmapData.equals(data)) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Get bitmap worker task
	 * @param imageView Image view
	 * @return Bitmap worker task
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}

	// The actual background task that will asynchronously process the image.
	class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
		/**
		 * Data
		 */
		private Object data;
		/**
		 * Image view
		 */
		private final WeakReference<ImageView> imageViewReference;

		/**
		 * Constructor
		 * @param data Data
		 * @param imageView Image view
		 */
		public BitmapWorkerTask(Object data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			BitmapDrawable drawable = null;
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			// Wait here if work is paused and the task is not cancelled
			synchronized (pauseWorkLock) {
				// Tasks block here while pauseWork is set. setPauseWork(false) and onCancelled
				// call notifyAll, and each waiter then rechecks both conditions.
				while (pauseWork && !isCancelled()) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// If the image cache is available and this task has not been
			// cancelled by another thread and the ImageView that was originally
			// bound to this task is still bound back to this task and our
			// "exit early" flag is not set then try and fetch the bitmap from
			// the cache
			if (imageCache != null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
				bitmap = imageCache.getBitmap(dataString);
			}

			// If the bitmap was not found in the cache and this task has not
			// been cancelled by another thread and the ImageView that was
			// originally bound to this task is still bound back to this task and
			// our "exit early" flag is not set, then call the main process
			// method (as implemented by a subclass)
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
				bitmap = processBitmap(data);
			}

			// If the bitmap was processed and the image cache is available, then
			// add the processed bitmap to the cache for future use. Cancellation
			// is not checked here.
			if (bitmap != null) {
				if (Utils.hasHoneycomb()) {
					// Running on Honeycomb or newer, so wrap in a standard BitmapDrawable
					drawable = new BitmapDrawable(resources, bitmap);
				} else {
					// Running on older versions, so wrap in a RecyclingBitmapDrawable
					drawable = new RecyclingBitmapDrawable(resources, bitmap);
				}
				if (imageCache != null) {
					imageCache.put(dataString, drawable);
				}
			}
			return drawable;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(BitmapDrawable value) {
			BitmapDrawable drawable;
			// A bitmap decoded before a cancel or an early exit has already been cached in
			// doInBackground, but it is never shown.
			if (isCancelled() || exitTasksEarly) {
				drawable = null;
			} else {
				drawable = value;
			}
			
			// Null when the view was garbage-collected or was rebound to another task, for example
			// a list row reused for a different image.
			final ImageView imageView = getAttachedImageView();
			if (drawable != null && imageView != null) {
				setImageWithTransition(imageView, drawable);
			}
		}
		
		@Override
		protected void onCancelled(BitmapDrawable value) {
			super.onCancelled(value);
			synchronized (pauseWorkLock) {
				pauseWorkLock.notifyAll();
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the ImageView's
		 * task still points to this task as well. Returns null otherwise.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}
	}

	/**
	 * Async drawable
	 */
	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Bitmap worker
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
		
		/**
		 * Constructor
		 * @param res Resources
		 * @param bitmap Bitmap
		 * @param bitmapWorkerTask Bitmap worker
		 */
		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			// The reference is weak, so the placeholder never keeps the task alive by itself.
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		/**
		 * Get bitmap worker task
		 * @return Bitmap worker
		 */
		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
	
	/**
	 * Cache task
	 */
	public class CacheTask extends AsyncTask {
		protected CacheTask() {
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runCacheOperation(params);
		}
		
		// Message codes: 0 flush, 1 init disk cache, 2 close, 3 clear
		protected Void runCacheOperation(Object... params) {
			// params[0] must be an Integer. Any code other than 0 to 3 does nothing.
			switch ((Integer) params[0]) {
				case 0:
					flushCache();
					break;
				case 1:
					initDiskCache();
					break;
				case 2:
					closeCache();
					break;
				case 3:
					clearCache();
					break;
			}
			return null;
		}
	}

	/**
	 * Pause or resume any outstanding work.
	 * @param pauseWork Pause work
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseWorkLock) {
			this.pauseWork = pauseWork;
			if (!this.pauseWork) {
				pauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Fade in bitmap
	 * @param imageView Image view
	 * @param drawable Drawable
	 */
	private void setImageWithTransition(ImageView imageView, Drawable drawable) {
		if (fadeIn) {
			// Fades from transparent to the bitmap over 200 ms. loadingBitmap is set as the
			// background, so the placeholder shows through during the fade.
			final TransitionDrawable transition = new TransitionDrawable(new Drawable[] { new ColorDrawable(resources.getColor(android.R.color.transparent)), drawable });
			imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingBitmap));
			imageView.setImageDrawable(transition);
			transition.startTransition(200);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * Message init disk cache
	 */
	protected void initDiskCache() {
		if (imageCache != null) {
			imageCache.initDiskCache();
		}
	}

	/**
	 * Message flush
	 */
	protected void flushCache() {
		if (imageCache != null) {
			imageCache.flushCache();
		}
	}

	/**
	 * Message close
	 */
	protected void closeCache() {
		if (imageCache != null) {
			imageCache.closeCache();
		}
	}

	/**
	 * Message clear
	 */
	protected void clearCache() {
		if (imageCache != null) {
			imageCache.clearCache();
			// After clearing, the worker has no cache. Later loads skip both cache lookups and
			// storage until initCache runs again.
			imageCache = null;
		}
	}
	
	/**
	 * Close cache in background
	 */
	public void closeCacheInBackground() {
		new CacheTask().execute(2);
	}
	
	/**
	 * Clear cache in background
	 */
	public void clearCacheInBackground() {
		new CacheTask().execute(3);
	}
}
