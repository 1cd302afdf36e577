package com.norlavan.chineselovesong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part under Robolectric, for the tests and the start: creates the
 * services that the app starts or binds and delivers their intents, gives the media player the
 * length of each track, mounts the external storage, runs the song server stand-in, and waits for the background work.
 */
final class Host {
	/** How long each track plays, in milliseconds. */
	static final int TRACK_LENGTH = 2000;

	private static StubServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Ordered by creation, so idle visits services in the order they were first needed.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Each delivery gets a new, increasing start id, as the system would give.
	 */
	private int startId;

	Host() {
		// Each test is a new run of the app, so earlier screens' receivers are gone.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Every media source reports a length of TRACK_LENGTH and no preparation delay, so a track
		// can play to its end within a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The playback service is the one that the app binds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
	}

	/**
	 * Starts the song server stand-in on 127.0.0.1, once for the whole run.
	 */
	static synchronized void startServer() throws IOException {
		if (server == null) {
			server = StubServer.start(new File("stubs/media"));
		}
	}

	/**
	 * The running instance of the service, created when needed; one that stopped itself is
	 * replaced, as the system does.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		// Robolectric only records stopSelf; destroying and recreating the service stands in for a
		// new start after it ended.
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
			controller = null;
		}
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Runs the main thread's due tasks, delivers the intents that started services, and waits for
	 * the services' worker threads, until nothing is left to do.
	 */
	void idle() {
		Looper main = Looper.getMainLooper();
		// A pass is busy if the main looper had work or any started intent was delivered; idling
		// stops only after a pass with neither.
		for (boolean busy = true; busy; ) {
			for (ServiceController<? extends Service> controller : services.values()) {
				if (controller.get() instanceof IntentService) {
					// Worker loopers are run first, so the main looper runs whatever they post to
					// it in the same pass.
					Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					shadowOf(worker).idle();
				}
			}
			busy = !shadowOf(main).isIdle();
			shadowOf(main).idle();
			// Delivering can start further services, so the loop takes intents until none remain
			// and marks the pass busy.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				deliver(intent);
			}
		}
	}

	void deliver(Intent intent) {
		try {
			// The intent must name its component; the service class is looked up from it, and
			// service() creates the service when it is absent.
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			service(serviceClass).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Idles until the condition holds, for what runs on other threads than the services' own.
	 */
	void await(BooleanSupplier condition) {
		// Gives up after 1000 tries, each idling and then sleeping 10 ms, so about ten seconds
		// plus idling time; the real sleep lets other threads make progress.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 1000) {
				throw new AssertionError("Gave up waiting");
			}
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
