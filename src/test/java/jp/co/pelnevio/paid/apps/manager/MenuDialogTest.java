/*
 * Builds MenuDialog from an intent carrying handle, app_name and pkg_name, then taps its action
 * grid by position. Handle 1 expects six actions, for installed apps; handles 2 and 3 expect
 * three, for the history and bookmark lists. Each test checks the intent started, the clipboard,
 * the toast, the table rows or the copied APK that an action leaves behind.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MenuDialogTest extends AppTest {

	/**
	 * Handle 1 is the installed grid, 2 the uninstall history and 3 the bookmarks, as the tab
	 * tests send them.
	 */
	private MenuDialog open(int handle, String name, String pkg) {
		Intent intent = new Intent(app, MenuDialog.class).putExtra("handle", handle).putExtra("app_name", name).putExtra("pkg_name", pkg);
		return Robolectric.buildActivity(MenuDialog.class, intent).setup().get();
	}

	/**
	 * The position is passed as both position and id.
	 */
	private static void click(MenuDialog menu, int position) {
		((GridView) menu.findViewById(R.id.menu_gridview)).performItemClick(null, position, position);
	}

	/**
	 * Reads each label from a freshly built item view, in adapter order.
	 */
	private static String[] labels(MenuDialog menu) {
		GridView grid = (GridView) menu.findViewById(R.id.menu_gridview);
		String[] labels = new String[grid.getAdapter().getCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.label)).getText().toString();
		}
		return labels;
	}

	@Test
	public void installedAppsGetSixActionsTheListsThree() {
		MenuDialog menu = open(1, "Notes", "com.example.notes");
		assertEquals("Notes", ((TextView) menu.findViewById(R.id.menu_txt01)).getText().toString());
		assertArrayEquals(new String[] { "Store page", "Copy store URL", "Uninstall", "Launch", "App details", "Back up APK" }, labels(menu));
		assertArrayEquals(new String[] { "Store page", "Copy store URL", "Delete" }, labels(open(2, "Notes", "com.example.notes")));
	}

	@Test
	public void storePageAndCopyUseTheStoreUrl() {
		// Position 0 views the store URL made from pkg_name and closes the dialog.
		MenuDialog menu = open(3, "Notes", "com.example.notes");
		click(menu, 0);
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.notes"), store.getData());
		assertTrue(menu.isFinishing());

		menu = open(2, "Notes", "com.example.notes");
		// Position 1 copies that same URL and shows it in a toast after "Copied : ".
		click(menu, 1);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://play.google.com/store/apps/details?id=com.example.notes", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied : https://play.google.com/store/apps/details?id=com.example.notes", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installedAppCanBeUninstalledLaunchedAndShownInSettings() throws Exception {
		install("com.example.notes", "Notes", 0, 1);
		addLauncher("com.example.notes");
		MenuDialog menu = open(1, "Notes", "com.example.notes");
		// Position 2 on an installed app starts a package uninstall and also returns RESULT_OK.
		click(menu, 2);
		Intent uninstall = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.notes", uninstall.getDataString());
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());

		menu = open(1, "Notes", "com.example.notes");
		click(menu, 3);
		assertEquals("com.example.notes", shadowOf(menu).getNextStartedActivity().getComponent().getPackageName());

		menu = open(1, "Notes", "com.example.notes");
		click(menu, 4);
		Intent details = shadowOf(menu).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.notes", details.getDataString());

		// Widget is neither installed nor has a launcher, so Launch only shows a toast.
		menu = open(1, "Widget", "com.example.widget");
		click(menu, 3);
		assertEquals("This app cannot be launched", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesTheRowOfItsCallersTable() {
		MyAppsDB db = MyAppsDB.getInstance(app);
		// Arguments are the name, the package, a value, then year, month, day, hour, minute and
		// second.
		db.insert_uninstall("Notes", "com.example.notes", "1", 2024, 0, 1, 0, 0, 0);
		db.insert_bookmark("Notes", "com.example.notes", "", 2024, 0, 1, 0, 0, 0);

		// With handle 2, Delete removes the row from the uninstall table only; the bookmark for
		// the same package stays.
		click(open(2, "Notes", "com.example.notes"), 2);
		assertEquals(0, rows("uninstall"));
		assertEquals(1, rows("bookmark"));
		MenuDialog menu = open(3, "Notes", "com.example.notes");
		click(menu, 2);
		assertEquals(0, rows("bookmark"));
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
	}

	@Test
	public void backupCopiesTheApkToTheFolder() throws Exception {
		// install() writes the package name as the APK's bytes, and the backup is expected as
		// "<label>.apk" with identical bytes.
		File apk = new File(install("com.example.notes", "Notes", 0, 1).publicSourceDir);
		File folder = folder("MyApps");
		MenuDialog menu = open(1, "Notes", "com.example.notes");
		click(menu, 5);
		assertEquals("APK backed up", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(folder, "Notes.apk").toPath()));
		// A folder two levels deep is expected to be created by the backup.
		folder = folder("Backups/Apks");
		click(open(1, "Notes", "com.example.notes"), 5);
		assertTrue(new File(folder, "Notes.apk").exists());

		// A package that is not installed makes the backup fail with a toast.
		click(open(1, "Gone", "com.example.gone"), 5);
		assertEquals("APK backup failed", ShadowToast.getTextOfLatestToast());

		// With storage removed, a toast appears and the dialog stays open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu = open(1, "Notes", "com.example.notes");
		click(menu, 5);
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
	}
}
