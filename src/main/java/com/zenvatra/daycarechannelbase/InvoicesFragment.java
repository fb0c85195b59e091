/*
 * Shows stored invoices in two lists, unpaid and paid, switched by two radio buttons, and can jump
 * to one invoice named by EXTRA_ACTION_ID. Both lists are reloaded from the database in onResume
 * and after each InvoicesService result. The radio buttons only choose which already loaded list
 * gets a fresh InvoiceListAdapter. A swipe, or EXTRA_REFRESH at start, asks InvoicesService for
 * new data when online, and the result arrives in onResult.
 */
package com.zenvatra.daycarechannelbase;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenvatra.daycarechannelbase.data.AccountingInvoiceEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.InvoicesService;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.util.List;

public class InvoicesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ServiceResultReceiver.ResultListener {

    private static final String TAG = InvoicesFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private RadioButton unpaidRadio;
    private RadioButton paidRadio;
    private ListView listView;
    private List<AccountingInvoiceEntity> unpaidInvoices;
    private List<AccountingInvoiceEntity> paidInvoices;
    private ServiceResultReceiver receiver;
    private SectionSwitcher host;
    /**
     * Invoice id to bring into view on the next list refresh. -1, or any value not above 0, means
     * none. It is used once and then reset.
     */
    private int actionId;
    private boolean refreshOnStart;

    public InvoicesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        refreshOnStart=getArguments().getBoolean("EXTRA_REFRESH");
        actionId = getArguments().getInt("EXTRA_ACTION_ID", -1);
        return inflater.inflate(R.layout.invoices_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (ListView) getActivity().findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
        unpaidRadio = (RadioButton) getActivity().findViewById(R.id.unpaid);
        paidRadio = (RadioButton) getActivity().findViewById(R.id.paid);

        unpaidRadio.setOnClickListener(this);
        paidRadio.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);

        // Invoices are marked read each time the view is set up. The list itself is filled in onResume().
        DAOManager.setInvoicesRead();
        // With EXTRA_REFRESH set, the spinner is switched on by hand and a server refresh starts
        // at once.
        if(refreshOnStart) {
            refreshLayout.setRefreshing(true);
            loadInvoices();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hosting activity must implement SectionSwitcher, or this cast throws
        // ClassCastException.
        host = ((SectionSwitcher) getActivity());
        host.selectSection(11);
        getActivity().setTitle(R.string.menu_invoices);

        // Reloads from the database on every call of onResume(), so changes stored elsewhere show when
        // the fragment returns.
        fetchInvoices();
    }

    public void loadInvoices() {
        if (ReachabilityManager.getConnected()) {
            receiver = new ServiceResultReceiver(new Handler());
            receiver.setListener(this);

            Intent i = new Intent(getActivity(), InvoicesService.class);
            i.putExtra("EXTRA_RECEIVER", receiver);
            getActivity().startService(i);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        loadInvoices();
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        refreshLayout.setRefreshing(false);
        if(getActivity() != null && !getActivity().isFinishing()) {
            // Code 0 shows an error dialog, and every other code reloads both lists from the
            // database. A detached or finishing activity skips both, but the spinner is still
            // stopped.
            if (resultCode == 0) {
                DialogHelper.getInstance().showErrorDialog(getActivity());
            } else {
                fetchInvoices();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The list is refreshed only when the clicked button ends up checked. Both buttons lead to
        // the same refresh, which reads the radio state itself.
        if (view instanceof RadioButton) {
            boolean checked = ((RadioButton) view).isChecked();
            int id = view.getId();
            if (id == R.id.unpaid) {
                if (checked) {
                    refreshList();
                }

            } else if (id == R.id.paid) {
                if (checked) {
                    refreshList();
                }
            }
        }
    }

    /**
     * Both lists are queried on each call, so switching radios needs no database access. A failure
     * is only logged, and the earlier lists stay in place.
     */
    private void fetchInvoices() {
        try {
            unpaidInvoices = DAOManager.getListOfInvoices(false);
            paidInvoices = DAOManager.getListOfInvoices(true);
            refreshList();

        } catch (Exception e) {
            Log.e(TAG, "error loading accountingInvoices from db", e);
        }
    }

    /**
     * Searches unpaid invoices first, then paid ones, counting the index within the list being
     * searched. On a match it checks that list's radio, shows the list and scrolls to the row: an
     * id matching the third unpaid invoice gives position 2. With no match it shows whichever list
     * is selected, without scrolling.
     */
    private void scrollToActionInvoice() {
        int pos = 0;
        boolean found = false;
        if (actionId > 0) {
            for (AccountingInvoiceEntity invoice : unpaidInvoices) {
                if (invoice.id == actionId) {
                    found = true;
                    unpaidRadio.setChecked(true);
                    showSelectedList();
                    break;
                }
                pos++;
            }

            if (!found) {
                pos = 0;
                for (AccountingInvoiceEntity invoice : paidInvoices) {
                    if (invoice.id == actionId) {
                        found = true;
                        paidRadio.setChecked(true);
                        showSelectedList();
                        break;
                    }
                    pos++;
                }
            }

            if (found)
                scrollToPosition(pos);
            else
                showSelectedList();
        }
    }

    /**
     * Posted to the list with a 500 ms delay, so it runs after the adapter set just before it.
     * Before Honeycomb the list jumps there with setSelection instead of scrolling smoothly.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void scrollToPosition(final int position) {
        final int SCROLL_ANIMATION_DURATION = 500;
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    listView.smoothScrollToPositionFromTop(position, 0);
                } else {
                    listView.setSelection(position);
                }
            }
        }, SCROLL_ANIMATION_DURATION);
    }

    /**
     * The action id is cleared after its first use. Later refreshes from onResume, service results
     * or radio clicks then keep the user's chosen list instead of jumping back.
     */
    private void refreshList() {
        if (actionId > 0) {
            scrollToActionInvoice();
            actionId = -1;
        } else {
            showSelectedList();
        }
    }

    private void showSelectedList() {
        // A new adapter is built each time because InvoiceListAdapter keeps no observers. If
        // neither radio is checked, the list and empty view are left unchanged.
        if (unpaidRadio.isChecked()) {
            AppUtils.showEmptyView(getActivity(), unpaidInvoices.size() == 0);
            listView.setAdapter(new InvoiceListAdapter(unpaidInvoices, getActivity()));
        } else if (paidRadio.isChecked()) {
            AppUtils.showEmptyView(getActivity(), paidInvoices.size() == 0);
            listView.setAdapter(new InvoiceListAdapter(paidInvoices, getActivity()));
        }
    }
}
