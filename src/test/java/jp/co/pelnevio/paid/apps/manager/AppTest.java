package jp.co.pelnevio.paid.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the tests share: a fresh database each test, apps on the device, and the store's pages
 * served from the test data under web/ (host, path, then "_" and the query), so no test leaves this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected PackageManager pm;

	@Before
	public void freshApp() throws Exception {
		// Clears MyAppsDB's static mDB field before each test, so a database object from an
		// earlier test's application does not carry over.
		Field db = MyAppsDB.class.getDeclaredField("mDB");
		db.setAccessible(true);
		db.set(null, null);
		app = RuntimeEnvironment.getApplication();
		pm = app.getPackageManager();
		// Gives this app's own package an icon, so icon lookups for it find one; installed example
		// apps get red instead.
		shadowOf(pm).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.BLUE));
		try {
			// URL accepts a stream handler factory only once per JVM and throws an Error on a
			// second call, caught below, so later tests keep the first factory. Only https is
			// redirected; returning null leaves other protocols to the defaults.
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) {
					return new URLConnection(url) {
						@Override
						public void connect() {
						}

						@Override
						public InputStream getInputStream() throws IOException {
							String name = "/web/" + url.getHost() + url.getPath() + (url.getQuery() == null ? "" : "_" + url.getQuery());
							InputStream in = AppTest.class.getResourceAsStream(name);
							// A page missing from the test data reads as a failed download, not as
							// an empty page.
							if (in == null) {
								throw new FileNotFoundException(url.toString());
							}
							return in;
						}

						@Override
						public Object getContent() throws IOException {
							// Code that reads the content gets the same stream as getInputStream.
							return getInputStream();
						}
					};
				}
			} : null);
		} catch (Error alreadySet) {
			// one factory serves the whole run
		}
	}

	/** Installs a user app (or, with FLAG_SYSTEM, a system one) whose APK was last changed at the given second. */
	protected ApplicationInfo install(String pkg, String label, int flags, long modified) throws IOException {
		File apk = new File(app.getCacheDir(), pkg + ".apk");
		// The APK holds just the package name's bytes, enough for a backup copy to be compared
		// byte for byte.
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(pkg.getBytes());
		}
		// modified is in seconds and setLastModified takes milliseconds: 1000 becomes 1,000,000.
		apk.setLastModified(modified * 1000);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(pm).installPackage(info);
		shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(Color.RED));
		return info.applicationInfo;
	}

	/**
	 * Packages installed without this have no MAIN/LAUNCHER activity, which the tests use for the
	 * cannot-be-launched case.
	 */
	protected void addLauncher(String pkg) {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Mounts external storage and returns the folder that the "path" setting names. */
	protected File folder(String path) {
		// Storage reads as removed until this runs, which
		// unmountedStorageStopsExportImportAndBackups relies on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// commit, not apply, so the setting is written before the code under test reads it.
		prefs().edit().putString("path", path).commit();
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	protected long rows(String table) {
		return DatabaseUtils.queryNumEntries(MyAppsDB.getInstance(app).getReadableDatabase(), table);
	}

	/** The app names in a list's order. */
	protected static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a map keyed by column name.
			names.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("app_name")).append(' ');
		}
		return names.toString().trim();
	}

	/** Chooses each order of a list tab's sort dialog in turn, checking the saved key and the list's order. */
	protected void checkSortDialog(Activity activity, ListView list, String key, String... orders) {
		for (int choice = 0; choice < orders.length; choice++) {
			// Item 1 of a list tab's menu opens the sort dialog; choice n is saved as n + 1, so
			// the first order saves 1.
			select(activity, 1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			assertEquals(choice + 1, prefs().getInt(key, 0));
			assertEquals(orders[choice], names(list));
		}
	}

	/** Taps a list row and chooses Delete in the menu dialog that opens, whose result goes back to the tab; returns the tap's intent. */
	protected static Intent deleteThroughMenu(Activity activity, ListView list, int position) {
		// A tap does not delete directly: it starts MenuDialog for a result. Position 2 is Delete
		// in the three-action menu of list rows.
		list.performItemClick(null, position, position);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		MenuDialog menu = Robolectric.buildActivity(MenuDialog.class, request).setup().get();
		((GridView) menu.findViewById(R.id.menu_gridview)).performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		// Robolectric does not deliver the result on its own; receiveResult hands it to the tab's
		// onActivityResult.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		return request;
	}

	/** Presses the positive button of the dialog shown last. */
	protected static void confirm() {
		// Idles afterwards so work the button posts to the main looper runs before the caller's
		// assertions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work on other threads (a first launch's scan, icon and page loads). */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 polls at 10 ms, about five seconds; each idles the main looper so results
		// posted from background threads arrive. Fails the test if still not done.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The options menu as the activity builds it for the page shown. */
	protected static Menu menu(Activity activity) {
		// The PopupMenu only supplies an empty Menu to fill and is never shown.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		// Create then prepare, as the framework does, so items hidden for the current page get
		// their visibility.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	protected static void select(Activity activity, int itemId) {
		// The menu is rebuilt for the page shown each time, so ids resolve against what that page
		// offers.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(itemId));
		idle();
	}
}
