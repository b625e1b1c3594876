/*
 * Sends broadcasts the way the system would: it finds the receiver the manifest registers for the
 * intent, builds it by class name and calls onReceive directly. It checks that installs are
 * recorded in the package table and removals in the uninstall table, and that boot and update
 * events post the notification only when the "icon" setting is on.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class ReceiverTest extends AppTest {

	/** Delivers the broadcast to each receiver that the manifest registers for it. */
	private void broadcast(String action, String pkg, boolean replacing) throws Exception {
		// Package events carry a package: URI; boot has no data.
		Intent intent = new Intent(action, pkg == null ? null : Uri.fromParts("package", pkg, null));
		if (replacing) {
			intent.putExtra(Intent.EXTRA_REPLACING, true);
		}
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must match each action.
		assertEquals(1, receivers.size());
		for (ResolveInfo receiver : receivers) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		}
	}

	@Test
	public void installsAndRemovalsAreRecorded() throws Exception {
		install("com.example.notes", "Notes", 0, 1);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
		broadcast(Intent.ACTION_PACKAGE_ADDED, app.getPackageName(), false);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.gone", false);
		// Only the installed example app is recorded; this app's own package and an uninstalled
		// one are not.
		assertEquals(1, rows("pakage"));

		// A removal flagged as replacing is an update and adds no row.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", true);
		assertEquals(0, rows("uninstall"));
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", false);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.unknown", false);
		Cursor c = MyAppsDB.getInstance(app).select_uninstall("com.example.notes");
		c.moveToFirst();
		Calendar now = Calendar.getInstance();
		// Expects the label, the value "1" in column 3, and the current year and zero-based
		// Calendar month in columns 4 and 5.
		assertEquals("Notes 1 " + now.get(Calendar.YEAR) + " " + now.get(Calendar.MONTH),
				c.getString(1) + " " + c.getString(3) + " " + c.getInt(4) + " " + c.getInt(5));
		c.close();
		c = MyAppsDB.getInstance(app).select_uninstall("com.example.unknown");
		c.moveToFirst();
		// A package never recorded still gets a row, with an empty name.
		assertEquals("", c.getString(1));
		c.close();
		assertEquals(2, rows("uninstall"));
	}

	@Test
	public void bootAndOwnUpdateShowTheIconOnlyWhenItIsSet() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		broadcast(Intent.ACTION_BOOT_COMPLETED, null, false);
		// With the "icon" setting off, boot posts nothing.
		assertEquals(0, shadowOf(notifications).size());

		prefs().edit().putBoolean("icon", true).commit();
		broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes", false);
		// An update of some other package posts nothing even with the setting on; boot posts
		// notification 1.
		assertEquals(0, shadowOf(notifications).size());
		broadcast(Intent.ACTION_BOOT_COMPLETED, null, false);
		assertEquals("Tap to open your app lists", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
		notifications.cancelAll();
		// An update of this app's own package posts the notification again after it was cancelled.
		broadcast(Intent.ACTION_PACKAGE_REPLACED, app.getPackageName(), false);
		assertEquals(1, shadowOf(notifications).size());
	}
}
