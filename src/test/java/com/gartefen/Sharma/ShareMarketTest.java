/*
 * Covers three pieces of app code: Market98344.runIntent's choice of store link,
 * ShareActionProvider's history-ordered share targets, and SlidingPanel's attribute and
 * saved-state handling. target fakes a ResolveInfo whose component is pkg/pkg.Main, so the shadow
 * package manager can resolve intents to it. assertOpens registers one such target for a single
 * link, so the link runIntent actually starts shows which candidates it prefers. Within a test
 * these registrations add up.
 */
package com.gartefen.Sharma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareMarketTest {

	/**
	 * nonLocalizedLabel is the label that the share menu and dialog display.
	 */
	private static ResolveInfo target(String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.nonLocalizedLabel = label;
		return info;
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/** Lets an app handle the link, runs runIntent, and checks that the link was opened. */
	private static void assertOpens(Application app, String link) {
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view(link), target("app", "App"));
		new Market98344().runIntent(app);
		assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void runIntentOpensMarketLinkElseStorePage() {
		Application app = RuntimeEnvironment.getApplication();
		StartupHelper.init(app);
		// With activity checking on, startActivity throws when no activity resolves the intent, so
		// runIntent can only succeed with a link that has a registered target.
		shadowOf(app).checkActivities(true);
		assertOpens(app, "http://play.google.com/store/apps/details?id=com.gartefen.Sharma");
		// With both links registered, the market link wins over the web page.
		assertOpens(app, "market://details?id=com.gartefen.Sharma");

		// An Amazon installer switches runIntent to Amazon links. Its web page is chosen first,
		// and its amzn scheme is chosen once that resolves too.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		assertOpens(app, "http://www.amazon.com/gp/mas/dl/android?p=com.gartefen.Sharma");
		assertOpens(app, "amzn://apps/android?p=com.gartefen.Sharma");
	}

	@Test
	public void shareTargetsOrderedByHistory() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(R.style.Theme_Sherlock);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Episode 1");
		for (int i = 0; i < 5; i++) {
			// Five apps registered for the same share intent. With no history yet, they keep this
			// order.
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, target("app" + i, "App " + i));
		}
		ShareActionProvider provider = new ShareActionProvider(activity);
		// A separate history file. It is read back below to check what a choice records.
		provider.setShareHistoryFile("share_test.txt");
		provider.chooseIntent(share);

		SubMenu subMenu = new MenuBuilder(activity).addSubMenu("Share");
		provider.onPrepareSubMenu(subMenu);
		// Five entries, the last holding a submenu of all five targets: four targets appear
		// directly and the rest go behind that entry.
		assertEquals(5, subMenu.size());
		assertEquals("App 3", subMenu.getItem(3).getTitle().toString());
		assertEquals(5, subMenu.getItem(4).getSubMenu().size());

		((MenuItemImpl) subMenu.getItem(2)).invoke();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("app2", "app2.Main"), started.getComponent());
		assertEquals("Episode 1", started.getStringExtra(Intent.EXTRA_TEXT));
		BufferedReader history = new BufferedReader(new InputStreamReader(activity.openFileInput("share_test.txt")));
		assertEquals("app2/app2.Main 1", history.readLine());
		history.close();
		provider.onPrepareSubMenu(subMenu);
		// After one choice, App 2 leads the list.
		assertEquals("App 2", subMenu.getItem(0).getTitle().toString());

		// The action view lists the same targets and starts the one picked.
		ViewGroup actionView = (ViewGroup) provider.onCreateActionView();
		actionView.getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App 2", dialog.getListView().getAdapter().getItem(0).toString());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(new ComponentName("app0", "app0.Main"), shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void slidingPanelReadsAnimationDuration() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The attribute arrives as the string "750"; reflection reads the private field that the
		// constructor fills.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "750").build();
		Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
		duration.setAccessible(true);
		assertEquals(750, duration.getInt(new SlidingPanel(activity, attrs)));
	}

	@Test
	public void savedStateSurvivesParcel() {
		Parcel in = Parcel.obtain();
		// Builds the layout SavedStateCreator reads: a base saved state followed by one int.
		new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
		in.writeInt(42);
		in.setDataPosition(0);
		SlidingPanel.SavedState state = new SavedStateCreator().createFromParcel(in);
		Parcel out = Parcel.obtain();
		state.writeToParcel(out, 0);
		out.setDataPosition(0);
		// Writing and reading back through CREATOR must keep value 42 and leave no bytes unread.
		SlidingPanel.SavedState copy = (SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(out);
		assertEquals(42, copy.value);
		assertTrue(out.dataAvail() == 0);
		in.recycle();
		out.recycle();
	}
}
