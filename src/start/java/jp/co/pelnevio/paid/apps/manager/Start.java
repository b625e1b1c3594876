/*
 * Runs the app end to end on a device that Robolectric simulates, started from main through
 * JUnitCore. It installs three user apps with plain coloured icons and opens the launcher activity
 * that the package's launch intent names. It then drives the main looper until background work has
 * finished, and prints the tabs, the grid items and the rows of the package table.
 */
package jp.co.pelnevio.paid.apps.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine, where Robolectric stands in for the Android device: it gives the
 * device a few user apps, opens the launcher activity that the app's manifest names, as a phone's
 * launcher would, and prints what the tab screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Package name and label pairs; entry i is drawn with ICON_COLORS[i], so both arrays must keep
	 * the same length.
	 */
	private static final String[][] APPS = {
		{ "com.example.notes", "Notes" }, { "com.example.weather", "Weather" }, { "com.example.chess", "Chess" } };
	private static final int[] ICON_COLORS = { Color.YELLOW, Color.CYAN, Color.DKGRAY };

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager manager = context.getPackageManager();
		// The device draws each app's icon: this app's from its manifest, the others' in a colour each.
		shadowOf(manager).setApplicationIcon(context.getPackageName(),
				context.getResources().getDrawable(context.getApplicationInfo().icon));
		// Only the package is registered, not an APK file, so nothing in the app can read bytes
		// from sourceDir.
		for (int i = 0; i < APPS.length; i++) {
			String[] app = APPS[i];
			shadowOf(manager).setApplicationIcon(app[0], new ColorDrawable(ICON_COLORS[i]));
			PackageInfo info = new PackageInfo();
			info.packageName = app[0];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = app[0];
			info.applicationInfo.nonLocalizedLabel = app[1];
			info.applicationInfo.sourceDir = "/data/app/" + app[0] + "/base.apk";
			info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
			shadowOf(manager).installPackage(info);
		}

		// Relies on the manifest declaring a launcher activity for this package; asSubclass below
		// throws if the named class is not an Activity.
		Intent launch = manager.getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible, so the views
		// looked up below already exist.
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();

		// The first launch fills the package table, and the grid loads its icons, on threads of their own.
		SharedPreferences flags = context.getSharedPreferences("myapps", Context.MODE_PRIVATE);
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// Polls at most 1000 times at 10 ms each, idling the main looper so results posted from
		// other threads are applied. It stops once the "Launched" flag is saved and every grid
		// child has an icon. If time runs out it does not fail, and whatever state was reached is
		// printed.
		for (int i = 0; i < 1000 && !(flags.getBoolean("Launched", false) && iconsShown(grid)); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		System.out.println("Screen: " + main.getSimpleName());
		// The page at getCurrentItem() is marked "(shown)".
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("Tab " + (i + 1) + ": " + pager.getAdapter().getPageTitle(i)
					+ (i == pager.getCurrentItem() ? " (shown)" : ""));
		}
		System.out.println("Grid, " + grid.getNumColumns() + " columns:");
		// getChildCount() counts only the item views laid out, which can be fewer than the
		// adapter's items.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			Drawable icon = ((ImageView) item.findViewById(R.id.icon)).getDrawable();
			System.out.println("  " + ((TextView) item.findViewById(R.id.label)).getText()
					+ (icon == null ? " (no icon)" : " (icon " + icon.getClass().getSimpleName() + ")"));
		}
		System.out.println("Package table:");
		// Reads the two name columns straight from the package table, in the table's stored order.
		Cursor c = MyAppsDB.getInstance(context).getReadableDatabase().rawQuery("select app_name, pkg_name from pakage", null);
		while (c.moveToNext()) {
			System.out.println("  " + c.getString(0) + " | " + c.getString(1));
		}
		c.close();
	}

	/**
	 * An empty grid counts as not shown, so the wait goes on until at least one item view exists
	 * and each one has a drawable.
	 */
	private static boolean iconsShown(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.icon)).getDrawable() == null) {
				return false;
			}
		}
		return grid.getChildCount() > 0;
	}
}
