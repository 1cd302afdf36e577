/*
 * Abstract base activity whose subclasses answer a set of hooks and get a toolbar and an ad hook
 * in return. onCreate runs the subclass's setContentView(), then, when the toolbar is enabled,
 * installs the view with id toolbar as the action bar and shows the up arrow only when
 * isParentReachable() says so. onPostCreate runs after the subclass's own onCreate. It passes two
 * theme colours to onToolbarSwatchReady and posts onDelayedAdLoad to the decor view. ParentChecker
 * gives subclasses one way to answer isParentReachable from getParentClassNamesArray.
 */
package com.norlavan.chineselovesong;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays the screen out through the subclass's setContentView() hook,
 * sets up its toolbar, and tells the subclass when the toolbar's colours are known and when ads
 * may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Decides whether a screen can navigate up, to the first of its parent screens that the app
	 * declares.
	 */
	public static class ParentChecker {
		/**
		 * Returns true for the first name in getParentClassNamesArray that the package manager
		 * resolves as an activity of this package. It returns false when the array is empty or no
		 * name resolves.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			for (String parent : activity.getParentClassNamesArray()) {
				try {
					// The returned info is discarded. The only signal used is whether
					// NameNotFoundException is thrown.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// Not a screen of this app; try the next.
				}
			}
			return false;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called with the toolbar's background and title colours.
	 */
	protected abstract void onToolbarSwatchReady(int rgb, int headerColor);

	/**
	 * Sets the screen's layout, which holds a Toolbar with the id toolbar.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			// setContentView() must already have run, or findViewById cannot find the toolbar.
			setSupportActionBar(findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The toolbar's colours are handed on once the subclass has built its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// The first colour is the theme's colorPrimary, used as the toolbar background. The
			// second is the primary colour inside the theme that the toolbar_theme attribute
			// names, used for the title.
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
					ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this,
							ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme))));
		}
		// Posting defers the call to a later main-thread message, so onPostCreate and the rest of
		// start-up finish before ads load.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Called once the screen is shown, when ads may load.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends the subclass's onCreateOptionsMenu(Menu) once it has inflated its items.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultMenu) {
		// Only menu reaches the platform call, so the result is whatever AppCompatActivity's
		// onCreateOptionsMenu returns.
		return super.onCreateOptionsMenu(menu);
	}
}
