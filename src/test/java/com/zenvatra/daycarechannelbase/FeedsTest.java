/*
 * Exercises the feeds list, menu 0, and the media list, menu 4, of MainActivity against
 * DaycareServer. It covers refresh and ordering, tapping each kind of row, the image viewer,
 * sharing and saving an image, video download and play, and a refused refresh that leads to
 * registration. Rows load on background threads and images load asynchronously. waitUntil
 * therefore sleeps and moves the main looper's clock until a condition holds or 20 s pass.
 * openMain starts the activity as a notification would; with refresh set, it runs the sync and
 * waits for rows.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatra.android.displayingbitmaps.ui.ImageDetailActivity;
import com.zenvatra.daycarechannelbase.data.AccountingInvoiceEntity;
import com.zenvatra.daycarechannelbase.data.ActivityChildEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.DailyFormEntity;
import com.zenvatra.daycarechannelbase.data.MediaEntity;
import com.zenvatra.daycarechannelbase.data.PickUpEntity;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.registration.RegistrationActivity;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class FeedsTest extends AppTestCase {

	@Test
	public void pullToRefreshListsEveryKindNewestFirst() throws Exception {
		register();
		MainActivity main = openMain(0, false);
		ListView list = list(main);
		// Nothing has synced yet without the refresh extra, so the list starts empty.
		assertEquals(0, list.getAdapter().getCount());

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
		// The listener is read from SwipeRefreshLayout's private mListener field and called
		// directly, as the end of a pull gesture does.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		runStartedServices();
		waitUntil(() -> list.getAdapter().getCount() > 0);

		assertFalse(swipe.isRefreshing());
		EnumSet<FeedItemType> kinds = EnumSet.noneOf(FeedItemType.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FeedItem item = (FeedItem) list.getAdapter().getItem(i);
			kinds.add(item.type);
			// Dates may repeat but never grow further down the list.
			if (i > 0) assertFalse(item.date.after(((FeedItem) list.getAdapter().getItem(i - 1)).date));
			View row = list.getAdapter().getView(i, null, list);
			assertFalse(((TextView) row.findViewById(R.id.date_label)).getText().toString().isEmpty());
		}
		// Every FeedItemType must appear at least once in the synced feed.
		assertEquals(EnumSet.allOf(FeedItemType.class), kinds);

		assertOfflinePullStopsSpinner(main);
	}

	@Test
	public void tappingARowOpensItsSectionOnThatItem() throws Exception {
		register();
		MainActivity main = openMain(0, true);
		ListView list = list(main);
		EnumSet<FeedItemType> tapped = EnumSet.noneOf(FeedItemType.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FeedItem item = (FeedItem) list.getAdapter().getItem(i);
			// Media rows are skipped, and every other type is tapped once, because add returns
			// false for a type already seen.
			if (item.type == FeedItemType.MediaFeed || !tapped.add(item.type)) continue;
			list.getAdapter().getView(i, null, list).performClick();
			idle();
			Fragment shown = shown(main);
			Object data = item.data;
			// Each named kind must open its section with the item's id as EXTRA_ACTION_ID; a daily
			// form passes its child and date instead.
			switch (item.type) {
			case ActivityFeed: assertSection(shown, ActivitiesFragment.class, ((ActivityChildEntity) data).activity.activityId); break;
			case RequestFeed: assertSection(shown, RequestsFragment.class, ((RequestEntity) data).requestId); break;
			case PickUpFeed: assertSection(shown, PickupsFragment.class, ((PickUpEntity) data).childTrackingId); break;
			case InvoiceFeed: assertSection(shown, InvoicesFragment.class, ((AccountingInvoiceEntity) data).id); break;
			case DailyFormFeed:
				assertTrue(shown instanceof AgendaFragment);
				assertEquals(((DailyFormEntity) data).child.id, shown.getArguments().getInt("EXTRA_CHILD_ID"));
				assertEquals(AppUtils.formatDate(((DailyFormEntity) data).date), shown.getArguments().getString("EXTRA_DATE"));
				break;
			default:
				assertTrue(shown instanceof FeedsFragment);
				assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			}
			// Back rebuilds the feeds, so the ListView is found again and filled before the next
			// row is tapped.
			if (!(shown instanceof FeedsFragment)) main.onBackPressed();
			ListView back = list(main);
			waitUntil(() -> back.getAdapter().getCount() > 0);
			list = back;
		}
		// Six types were tapped against five named cases, so at least one took the default branch.
		assertEquals(6, tapped.size());
	}

	@Test
	public void imageOpensViewerOnItLoadedAndSwipes() throws Exception {
		register();
		MainActivity main = openMain(4, true);
		ListView list = list(main);
		// media, newest first: video, image 0, image 1, video, image 2
		assertEquals("Video", media(list, 0).mediaType);
		// Position 2 is the second image, so extra_image is its index 1 among the images.
		list.getAdapter().getView(2, null, list).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("extra_image", -1));
		// Only image URLs are kept, in list order and made full by getFullUrl, so the videos at
		// positions 0 and 3 are left out.
		String[] urls = DaycareApplication.getInstance().getImageUrls();
		assertArrayEquals(new String[] {AppUtils.getFullUrl(media(list, 1).link), AppUtils.getFullUrl(media(list, 2).link),
				AppUtils.getFullUrl(media(list, 4).link)}, urls);

		ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		// The viewer's ImageCache, whose entries shows compares against the pager's pages.
		ImageCache cache = ImageCache.getInstance(viewer.getSupportFragmentManager(), null);
		waitUntil(() -> shows(pager, cache, urls[1]));
		pager.setCurrentItem(2);
		waitUntil(() -> shows(pager, cache, urls[2]));
	}

	@Test
	public void shareImageWritesTheFileAndOffersIt() throws Exception {
		register();
		MainActivity main = openMain(4, true);
		ListView list = list(main);
		// Share on row 1, the first image, loads the image and then shows the share-or-save
		// dialog.
		list.getAdapter().getView(1, null, list).findViewById(R.id.share_view).performClick();
		// Picasso keeps its targets weakly: the callback must outlive a collection before delivery.
		System.gc();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.str_share_save_title), shadowOf(dialog).getTitle().toString());

		// Item 0 shares: the image goes to image.jpg on external storage, and the started chooser
		// wraps an intent that streams that file.
		shadowOf(dialog).clickOnItem(0);
		File shared = new File(Environment.getExternalStorageDirectory(), "image.jpg");
		assertTrue(shared.length() > 0);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Item 1 saves: Downloads must hold exactly one non-empty file whose name starts with img.
		shadowOf(dialog).clickOnItem(1);
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith("img") && saved[0].length() > 0);
	}

	@Test
	public void videoDownloadEndsWithPlayableFileAndAMissingFileAsksAgain() throws Exception {
		register();
		MainActivity main = openMain(4, true);
		ListView list = list(main);
		MediaEntity video = media(list, 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.video_download_icon).performClick();
		// The progress bar shows at once, before the single download service runs.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.video_download_progress).getVisibility());
		assertEquals(1, runStartedServices());

		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.video_play_icon).getVisibility());
		File file = new File(video.localLink);
		assertEquals(file.getPath(), DAOManager.getMediaById(video.id).localLink);
		// Bytes 4 to 7 of an ISO base media file read "ftyp", so real video data reached the file.
		assertEquals("ftyp", new String(Files.readAllBytes(file.toPath()), 4, 4, "US-ASCII"));
		row.findViewById(R.id.video_play_icon).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		// Action and type are joined, so a failure shows both.
		assertEquals(Intent.ACTION_VIEW + " video/*", play.getAction() + " " + play.getType());
		assertEquals(Uri.fromFile(file), play.getData());
		row.findViewById(R.id.share_view).performClick();
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// With the file gone, play must show a dialog, bring back the download icon and clear
		// localLink in the database.
		assertTrue(file.delete());
		row.findViewById(R.id.video_play_icon).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.video_download_icon).getVisibility());
		assertNull(DAOManager.getMediaById(video.id).localLink);
	}

	@Test
	public void unauthorizedRefreshLeadsToRegistration() throws Exception {
		register();
		MainActivity main = openMain(0, true);
		// An entry later read with the key "cached" must be gone after the logout.
		CacheManager.write("x", "cached");
		// Registering the phone again on the server must make this install's next refresh fail
		// with the registration error checked below.
		server.registerDevice(server.getUserPhoneNumber());
		((FeedsFragment) shown(main)).onRefresh();
		runStartedServices();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.dialog_registration_error_title), shadowOf(dialog).getTitle().toString());
		// Confirming finishes MainActivity, starts RegistrationActivity and clears the token, the
		// stored media and the cache.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertEquals(RegistrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(TextUtils.isEmpty(AppSettings.getInstance().getUserToken()));
		assertTrue(DAOManager.getMedias().isEmpty());
		assertNull(CacheManager.read("cached"));
	}

	/** MainActivity on a section as a notification opens it; with refresh, its start-up sync has run. */
	private static MainActivity openMain(int menu, boolean refresh) throws Exception {
		MainActivity main = startMain(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", menu).putExtra("EXTRA_REFRESH", refresh));
		// Without refresh, no service is run and the list may stay empty, as the first test
		// requires.
		if (refresh) {
			runStartedServices();
			waitUntil(() -> list(main).getAdapter().getCount() > 0);
		}
		return main;
	}

	/** Runs the main looper, the clock moving on for Picasso's batches, until done (at most 20 s). */
	private static void waitUntil(BooleanSupplier done) throws Exception {
		// 400 rounds of a 50 ms sleep plus 50 ms of looper time give the 20 s bound; the final
		// assert fails if the condition never held.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static ListView list(MainActivity main) {
		// Read again on every call, because navigation replaces the fragment in content_frame.
		return (ListView) shown(main).getView().findViewById(R.id.list);
	}

	private static MediaEntity media(ListView list, int position) {
		return (MediaEntity) ((FeedItem) list.getAdapter().getItem(position)).data;
	}

	private static void assertSection(Fragment shown, Class<?> type, int actionId) {
		assertEquals(type, shown.getClass());
		assertEquals(actionId, shown.getArguments().getInt("EXTRA_ACTION_ID"));
	}

	/** Whether a page of the viewer shows the bitmap its cache holds for the URL. */
	private static boolean shows(ViewPager pager, ImageCache cache, String url) {
		BitmapDrawable cached = cache.get(url);
		// No cached bitmap for the URL means false without looking at the pages.
		for (int i = 0; cached != null && i < pager.getChildCount(); i++) {
			Object drawable = ((ImageView) pager.getChildAt(i)).getDrawable();
			if (drawable instanceof TransitionDrawable) {
				// A loaded page holds a TransitionDrawable whose layer 1 is the new bitmap; being
				// the same object as the cached one proves that URL is on screen.
				Bitmap shown = ((BitmapDrawable) ((TransitionDrawable) drawable).getDrawable(1)).getBitmap();
				if (shown == cached.getBitmap()) return true;
			}
		}
		return false;
	}
}
