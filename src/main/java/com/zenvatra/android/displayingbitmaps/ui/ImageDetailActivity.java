/*
 * Shows a swipeable, full-screen gallery of image URLs, each downloaded and decoded at about
 * screen size. onCreate builds one ImageFetcher sized to the display and hands it to the pager
 * adapter. The adapter creates an ImageView for each page and asks the fetcher to fill it, and
 * destroyItem cancels that work when a page is dropped. The fetcher is told to exit early while
 * the activity is paused and closes its cache when the activity is destroyed. It must therefore
 * exist from onCreate on, before any of these lifecycle calls use it.
 */
package com.zenvatra.android.displayingbitmaps.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.zenvatra.daycarechannelbase.ImageCache;
import com.zenvatra.daycarechannelbase.ImageWorker;
import com.zenvatra.dcetoiledunord.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Full-screen image viewer. It pages through the URLs held by
 * DaycareApplication.getImageUrls(), starting at the index in EXTRA_IMAGE.
 */
public class ImageDetailActivity extends FragmentActivity {

	private static final String TAG = ImageDetailActivity.class.getSimpleName();
	public static final String EXTRA_IMAGE = "extra_image";
	private static final String IMAGE_CACHE_DIR = "images";

	private String[] imageUrls;
	private ImageFetcher imageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		imageUrls = DaycareApplication.getInstance().getImageUrls();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The fetcher is sized to the display's pixels, so no picture is decoded much larger than
		// the screen can show; processBitmap uses these numbers as its target.
		imageFetcher = new ImageFetcher(this, metrics.widthPixels, metrics.heightPixels);
		imageFetcher.initCache(getSupportFragmentManager(), new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR));

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());

		// A URL missing from the list arrives as -1.
		int index = getIntent().getIntExtra(EXTRA_IMAGE, 0);
		if (index < 0) {
			index = 0;
		}
		// This is called after the adapter is attached, because the pager selects among the
		// adapter's pages.
		pager.setCurrentItem(index);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is true only between onPause and the next onResume, that is, while the activity
		// is not in the foreground.
		imageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageFetcher.setExitTasksEarly(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageFetcher.closeCacheInBackground();
	}

	/**
	 * One ImageView per URL.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImageDetailActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageFetcher.loadImage(imageUrls[position], imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView imageView = (ImageView) object;
			// Pages are created fresh and never reused, so any pending loading for this view is
			// cancelled before the view leaves the container.
			ImageWorker.cancelWork(imageView);
			container.removeView(imageView);
		}
	}

	/**
	 * Downloads the image at a URL and decodes it, halved while the halved image is still larger
	 * than the requested size.
	 */
	private static class ImageFetcher extends ImageWorker {

		/**
		 * Target decode size in pixels, taken from the display size passed in onCreate.
		 */
		private int reqWidth;
		private int reqHeight;

		ImageFetcher(Context context, int reqWidth, int reqHeight) {
			super(context);
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
		}

		@Override
		protected Bitmap processBitmap(Object data) {
			HttpURLConnection connection = null;
			try {
				// data is the URL given to loadImage. String.valueOf turns a null into the text
				// null, which fails as a malformed URL, reaches the IOException handler below and
				// returns null.
				connection = (HttpURLConnection) new URL(String.valueOf(data)).openConnection();
				InputStream in = connection.getInputStream();
				// The whole response is buffered because the bytes are decoded twice: once for the
				// bounds and once for the pixels.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				byte[] bytes = out.toByteArray();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
				// pixel memory is allocated.
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				options.inSampleSize = 1;
				// The sample size doubles while one more halving still leaves both sides above the
				// request. Example: a 4000x3000 image for 800x600 goes 1, 2, 4 (1000x750). At 8
				// the width of 500 is not above 800, so 4 is kept.
				while (options.outWidth / (options.inSampleSize * 2) > reqWidth
						&& options.outHeight / (options.inSampleSize * 2) > reqHeight) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			} catch (IOException e) {
				Log.e(TAG, "processBitmap - " + e);
				// A failed download or read gives no bitmap; the finally block still disconnects
				// the connection.
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}
}
