/*
 * Downloads one video for a media row, records the local file path in the database, and announces
 * the outcome with a local ACTION_VIDEO_DONE broadcast that carries the media id and a result
 * code. The download runs only when the row has no local link and is flagged as downloading. After
 * each attempt the downloading flag is cleared, whatever the result.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppUtils;
import android.support.v4.content.LocalBroadcastManager;
import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.MediaEntity;

import java.sql.SQLException;

public class GetVideoService extends IntentService {
    private static final String logTag = GetVideoService.class.getSimpleName();

    public GetVideoService(String name) {
        super(name);
        // Intent redelivery makes the system restart the service with the same intent if the
        // process is killed while a download is in progress.
        this.setIntentRedelivery(true);
    }

    public GetVideoService() {
        super("GetVideoService");
        this.setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("GetVideoService","called");
        // The code is 18 when the lookup or download throws or no URI comes back, 16 on success,
        // and 17 when the row already has a link or is not flagged.
        int resultCode = 18;
        Intent intentDone = new Intent();
        intentDone.setAction("ACTION_VIDEO_DONE");
        String videoPath = intent.getStringExtra("EXTRA_VIDEO_PATH");
        // Defaults to 0 when the extra is missing, and that id is then used for the lookup.
        int mediaId = intent.getIntExtra("EXTRA_MEDIA_ID", 0);

        Log.e("GetVideoService","mediaId " + String.valueOf(mediaId));
        try {
            MediaEntity media = DAOManager.getMediaById(mediaId);
            // A row that already has a local link, or is not marked as downloading, is not fetched
            // again.
            if (media.localLink == null && media.isDownloading) {
                Uri localUri = ApiClient.getInstance().downloadVideo(videoPath);
                if (localUri != null) {
                    DAOManager.setMediaLocalLink(mediaId, localUri.getPath());
                    intentDone.putExtra("EXTRA_URI", localUri.getPath());
                    resultCode = 16;
                } else {
                    // A null URI is reported through the same handler as a thrown error, using an
                    // empty exception.
                    AppUtils.handleException(new Exception());
                }
            }
            else
            {
                resultCode = 17;
            }
        }catch (Exception e){
            Log.e(logTag, e.getMessage(), e);
            AppUtils.handleException(e);
        }

        try {
            // Cleared on every path, failures included, so the row is no longer marked as in
            // progress once this attempt ends.
            DAOManager.setMediaDownloading(mediaId,false);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        intentDone.putExtra("EXTRA_MEDIA_ID", mediaId);
        intentDone.putExtra("EXTRA_RESULT", resultCode);

        // Sent through LocalBroadcastManager, so only receivers registered inside this app process
        // get the result.
        LocalBroadcastManager.getInstance(DaycareApplication.getInstance()).sendBroadcast(intentDone);

        Log.e("GetVideoService","ended");

    }
}
