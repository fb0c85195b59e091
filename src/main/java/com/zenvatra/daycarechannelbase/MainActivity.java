/*
 * Hosts the navigation drawer and the single content frame that shows the screen for each menu id.
 * onCreate closes the activity when no user token is stored. Otherwise it registers three local
 * broadcast receivers, builds the drawer and opens the first section. Drawer taps are only
 * recorded, and the section opens once the slide callback sees the drawer fully closed.
 * showSection maps a drawer position to a menu id and swaps in the matching fragment. GCM
 * registration is tried on each resume until one succeeds. While resumed, the activity registers
 * with DaycareApplication and passes beacon state to the current fragment.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.dcetoiledunord.R;

/**
 * SectionSwitcher is served by selectSection, DrawableCallback by onDrawableReady from the logo
 * task, and SelectionChangeListener by onSelectionChanged.
 */
public class MainActivity extends ActionBarActivity implements SectionSwitcher, DrawableCallback, SelectionChangeListener {
	private static final String logTag = MainActivity.class.getSimpleName();

	private GcmClient gcm;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private CharSequence appTitle;
	private CharSequence currentTitle;
	private MenuAdapter menuAdapter;
	/**
	 * Open or closed as tracked by onDrawerSlide, used to run the open and close handlers once per
	 * transition.
	 */
	private boolean drawerOpen = false;
	/**
	 * Drawer position chosen by a tap, waiting for the drawer to finish closing; -1 means nothing
	 * is pending.
	 */
	private int pendingMenuPosition = -1;
	
	private BroadcastReceiver reachabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-runs the same AppUtils setup done in onCreate whenever reachability changes.
            AppUtils.initialize(MainActivity.this);
        }
    };
    
    private BroadcastReceiver drawerRedrawReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Guarded because the field is set only in the branch of onCreate taken when a user
        	// token exists.
        	if (drawerList != null) {
        		drawerList.invalidateViews();
        	}
        }
    };
    
    private BroadcastReceiver videoDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Forwards the download result only when the activity is not finishing and a
        	// FeedsFragment is currently in the content frame; otherwise the broadcast is dropped.
        	if (!isFinishing()) {
		        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		        
		        if (frag != null && frag instanceof FeedsFragment) {
		        	FeedsFragment feedsFrag = (FeedsFragment)frag;
		        	feedsFrag.onVideoDownloadResult(intent);
		        }
        	}
        }
    };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// make sure that the user has registered
		if (TextUtils.isEmpty(AppSettings.getInstance().getUserToken())) {
			// Without a token the activity ends here: no receivers, drawer or sections are set up.
			this.finish();
		}
		else {
			LocalBroadcastManager.getInstance(this).registerReceiver(reachabilityReceiver,
	    	        new IntentFilter("ACTION_REACHABILITY_CHANGED"));
			
			LocalBroadcastManager.getInstance(this).registerReceiver(drawerRedrawReceiver, new IntentFilter("ACTION_DRAWER_REDRAW"));
			LocalBroadcastManager.getInstance(this).registerReceiver(videoDoneReceiver, new IntentFilter("ACTION_VIDEO_DONE"));		

			AppUtils.initialize(this);
			
			// Connectivity is checked at start so reachability broadcasts reach the receiver
			// registered just above.
			ReachabilityManager.checkConnectivity(this);
			
			// appTitle is shown while the drawer is open, and currentTitle, which setTitle
			// updates, while it is closed.
			appTitle = currentTitle = AppSettings.getInstance().getAppTitle();
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerList = (ListView) findViewById(R.id.left_drawer);

			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
			menuAdapter = new MenuAdapter();
			drawerList.setAdapter(menuAdapter);
			drawerList.setOnItemClickListener(new DrawerItemClickListener());

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
					R.drawable.ic_drawer, R.string.drawer_open,
					R.string.drawer_close) {
				/** Called when a drawer has settled in a completely closed state. */
				@Override
				public void onDrawerClosed(View view) {
					MainActivity.this.getSupportActionBar().setTitle(currentTitle);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						invalidateOptionsMenu();
				}

				/** Called when a drawer has settled in a completely open state. */
				@Override
				public void onDrawerOpened(View drawerView) {
					MainActivity.this.getSupportActionBar().setTitle(appTitle);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						invalidateOptionsMenu();
				}

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					// Any offset below 0.7 while marked closed counts as opening. Reaching exactly
					// 0 while marked open counts as closed, and only then is a tapped section
					// opened. For example, a tap on position 3 sets pendingMenuPosition to 3 and
					// closes the drawer; at offset 0, openSection(3, false) runs and the pending
					// value resets to -1.
					if (slideOffset < 0.7f && !drawerOpen) {
						onDrawerOpened(drawerView);
						drawerOpen = true;
					} else if (slideOffset == 0 && drawerOpen) {
						onDrawerClosed(drawerView);
						drawerOpen = false;
						if (pendingMenuPosition >= 0) {
							openSection(pendingMenuPosition, false);
							pendingMenuPosition = -1;
						}
					}
					super.onDrawerSlide(drawerView, slideOffset);
				}
			};
			drawerLayout.setDrawerListener(drawerToggle);
			// The v4 toggle cannot reach AppCompat's action bar, so the drawer icon is set here.
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
			
			// A non-empty logo link starts a StringTask whose result comes back through
			// onDrawableReady as the action bar background.
			if (!AppSettings.getInstance().getLogoLink().equalsIgnoreCase("")) {
				runStringTask(AppSettings.getInstance().getLogoLink());
			}

			// Only on a fresh start, because after recreation the fragment manager restores the
			// content frame itself.
			if (savedInstanceState == null) {
				int menuId = getIntent().getIntExtra("EXTRA_MENU", -1);
				boolean refresh = getIntent().getBooleanExtra("EXTRA_REFRESH", false);
				// A missing EXTRA_MENU gives menu id -1. When the lookup yields no position above
				// -1, the first drawer entry opens with refresh on.
				int position = menuAdapter.getPositionOfMenuId(menuId);
				if (position > -1)
					openSection(position, refresh);
				else
					openSection(0, true);

				@SuppressWarnings("unchecked")
				Class<Activity> activityClass = (Class<Activity>) getIntent().getSerializableExtra("EXTRA_ACTIVITY_CLASS");
				if (activityClass != null) {
					Intent intent = new Intent(this, activityClass);
					startActivity(intent);
				}
			}
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
        // gcmRegistered turns true only after a full success, so a failed attempt is retried on
        // the next resume; one still running is not started again.
        if (!gcmRegistered && !gcmRegistering) {
        	startGcmRegistration();
        }
		DaycareApplication.getInstance().setMainActivity(this);
        // Pushes the current beacon state at once, so the icon is correct even if it changed while
        // paused.
        notifyFragment(DaycareApplication.getInstance().isAnyRegionActive());
    }
	
	@Override
	protected void onPause() {
		// Cleared before the activity leaves the foreground so beacon callbacks stop calling into
		// it.
		DaycareApplication.getInstance().setMainActivity(null);
		super.onPause();
	}
	
	private void startGcmRegistration() {
		// If GCM is unavailable, nothing is started and both flags stay false, so the check
		// repeats on every resume.
		if (AppUtils.isGcmAvailable(this)) {
			gcm = GcmClient.from(this);
			registerInBackground();
		}
	}
	
	private volatile boolean gcmRegistered;
	private volatile boolean gcmRegistering;
	/**
	 * Runs on a background thread: register with GCM, send the id to the server, then save it
	 * locally. gcmRegistered is set only if all three succeed; any exception is logged and leaves
	 * it false.
	 */
	private void registerInBackground() {
        gcmRegistering = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Covers a null client, falling back to the application context.
                    if (gcm == null) {
                        gcm = GcmClient.from(DaycareApplication.getInstance());
                    }
                    String regid = gcm.register(DaycareApplication.getInstance().getGcmSenderId());
                    
                    ApiClient.getInstance().registerToken(regid);
                    
                    AppSettings.getInstance().saveGcmToken(regid);
                    
                    gcmRegistered = true;
                    
                } catch (Exception ex) {
                    Log.e(logTag, "error registering GCM", ex);
                }
                // Cleared after success or failure so the next onResume can retry when
                // registration did not succeed.
                gcmRegistering = false;
                return null;
            }
        }.execute();
	}
	
	class DrawerItemClickListener implements ListView.OnItemClickListener {
		
		private DrawerItemClickListener() {
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The section is not opened here; onDrawerSlide opens it once the close animation
			// reaches offset 0.
			pendingMenuPosition = position;
			drawerLayout.closeDrawer(drawerList);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle consume the home button tap that opens or closes the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		int id = item.getItemId();
		switch (id) {
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSelectionChanged(int menuId, boolean refresh, int actionId,
			boolean addToBackStack) {
		// Turns the menu id into a drawer position before calling showSection.
		showSection(menuAdapter.getPositionOfMenuId(menuId), refresh,
				actionId, addToBackStack, null);
	}

	/**
	 * position here is a drawer position, not a menu id.
	 */
	public void openSection(int position, boolean refresh) {
		showSection(position, refresh, -1, false, null);
	}
	
	public void openSectionWithArgs(int menuId, boolean refresh,
			Bundle args) {
		// Unlike openSection, this keeps the back stack and passes extra arguments into the new
		// fragment.
		showSection(menuAdapter.getPositionOfMenuId(menuId), refresh, -1, true,
				args);
	}

	/**
	 * position is a drawer position, and the switch runs on the menu id at that position. Ids
	 * with no case only close the drawer.
	 */
	public void showSection(int position, boolean refresh, int actionId,
			boolean addToBackStack, Bundle bundle) {
		// Highlights the drawer row first, even when the current fragment is kept.
		drawerList.setItemChecked(position, true);

		// A flagged drawer row forces a reload of its section.
		if (menuAdapter.isFlagged(position)) {
			refresh = true;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// Without addToBackStack, the inclusive pop with a null name runs first. With it and a
		// fragment already shown, each case below gives its transaction a name instead.
		if (!addToBackStack) {
			// Clears every back stack entry, so a top-level switch leaves nothing to go back to.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
		if (bundle == null) {
			// Every fragment gets a Bundle, even when the caller passed none.
			bundle = new Bundle();
		}
		
		// Each case replaces the content only when nothing is shown, a refresh is asked for, or a
		// different fragment type is shown. Otherwise the current fragment stays.
		switch (menuAdapter.getMenuIdAt(position)) {
			case 0: // news
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				// News and media share FeedsFragment, so showingMedia tells them apart. For
				// example, a media feed on screen with showingMedia true is replaced when news is
				// picked.
				if (current == null || refresh || (!(current instanceof FeedsFragment)) || showingMedia) {
					showingMedia = false;
					Fragment frag = new FeedsFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					bundle.putBoolean("EXTRA_IS_MEDIA", false);
					frag.setArguments(bundle);
					// Adds a back stack entry only when there is a fragment to return to.
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"feeds")
						.addToBackStack("feeds").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"feeds").commit();
					}
				}

				break;
			}
			case 1: // agenda
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof AgendaFragment))) {
					Fragment frag = new AgendaFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					frag.setArguments(bundle);
					// Only this case catches exceptions from the commit; a failed commit leaves
					// the current fragment in place.
					try {
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"agenda")
						.addToBackStack("agenda").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"agenda").commit();
					}
					}
					catch (Exception ex) {
						// ok to fail
					}
				}

				break;
			}
			case 2: // requests
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof RequestsFragment))) {
					Fragment frag = new RequestsFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					// EXTRA_ACTION_ID goes to requests, activities, pickups and invoices; -1 is
					// passed when no action was given.
					bundle.putInt("EXTRA_ACTION_ID", actionId);
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"requests")
						.addToBackStack("requests").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"requests").commit();
					}
				}

				break;
			}
			case 3: // messages
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if (current == null || refresh || (!(current instanceof MessagesFragment))) {
					Fragment frag = new MessagesFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"messages")
						.addToBackStack("messages").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"messages").commit();
					}
				}

				break;
			}
			case 4: // media
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				// The reverse of the news check: a news feed on screen is replaced with the media
				// variant.
				if (current == null || refresh || (!(current instanceof FeedsFragment)) || !showingMedia) {
					showingMedia = true;
					Fragment frag = new FeedsFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					bundle.putBoolean("EXTRA_IS_MEDIA", true);
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"media")
						.addToBackStack("media").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"media").commit();
					}
				}
				
				break;
			}
			case 5: // attendance
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof AttendanceFragment))) {
					Fragment frag = new AttendanceFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"attendance")
						.addToBackStack("attendance").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"attendance").commit();
					}
				}

				break;
			}
			case 6: // activities
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof ActivitiesFragment))) {
					Fragment frag = new ActivitiesFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					bundle.putInt("EXTRA_ACTION_ID", actionId);
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"activities")
						.addToBackStack("activities").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"activities").commit();
					}
				}

				break;
			}
			
			case 7: // nutrition
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof NutritionFragment))) {
					Fragment frag = new NutritionFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"nutrition")
						.addToBackStack("nutrition").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"nutrition").commit();
					}
				}

				break;
			}
			case 8: // regulation
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof RegulationsFragment))) {
					Fragment frag = new RegulationsFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"regulation")
						.addToBackStack("regulation").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"regulation").commit();
					}
				}

				break;
			}
			case 9: // pickups
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof PickupsFragment))) {
					Fragment frag = new PickupsFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					bundle.putInt("EXTRA_ACTION_ID", actionId);
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"pickups")
						.addToBackStack("pickups").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"pickups").commit();
					}
				}

				break;
			}
			case 10: // settings
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof SettingsFragment))) {
					Fragment frag = new SettingsFragment();
					// Settings receives no EXTRA_REFRESH; only caller arguments, if any, are
					// passed.
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"settings")
						.addToBackStack("settings").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"settings").commit();
					}
				}

				break;
			}
			case 11: // accounting invoices
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof InvoicesFragment))) {
					Fragment frag = new InvoicesFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					bundle.putInt("EXTRA_ACTION_ID", actionId);
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"accountingInvoices")
						.addToBackStack("accountingInvoices").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"accountingInvoices").commit();
					}
				}

				break;
			}
			case 12: // schedules
			{
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (current == null || refresh || (!(current instanceof SchedulesFragment))) {
					Fragment frag = new SchedulesFragment();
					bundle.putBoolean("EXTRA_REFRESH", refresh);
					frag.setArguments(bundle);
					if (current != null && addToBackStack) {
						fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame, frag,
								"schedules")
						.addToBackStack("schedules").commit();
					} else {
						fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame, frag,
									"schedules").commit();
					}
				}

				break;
			}

		default:
			break;
		}

		// close the drawer

		drawerLayout.closeDrawer(drawerList);
	}
	
	/**
	 * Tells which variant the current FeedsFragment shows; cases 0 and 4 update it whenever they
	 * create one.
	 */
	private boolean showingMedia = true;
	@Override
	public void selectSection(int menuId) {
		int position = menuAdapter.getPositionOfMenuId(menuId);
		// Changes only the drawer highlight; the content frame is left as it is.
		drawerList.setItemChecked(position, true);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Stored so onDrawerClosed can show it again after the drawer hides it.
		currentTitle = title;
		getSupportActionBar().setTitle(title);
	}

	

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle icon with the drawer state once restore has run.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reachabilityReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(drawerRedrawReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(videoDoneReceiver);
	}
	
	private void runStringTask(String link) {
		StringTask task = new StringTask(link);
		task.setCallback(this);
		task.execute();
	}
	
	@Override
	public void onDrawableReady(Drawable result) {
		getSupportActionBar().setBackgroundDrawable(result);
	}
	
	@Override
	public void onBackPressed() {
		// BackHandler gets the first chance; default back runs only if it declines and the
		// activity is not already finishing.
		if (!BackHandler.handle(this)) {
			if (!this.isFinishing())
				super.onBackPressed();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Callers may be off the UI thread, so the fragment lookup is posted with runOnUiThread. Only
	 * a BaseFragment in the content frame gets the beacon state.
	 */
	public void notifyFragment(final boolean isActive) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				        
						if (frag != null && frag instanceof BaseFragment) {
				        	((BaseFragment)frag).updateBeaconIcon(isActive);
				        }
					} 
				});
		}
	}
}
