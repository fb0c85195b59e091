/*
 * Shows a text message's HTML body in a WebView and a row of avatars for the children it was
 * addressed to. Both come from intent extras: the HTML string and an array of child-device message
 * ids. Each id is resolved to a child through DAOManager; ids with no child are skipped. An
 * exception stops the remaining avatars from being added, but the message body is still loaded.
 * The action bar offers only a done action, which closes the screen.
 */
package com.zenvatra.daycarechannelbase.messages;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.dcetoiledunord.R;

public class TextMessageDetailsActivity extends ActionBarActivity {

    private WebView messageView;
    private LinearLayout childrenPanel;

    private String messageText = "";

    /**
     * Filled from the intent extra and left null when the extra is absent; each entry is resolved
     * to a child through DAOManager.getChildforMessage.
     */
    private int[] childDeviceTextMessageIds;
    private final static String TAG = TextMessageDetailsActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_parent_message);
        setContentView(R.layout.text_message_details);
        if (getIntent() != null) {
            // Both extras may be missing; childDeviceTextMessageIds then stays null and no avatars
            // are added.
            messageText = getIntent().getStringExtra("EXTRA_TEXT_MESSAGE_DETAILS");
            childDeviceTextMessageIds = getIntent().getIntArrayExtra(
                    "EXTRA_CHILD_DEVICE_TEXT_MESSAGE_IDS");
        }
        childrenPanel = (LinearLayout) findViewById(R.id.children_panel);
        // A single try surrounds the whole loop, so a failure on one id stops the avatars for the
        // ids after it; the error is only logged and the screen stays open.
        try {
            if (childDeviceTextMessageIds != null) {
                for (int childDeviceTextMessageId : childDeviceTextMessageIds) {
                    ChildEntity child = DAOManager.getChildforMessage(childDeviceTextMessageId);
                    if (child != null) {
                        ImageView childView = new ImageView(this);
                        // Uses the same 45dp size and 10dp left margin as the compose screen, plus
                        // a 4dp top margin; at density 2.0 these are 90px, 20px and 8px.
                        int sizeInDp = 45;
                        int sizeInPx = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                sizeInDp, getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                sizeInPx,
                                sizeInPx);
                        // add margins to the layout params
                        sizeInDp = 10;
                        int marginInPx = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, sizeInDp, getResources()
                                        .getDisplayMetrics());
                        params.leftMargin = marginInPx;
                        sizeInDp = 4;
                        params.topMargin = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                sizeInDp, getResources().getDisplayMetrics());
                        childView.setLayoutParams(params);
                        AppUtils.loadChildImage(this, child, childView);
                        childrenPanel.addView(childView);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        messageView = (WebView) findViewById(R.id.message_web_view);
        // JavaScript is switched off, so any scripts in the received HTML do not run when the body
        // is loaded.
        messageView.getSettings().setJavaScriptEnabled(false);
        // Loaded with no base URL or history URL, and the string is interpreted as UTF-8
        // text/html.
        messageView.loadDataWithBaseURL(null, messageText, "text/html", "UTF-8", null);
        messageView.getSettings().setBuiltInZoomControls(true);
        messageView.getSettings().setSupportZoom(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed;
        // Done is the only action this screen handles itself; any other item goes to the
        // superclass.
        if (id == R.id.action_done) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

}
