/*
 * Each stored value has a getter with a default and usually a setter that uses the same literal
 * key, so a key must match in both places. The singleton holds no state: every call fetches the
 * preferences again and, for a write, opens an editor and applies it. Lists are kept as one
 * comma-joined string and the reminder time as HH:mm text, converted on each read. Derived values,
 * such as whether invoices or beacons are enabled, are computed from stored values rather than
 * saved themselves.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zenvatra.dcetoiledunord.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Persisted settings: registration identity and credentials, the daycare's feature flags, read
 * flags, sync times and reminder preferences. Every value lives in one SharedPreferences file of
 * the application, which is looked up on each call, so the settings can be read from any thread
 * once Application.onCreate has run.
 */
public class AppSettings {

	/**
	 * Name of the preferences file; resetSettings empties it.
	 */
	private static final String PREFS_NAME = "AppSettings";

	// Reminder time of day as stored, e.g. "18:00".
	private static final String REMINDER_TIME_FORMAT = "HH:mm";
	/**
	 * Used whenever no reminder time has been stored.
	 */
	private static final String DEFAULT_REMINDER_TIME = "18:00";

	private static AppSettings instance;

	private AppSettings() {
	}

	/**
	 * Lazily creates the stateless instance; synchronized so that only one is created across
	 * threads.
	 */
	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		// SharedPreferences objects are cached by name within the process, so this lookup returns
		// the same instance on each call. It needs the application instance to exist.
		return DaycareApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private String getString(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}

	private void setString(String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background,
		// reporting no failure. A read right after a set already sees the new value.
		getPreferences().edit().putString(key, value).apply();
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}

	private void setBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	/**
	 * Clears every stored value, including the service URL and the credentials.
	 */
	public void resetSettings() {
		// Afterwards the guid is null and the account id is empty, so ApiClient sends no
		// credential headers until registration stores them again.
		getPreferences().edit().clear().apply();
	}

	// ----------------- Service and identity ---------

	/**
	 * Base URL of the web service. Unset, it is the application's own service URL.
	 */
	public String getServiceUrl() {
		// A stored value overrides the application's URL. The fallback is read on each call and is
		// not copied into the file.
		return getString("serviceUrl", DaycareApplication.getInstance().getServiceUrl());
	}

	public void setServiceUrl(String value) {
		setString("serviceUrl", value);
	}

	public String getGuid() {
		// Null until setGuid is called; ApiClient falls back to it wherever no account id is
		// stored.
		return getString("guid", null);
	}

	public void setGuid(String value) {
		setString("guid", value);
	}

	/**
	 * Never null; empty until registration stored one.
	 */
	public String getAccountId() {
		// The empty default lets ApiClient call isEmpty without a null check.
		return getString("accountId", "");
	}

	public void setAccountId(String value) {
		setString("accountId", value);
	}

	public String getAuthToken() {
		return getString("authToken", null);
	}

	public void setAuthToken(String value) {
		setString("authToken", value);
	}

	public String getUserToken() {
		return getString("userToken", null);
	}

	public void setUserToken(String value) {
		setString("userToken", value);
	}

	public String getUserId() {
		return getString("userId", null);
	}

	public void setUserId(String value) {
		setString("userId", value);
	}

	public String getPhoneNumber() {
		return getString("phoneNumber", null);
	}

	public void setPhoneNumber(String value) {
		setString("phoneNumber", value);
	}

	public String getGcmToken() {
		return getString("gcmToken", null);
	}

	public void saveGcmToken(String value) {
		setString("gcmToken", value);
	}

	// Legacy profile, read once by the database upgrade. Nothing writes these any more.

	public String getFirstName() {
		return getString("firstName", null);
	}

	public String getLastName() {
		return getString("lastName", null);
	}

	public String getRelationship() {
		return getString("relationship", null);
	}

	// ----------------- Daycare ---------

	public String getAppTitle() {
		return getString("appTitle", DaycareApplication.getInstance().getString(R.string.app_name));
	}

	public void setAppTitle(String value) {
		setString("appTitle", value);
	}

	/**
	 * Link of the daycare's logo; never null, empty when there is none.
	 */
	public String getLogoLink() {
		// Stored under the key pendingStringKey, which setLogoLink writes as well.
		return getString("pendingStringKey", "");
	}

	public void setLogoLink(String value) {
		setString("pendingStringKey", value);
	}

	public Drawable getActionBarBackground() {
		// A new drawable is built from the colour resource on each call; nothing is stored.
		return new ColorDrawable(DaycareApplication.getInstance().getResources().getColor(R.color.blue_1));
	}

	/**
	 * Currency shown with amounts; never null.
	 */
	public String getCurrency() {
		return getString("currency", "");
	}

	public void setCurrency(String value) {
		setString("currency", value);
	}

	/**
	 * Label shown next to an activity's fee: the currency.
	 */
	public String getFeeLabel() {
		return getCurrency();
	}

	public int getFrameworkId() {
		// Returns 0 when nothing is stored, which keeps isInvoicesEnabled false.
		return getPreferences().getInt("frameworkId", 0);
	}

	public void setFrameworkId(int value) {
		getPreferences().edit().putInt("frameworkId", value).apply();
	}

	/**
	 * Beacon region UUIDs; never null.
	 */
	public List<String> getBeaconIds() {
		String ids = getString("beaconIds", "");
		// This check is needed because splitting an empty string yields one empty element, which
		// would make isBeaconEnabled true.
		if (TextUtils.isEmpty(ids)) {
			return new ArrayList<String>();
		}
		// Example: the stored text a,b gives [a, b]. Copying into an ArrayList makes the list
		// resizable, unlike the list from Arrays.asList.
		return new ArrayList<String>(Arrays.asList(ids.split(",")));
	}

	public void setBeaconIds(List<String> value) {
		// A null list is stored as an empty string, which reads back as an empty list.
		setString("beaconIds", value == null ? "" : TextUtils.join(",", value));
	}

	public boolean isBeaconEnabled() {
		// Beacons count as enabled whenever at least one region id is stored.
		return !getBeaconIds().isEmpty();
	}

	// ----------------- Feature flags ---------

	public boolean isAgendaEnabled() {
		// Every feature flag defaults to false, so a section stays off until a true value is
		// stored.
		return getBoolean("agendaEnabled", false);
	}

	public void setAgendaEnabled(boolean value) {
		setBoolean("agendaEnabled", value);
	}

	public boolean isRequestsEnabled() {
		return getBoolean("requestsEnabled", false);
	}

	public void setRequestsEnabled(boolean value) {
		setBoolean("requestsEnabled", value);
	}

	public boolean isMessagesEnabled() {
		return getBoolean("messagesEnabled", false);
	}

	public void setMessagesEnabled(boolean value) {
		setBoolean("messagesEnabled", value);
	}

	public boolean isMediaEnabled() {
		return getBoolean("mediaEnabled", false);
	}

	public void setMediaEnabled(boolean value) {
		setBoolean("mediaEnabled", value);
	}

	public boolean isAttendanceEnabled() {
		return getBoolean("attendanceEnabled", false);
	}

	public void setAttendanceEnabled(boolean value) {
		setBoolean("attendanceEnabled", value);
	}

	public boolean isActivitiesEnabled() {
		return getBoolean("activitiesEnabled", false);
	}

	public void setActivitiesEnabled(boolean value) {
		setBoolean("activitiesEnabled", value);
	}

	public boolean isNutritionEnabled() {
		return getBoolean("nutritionEnabled", false);
	}

	public void setNutritionEnabled(boolean value) {
		setBoolean("nutritionEnabled", value);
	}

	public boolean isRegulationsEnabled() {
		return getBoolean("regulationsEnabled", false);
	}

	public void setRegulationsEnabled(boolean value) {
		setBoolean("regulationsEnabled", value);
	}

	public boolean isSchedulesEnabled() {
		return getBoolean("schedulesEnabled", false);
	}

	public void setSchedulesEnabled(boolean value) {
		setBoolean("schedulesEnabled", value);
	}

	public boolean isPickupsEnabled() {
		return getBoolean("pickupsEnabled", false);
	}

	public void setPickupsEnabled(boolean value) {
		setBoolean("pickupsEnabled", value);
	}

	/**
	 * Invoices belong to an accounting framework, so they are on when the daycare has one.
	 */
	public boolean isInvoicesEnabled() {
		// Any positive framework id turns invoices on; 0 or a negative id leaves them off.
		return getFrameworkId() > 0;
	}

	// ----------------- Read flags ---------
	// False means the section has news: its drawer entry shows the unread mark and the section
	// reloads when opened. A fresh install has nothing unread.

	public boolean isAttendanceRead() {
		return getBoolean("attendanceRead", true);
	}

	public void setAttendanceRead(boolean value) {
		setBoolean("attendanceRead", value);
	}

	public boolean isNutritionRead() {
		return getBoolean("nutritionRead", true);
	}

	public void setNutritionRead(boolean value) {
		setBoolean("nutritionRead", value);
	}

	public boolean isRegulationsRead() {
		return getBoolean("regulationsRead", true);
	}

	public void setRegulationsRead(boolean value) {
		setBoolean("regulationsRead", value);
	}

	/**
	 * True when the registration details must be fetched again, e.g. after a database upgrade.
	 */
	public boolean shouldUpdateRegistrationDetails() {
		// Stored under the key forceUpdate, which setForceUpdate writes.
		return getBoolean("forceUpdate", false);
	}

	public void setForceUpdate(boolean value) {
		setBoolean("forceUpdate", value);
	}

	// ----------------- Sync times ---------
	// The ResponseTime header of each sync, sent back as "since" by the next one.

	public String getFeedsResponseTime() {
		// Null until the first time is stored; ApiClient then sends an empty since.
		return getString("feedsResponseTime", null);
	}

	public void setFeedsResponseTime(String value) {
		setString("feedsResponseTime", value);
	}

	/**
	 * The activities' sync time.
	 */
	public String getLastResponseTime() {
		return getString("lastResponseTime", null);
	}

	public void setLastResponseTime(String value) {
		setString("lastResponseTime", value);
	}

	public String getRequestsResponseTime() {
		return getString("requestsResponseTime", null);
	}

	public void setRequestsResponseTime(String value) {
		setString("requestsResponseTime", value);
	}

	public String getTextMessagesResponseTime() {
		return getString("textMessagesResponseTime", null);
	}

	public void setTextMessagesResponseTime(String value) {
		setString("textMessagesResponseTime", value);
	}

	public String getParentMessagesResponseTime() {
		return getString("parentMessagesResponseTime", null);
	}

	public void setParentMessagesResponseTime(String value) {
		setString("parentMessagesResponseTime", value);
	}

	public String getPickupsResponseTime() {
		return getString("pickupsResponseTime", null);
	}

	public void setPickupsResponseTime(String value) {
		setString("pickupsResponseTime", value);
	}

	public String getInvoicesResponseTime() {
		return getString("invoicesResponseTime", null);
	}

	public void setInvoicesResponseTime(String value) {
		setString("invoicesResponseTime", value);
	}

	public String getSchedulesResponseTime() {
		return getString("schedulesResponseTime", null);
	}

	public void setSchedulesResponseTime(String value) {
		setString("schedulesResponseTime", value);
	}

	// ----------------- Reminders ---------

	/**
	 * Days before an item its reminder is sent: 0 (off) to 3. Type 0 = activities, 1 = requests,
	 * 2 = vacations.
	 */
	public int getReminderDays(int type) {
		// The key is reminderDays followed by the type, for example reminderDays1 for requests. A
		// type that was never set reads as 0.
		return getPreferences().getInt("reminderDays" + type, 0);
	}

	public void setReminderDays(int type, int days) {
		getPreferences().edit().putInt("reminderDays" + type, days).apply();
	}

	/**
	 * The next moment at the stored reminder time of day: today, or tomorrow once today's has
	 * passed.
	 */
	public Date getReminderTime() throws ParseException {
		// Parses the stored text, for example 18:00, into a date of which only the hour and minute
		// are used. Malformed stored text throws ParseException.
		Date time = new SimpleDateFormat(REMINDER_TIME_FORMAT, Locale.US).parse(getString("reminderTime", DEFAULT_REMINDER_TIME));
		Calendar timeOfDay = Calendar.getInstance();
		timeOfDay.setTime(time);
		Calendar today = Calendar.getInstance();
		// Moves the current date to the stored hour and minute, with seconds and milliseconds set
		// to zero.
		today.set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY));
		today.set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE));
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// Example with 18:00: at 17:00 the result is 18:00 today. At 19:30, or at exactly 18:00,
		// today's moment is not after now, so one day is added.
		if (!today.after(Calendar.getInstance())) {
			today.add(Calendar.DAY_OF_MONTH, 1);
		}
		return today.getTime();
	}

	/**
	 * Only the time of day of the given date is kept.
	 */
	public void setReminderTime(Date value) {
		// Locale.US keeps the digits ASCII so that getReminderTime can parse them back. For
		// example, a date at 7:05 PM is stored as 19:05.
		setString("reminderTime", new SimpleDateFormat(REMINDER_TIME_FORMAT, Locale.US).format(value));
	}

	public String getReminderTimeText() throws ParseException {
		// Formats the next reminder moment from getReminderTime; any ParseException from it passes
		// through.
		return AppUtils.formatTime(getReminderTime());
	}
}
