/*
 * Checks how the track info dialog reads a SHOUTcast-style 7.html statistics line. The first test
 * covers the parser's field order and the inputs it must refuse. The other two check that a stream
 * address whose 7.html comes back as an ordinary web page is looked up only once per address: on
 * Audio546967 across repeated requests, and on Audio546909 across an activity recreation. A local
 * HttpServer counts every request, so the tests can tell a repeated lookup from a remembered one.
 * showsTrackInfo picks the menu item, waits for the spinner dialog to go and reads the title the
 * info dialog shows.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A live stream's 7.html statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTest {
	@Test
	public void parsesTheStatisticsLineAndRefusesOtherPages() {
		// The expected title keeps its own comma, so only the first six commas may separate fields
		// and the rest of the line is the song title.
		TrackMetadata metadata = UrlInfoTask.parse("<html><body>3,1,7,32,5,128,Moon, River</body></html>");
		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(7, metadata.peakListeners);
		assertEquals(32, metadata.maxListeners);
		assertEquals(5, metadata.totalListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Moon, River", metadata.getSongTitle());
		// A page without the number line, a non-numeric max listeners field and a line of only six
		// fields must each give null rather than partial metadata.
		assertNull(UrlInfoTask.parse("<html><body>Welcome to our radio</body></html>"));
		assertNull(UrlInfoTask.parse("3,1,7,many,5,128,Song"));
		assertNull(UrlInfoTask.parse("3,1,7,32,5,128"));
	}

	/**
	 * A web site on a free port that answers every request, 7.html too, with an ordinary page.
	 */
	private static HttpServer webSite(AtomicInteger requests) throws IOException {
		// Port 0 lets the system pick a free port, read back later through getAddress, and a
		// backlog of 0 takes the system default.
		HttpServer webSite = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		webSite.createContext("/", exchange -> {
			// Counts every request, whatever its path, so the test can tell how many lookups
			// reached the site.
			requests.incrementAndGet();
			byte[] page = "<html><body>Welcome to our radio</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			// Closing the exchange finishes the response so the client's read completes.
			exchange.close();
		});
		webSite.start();
		return webSite;
	}

	/**
	 * Asks for the row's track info and checks the title that the dialog shows.
	 */
	private static void showsTrackInfo(Activity activity, Host host, int index, String title) {
		// The item id carries the row index and group 6 selects track info, as the activity's
		// context-menu handler reads them.
		RoboMenuItem trackInfo = new RoboMenuItem(index);
		trackInfo.setGroupId(6);
		activity.onContextItemSelected(trackInfo);
		// Dialog 3 is the spinner; once it is gone the lookup is over and dialog 2 holds its
		// result.
		host.await(() -> shadowOf(activity).getDialogById(3) == null);
		assertEquals(title, ((TextView) shadowOf(activity).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
		// Removing dialog 2 makes the next request build a fresh dialog, so the next check cannot
		// read the previous title.
		activity.removeDialog(2);
	}

	@Test
	public void aStreamWhoseServerAnswersWithAWebPageIsNotAskedAgainUntilItChanges() throws IOException {
		AtomicInteger requests = new AtomicInteger();
		HttpServer webSite = webSite(requests);
		String site = "http://127.0.0.1:" + webSite.getAddress().getPort();
		Application app = RuntimeEnvironment.getApplication();
		// Saves a two-stream playlist to the screen's playlist file before the activity is built,
		// so rows 0 and 1 are Live and Other on the local site.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("com.norlavan.chineselovesong.Audio546967", "Radio")
				.addTracks(new String[] { site + "/live", site + "/other" }, new String[] { "Live", "Other" },
						new String[] { "", "" }, new String[] { "stream", "stream" })
				.build()).save(app, "Audio546967_playlist.json");
		Host host = new Host();
		Audio546967 activity = Robolectric.buildActivity(Audio546967.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		host.await(() -> list.getAdapter() != null);
		try {
			// Row 0 twice, then row 1: the second look at row 0 must reach no server, while the
			// new address of row 1 still does.
			for (int index : new int[] { 0, 0, 1 }) {
				showsTrackInfo(activity, host, index, index == 0 ? "Live" : "Other");
			}
		} finally {
			// Stopping with no delay frees the port even when an assertion above fails.
			webSite.stop(0);
		}
		// 2 is one request for each of the two addresses; a third would mean the address already
		// known to give a web page was asked again.
		assertEquals(2, requests.get());
	}

	@Test
	public void loveSongsRemembersAStreamAddressFoundBadAcrossARotation() throws IOException {
		AtomicInteger requests = new AtomicInteger();
		HttpServer webSite = webSite(requests);
		Host host = new Host();
		ActivityController<Audio546909> controller = Robolectric.buildActivity(Audio546909.class, new Intent(Intent.ACTION_MAIN)).setup();
		// Waits until the bundled list has rows; row 3 is then taken to be a stream item.
		host.await(() -> ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildCount() > 0);
		AudioItem stream = (AudioItem) ((PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter()).getItem(3);
		// The bundled stream's server is moved to the web site.
		ReflectionHelpers.setField(stream, "uri", "http://127.0.0.1:" + webSite.getAddress().getPort() + "/stream");
		try {
			showsTrackInfo(controller.get(), host, 3, stream.title);
			// recreate destroys and rebuilds the activity as a rotation does, so the second lookup
			// must rely on what the screen kept across it.
			controller.recreate();
			// Runs the new activity's pending work before its context menu is used.
			host.idle();
			showsTrackInfo(controller.get(), host, 3, stream.title);
		} finally {
			webSite.stop(0);
		}
		// 1 means only the lookup before the rotation reached the site.
		assertEquals(1, requests.get());
	}
}
