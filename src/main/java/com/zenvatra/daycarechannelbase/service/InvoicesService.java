/*
 * Fetches accounting products and invoices from the server, upserts each one into the local
 * database, saves the ResponseTime header and refreshes badges, then reports 1 or 0 to the
 * caller's ResultReceiver. These writes are not wrapped in a transaction, so an exception partway
 * through keeps the rows that were already written.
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
import com.zenvatra.daycarechannelbase.data.AccountingInvoiceEntity;
import com.zenvatra.daycarechannelbase.data.AccountingProductEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.mapping.InvoicesResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class InvoicesService extends IntentService {
    private static final String logTag = InvoicesService.class.getSimpleName();
    public InvoicesService(String name) {
        super(name);
    }

    public InvoicesService() {
        super("InvoicesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();
        int resultCode = 0;

        try {
            ResponseEntity<InvoicesResponse> responseEntity = ApiClient.getInstance().getInvoices();
            // A non-200 status that does not throw skips every write and reports 0.
            if(responseEntity.getStatusCode() == HttpStatus.OK) {
                InvoicesResponse response = responseEntity.getBody();
                // Products are written before invoices.
                for (AccountingProductEntity accountingProductEntity : response.accountingProducts) {
                    DAOManager.addUpdateAccountingProduct(accountingProductEntity);
                }

                for (AccountingInvoiceEntity accountingInvoiceEntity : response.accountingInvoices) {
                    DAOManager.addUpdateAccountingInvoice(accountingInvoiceEntity);
                }

                // Recorded only after both lists were written; a missing ResponseTime header
                // throws here, and the code stays 0.
                AppSettings.getInstance().setInvoicesResponseTime(responseEntity.getHeaders().get("ResponseTime").get(0));
                resultCode = 1;
                AppUtils.refreshBadges();
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
            AppUtils.handleException(e);
        }

        // Called without a null check, so the caller must always supply a receiver.
        receiver.send(resultCode, bundle);
    }
}
