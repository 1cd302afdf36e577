/*
 * Drives the screens' ringtone, notification and alarm entries and checks both the local broadcast
 * from SetRingtoneService and the system's default sound. Tests set the write-settings app op and
 * the storage permission through the shadows up front. Dialogs and permission answers are then
 * played back as the system would. On success, the default sound's URI must open to bytes equal to
 * the track's asset, read under the playlist folder when there is one.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as the device's ringtone, notification sound or alarm sound.
 */
public class RingtoneTest extends ScreenCase {
	/**
	 * Indexed by context menu group: group 1 is the ringtone, 2 the notification sound and 3 the
	 * alarm; slot 0 is unused.
	 */
	private static final int[] TYPES = { 0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
			RingtoneManager.TYPE_ALARM };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the last part of each broadcast action, RINGTONE_SET or ERROR, in the order received.
	 */
	private final List<String> results = new ArrayList<>();

	public RingtoneTest(String screen) throws ClassNotFoundException {
		super(screen);
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter("com.norlavan.chineselovesong.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.norlavan.chineselovesong.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	private void allowWriteSettings(boolean allowed) {
		// Writing settings is an app op, not a runtime permission, so it is set through
		// AppOpsManager for this process's uid and package; MODE_ERRORED denies it.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void grantStorage() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Answers the screen's permission request as the system does.
	 */
	private void answerStorageRequest(int requestCode, int result) {
		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
		// This string routes the answer to the activity's permission result callback, the path the
		// framework uses for requestPermissions.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
				Activity.RESULT_OK, answer);
		host.idle();
	}

	/**
	 * The sound of the type is now a copy of the track's audio.
	 */
	private void assertSet(int group, int index) throws IOException {
		assertEquals("RINGTONE_SET", results.get(results.size() - 1));
		// Reads the default sound of the kind the group set, through TYPES.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[group]);
		String folder = service().getPlaylist().folder;
		AudioItem item = (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
		try (InputStream copy = app.getContentResolver().openInputStream(sound);
				InputStream original = app.getAssets().open(folder != null ? folder + "/" + item.uri : item.uri)) {
			assertArrayEquals(readAll(original), readAll(copy));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads one byte at a time until read() returns -1.
		for (int b; (b = in.read()) != -1; ) {
			bytes.write(b);
		}
		return bytes.toByteArray();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void eachEntrySetsItsSoundWhenItMayWriteSettings() throws IOException {
		allowWriteSettings(true);
		grantStorage();
		start();
		// Groups 1 to 3 on track 0 set the ringtone, notification and alarm sounds in turn.
		for (int group = 1; group <= 3; group++) {
			contextItem(group, 0);
			assertSet(group, 0);
		}
	}

	@Test
	public void withoutWriteSettingsItExplainsOpensTheSettingsAndGoesOn() throws IOException {
		allowWriteSettings(false);
		grantStorage();
		start();
		contextItem(2, 0);
		// Without write-settings access, the entry first explains why. The positive button opens
		// the system settings for a result, and once access is granted the returning result
		// finishes the set without another tap.
		assertEquals(activity.getString(R.string.write_settings_permission_request),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings, 0, null);
		host.idle();
		assertSet(2, 0);
	}

	@Test
	public void theStoragePermissionIsAskedForWithItsReasonWhenNeeded() throws IOException {
		allowWriteSettings(true);
		start();
		contextItem(3, 0);
		// The request code is the menu group, 3 for the alarm; a denial sets nothing and sends no
		// broadcast.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		answerStorageRequest(3, PackageManager.PERMISSION_DENIED);
		assertTrue(results.isEmpty());

		// When a rationale is due, the explanation dialog comes first and the request follows with
		// code 1 for the ringtone.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextItem(1, 0);
		assertEquals(activity.getString(R.string.file_save_permission_request),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		grantStorage();
		answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
		assertSet(1, 0);
	}

	@Test
	public void aLiveStreamNoStorageOrNoPhoneIsRefusedWithAToast() {
		allowWriteSettings(true);
		grantStorage();
		start();
		int stream = 0;
		// Finds the first live stream, so the screen's playlist must hold one.
		while (!((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(stream)).type.isLive()) {
			stream++;
		}
		contextItem(2, stream);
		assertEquals("A live stream cannot be set as notification sound.", toast());

		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		contextItem(1, 0);
		assertEquals("This device has no phone, so it has no ringtone.", toast());

		// Without mounted external storage, the alarm entry is refused and no alarm default is
		// ever written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextItem(3, 0);
		assertEquals("Cannot set the alarm sound: no external storage.", toast());
		assertTrue(results.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}
}
