/*
 * Pulls the whole feed from the server in one request and merges every section into the local
 * database inside one SQLite transaction, then reports an outcome code to the caller's
 * ResultReceiver. ApiClient supplies the response, AppUtils handles the optional registration
 * details and the badge refresh, DAOManager writes each entity as an add-or-update, and
 * AppSettings stores the server's ResponseTime header. The rows are committed only when every
 * section and the header step succeed. A thrown exception ends the transaction without committing
 * and yields code 8 for HTTP 401 or 0 otherwise.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.zenvatra.daycarechannelbase.data.AccountingInvoiceEntity;
import com.zenvatra.daycarechannelbase.data.AccountingProductEntity;
import com.zenvatra.daycarechannelbase.data.ActivityEntity;
import com.zenvatra.daycarechannelbase.data.AlbumEntity;
import com.zenvatra.daycarechannelbase.data.ChildSubscriptionEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.DailyFormEntity;
import com.zenvatra.daycarechannelbase.data.MediaEntity;
import com.zenvatra.daycarechannelbase.data.PickUpEntity;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.data.TextMessageEntity;
import com.zenvatra.daycarechannelbase.service.mapping.FeedsResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

public class FeedsService extends IntentService {
    private static final String logTag = FeedsService.class.getSimpleName();

    /**
     * Lets a caller choose the worker thread name; Android itself instantiates a manifest-declared
     * service through the no-argument constructor below.
     */
    public FeedsService(String name) {
        super(name);
    }

    public FeedsService() {
        super("FeedsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays 0 unless the merge reaches its end (1) or the server answers 401 (8); a non-200
        // status that does not throw also leaves 0.
        int resultCode = 0;
        // May be absent, in which case the final send is skipped.
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");

        // Sent empty, so the receiver learns only the code.
        Bundle bundle = new Bundle();
        try {
            ResponseEntity<FeedsResponse> responseEntity = ApiClient.getInstance().getFeeds();
            if (responseEntity.getStatusCode() == HttpStatus.OK) {
                // Grouping every upsert in one transaction means that a failure partway through
                // rolls back the sections already written through this database.
                DaycareApplication.getDataManager().getWritableDatabase().beginTransaction();
                try {
                    FeedsResponse response = responseEntity.getBody();

                    // Registration details are optional in the feed and are handled before any
                    // entity section.
                    if(response.registrationDetails != null) {
                        AppUtils.handleRegistrationResponse(response.registrationDetails);
                    }

                    // Each call writes one entity as an insert or update, and the section order
                    // here fixes the order rows are written within the transaction.
                    for (ActivityEntity activityEntity : response.activities) {
                        DAOManager.addUpdateActivity(activityEntity);
                    }

                    for (RequestEntity requestEntity : response.requests) {
                        DAOManager.addUpdateRequest(requestEntity);
                    }

                    for (DailyFormEntity dailyFormEntity : response.dailyForm) {
                        DAOManager.addUpdateDailyForm(dailyFormEntity);
                    }

                    for (AlbumEntity albumEntity : response.albums) {
                        DAOManager.addUpdateAlbum(albumEntity);
                    }

                    for (MediaEntity mediaEntity : response.media) {
                        DAOManager.addUpdateMedia(mediaEntity);
                    }

                    for (TextMessageEntity textMessageEntity : response.textMessages) {
                        DAOManager.addUpdateTextMessages(textMessageEntity);
                    }

                    for (ChildSubscriptionEntity childSubscriptionEntity : response.childSubscriptions){
                        DAOManager.addUpdateChildSubscription(childSubscriptionEntity);
                    }

                    for (PickUpEntity pickUpEntity : response.pickups){
                        DAOManager.addUpdatePickUp(pickUpEntity);
                    }

                    for (AccountingProductEntity accountingProductEntity : response.accountingProducts) {
                        DAOManager.addUpdateAccountingProduct(accountingProductEntity);
                    }

                    for (AccountingInvoiceEntity accountingInvoiceEntity : response.accountingInvoices) {
                        DAOManager.addUpdateAccountingInvoice(accountingInvoiceEntity);
                    }

                    // Saved only after every section was written; if the ResponseTime header is
                    // missing this throws, so the transaction is not committed and the code stays
                    // 0.
                    AppSettings.getInstance().setFeedsResponseTime(responseEntity.getHeaders().get("ResponseTime").get(0));
                    resultCode = 1;
                    // Marks the transaction for commit; endTransaction in the finally block
                    // commits only if this line was reached and rolls back otherwise.
                    DaycareApplication.getDataManager().getWritableDatabase().setTransactionSuccessful();
                    AppUtils.refreshBadges();
                } finally {
                    // Runs on every path out of the inner try, so the writable database is never
                    // left inside an open transaction.
                    DaycareApplication.getDataManager().getWritableDatabase().endTransaction();
                }
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
            // An HTTP 401 raised by the client becomes code 8 and bypasses the generic handler;
            // every other failure goes to AppUtils.handleException and leaves code 0.
            if (e instanceof HttpClientErrorException && ((HttpClientErrorException)e).getStatusCode() == HttpStatus.UNAUTHORIZED)
            {
                resultCode = 8;
            } else {
                AppUtils.handleException(e);
            }
        }
        if (receiver != null) {
            receiver.send(resultCode, bundle);
        }
    }
}
