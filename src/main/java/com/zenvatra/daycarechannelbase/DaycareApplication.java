/*
 * Keeps the app-wide state and services alive for the whole process. onCreate loads the typeface,
 * schedules reminders, sets the beacon layout and then starts region monitoring from AppSettings.
 * Beacon callbacks record an inside or outside flag for each beacon id. When "any region inside"
 * changes, the code shows a rate-limited notification or cancels it, and tells the resumed
 * MainActivity, if there is one. The ORMLite helper is fetched on first use and released on
 * terminate.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;

import com.zenvatra.daycarechannelbase.data.ActivityEntity;
import com.zenvatra.daycarechannelbase.data.DataManager;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.pickup.PickupActivity;
import com.zenvatra.daycarechannelbase.util.RemindersReceiver;
import com.zenvatra.dcetoiledunord.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Process-wide holder for shared state (current request, activity, the image viewer's URLs,
 * typeface) and the data manager. It also receives its own beacon region callbacks as
 * BootstrapNotifier.
 */
public class DaycareApplication extends Application implements BootstrapNotifier {
	/**
	 * Assigned in onCreate; getInstance returns this reference to static callers such as
	 * getDataManager.
	 */
	private static DaycareApplication instance;
	/**
	 * Static and created lazily by getDataManager through OpenHelperManager. It must be released
	 * through onTerminate so each getHelper is balanced by releaseHelper.
	 */
	private static DataManager dataManager = null;
	private static final String logTag = DaycareApplication.class.getSimpleName();
	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 */
	public enum TrackerId {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	
	private String[] imageUrls;
	private RequestEntity request;

	private ActivityEntity activity;
	private Typeface typeface; 
	
	// Beacon monitoring
	private BeaconManager beaconManager;
	private RegionBootstrap regionBootstrap;
	private BackgroundPowerSaver powerSaver;
	/**
	 * Keys are beacon id strings in upper case and values are true once the id is reported INSIDE.
	 * setupBeaconMonitoring replaces the whole map each time it runs.
	 */
	private HashMap<String, Boolean> regionStates;
	private boolean beaconMonitoringEnabled;

	private String devServiceUrl = "https://dev.auth-host.example:4433/ent/DaycareEnterpriseAuth/AuthService.svc/";
	
	private String serviceUrl = "https://www.auth-host.example/ent/DaycareEnterpriseAuth/AuthService.svc/";
	
	private String gcmSenderId = "YOUR_GCM_SENDER_ID";

	/**
	 * Written into every tracker under the "&tid" parameter when getTracker first builds it.
	 */
	protected String trackingId = "UA-XXXXXXXX-X"; 

	/**
	 * Set by MainActivity.onResume and cleared in onPause, so beacon changes reach a screen only
	 * while it is in the foreground.
	 */
	private MainActivity mainActivity;
	
	HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();
	/**
	 * Synchronized so two callers cannot both build a tracker for the same id. The switch has only
	 * a default branch, so every TrackerId gets its own tracker built from the same global_tracker
	 * config, cached after the first call.
	 */
	synchronized public Tracker getTracker(TrackerId trackerId) {
		if (!trackers.containsKey(trackerId)) {

			Analytics analytics = Analytics.getInstance(this);
			// verbose logging
			analytics.getLogger().setLogLevel(0);
			Tracker tracker;
			switch (trackerId) {
				default:
					tracker = analytics.newTracker(R.xml.global_tracker);
					break;
					
			}
			tracker.setEnabled(true);

			tracker.set("&tid", trackingId);

			trackers.put(trackerId, tracker);

		}
	    return trackers.get(trackerId);
	}
	
	/**
	 * Time of the last beacon notification shown; null until the first one, which is then shown
	 * with no time check.
	 */
	private Date lastNotified = null;  
	/**
	 * Id of the last notification shown, so it can be cancelled later; -1 means none has been
	 * shown.
	 */
	private int notificationId = -1;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		try {
			// If the asset is missing or unreadable, the default typeface is used, so getTypeface
			// never returns null after onCreate.
			typeface = Typeface.createFromAsset(this.getAssets(), "fonts/ArchitectsDaughter.ttf");
		}
		catch (Exception ex) {
			typeface = Typeface.DEFAULT;
		}
		RemindersReceiver.scheduleReminders(instance);
		
		// Setup for beacon monitoring
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Clears the default parsers so that regions are matched only with the single layout added
        // next.
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        
		// Runs after the parser is set so the regions it registers use that layout.
		setupBeaconMonitoring();
	}
	
	public static DaycareApplication getInstance() {
		if (instance == null) {
			instance = new DaycareApplication();
		}
		return instance;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Releases only a helper that getDataManager actually acquired, then clears the field so a
		// later call acquires a new one.
		if (dataManager != null) {
			OpenHelperManager.releaseHelper();
			dataManager = null;
		}
	}
	
	public static DataManager getDataManager() {
		if (dataManager == null) {
			dataManager = OpenHelperManager.getHelper(getInstance(), DataManager.class);
		}
		return dataManager;
	}

	public String[] getImageUrls() {
		// Never returns null; an empty array means there are none.
		if (imageUrls == null) {
			imageUrls = new String[0];
		}
		return imageUrls;
	}
	
	public void setImageUrls(String[] value) {
		this.imageUrls = value;
	}
	
	public RequestEntity getRequest() {
		return this.request;
	}
	
	public void setRequest(RequestEntity value) {
		this.request = value;
	}

	public ActivityEntity getActivity() {
		return this.activity;
	}
	
	public void setActivity(ActivityEntity value) {
		this.activity = value;
	}
	
	public String getServiceUrl() {
		return this.serviceUrl;
	}
	
	public Typeface getTypeface() {
		return this.typeface;
	}
	
	public String getGcmSenderId() {
		return gcmSenderId;
	}

	@Override
	public void didEnterRegion(Region region) {
		Log.i(logTag, "did enter region");
	}

	@Override
	public void didExitRegion(Region region) {
		Log.i(logTag, "did exit region");
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		// Upper-cased to match the keys written by setupBeaconMonitoring, whatever case the stored
		// ids use.
		String identifier = region.getId1().toString().toUpperCase();
		Log.i(logTag, "didDetermineStateForRegion - state: " + state + " identifier: " + identifier);
		
		// The state before the update is kept so the work below runs only on a change between
		// "none inside" and "some inside".
		boolean prevState = isAnyRegionActive();
		
		if (state == INSIDE) {
			regionStates.put(identifier, true);
		}
		else {
			regionStates.put(identifier, false);
		}
		
		boolean newState = isAnyRegionActive();
		if (newState != prevState) {
			if (newState == true) {
				Date currentTime = new Date();
				// Show notification at most once every 30 minutes
				if (lastNotified == null || (((currentTime.getTime() - lastNotified.getTime()) / (30*1000)) > 60)) {
					notificationId = AppUtils.generateId();
					NotificationHelper.showNotification(instance, notificationId, 
							getString(R.string.beacon_notification_title), 
							getString(R.string.beacon_notification_message), 0, false, PickupActivity.class);
					// Updated only when a notification is shown, so a skipped one does not restart
					// the wait.
					lastNotified = new Date();
				}
			}
			else {
				// Cancels the last notification shown, if any; the id is kept, so a later cancel
				// targets the same notification.
				if (notificationId >= 0) {
					NotificationHelper.cancelNotification(instance, notificationId);
				}
			}
			
			if (mainActivity != null) {
				Log.i(logTag, "alerting mainActivity");
				mainActivity.notifyFragment(newState);
			}
		}
		Log.i(logTag, "didDetermineStateForRegion - regionStates: " + regionStates.toString());
	}
	
	public void setMainActivity(MainActivity activity) {
		mainActivity = activity;
	}
	
	public boolean isAnyRegionActive() {
		// Returns false on an empty map, which is the case when monitoring is off or no beacon ids
		// are set.
		for (Map.Entry<String, Boolean> entry : regionStates.entrySet()) {
		    if (entry.getValue() == true) {
		    	return true;
		    }
		}
		return false;
	}

	public void setupBeaconMonitoring() {
		// Turns off the previous bootstrap first so that calling this again, for example after
		// settings change, does not leave the old regions monitored.
		if (regionBootstrap != null) {
			regionBootstrap.disable();
			regionBootstrap = null;
		}
		// Fresh map on each call, so states from earlier regions are dropped.
		regionStates = new HashMap<String, Boolean>();
		
		beaconMonitoringEnabled = AppSettings.getInstance().isBeaconEnabled();
		if (beaconMonitoringEnabled) {
		
			List<String> beaconIds = AppSettings.getInstance().getBeaconIds();
			// With no ids, no bootstrap is created and regionStates stays empty.
			if (beaconIds.size() > 0) {
				Log.i(logTag, "setting up background monitoring for beacons and power saving");
				List<Region> regions = new ArrayList<Region>();
			    for (String id : beaconIds) {
			    	// Each region is named with a fixed prefix plus the id. The first identifier
			    	// is parsed from the id, and the second and third are fixed at 1 and 2.
			    	regions.add(new Region("DaycareChannelRegion-" + id, Identifier.parse(id), Identifier.fromInt(1), Identifier.fromInt(2)));
			    	// Each id starts as outside until the library reports its state.
			    	regionStates.put(id.toUpperCase(), false);
			    }
			    
			    this.regionBootstrap = new RegionBootstrap(this, regions);
			    
			    // holding a reference lets the beacon library save battery while the app is not visible
			    if (powerSaver == null) {
			    	powerSaver = new BackgroundPowerSaver(this);
			    }
			}
		}
		Log.i(logTag, "loadBeacon - regionStates: " + regionStates.toString());
	}
	
	public boolean isBeaconMonitoringEnabled() {
		return beaconMonitoringEnabled;
	}
	
	
}
