package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		host = new Host();
	}

	@Test
	public void directScreenListsItsTracks() {
		ActivityController<Audio546909> controller = Robolectric.buildActivity(Audio546909.class).setup();
		host.idle();
		Audio546909 activity = controller.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		System.out.println(((TextView) activity.findViewById(R.id.track_title)).getText());
	}

	@Test
	public void expandableScreenListsItsTracks() {
		ActivityController<Audio546967> controller = Robolectric.buildActivity(Audio546967.class).setup();
		host.idle();
		Audio546967 activity = controller.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
	}
}
