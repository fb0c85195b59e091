/*
 * Shared base of the Robolectric tests. A DaycareServer starts once per class, and AppSettings is
 * pointed at it before every test. After each test the ORMLite helper and several static
 * singletons are cleared by reflection, so no instance leaks into the next test. Robolectric only
 * records the services the app starts. runStartedServices takes them in order and calls each
 * IntentService's onHandleIntent on the test thread, then idles the main looper so posted results
 * arrive. register, call and launchMain build on this to give a test a registered install and a
 * running MainActivity.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zenvatra.daycarechannelbase.service.GetRegistrationEssentialsService;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.daycarechannelbase.service.RegisterDeviceService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.daycarechannelbase.service.VerificationNumberService;
import com.zenvatra.daycarechannelbase.standin.DaycareServer;
import com.zenvatra.dcetoiledunord.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base of the tests: the stand-in daycare server on a free loopback port, the app pointed at it,
 * started services run through the real classes, and the library singletons reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static DaycareServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// getBaseUrl, read before each test, reports the port the server actually bound.
		server = DaycareServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAtServer() {
		// Repeated before every test because register stores the URL the server returns, and some
		// tests point it at a dead address.
		AppSettings.getInstance().setServiceUrl(server.getBaseUrl());
	}

	@After
	public void resetSingletons() throws Exception {
		// Releases the database helper; the static fields cleared below would otherwise carry one
		// test's instances into the next.
		OpenHelperManager.releaseHelper();
		setStatic(DaycareApplication.class, "dataManager", null);
		setStatic(org.altbeacon.beacon.BeaconManager.class, "sInstance", null);
		setStatic(Class.forName("org.altbeacon.beacon.service.ScanJobScheduler"), "sInstance", null);
		setStatic(Class.forName("org.altbeacon.beacon.service.MonitoringStatus"), "sInstance", null);
	}

	/**
	 * Writes a static field, private or not; the null target is what makes Field.set act on the
	 * static.
	 */
	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs one IntentService on this thread as Android would on its worker, then delivers its results. */
	protected static void runService(Intent intent) throws Exception {
		// The class comes from the intent's component, so only explicit intents can run, and a
		// class that is not an IntentService fails in asSubclass.
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
		// onHandleIntent is protected, so it is called by reflection, on this thread, without the
		// service's own worker or its stopSelf.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		// Delivers what the service posted to the main looper, such as results for a
		// ServiceResultReceiver built on it.
		idle();
	}

	/** Runs every service the app has started so far, and those they lead to, in order. */
	protected static int runStartedServices() throws Exception {
		int count = 0;
		Intent intent;
		// getNextStartedService removes what it returns, so services started by a service run here
		// are picked up by later rounds of this loop.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Intents without a component, or aimed at anything but an IntentService, are dropped
			// and not counted in the returned number.
			if (intent.getComponent() == null || !IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
				continue;
			}
			runService(intent);
			count++;
		}
		return count;
	}

	/** Registers this install for the stand-in's main user through the registration services, as RegistrationActivity chains them. */
	protected static void register() throws Exception {
		// The verification result gives the code. The essentials service, sent that code as text,
		// returns the URL and GUID kept in AppSettings. RegisterDeviceService then gets the same
		// code as an Integer.
		String phone = server.getUserPhoneNumber();
		AppSettings.getInstance().setPhoneNumber(phone);
		Bundle result = call(new Intent(app(), VerificationNumberService.class).putExtra("EXTRA_PHONE_NUMBER", phone));
		String code = String.valueOf(result.getInt("EXTRA_VERIFICATION_NUMBER"));
		result = call(new Intent(app(), GetRegistrationEssentialsService.class).putExtra("EXTRA_PHONE_NUMBER", phone)
				.putExtra("EXTRA_VERIFICATION_NUMBER", code).putExtra("EXTRA_FORCE_REGISTER", true));
		AppSettings.getInstance().setServiceUrl(result.getString("EXTRA_URL"));
		AppSettings.getInstance().setGuid(result.getString("EXTRA_GUID"));
		call(new Intent(app(), RegisterDeviceService.class).putExtra("EXTRA_PHONE_NUMBER", phone)
				.putExtra("EXTRA_VERIFICATION_NUMBER", Integer.valueOf(code)).putExtra("EXTRA_FORCE_REGISTER", true));
	}

	/** Runs a service with a receiver of its own and returns the bundle it sent; its code is in lastCode. */
	protected static Bundle call(Intent intent) throws Exception {
		// A one-slot array lets the anonymous listener hand back the bundle; it stays null if the
		// service never reports.
		final Bundle[] result = new Bundle[1];
		ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
		receiver.setListener(new ServiceResultReceiver.ResultListener() {
			@Override
			public void onResult(int resultCode, Bundle resultData) {
				lastCode = resultCode;
				result[0] = resultData;
			}
		});
		// Reset so that a service which sends nothing leaves -1, not the code from the previous
		// call.
		lastCode = -1;
		runService(intent.putExtra("EXTRA_RECEIVER", receiver));
		return result[0];
	}

	protected static int lastCode;

	/**
	 * Opens MainActivity as the launcher or a notification does. Its connectivity check pings an
	 * outside host, which cannot answer here: it runs with no active network, then the app is
	 * marked connected.
	 */
	protected static ActivityController<MainActivity> launchMain(Intent intent) throws Exception {
		// Offline during create, where the connectivity check runs. ReachabilityManager is forced
		// connected right after, so the syncs started later go ahead.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
		setStatic(ReachabilityManager.class, "connected", true);
		controller.start().postCreate(null).resume().visible();
		idle();
		return controller;
	}

	protected static MainActivity startMain(Intent intent) throws Exception {
		return launchMain(intent).get();
	}

	/** A pull to refresh while offline starts no service and stops the spinner. */
	protected static void assertOfflinePullStopsSpinner(MainActivity main) throws Exception {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
		shadowOf(app()).clearStartedServices();
		// Offline only for this one onRefresh call, then restored, so the rest of the caller's
		// test runs online.
		setStatic(ReachabilityManager.class, "connected", false);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
		setStatic(ReachabilityManager.class, "connected", true);
		assertFalse(swipe.isRefreshing());
		// No service may start, and the list of started services was cleared just above.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
