/*
 * Base class for the per-screen tests: the parameterized runner makes one instance per screen name
 * and loads the activity class of that name. Before each test it starts the test server and makes
 * a fresh Host. Every helper that acts on the screen ends with host.idle(), so posted work and
 * service calls finish before the caller asserts.
 */
package com.norlavan.chineselovesong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Runs each test on both screens, started as the launcher starts them, with the host doing the
 * system's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenCase {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio546909" }, { "Audio546967" } });
	}

	final Class<? extends AppCompatActivity> screen;
	Host host;
	ActivityController<? extends AppCompatActivity> controller;
	AppCompatActivity activity;

	ScreenCase(String screen) throws ClassNotFoundException {
		// The name is resolved inside the app's package, and asSubclass throws if the class is not
		// an AppCompatActivity.
		this.screen = Class.forName("com.norlavan.chineselovesong." + screen).asSubclass(AppCompatActivity.class);
	}

	@Before
	public void startHost() throws Exception {
		Host.startServer();
		host = new Host();
	}

	/**
	 * Starts the screen from the launcher and waits for its track list.
	 */
	void start() {
		start(new Intent(Intent.ACTION_MAIN));
	}

	void start(Intent intent) {
		// setup() takes the activity through create, start and resume, so the screen is visible
		// before the test acts.
		controller = Robolectric.buildActivity(screen, intent).setup();
		activity = controller.get();
		host.idle();
		// Waits until the RecyclerView has laid out at least one row, since the list fills only
		// after the playlist arrives.
		host.await(() -> list().getChildCount() > 0);
	}

	RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	/**
	 * Taps the row, which may be out of sight.
	 */
	void tap(int index) {
		((PlaylistAdapter.ItemClickListener) activity).onPlaylistItemClick(index);
		host.idle();
	}

	View row(int index) {
		// findViewHolderForAdapterPosition returns null for rows not laid out, so row() works only
		// for rows on screen.
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	AudioService service() {
		return host.service(AudioService.class);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		host.idle();
	}

	boolean menu(int id) {
		// Sends the id through onOptionsItemSelected and returns whether the screen handled it.
		boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
		host.idle();
		return handled;
	}

	boolean contextItem(int group, int index) {
		// The item id is the track position and the group picks the entry, as the screen's context
		// menu sets them.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		boolean handled = activity.onContextItemSelected(item);
		host.idle();
		return handled;
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Lets the player's clock run.
	 */
	void play(int millis) {
		// Advances the main looper's clock by millis, running what falls due in that time, such as
		// player progress and track ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.idle();
	}
}
