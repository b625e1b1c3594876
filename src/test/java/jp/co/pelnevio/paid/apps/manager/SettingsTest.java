/*
 * Drives the settings activity by tapping rows of its preference list by position. It covers
 * export and import of the history and bookmark tables, the APK backup dialog, the notification
 * setting, the summaries that follow chosen values, and what happens with no storage mounted.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	/**
	 * Row positions in the settings list.
	 */
	private static final int ICON = 2, EXPORT = 4, IMPORT = 5, BACKUP = 6;

	private MyAppsPref settings;

	/**
	 * The activity is built on the first click only, so a test's setup such as folder() must come
	 * before it. The main looper is idled after building and after each click so posted work has
	 * run.
	 */
	private void click(int position) {
		if (settings == null) {
			settings = Robolectric.buildActivity(MyAppsPref.class).setup().get();
			idle();
		}
		ListView list = settings.getListView();
		list.performItemClick(null, position, position);
		idle();
	}

	/**
	 * Depth-first search that returns the first ListView found in a view tree, such as the list
	 * inside the backup dialog.
	 */
	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	@Test
	public void exportThenImportRestoresHistoryAndBookmarks() {
		File folder = folder("MyApps");
		MyAppsDB db = MyAppsDB.getInstance(app);
		db.insert_uninstall("Notes", "com.example.notes", "1", 2024, 0, 5, 9, 7, 30);
		// Arguments after the URL are year, month, day, hour, minute and second, so the last is 5.
		db.insert_bookmark("Chess", "com.example.chess", "https://x", 2024, 1, 2, 3, 4, 5);

		click(EXPORT);
		confirm();
		assertEquals("Exported", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(folder, "Export.db").exists());

		db.delete_uninstall_all();
		db.delete_bookmark_all();
		// A bookmark added after the export must be gone after import, so import replaces the
		// tables rather than merging.
		db.insert_bookmark("Other", "com.example.other", "", 2025, 0, 1, 0, 0, 0);
		click(IMPORT);
		confirm();
		assertEquals("Imported", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows("uninstall"));
		assertEquals(1, db.select_uninstall("com.example.notes").getCount());
		assertEquals(1, rows("bookmark"));
		Cursor c = db.select_bookmark(1);
		c.moveToFirst();
		// Columns 1, 3 and 9 hold the name, the URL and the seconds saved with the bookmark.
		assertEquals("Chess https://x 5", c.getString(1) + " " + c.getString(3) + " " + c.getInt(9));
		c.close();
	}

	@Test
	public void exportMakesANestedFolder() {
		File folder = folder("Backups/MyApps");
		click(EXPORT);
		confirm();
		assertEquals("Exported", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(folder, "Export.db").exists());
	}

	@Test
	public void importWithoutAnExportSaysSo() {
		// The folder is set, but no Export.db exists there.
		folder("MyApps");
		click(IMPORT);
		assertEquals("No export file in the folder", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupListInstallsAndDeletesAfterAsking() throws Exception {
		File folder = folder("MyApps");
		folder.mkdirs();
		click(BACKUP);
		assertEquals("No APK backups in the folder", ShadowToast.getTextOfLatestToast());

		new File(folder, "Chess.apk").createNewFile();
		new File(folder, "Notes.apk").createNewFile();
		// The text file is not listed, so the dialog shows two rows, one for each .apk file.
		new File(folder, "notes.txt").createNewFile();
		click(BACKUP);
		AlertDialog backups = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = listIn(backups.getWindow().getDecorView());
		assertEquals(2, list.getAdapter().getCount());

		// The order of the rows is not assumed; the first row's name is read from the adapter.
		String first = (String) list.getAdapter().getItem(0);
		list.performItemClick(null, 0, 0);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(folder, first).getAbsolutePath(), install.getData().getPath());

		// A long tap asks first and deletes only after confirmation; deleting the last backup
		// closes the dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		assertFalse(new File(folder, first).exists());
		assertEquals(1, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		assertFalse(backups.isShowing());
	}

	@Test
	public void iconSettingPostsAndRemovesTheNotification() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each click toggles "icon"; on, it posts notification 1, and off, it removes it.
		click(ICON);
		assertTrue(prefs().getBoolean("icon", false));
		assertEquals("Apps Manager", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
		click(ICON);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void summariesFollowTheChosenValues() {
		folder("MyApps");
		click(ICON);
		Preference color = settings.findPreference("color");
		Preference view = settings.findPreference("view");
		Preference path = settings.findPreference("path");
		// "Autumn" is the summary before any change; the change listener accepts the new value and
		// updates the summary to match.
		assertEquals("Autumn", color.getSummary());
		assertTrue(color.getOnPreferenceChangeListener().onPreferenceChange(color, "spring"));
		assertEquals("Spring", color.getSummary());
		view.getOnPreferenceChangeListener().onPreferenceChange(view, "bookmark");
		assertEquals("Bookmarks", view.getSummary());
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The path summary is the external storage directory, then "/" and the folder setting.
		assertEquals(storage + "/MyApps", path.getSummary());
		path.getOnPreferenceChangeListener().onPreferenceChange(path, "Apks");
		assertEquals(storage + "/Apks", path.getSummary());
	}

	@Test
	public void unmountedStorageStopsExportImportAndBackups() {
		// folder() is never called here, so storage keeps its default state, which the last line
		// checks is MEDIA_REMOVED.
		for (int position : new int[] { EXPORT, IMPORT, BACKUP }) {
			click(position);
			assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Environment.MEDIA_REMOVED, Environment.getExternalStorageState());
	}
}
