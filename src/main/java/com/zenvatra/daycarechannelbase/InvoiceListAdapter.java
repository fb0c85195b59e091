/*
 * Renders invoices as rows of the shared feed_item layout, showing the number, products, date,
 * child image and a paid or unpaid status line. It implements ListAdapter directly and ignores
 * data set observers, so it cannot announce changes; InvoicesFragment builds a new adapter each
 * time its lists change. The currency symbol is read from the settings once, when the adapter is
 * constructed.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.AccountingInvoiceEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.dcetoiledunord.R;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InvoiceListAdapter implements ListAdapter {

    private List<AccountingInvoiceEntity> invoices;
    private Activity activity;
    private DisplayMetrics displayMetrics;
    private String currencySymbol;

    @Override
    public Object getItem(int pos) {
        return getInvoice(pos);
    }

    public InvoiceListAdapter(List<AccountingInvoiceEntity> invoices, Activity activity) {
        this.invoices = invoices;
        this.activity = activity;
        this.displayMetrics = activity.getResources().getDisplayMetrics();
        currencySymbol = AppSettings.getInstance().getCurrency();
    }

    @Override
    public int getCount() {
        return invoices.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public AccountingInvoiceEntity getInvoice(int position) {
        return invoices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the invoice id as the row id, which is what hasStableIds promises stays tied to the
        // invoice.
        return getInvoice(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AccountingInvoiceEntity invoice = getInvoice(position);
        if (convertView == null) {
            // Rows are recycled, so every view state below, including visibility and the click
            // listener, is set on each call rather than only on inflation.
            convertView = LayoutInflater.from(DaycareApplication.getInstance()).inflate(R.layout.feed_item, null);
        }

        TextView topLabel = (TextView) convertView.findViewById(R.id.top_label);
        ImageView childImage = (ImageView) convertView.findViewById(R.id.child_image);
        ImageView childImage2 = (ImageView) convertView.findViewById(R.id.child_image_2);
        ImageView childImage3 = (ImageView) convertView.findViewById(R.id.child_image_3);
        ImageView feedImage = (ImageView) convertView.findViewById(R.id.image_feed);
        TextView descriptionLabel = (TextView) convertView.findViewById(R.id.description_label);
        TextView bottomLabel = (TextView) convertView.findViewById(R.id.bottom_label);
        TextView date_label = (TextView) convertView.findViewById(R.id.date_label);
        View share_view = convertView.findViewById(R.id.share_view);

        // The feed layout has room for three child images and a share control. Invoices use one
        // image and hide the others.
        childImage2.setVisibility(View.GONE);
        childImage3.setVisibility(View.GONE);
        bottomLabel.setVisibility(View.VISIBLE);
        share_view.setVisibility(View.INVISIBLE);

        topLabel.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.invoice_no), invoice.invoiceNumber));

        descriptionLabel.setText(DAOManager.getInvoiceProducts(invoice));

        if (invoice.invoiceDate != null) {
            date_label.setText(AppUtils.formatDate(invoice.invoiceDate));
        } else {
            date_label.setText("");
        }

        feedImage.setImageResource(R.drawable.invoice_logo);

        // A zero balance counts as paid and shows the full amount in blue. Otherwise the remaining
        // balance and the time until the due date are shown, blue while the due date is still
        // ahead and orange once it is reached: due tomorrow gives blue, due yesterday gives
        // orange.
        if (invoice.balance == 0) {
            bottomLabel.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.str_paid_invoice), currencySymbol, invoice.amount));
            bottomLabel.setTextColor(DaycareApplication.getInstance().getResources().getColor(R.color.blue_1));
        } else {
            bottomLabel.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.str_unpaid_invoice), currencySymbol, invoice.balance, AppUtils.formatTimeUntil(new Date(), invoice.dueDate, DaycareApplication.getInstance().getResources().getString(R.string.str_before), DaycareApplication.getInstance().getResources().getString(R.string.str_immediately), true)));
            if (invoice.dueDate.after(new Date())) {
                bottomLabel.setTextColor(DaycareApplication.getInstance().getResources().getColor(R.color.blue_1));
            } else {
                bottomLabel.setTextColor(DaycareApplication.getInstance().getResources().getColor(R.color.orange));
            }
        }

        AppUtils.loadChildImage(activity, invoice.child, childImage);
        // Rows without a view link get a null listener, so a recycled row cannot keep the previous
        // invoice's link. A link opens in whatever app handles ACTION_VIEW for that URI.
        if (!TextUtils.isEmpty(invoice.viewLink)) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(invoice.viewLink));
                    activity.startActivity(intent);
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return (invoices.size() == 0);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Observers are not stored, so the list view is never told of changes. Replace the adapter to
     * show new data.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
