/*
 * Shows a date-sorted list of feed items built from the local database and refreshes it through
 * background services. onCreateView reads the arguments and app settings that decide which kinds
 * of items appear. onActivityCreated loads the stored items off the main thread and, when asked,
 * starts FeedsService, whose result in onResult triggers another database load. The fragment has
 * two modes: with EXTRA_IS_MEDIA set it lists only media, otherwise it merges requests,
 * activities, daily forms, messages, pick-ups, invoices and media. Media rows can start a video
 * download through GetVideoService, and onVideoDownloadResult updates the matching entry in
 * feedItems, the list the adapter shares.
 */
package com.zenvatra.daycarechannelbase;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvatra.daycarechannelbase.data.AccountingInvoiceEntity;
import com.zenvatra.daycarechannelbase.data.ActivityChildEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.DailyFormEntity;
import com.zenvatra.daycarechannelbase.data.MediaEntity;
import com.zenvatra.daycarechannelbase.data.PickUpEntity;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.data.TextMessageEntity;
import com.zenvatra.daycarechannelbase.registration.RegistrationActivity;
import com.zenvatra.daycarechannelbase.service.FeedsService;
import com.zenvatra.daycarechannelbase.service.GetVideoService;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.daycarechannelbase.service.RegistrationDetailsService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FeedsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        DialogResultListener, ItemActionListener, ServiceResultReceiver.ResultListener {

    private final static String TAG = FeedsFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private FeedAdapter adapter;
    /**
     * Shared with the adapter. It is cleared and refilled in place, never reassigned after
     * onActivityCreated, so the adapter sees the current rows after notifyDataSetChanged.
     */
    private List<FeedItem> feedItems;
    /**
     * Holds whichever receiver was created last. loadFeeds and startRegistrationDetailsUpdate both
     * overwrite it, and both route their results to onResult.
     */
    private ServiceResultReceiver receiver;
    private SectionSwitcher host;
    private boolean refreshOnStart = false;
    /**
     * Set from EXTRA_IS_MEDIA. True switches the fragment to the media-only list, section and
     * title.
     */
    private boolean showMedia = false;
    private boolean showPickUps = false;
    private boolean showInvoices = false;
    private boolean showTextMessages = false;
    private boolean showRequests = false;
    private boolean showActivities = false;
    private boolean showDailyForms = false;
    /**
     * Separate from showMedia: this setting decides whether media items are included at all, in
     * either mode.
     */
    private boolean showMediaFeed;

    public FeedsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must return a bundle, so the fragment has to be created with arguments. A
        // missing key reads as false.
        refreshOnStart = getArguments().getBoolean("EXTRA_REFRESH");
        showMedia = getArguments().getBoolean("EXTRA_IS_MEDIA");
        // Feature switches are read once per view creation, so a settings change shows only after
        // the view is rebuilt.
        showPickUps = AppSettings.getInstance().isPickupsEnabled();
        showInvoices = AppSettings.getInstance().isInvoicesEnabled();
        showTextMessages = AppSettings.getInstance().isMessagesEnabled();
        showRequests = AppSettings.getInstance().isRequestsEnabled();
        showActivities = AppSettings.getInstance().isActivitiesEnabled();
        showDailyForms = AppSettings.getInstance().isAgendaEnabled();
        showMediaFeed = AppSettings.getInstance().isMediaEnabled();
        return inflater.inflate(R.layout.fragment_list_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (ListView) getActivity().findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        feedItems = new ArrayList<>();
        adapter = new FeedAdapter(feedItems, getActivity(), this);
        listView.setAdapter(adapter);

        // Opening the media list marks stored media read before they are loaded.
        if (showMedia) {
            DAOManager.setMediasRead();
        }

        // Posting queues the database load instead of running it inside onActivityCreated. The
        // server refresh below therefore starts before the stored items are first shown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadFeedsAsync();
            }
        });

        // With EXTRA_REFRESH set, the spinner is switched on by hand because no swipe triggered
        // it, and a server refresh starts.
        if (refreshOnStart) {
            refreshLayout.setRefreshing(true);
            loadFeeds();
        }

        // Called on every view setup, but the service starts only when the settings ask for an
        // update.
        startRegistrationDetailsUpdate();
    }

    /**
     * While offline no service starts and the refresh spinner stops. Results arrive in onResult
     * through the receiver.
     */
    public void loadFeeds() {
        if (ReachabilityManager.getConnected()) {
            // The Handler is bound to the calling thread's looper, here the main thread, so
            // onResult runs there and may touch views.
            receiver = new ServiceResultReceiver(new Handler());
            receiver.setListener(this);

            Intent i = new Intent(getActivity(), FeedsService.class);
            i.putExtra("EXTRA_RECEIVER", receiver);
            getActivity().startService(i);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        loadFeeds();
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // The spinner stops before the lifecycle check, so it is turned off even when the rest of
        // the result is ignored.
        refreshLayout.setRefreshing(false);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Only code 1 reloads the list. Code 0 shows an error dialog, and 8 shows the registration
        // error dialog, whose answer comes back through onDialogResult. Code 7 and every other
        // code do nothing.
        if (resultCode == 0) {
            DialogHelper.getInstance().showErrorDialog(getActivity());
        } else if (resultCode == 8) {
            DialogHelper.getInstance().showRegistrationErrorDialog(getActivity(), this);
        } else if (resultCode != 7) {
            if (resultCode == 1) {
                loadFeedsAsync();
            }
        }
    }

    private void loadFeedsAsync() {
        new AsyncTask<Void, Integer, List<FeedItem>>() {
            @Override
            protected List<FeedItem> doInBackground(Void... params) {
                List<FeedItem> items;
                try {
                    items = queryFeeds();
                } catch (Exception exc) {
                    Log.e(TAG, "error loading feeds from db", exc);
                    items = new ArrayList<>();
                }

                return items;
            }

            @Override
            protected void onPostExecute(List<FeedItem> items) {
                showFeedItems(items);
            }

            protected void showFeedItems(List<FeedItem> items) {
                // The task can finish after the fragment has been detached, and then nothing is
                // touched.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                AppUtils.showEmptyView(getActivity(), items.size() == 0);

                // Clearing and refilling the shared list, followed by notifyDataSetChanged, is how
                // the adapter learns of the new rows.
                feedItems.clear();
                feedItems.addAll(items);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Builds one FeedItem per stored entity of each enabled kind, then sorts them. In media mode
     * the non-media queries are skipped entirely. Media are queried in both modes but added only
     * when showMediaFeed is on, so media mode with that setting off yields an empty list. Each
     * item keeps its entity in data and uses that entity's own date field as the sort key, for
     * example the due date for requests and the parent activity's date for child activities.
     */
    private List<FeedItem> queryFeeds() throws SQLException {
        ArrayList<FeedItem> results = new ArrayList<FeedItem>();
        List<MediaEntity> medias = DAOManager.getMedias();

        FeedItem feedItem;
        if (!showMedia) {
            List<RequestEntity> requests = DAOManager.getAllRequests();
            List<ActivityChildEntity> children = DAOManager.getAllChildActivities();
            List<DailyFormEntity> dailyForms = DAOManager.getDailyForms();
            List<TextMessageEntity> textMessages = DAOManager.getTextMessages();
            List<PickUpEntity> pickUps = DAOManager.getAllPickUps();
            List<AccountingInvoiceEntity> accountingInvoices = DAOManager.getAllInvoices();

            if (showRequests) {
                for (RequestEntity requestEntity : requests) {
                    feedItem = new FeedItem();
                    feedItem.type = FeedItemType.RequestFeed;
                    feedItem.date = requestEntity.dueDate;
                    feedItem.data = requestEntity;
                    results.add(feedItem);
                }
            }

            if (showActivities) {
                for (ActivityChildEntity activityChildEntity : children) {
                    feedItem = new FeedItem();
                    feedItem.type = FeedItemType.ActivityFeed;
                    feedItem.date = activityChildEntity.activity.activityDate;
                    feedItem.data = activityChildEntity;
                    results.add(feedItem);
                }
            }

            if (showDailyForms) {
                for (DailyFormEntity dailyFormEntity : dailyForms) {
                    feedItem = new FeedItem();
                    feedItem.type = FeedItemType.DailyFormFeed;
                    feedItem.date = dailyFormEntity.date;
                    feedItem.data = dailyFormEntity;
                    results.add(feedItem);
                }
            }

            if (showTextMessages) {
                for (TextMessageEntity textMessageEntity : textMessages) {
                    feedItem = new FeedItem();
                    feedItem.type = FeedItemType.TextMessageFeed;
                    feedItem.date = textMessageEntity.messageDate;
                    feedItem.data = textMessageEntity;
                    results.add(feedItem);
                }
            }

            if (showPickUps) {
                for (PickUpEntity pickUpEntity : pickUps) {
                    feedItem = new FeedItem();
                    feedItem.type = FeedItemType.PickUpFeed;
                    feedItem.date = pickUpEntity.date;
                    feedItem.data = pickUpEntity;
                    results.add(feedItem);
                }
            }

            if (showInvoices) {
                for (AccountingInvoiceEntity accountingInvoiceEntity : accountingInvoices) {
                    feedItem = new FeedItem();
                    feedItem.type = FeedItemType.InvoiceFeed;
                    feedItem.date = accountingInvoiceEntity.invoiceDate;
                    feedItem.data = accountingInvoiceEntity;
                    results.add(feedItem);
                }
            }
        }

        if (showMediaFeed) {
            for (MediaEntity mediaEntity : medias) {
                feedItem = new FeedItem();
                feedItem.type = FeedItemType.MediaFeed;
                feedItem.date = mediaEntity.mediaDate;
                feedItem.data = mediaEntity;
                results.add(feedItem);
            }
        }

        // newest first
        Collections.sort(results, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDate((FeedItem) o1, (FeedItem) o2);
            }

            // Returns -1 when f1 is later, so later items come first: an item dated day 5 compared
            // with one dated day 2 gives -1 and is placed ahead. Equal dates give 0, and because
            // Collections.sort is stable such items keep insertion order: requests, activities,
            // daily forms, messages, pick-ups, invoices, then media.
            public int compareByDate(FeedItem f1, FeedItem f2) {
                if (f1.date.after(f2.date)) {
                    return -1;
                } else if (f1.date.before(f2.date)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return results;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hosting activity must implement SectionSwitcher, or this cast throws
        // ClassCastException.
        host = ((SectionSwitcher) getActivity());
        // The general feed selects section 0 and the app title; media mode selects section 4 and
        // the media title.
        if (!showMedia) {
            host.selectSection(0);
            getActivity().setTitle(AppSettings.getInstance().getAppTitle());
        } else {
            host.selectSection(4);
            getActivity().setTitle(R.string.menu_media);
        }
    }

    @Override
    public void onDialogResult(String action, HashMap<String, String> args, DialogInterface dialogInterface) {
        // Reset clears settings, stored data and cache, then closes this screen and opens
        // registration. Any other action is ignored.
        if (action.equals("action_reset")) {
            AppSettings.getInstance().resetSettings();
            //Removes all data
            DaycareApplication.getDataManager().clearData();
            CacheManager.clearCache();

            getActivity().finish();
            Intent intent = new Intent(getActivity(), RegistrationActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Forces a registration details update when the settings call for one. Its result comes back
     * through onResult in the same way as a feed refresh.
     */
    private void startRegistrationDetailsUpdate() {
        if (AppSettings.getInstance().shouldUpdateRegistrationDetails()) {
            receiver = new ServiceResultReceiver(new Handler());
            receiver.setListener(this);

            Intent intent = new Intent(getActivity(), RegistrationDetailsService.class);
            intent.putExtra("EXTRA_RECEIVER", receiver);
            intent.putExtra("EXTRA_FORCE_UPDATE", true);
            getActivity().startService(intent);
        }
    }

    /**
     * Starts a video download for a media row and does nothing while offline. The downloading flag
     * is written to the database and to the in-memory entity, so the row shows its downloading
     * state at once. onVideoDownloadResult reads the id back from the same EXTRA_MEDIA_ID key. On
     * a database error the trace is printed and no service starts.
     */
    @Override
    public void onItemAction(String path, int mediaId) {
        if (ReachabilityManager.getConnected()) {
            try {
                DAOManager.setMediaDownloading(mediaId, true);

                MediaEntity mediaEntity = findMediaById(mediaId);
                mediaEntity.isDownloading = true;
                adapter.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(), GetVideoService.class);
                intent.putExtra("EXTRA_VIDEO_PATH", path);
                intent.putExtra("EXTRA_MEDIA_ID", mediaId);
                getActivity().startService(intent);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For a media row whose local file is gone, the database records the missing file and the
     * in-memory entity loses its localLink, so the row is redrawn without it.
     */
    @Override
    public void onItemRemoved(int mediaId) {
        try {
            DAOManager.setMediaFileNotFound(mediaId);
            MediaEntity mediaEntity = findMediaById(mediaId);
            mediaEntity.localLink = null;

            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of the rows currently held, looking only at media items. It returns null when no
     * media row has that id, for example after a reload has dropped it.
     */
    private MediaEntity findMediaById(int mediaId) {
        MediaEntity mediaEntity = null;
        for (FeedItem feedItem : feedItems) {
            if (feedItem.type == FeedItemType.MediaFeed) {
                mediaEntity = (MediaEntity) feedItem.data;
                if (mediaEntity.id == mediaId) {
                    return mediaEntity;
                }
            }
        }
        return null;
    }

    /**
     * Missing extras read as 0 for both the code and the id. An id with no matching row leaves
     * everything unchanged. Code 16 stores the downloaded path as the local link and 18 shows an
     * error dialog. Whatever the code, the downloading flag is cleared and the list redrawn.
     */
    public void onVideoDownloadResult(Intent intent) {
        int resultCode = intent.getIntExtra("EXTRA_RESULT", 0);
        int mediaId = intent.getIntExtra("EXTRA_MEDIA_ID", 0);
        String videoPath = intent.getStringExtra("EXTRA_URI");

        MediaEntity mediaEntity = findMediaById(mediaId);
        if (mediaEntity != null) {
            if (resultCode == 16) {
                mediaEntity.localLink = videoPath;
            } else if (resultCode == 18) {
                DialogHelper.getInstance().showErrorDialog(getActivity());
            }
            mediaEntity.isDownloading = false;
            adapter.notifyDataSetChanged();
        }
    }
}
