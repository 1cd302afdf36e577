package com.norlavan.chineselovesong;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: does the Android launcher's part under Robolectric, the app's host. It finds the
 * manifest's launcher activities, starts the one that -Dscreen names (Audio546909 when none),
 * lets it lay out, prints what the screen shows and writes a PNG of its window to
 * target/SCREEN.png. The song server stand-in is started first, for the tracks that it serves.
 * Run: mvn -q test -Dtest=Launcher -Dscreen=Audio546967
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
	@Test
	public void start() throws Exception {
		Host.startServer();
		Host host = new Host();
		Application app = RuntimeEnvironment.getApplication();
		String screen = System.getProperty("screen", "Audio546909");
		// Restricting the query to the app's package lists only its own launcher entries.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String activityName = null;
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0)) {
			System.out.println("Launcher entry: " + entry.activityInfo.name);
			// Matching on "." plus the simple name rules out a class whose name merely ends in the
			// same letters; when several entries match, the last one wins.
			if (entry.activityInfo.name.endsWith("." + screen)) {
				activityName = entry.activityInfo.name;
			}
		}
		if (activityName == null) {
			throw new AssertionError("No launcher entry for " + screen);
		}
		// The match becomes an explicit component, and NEW_TASK is the flag a launcher starts an
		// app with.
		launch.setClassName(app, activityName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity activity = Robolectric.buildActivity(Class.forName(activityName).asSubclass(Activity.class), launch)
				.setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Idling first delivers the services' work, then await polls until the list has laid out
		// at least one row.
		host.idle();
		host.await(() -> list.getChildCount() > 0);

		System.out.println("Title: " + activity.getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A leading "> " marks the row the screen shows as selected.
			System.out.println((row.isSelected() ? "> " : "  ") + ((TextView) row.findViewById(R.id.row_title)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so it covers the whole window, action
		// bar included.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			// PNG is lossless, so the quality value has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/" + screen + ".png");
	}
}
