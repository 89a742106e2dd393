/*
 * Test harness that plays Android's part under Robolectric. service() creates the real TaxaService
 * once and registers its binder for bindService. open() builds each activity and keeps it on a
 * stack together with its intent. settle() runs the main looper, removes finished screens, hands
 * their results to the screen below and opens any activity started for a result, repeating until
 * nothing changes. await() repeats settle while other threads work; close() tears down screens,
 * then the service, then the DispatchStub.
 */
package ru.eltetix.taxa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.eltetix.taxa.services.TaxaService;
import stubs.DispatchStub;

/**
 * The Android host's part under Robolectric: creates the real TaxaService and hands its binder to
 * bindService, starts each activity the app asks for, hands results back to the caller, and keeps
 * the lifecycle of the screens under the top one.
 */
class Host {
	static final short LOGIN = 101;
	static final String PASSWORD = "1234";

	final Application app = RuntimeEnvironment.getApplication();
	DispatchStub stub;
	ServiceController<TaxaService> serviceController;
	/**
	 * The activity stack, bottom first; requests holds the intent of the screen at the same index,
	 * and stopped holds the screens already paused and stopped because another screen opened above
	 * them.
	 */
	final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<Intent> requests = new ArrayList<>();
	private final Set<Activity> stopped = new HashSet<>();

	Host() {
		// Every MediaPlayer source reports a 60-second duration and no preparation delay, so a
		// started sound stays STARTED for the length of a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
	}

	/** Starts the stand-in on free ports and stores its address and a driver's login in the settings. */
	Host withStub(short login, String password) throws Exception {
		// Port 0 lets the DispatchStub pick free ports; the balance port it reports back is stored
		// under "port".
		stub = new DispatchStub(0, 0, Paths.get("stubs/dispatch.txt"));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_address", "127.0.0.1:" + stub.getPort()).putInt("user_name", login)
				.putString("password", password).putInt("port", stub.getBalancePort()).commit();
		return this;
	}

	TaxaService service() {
		if (serviceController == null) {
			// Created only once per Host; the binder returned by onBind is what every bindService
			// for TaxaService receives.
			serviceController = Robolectric.buildService(TaxaService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaxaService.class),
					serviceController.get().onBind(null));
		}
		return serviceController.get();
	}

	/** Starts the app from its launcher screen and follows it. */
	MainActivity launch() {
		service();
		open(new Intent(app, MainActivity.class));
		return (MainActivity) screens.get(0).get();
	}

	/** Starts the app, saves the settings the stand-in's address is in, and waits for the stands. */
	SelectParking loggedIn() {
		launch();
		// Saving on the settings screen starts the login; the wait ends when the stands screen is
		// on top and the service holds 20 stands.
		click(R.id.settingSaveButton);
		await("the stands", () -> top() instanceof SelectParking && service().getParkings().size() == 20);
		return (SelectParking) top();
	}

	Activity open(Intent intent) {
		// As on a device, the old top is paused before the new screen is created and started, and
		// is stopped only afterwards.
		if (!screens.isEmpty())
			screens.get(screens.size() - 1).pause();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
		if (!screens.isEmpty()) {
			screens.get(screens.size() - 1).stop();
			// Recorded so that settle and close don't pause and stop this screen a second time.
			stopped.add(top());
		}
		screens.add(c);
		requests.add(intent);
		settle();
		return top();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	/** Runs the main looper until no screen is started or finished any more. */
	void settle() {
		// Repeats until a pass neither removes a finished screen nor opens a new one, since each
		// of these can trigger the other.
		for (boolean changed = true; changed;) {
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			// Walks from the top down, so removing index i leaves the indices below it unchanged.
			for (int i = screens.size() - 1; i >= 0; i--) {
				Activity a = screens.get(i).get();
				if (!a.isFinishing())
					continue;
				ShadowActivity finished = shadowOf(a);
				ActivityController<? extends Activity> c = screens.remove(i);
				Intent request = requests.remove(i);
				// A screen that finished while on top is still resumed, so it is paused and
				// stopped here; a screen that was already stopped is not.
				if (!stopped.remove(a))
					c.pause().stop();
				// Only a screen that was on top passes its result to the one below and restarts
				// it; a screen finishing from the middle of the stack does neither.
				if (i > 0 && i == screens.size()) {
					ActivityController<? extends Activity> below = screens.get(i - 1);
					// as on the platforms the app targets: the result first, then onRestart and
					// onStart, and no resume for a screen that finished on that result
					shadowOf(below.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
					if (!below.get().isFinishing() && stopped.remove(below.get()))
						below.restart().resume();
				}
				c.destroy();
				changed = true;
			}
			// Robolectric records startActivityForResult instead of starting the activity; the
			// next recorded intent of the top screen is opened here, which stacks it above that
			// screen.
			ShadowActivity.IntentForResult next = screens.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
			if (next != null) {
				// open settles again by itself, so nested starts are handled before this loop goes
				// on.
				open(next.intent);
				changed = true;
			}
		}
	}

	/** Settles the app until the condition holds, while the link threads work. */
	void await(String what, BooleanSupplier condition) {
		// The 20-second deadline is measured in wall time, because the link threads run in real
		// time.
		long end = System.nanoTime() + 20_000_000_000L;
		while (true) {
			settle();
			// Also moves the looper clock 20 ms forward, so delayed messages get a chance to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting for " + what + " on " + top());
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void click(int id) {
		top().findViewById(id).performClick();
		settle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the view with that id in a part of a screen (a view finds itself too). */
	static String text(View part, int id) {
		return ((TextView) part.findViewById(id)).getText().toString();
	}

	/** Every text a screen shows, in layout order. */
	static void texts(View v, StringBuilder out) {
		// A view that isn't VISIBLE is skipped together with all its children, and an empty text
		// adds no line.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	private static Field access(Object owner, String name) throws Exception {
		// A Class owner means a static field of that class; any other owner means an instance
		// field declared in its own class, not in a superclass.
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object field(Object owner, String name) throws Exception {
		return access(owner, name).get(owner instanceof Class ? null : owner);
	}

	/** The service's process dies: the screen's connection to it is told so. */
	static void serviceLost(Activity screen) throws Exception {
		// Read from the field declared in TaxaActivity, so it works for any screen class derived
		// from it.
		Field f = TaxaActivity.class.getDeclaredField("taxaServiceConnection");
		f.setAccessible(true);
		((ServiceConnection) f.get(screen)).onServiceDisconnected(new ComponentName(screen, TaxaService.class));
	}

	/** Moves a clock field back, standing in for that much time passing. */
	static void age(Object owner, String name, long millis) throws Exception {
		Object target = owner instanceof Class ? null : owner;
		// For example, age(transport, "lastTimeRead", 121000) makes the last read look 121 s old,
		// so the read timeout can fire without waiting.
		access(owner, name).setLong(target, access(owner, name).getLong(target) - millis);
	}

	/** Feeds a GPS fix north of the city centre through the host's location manager, a little later than the last. */
	static void fix(Context app, double northKm, float speed, float accuracy) throws InterruptedException {
		Thread.sleep(30);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// At 111.2 km per degree, northKm becomes degrees of latitude: 6.7 km is about 0.0603
		// degrees.
		l.setLatitude(55.75 + northKm / 111.2);
		l.setLongitude(37.62);
		l.setAccuracy(accuracy);
		l.setSpeed(speed);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void close() throws Exception {
		for (int i = screens.size() - 1; i >= 0; i--)
			(stopped.contains(screens.get(i).get()) ? screens.get(i) : screens.get(i).pause().stop()).destroy();
		screens.clear();
		if (serviceController != null)
			serviceController.destroy();
		if (stub != null)
			stub.close();
	}
}
