/*
 * Static helpers used across the app. Registration results go into AppSettings and the contact and
 * child tables. Dates move between Date, the service's "dd-MM-yyyy" text and the device's display
 * forms. Links become absolute URLs for Picasso image loads with gender placeholders, and helpers
 * open dialogs, shares and the message-details screen. Most helpers hold no state and reach
 * resources, settings and the database through DaycareApplication.getInstance(),
 * AppSettings.getInstance() and DaycareApplication.getDataManager(), so the application object
 * must exist before they run. The only shared state is the notification id counter, which is
 * atomic.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.squareup.picasso.Picasso;
import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.ChildrenEntity;
import com.zenvatra.daycarechannelbase.data.ClassScheduleObject;
import com.zenvatra.daycarechannelbase.data.ContactEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.TextMessageEntity;
import com.zenvatra.daycarechannelbase.messages.TextMessageDetailsActivity;
import com.zenvatra.daycarechannelbase.service.ConfirmMessageReadService;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.daycarechannelbase.service.mapping.RegisterParentResponse;
import com.zenvatra.dcetoiledunord.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Static helpers shared by the screens and services. They are called from UI and worker threads
 * and reach the application through DaycareApplication.getInstance().
 */
public class AppUtils {

	private static final String TAG = AppUtils.class.getSimpleName();

	/**
	 * The service's date format, used for display too: "25-03-2015".
	 */
	private static final String DATE_FORMAT = "dd-MM-yyyy";
	/**
	 * Date with 24-hour minutes, e.g. "25-03-2015 14:05"; getMessageDetails shows it under a
	 * message's title.
	 */
	private static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm";

	/**
	 * Fixed lengths in milliseconds: day counts below measure elapsed 24-hour spans, not calendar
	 * days.
	 */
	private static final long HOUR_MS = 60 * 60 * 1000L;
	private static final long DAY_MS = 24 * HOUR_MS;

	/**
	 * Seeded with the current time modulo Integer.MAX_VALUE, so the cast to int cannot overflow
	 * and the first id depends on when the process started.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() % Integer.MAX_VALUE));

	/**
	 * No instances: every member is static.
	 */
	private AppUtils() {
	}

	// ----------------- Start ---------

	/**
	 * App-wide set-up, safe to repeat: MainActivity runs it when created and on every
	 * reachability change. It creates the shared image loader, which keeps one memory and disk
	 * cache for every screen.
	 */
	public static void initialize(Activity activity) {
		// The returned instance is not kept; this call builds Picasso's singleton, and the
		// application context keeps it from referring to the activity.
		Picasso.with(activity.getApplicationContext());
	}

	/**
	 * Push messaging comes from GcmClient, which is part of this build, so it is always there.
	 */
	public static boolean isGcmAvailable(Context context) {
		return true;
	}

	public static boolean isBluetoothOn() {
		// getDefaultAdapter returns null on a device without Bluetooth, which reads as off.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * A new notification id: unique in this process and never negative.
	 */
	public static int generateId() {
		// The mask clears the sign bit, so when the counter wraps from Integer.MAX_VALUE to
		// Integer.MIN_VALUE the id continues at 0 instead of turning negative.
		return lastId.incrementAndGet() & Integer.MAX_VALUE;
	}

	// ----------------- Results and errors ---------

	/**
	 * Tells MainActivity to redraw the drawer, whose rows then recompute their unread marks.
	 */
	public static void refreshBadges() {
		// A local broadcast reaches only receivers registered with LocalBroadcastManager in this
		// process, and their filter must use this exact action string.
		LocalBroadcastManager.getInstance(DaycareApplication.getInstance()).sendBroadcast(new Intent("ACTION_DRAWER_REDRAW"));
	}

	public static void handleException(Exception e) {
		// Only logged; the caller carries on and nothing is shown to the user.
		Log.e(TAG, "handled exception", e);
	}

	/**
	 * Puts the body of a 400 response under EXTRA_EXCEPTION_MESSAGE, where the caller's screen
	 * reads the service's message. Other failures leave the bundle as it is.
	 */
	public static void logError(Exception e, Bundle bundle) {
		// Any exception that is not an HttpClientErrorException, and any status other than 400, is
		// ignored; bundle must be non-null when the status is 400.
		if (e instanceof HttpClientErrorException) {
			HttpClientErrorException ex = (HttpClientErrorException) e;
			if (ex.getStatusCode() == HttpStatus.BAD_REQUEST) {
				bundle.putString("EXTRA_EXCEPTION_MESSAGE", ex.getResponseBodyAsString());
			}
		}
	}

	// ----------------- Registration ---------

	/**
	 * Keeps a phone number's digits and a leading "+"; never null.
	 */
	public static String normalize(String text) {
		// Example: " (+1) 514-555 " is trimmed, "(" is skipped, the "+" is kept because nothing is
		// in the result yet, then only digits follow, giving "+1514555"; a "+" after any digit is
		// dropped, so "12+3" gives "123".
		StringBuilder result = new StringBuilder();
		if (text != null) {
			for (char c : text.trim().toCharArray()) {
				if (Character.isDigit(c) || (c == '+' && result.length() == 0)) {
					result.append(c);
				}
			}
		}
		// Null input gives the empty string.
		return result.toString();
	}

	/**
	 * Stores what the service says about the daycare and this family: the sections it offers, its
	 * title, currency, accounting framework, logo and beacons, and the user, the other contacts
	 * and the children (upserted by their server ids). Beacon monitoring is set up again when the
	 * beacon ids change.
	 */
	public static void handleRegistrationResponse(RegisterParentResponse response) throws SQLException {
		// Settings are written before the database, so a failing query below leaves the new
		// settings in place.
		AppSettings settings = AppSettings.getInstance();
		settings.setAgendaEnabled(response.agendaEnabled);
		settings.setRequestsEnabled(response.requestsEnabled);
		settings.setMessagesEnabled(response.messagesEnabled);
		settings.setMediaEnabled(response.mediaEnabled);
		settings.setAttendanceEnabled(response.attendanceEnabled);
		settings.setActivitiesEnabled(response.eventsEnabled);
		settings.setNutritionEnabled(response.menuEnabled);
		settings.setRegulationsEnabled(response.regulationsEnabled);
		settings.setSchedulesEnabled(response.timetableEnabled);
		settings.setPickupsEnabled(response.pickUpsEnabled);
		settings.setFrameworkId(response.accountingFrameworkId);
		// A missing value goes back to the setting's default.
		settings.setCurrency(response.currency);
		settings.setAppTitle(response.name);
		settings.setLogoLink(response.logo);
		// Unlike the fields above, a null guid leaves the stored one in place.
		if (response.guid != null) {
			settings.setGuid(response.guid);
		}

		if (response.user != null) {
			// The user is saved first, flagged as main user so it can take over the placeholder
			// row, and its contactId becomes the stored user id as text.
			saveContact(response.user, true);
			settings.setUserId(String.valueOf(response.user.contactId));
		}
		if (response.contacts != null) {
			for (ContactEntity contact : response.contacts) {
				// The user may also appear among the contacts; saving it again with false would
				// clear isMainUser on its row, so it is skipped there.
				if (response.user == null || contact.contactId != response.user.contactId) {
					saveContact(contact, false);
				}
			}
		}
		if (response.children != null) {
			RuntimeExceptionDao<ChildEntity, Integer> childDao = DaycareApplication.getDataManager().getChildEntityDao();
			for (ChildrenEntity entry : response.children) {
				// getChild stores a row for an unknown id, which is filled in here.
				ChildEntity child = DAOManager.getChild(entry.id);
				child.childName = entry.n;
				child.classId = entry.classId;
				child.className = entry.className;
				child.imageUrl = entry.img;
				child.birthDay = entry.bd;
				child.birthMonth = entry.bm;
				child.birthYear = entry.by;
				child.gender = entry.g;
				// update, not create, because getChild has already stored the row; children
				// missing from the response are left as they are.
				childDao.update(child);
			}
		}

		// A null list counts as empty, so a daycare that drops all its beacons still differs from
		// a stored non-empty list.
		List<String> beaconIds = response.attendanceUUIDs != null ? response.attendanceUUIDs : new ArrayList<String>();
		// List.equals compares in order, so the same ids in another order also count as a change
		// and set monitoring up again.
		if (!beaconIds.equals(settings.getBeaconIds())) {
			settings.setBeaconIds(beaconIds);
			DaycareApplication.getInstance().setupBeaconMonitoring();
		}
	}

	/**
	 * Upsert keyed on contactId. The main user also takes over a main-user row stored before
	 * registration (DAOManager.getUser's placeholder).
	 */
	private static void saveContact(ContactEntity contact, boolean isMainUser) throws SQLException {
		RuntimeExceptionDao<ContactEntity, Integer> dao = DaycareApplication.getDataManager().getContactEntityDao();
		// The lookup by server id comes first, and only when it finds nothing does the main user
		// fall back to the isMainUser row. Example: a placeholder main user is stored; the first
		// response finds no row for contactId 42, takes the placeholder's row id and updates it,
		// so no second main user appears.
		ContactEntity stored = dao.queryBuilder().where().eq("contactId", contact.contactId).queryForFirst();
		if (stored == null && isMainUser) {
			stored = dao.queryBuilder().where().eq("isMainUser", true).queryForFirst();
		}
		// Set on the incoming object before saving, so the stored flag is always replaced by the
		// caller's choice.
		contact.isMainUser = isMainUser;
		if (stored == null) {
			dao.create(contact);
		} else {
			// update writes by primary key, so the stored row's local id must be copied in first.
			contact.id = stored.id;
			dao.update(contact);
		}
	}

	// ----------------- Dates and times ---------

	/**
	 * "dd-MM-yyyy", the form the service reads and writes; parseDate reads it back.
	 */
	public static String formatDate(Date date) {
		// A new SimpleDateFormat per call because that class is not thread-safe and these helpers
		// run on UI and worker threads; Locale.US keeps ASCII digits whatever the device locale,
		// and the device's time zone applies.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	/**
	 * Reads formatDate's form.
	 *
	 * @return that day at local midnight
	 */
	public static Date parseDate(String text) throws ParseException {
		// SimpleDateFormat is lenient by default, so "32-01-2015" rolls over to 1 February;
		// ParseException comes only when the start of the text does not match the pattern.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
	}

	public static String formatDateTime(Date date) {
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
	}

	/**
	 * The time of day in the device's time format, e.g. "9:30 PM" or "21:30".
	 */
	public static String formatTime(Date date) {
		// Follows the device's 12- or 24-hour setting.
		return android.text.format.DateFormat.getTimeFormat(DaycareApplication.getInstance()).format(date);
	}

	/**
	 * @param timeOfDay milliseconds since midnight UTC, as DaycareTimeDeserializer reads
	 *            "HH:mm:ss": the wall-clock time in the item's time zone
	 * @param timezone the zone the time is meant in; the time is shown as given
	 */
	public static String formatTime(Long timeOfDay, String timezone) {
		DateFormat format = android.text.format.DateFormat.getTimeFormat(DaycareApplication.getInstance());
		// UTC because the value was read as UTC: 21:30 arrives as 77,400,000 ms and formats back
		// as 21:30 on any device, where the device's own zone at UTC-5 would show 16:30. timeOfDay
		// is unboxed and must be non-null.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timeOfDay));
	}

	/**
	 * "start – end" of a schedule slot; both are times of day as in formatTime(Long, String).
	 */
	public static String formatTime(ClassScheduleObject classSchedule) {
		// Both ends are unboxed, so the slot needs a start and an end time; an en dash separates
		// them.
		return formatTime(classSchedule.startTime, null) + " – " + formatTime(classSchedule.endTime, null);
	}

	/**
	 * @param timeOfDay milliseconds since midnight, as in formatTime(Long, String)
	 * @param timezone the zone the time of day is meant in; null for the device's
	 * @return whether now's time of day in that zone is earlier than timeOfDay
	 */
	public static boolean isBeforeTimeOfDay(Date now, Long timeOfDay, String timezone) {
		// TimeZone.getTimeZone returns GMT for an id it does not know, so an unknown zone compares
		// against UTC.
		Calendar calendar = Calendar.getInstance(timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
		calendar.setTime(now);
		// Rebuilds now's wall-clock time on the same scale as timeOfDay. Example: 08:15:30.000
		// gives 28,800,000 + 900,000 + 30,000 = 29,730,000, which is before a 09:00 time of
		// 32,400,000.
		long nowOfDay = calendar.get(Calendar.HOUR_OF_DAY) * HOUR_MS + calendar.get(Calendar.MINUTE) * 60000L
				+ calendar.get(Calendar.SECOND) * 1000L + calendar.get(Calendar.MILLISECOND);
		// An equal time is not before; timeOfDay must be non-null.
		return nowOfDay < timeOfDay;
	}

	/**
	 * The agenda's title, e.g. "Wednesday, March 25, 2015".
	 */
	public static String formatTitleDate(Date date) {
		// Localized by DateFormat's default locale; the sample is the US English FULL form.
		return DateFormat.getDateInstance(DateFormat.FULL).format(date);
	}

	public static String formatDayOfWeek(Date date) {
		// The device locale here, unlike formatDate, so day and month names appear in the device's
		// language.
		return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
	}

	public static String formatDayOfMonth(Date date) {
		return new SimpleDateFormat("d", Locale.getDefault()).format(date);
	}

	public static String formatMonthYear(Date date) {
		return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date);
	}

	/**
	 * A message's date: its time when it is from today, else its day; "" when unknown.
	 */
	public static String formatMessageDate(Date date) {
		if (date == null) {
			return "";
		}
		// Both year and day of year must match, since day of year alone would take the same day a
		// year ago for today; both are read in the device's zone.
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			return formatTime(date);
		}
		// Any other day, past or future, shows as dd-MM-yyyy.
		return formatDate(date);
	}

	/**
	 * The time left until "to", put into beforeFormat (e.g. "in %s" gives "in 3 days"), or
	 * immediately once "to" is not later than "from". The time is rounded up.
	 *
	 * @param daysOnly whether a time under one day is given in days too; otherwise in hours
	 */
	public static String formatTimeUntil(Date from, Date to, String beforeFormat, String immediately, boolean daysOnly) {
		// from and to must be non-null.
		long left = to.getTime() - from.getTime();
		if (left <= 0) {
			return immediately;
		}
		Resources resources = DaycareApplication.getInstance().getResources();
		String time;
		// One day or more always counts in days, even when daysOnly is false.
		if (daysOnly || left >= DAY_MS) {
			// Ceiling division: 25 hours left gives (25h + 24h − 1 ms) / 24h = 2 days, and with
			// daysOnly, 3 hours left gives 1 day.
			int days = (int) ((left + DAY_MS - 1) / DAY_MS);
			// The plural resource picks its form by days and also formats the number.
			time = resources.getQuantityString(R.plurals.time_until_days, days, days);
		} else {
			// Same rounding in hours: 90 minutes left gives 2 hours.
			int hours = (int) ((left + HOUR_MS - 1) / HOUR_MS);
			time = resources.getQuantityString(R.plurals.time_until_hours, hours, hours);
		}
		// beforeFormat must hold exactly one %s.
		return String.format(Locale.getDefault(), beforeFormat, time);
	}

	/**
	 * Whole days from "from" to "to", rounded down: negative as soon as "to" is past.
	 */
	public static int daysBetween(Date from, Date to) {
		long difference = to.getTime() - from.getTime();
		// Division truncates toward zero, so a negative difference that is not a whole number of
		// days loses one more: −1 hour gives 0 then −1, while −24 hours stays −1. The result is
		// thus a floor, negative as soon as "to" has passed.
		int days = (int) (difference / DAY_MS);
		if (difference < 0 && difference % DAY_MS != 0) {
			days--;
		}
		return days;
	}

	/**
	 * daysBetween as text; "--" when "to" is unknown or past.
	 */
	public static String formatDaysBetween(Date from, Date to) {
		if (to == null) {
			return "--";
		}
		int days = daysBetween(from, to);
		if (days < 0) {
			return "--";
		}
		// A "to" less than 24 hours ahead gives "0"; grouping follows the locale, e.g. "1,200" in
		// English.
		return NumberFormat.getNumberInstance(Locale.getDefault()).format(days);
	}

	/**
	 * @return false for a null date
	 */
	public static boolean isSameMonth(Calendar calendar, Date date) {
		if (date == null) {
			return false;
		}
		// The date is read in the default zone, while the given calendar keeps its own zone.
		Calendar other = Calendar.getInstance();
		other.setTime(date);
		return calendar.get(Calendar.YEAR) == other.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == other.get(Calendar.MONTH);
	}

	/**
	 * @param month 1 to 12
	 * @param year 0 when unknown, which allows 29 February
	 */
	public static boolean isValidDate(int day, int month, int year) {
		// There is no upper check on day here; the month's length below supplies it.
		if (month < 1 || month > 12 || day < 1) {
			return false;
		}
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time so only the set date counts.
		calendar.clear();
		// Calendar months are 0-based, hence month − 1. A year of 0 or below uses 2000, a leap
		// year, so isValidDate(29, 2, 0) is true while isValidDate(29, 2, 2015) is false.
		calendar.set(year > 0 ? year : 2000, month - 1, 1);
		return day <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The base date at the picker's hour and minute.
	 */
	public static Date getTimeFromPicker(TimePicker timePicker, Date base) {
		// Date and zone come from base; seconds and milliseconds are zeroed so two picks of the
		// same minute compare equal.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(base);
		calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * The service numbers a class schedule's weekday as java.util.Calendar's DAY_OF_WEEK does
	 * (1 = Sunday, 2 = Monday ... 7 = Saturday), and that is also the key the app uses
	 * (DAOManager.getAllClassSchedules, the schedules screen's Calendar.DAY_OF_WEEK), so the day
	 * passes through unchanged.
	 */
	public static int convertWeekday(int serverWeekday) {
		return serverWeekday;
	}

	// ----------------- Links and images ---------

	/**
	 * A link as an absolute URL: an http(s) link is returned as it is, any other one is taken as
	 * relative to the service URL.
	 *
	 * @return null for a null or empty link
	 */
	public static String getFullUrl(String link) {
		if (TextUtils.isEmpty(link)) {
			return null;
		}
		if (link.startsWith("http://") || link.startsWith("https://")) {
			return link;
		}
		String base = AppSettings.getInstance().getServiceUrl();
		// A base ending in "/" and a link starting with "/" would join as "//", so one slash is
		// dropped: "api/" and "/img/1.jpg" give "api/img/1.jpg".
		if (base.endsWith("/") && link.startsWith("/")) {
			link = link.substring(1);
		}
		return base + link;
	}

	/**
	 * Shows the child's picture, or the placeholder for the child's gender while it loads, when it
	 * fails or when there is none. The child may be null.
	 */
	public static void loadChildImage(Context context, ChildEntity child, ImageView imageView) {
		// into() cancels any earlier Picasso request for the same view, so a reused list row does
		// not end with another child's picture.
		Picasso.with(context)
				.load(child == null ? null : child.fullImageUrl())
				.placeholder(getContactPlaceholder(child == null ? null : child.gender))
				.into(imageView);
	}

	/**
	 * As loadChildImage, for a contact.
	 */
	public static void loadContactImage(Context context, ContactEntity contact, ImageView imageView) {
		Picasso.with(context)
				.load(contact == null ? null : contact.fullImageUrl())
				.placeholder(getContactPlaceholder(contact == null ? null : contact.gender))
				.into(imageView);
	}

	/**
	 * Shows a local picture for the contact; a null path shows the placeholder only.
	 */
	public static void loadContactImageFromPath(Context context, ContactEntity contact, String path, ImageView imageView) {
		int placeholder = getContactPlaceholder(contact == null ? null : contact.gender);
		if (path == null) {
			// Cancelling first keeps a load started earlier for this view from replacing the
			// placeholder when it finishes.
			Picasso.with(context).cancelRequest(imageView);
			imageView.setImageResource(placeholder);
		} else {
			Picasso.with(context).load(new File(path)).placeholder(placeholder).into(imageView);
		}
	}

	/**
	 * @param gender "F" or "M" (or a word starting so); anything else gets the neutral one
	 */
	public static int getContactPlaceholder(String gender) {
		// Upper-casing makes case irrelevant: "female", "f" and "F" all pick the female
		// placeholder.
		if (gender != null && gender.toUpperCase(Locale.US).startsWith("F")) {
			return R.drawable.placeholder_female;
		}
		if (gender != null && gender.toUpperCase(Locale.US).startsWith("M")) {
			return R.drawable.placeholder_male;
		}
		return R.drawable.placeholder_neutral;
	}

	/**
	 * The icon of an activity type or request item. The app ships no icon per type, so every link
	 * gets the default one.
	 */
	public static int getIconResource(String link) {
		return R.drawable.item_type_default;
	}

	/**
	 * A local path for a picked image: a file's own path, other content copied into the app's
	 * cache. Null when it cannot be read.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file URI's path is returned without checking that the file exists.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		try {
			// Other schemes, such as content, are read through the content resolver.
			InputStream input = context.getContentResolver().openInputStream(uri);
			if (input == null) {
				return null;
			}
			// The current time in the name gives each pick its own file in the cache directory;
			// the .jpg suffix is used whatever the content is.
			File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
			OutputStream output = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KB blocks until read reports the end.
				while ((count = input.read(buffer)) > 0) {
					output.write(buffer, 0, count);
				}
			} finally {
				// Both streams are closed whether or not the copy fails.
				input.close();
				output.close();
			}
			return file.getPath();
		} catch (Exception e) {
			Log.e(TAG, "error reading " + uri, e);
			return null;
		}
	}

	public static void shareImage(Activity activity, File file) {
		share(activity, file, "image/jpeg");
	}

	public static void shareVideo(Activity activity, File file) {
		share(activity, file, "video/*");
	}

	private static void share(Activity activity, File file, String type) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// A chooser with no title lists every app that accepts the MIME type; the file goes as a
		// file URI in EXTRA_STREAM.
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Has the media scanner add the file, so galleries show it.
	 */
	public static void addToGallery(Context context, File file) {
		// The scan runs in the background; with null MIME types the scanner goes by the extension,
		// and no callback is wanted.
		MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, null, null);
	}

	// ----------------- Dialogs and views ---------

	/**
	 * An OK-only message; nothing is shown for a finishing activity.
	 */
	public static void showAlert(Activity activity, int titleId, int messageId) {
		// A dialog needs a live window, so none is shown for a null or finishing activity.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(R.string.dialog_ok_button, null)
				.show();
	}

	/**
	 * An OK-only message with an optional title.
	 *
	 * @return the dialog shown
	 */
	public static Dialog showMessage(Context context, String title, String message) {
		// Unlike showAlert, there is no finishing check, so the caller must pass a context that
		// can show a window.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_ok_button, null);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		return builder.show();
	}

	/**
	 * Shows a text message: its HTML text, then the details line.
	 */
	public static void showMessageDialog(Activity activity, String title, String message, String details) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The message is HTML, so tags become styling; the details are plain text appended after a
		// blank line.
		SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(message));
		if (!TextUtils.isEmpty(details)) {
			text.append("\n\n").append(details);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(text)
				.setPositiveButton(R.string.dialog_ok_button, null);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.show();
	}

	/**
	 * A text message's title and date, one a line.
	 */
	public static String getMessageDetails(TextMessageEntity textMessage) {
		StringBuilder details = new StringBuilder();
		// Either part may be missing: the title alone, the date alone, or "" when neither is
		// present, with a newline only between two parts.
		if (!TextUtils.isEmpty(textMessage.title)) {
			details.append(textMessage.title);
		}
		if (textMessage.messageDate != null) {
			if (details.length() > 0) {
				details.append('\n');
			}
			details.append(formatDateTime(textMessage.messageDate));
		}
		return details.toString();
	}

	/**
	 * Opens a received text message in full and, when online, confirms it read to the service;
	 * the receiver gets ConfirmMessageReadService's result.
	 *
	 * @param childDeviceTextMessageIds the message's ids per child device
	 */
	public static void showTextMessage(Activity activity, ServiceResultReceiver receiver, String text, int[] childDeviceTextMessageIds) {
		// The details screen opens whether or not the device is online.
		Intent intent = new Intent(activity, TextMessageDetailsActivity.class);
		intent.putExtra("EXTRA_TEXT_MESSAGE_DETAILS", text);
		intent.putExtra("EXTRA_CHILD_DEVICE_TEXT_MESSAGE_IDS", childDeviceTextMessageIds);
		activity.startActivity(intent);

		// Offline, this call sends no read confirmation and the receiver gets no result.
		if (ReachabilityManager.getConnected()) {
			Intent serviceIntent = new Intent(activity, ConfirmMessageReadService.class);
			serviceIntent.putExtra("EXTRA_RECEIVER", receiver);
			// The whole id array goes under this singular-named key, the same array the screen
			// receives.
			serviceIntent.putExtra("EXTRA_CHILD_DEVICE_TEXT_MESSAGE_ID", childDeviceTextMessageIds);
			activity.startService(serviceIntent);
		}
	}

	/**
	 * Shows or hides the section's empty view (R.id.empty_view).
	 */
	public static void showEmptyView(Activity activity, boolean visible) {
		// A null activity or a layout without the view is ignored; GONE also frees the view's
		// space.
		View emptyView = activity == null ? null : activity.findViewById(R.id.empty_view);
		if (emptyView != null) {
			emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
