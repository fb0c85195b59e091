/*
 * Shows the details of one request as HTML in a web view, optionally preceded by a picture of the
 * child it concerns. Both come from intent extras read in onCreate: the HTML string and a child
 * id, where -1 (the default when the extra is missing) means no picture. The child is looked up
 * through DAOManager and its image is loaded into an ImageView added to the children panel. Any
 * failure while building the picture is logged and the details are still shown. The Done action in
 * the menu closes the screen.
 */
package com.zenvatra.daycarechannelbase.request;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.dcetoiledunord.R;

public class RequestDetailsActivity extends ActionBarActivity {

	private static final String TAG = RequestDetailsActivity.class.getName();
	
	private WebView webView;
	private LinearLayout childrenPanel;
	/**
	 * Starts at 0 as a field, but onCreate sets it to -1 when the extra is absent, and -1 skips
	 * the picture.
	 */
	private int childId;
	/**
	 * Replaced in onCreate by the extra, and holds the HTML handed to the web view.
	 */
	private String requestDetails = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(AppSettings.getInstance().getAppTitle());
        setContentView(R.layout.request_details);

        if (getIntent() != null) {
        	requestDetails = getIntent().getStringExtra("EXTRA_REQUEST_DETAILS");
            childId = getIntent().getIntExtra("EXTRA_CHILD_ID", -1);
        } 
        
        childrenPanel = (LinearLayout)findViewById(R.id.children_panel);
        try {
        	if (childId != -1) {
        		// show a the child's picture above the request.
        		ChildEntity child = DAOManager.getChild(childId);
        		if (child != null) {
        			ImageView imageView = new ImageView(this);
	        		// Converts 45dp to pixels for the current screen. On a density of 2.0 this
	        		// gives 90 pixels, and the int cast drops any fraction. The same value is used
	        		// for width and height, so the image is square.
	        		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources()
	                        .getDisplayMetrics());
	        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
	        		// The margin variable is reused: 10dp for the left margin here, then 4dp for
	        		// the top margin.
	        		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
	                        .getDisplayMetrics());
	        		params.leftMargin = margin;
	        		margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
	                        .getDisplayMetrics());
	        		params.topMargin = margin;
	        		imageView.setLayoutParams(params);
	        		AppUtils.loadChildImage(this, child, imageView);
	        		childrenPanel.addView(imageView);
        		}
        	}
        } catch (Exception e) {
        	// log it and move on, we can live with no child picture.
        	Log.e(TAG, e.getMessage(), e);
        }
        
        webView = (WebView) findViewById(R.id.request_web_view);
		
		// JavaScript stays off, so the HTML is rendered as static markup only.
		webView.getSettings().setJavaScriptEnabled(false);
		// A null base URL with the text/html type and UTF-8 encoding renders the string itself
		// instead of fetching a page.
		webView.loadDataWithBaseURL(null, requestDetails, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_done:
            	// Closing the activity returns to the screen that started it. The event is marked
            	// handled so the framework does nothing more with it.
            	finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        
        return handled;
    }
    
}
