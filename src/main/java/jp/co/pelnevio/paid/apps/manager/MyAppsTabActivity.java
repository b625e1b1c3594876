/*
 * On first launch, which is when the "Launched" flag in the private "myapps" preferences is false,
 * a background thread runs run(), which copies the label and package name of each non-system
 * installed app into the "pakage" table in one transaction and then sets the flag. onCreate also
 * picks a default storage path once and builds the three tab fragments. onStart then wraps those
 * fragments in a pager adapter, opens the tab named by the "view" setting and applies the colours
 * of the "color" setting. onCreate must fill mList_Fragments before onStart indexes it.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class MyAppsTabActivity extends FragmentActivity implements MyAppsInterface, Runnable, OnPageChangeListener {

	private SharedPreferences mSP;

	private LinearLayout mLinearLayout = null;
	private ViewPager mViewPager = null;
	private PagerTabStrip mPagerTabStrip = null;

	private MyAppsPagerAdapter mPagerAdapter;
	private List<Fragment> mList_Fragments;

	/** 独自のシェアードプリファレンス */
	private Editor mEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabhost);

		SharedPreferences prefs = getSharedPreferences("myapps", MODE_PRIVATE);
		boolean launched = prefs.getBoolean("Launched", false);

		// The scan runs alongside the UI. The flag is written only after every insert has
		// returned, so a scan that throws is tried again on the next launch.
		if (!launched) {
			Thread thread = new Thread(this);
			thread.start();
		}

		mSP = PreferenceManager.getDefaultSharedPreferences(this);

		String storageDirectory = Environment.getExternalStorageDirectory().toString();
		String file_path = mSP.getString("path", null);
		// The path is chosen only while no "path" setting exists, and it is stored relative to the
		// external storage root. For example, if "<root>/external_sd" exists, "external_sd/MyApps"
		// is saved and later launches reuse it.
		if (file_path == null) {
			File check_dir01 = new File(storageDirectory + "/" + "external_sd");
			File check_dir02 = new File(storageDirectory + "/" + "ext_sd");
			if (check_dir01.exists()) {
				file_path = "external_sd/MyApps";
			}
			else if (check_dir02.exists()) {
				file_path = "ext_sd/MyApps";
			}
			else {
				file_path = "MyApps";
			}

			// --- エディタを生成して、設定値を保存する
			Editor ed = mSP.edit();
			ed.putString("path", file_path);
			ed.commit();
		}

		mLinearLayout = (LinearLayout)findViewById(R.id.linearLayout1);

		mPagerTabStrip = (PagerTabStrip)findViewById(R.id.pager_tab_strip);
		mPagerTabStrip.setDrawFullUnderline(true);

		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);
		// With three pages, a limit of 2 on each side of the current page keeps all three
		// fragments alive whichever tab is shown.
		mViewPager.setOffscreenPageLimit(2);

		mList_Fragments = new Vector<Fragment>();

		mList_Fragments.add(Fragment.instantiate(this, Tab1FragmentInstalled.class.getName()));
		mList_Fragments.add(Fragment.instantiate(this, Tab2FragmentUninstalled.class.getName()));
		mList_Fragments.add(Fragment.instantiate(this, Tab3FragmentBookmark.class.getName()));
	}

	@Override
	public void onStart() {
		super.onStart();

		// The array is sized from the list but slots 0 to 2 are written directly, so this needs
		// exactly three fragments in the order added in onCreate.
		String[] pageTitle = new String[mList_Fragments.size()];
		pageTitle[0] = getString(R.string.tab01);
		pageTitle[1] = getString(R.string.tab02);
		pageTitle[2] = getString(R.string.tab03);

		// A new adapter is built on every onStart, so the pager is rebound each time the activity
		// becomes visible.
		mPagerAdapter = new MyAppsPagerAdapter(super.getSupportFragmentManager(), mList_Fragments, pageTitle);
		mViewPager.setAdapter(mPagerAdapter);

		// With no setting the value is "install", which gives tab 0. An unrecognised value leaves
		// the pager on whatever item the adapter starts with.
		String start_tab = mSP.getString("view", "install");
		if (start_tab.equals("install")) {
			mViewPager.setCurrentItem(0, false);
		}
		else if (start_tab.equals("uninstall")) {
			mViewPager.setCurrentItem(1, false);
		}
		else if (start_tab.equals("bookmark")) {
			mViewPager.setCurrentItem(2, false);
		}

		// The default is "autumn". A value matching none of the three names leaves the layout and
		// tab strip colours unchanged.
		String themes = mSP.getString("color", "autumn");
		if (themes.equals("autumn")) {
			mLinearLayout.setBackgroundColor(AUTUMN_BACKGROUND);
			mPagerTabStrip.setTextColor(AUTUMN_HEADER_TEXT);
			mPagerTabStrip.setTabIndicatorColor(AUTUMN_HEADER_BACK);
			mPagerTabStrip.setBackgroundColor(AUTUMN_HEADER_BACK);
		}
		else if (themes.equals("spring")) {
			mLinearLayout.setBackgroundColor(SPRING_BACKGROUND);
			mPagerTabStrip.setTextColor(SPRING_HEADER_TEXT);
			mPagerTabStrip.setTabIndicatorColor(SPRING_HEADER_BACK);
			mPagerTabStrip.setBackgroundColor(SPRING_HEADER_BACK);
		}
		else if (themes.equals("monochrome")) {
			mLinearLayout.setBackgroundColor(MONOCHROME_BACKGROUND);
			mPagerTabStrip.setTextColor(Color.WHITE);
			mPagerTabStrip.setTabIndicatorColor(Color.WHITE);
			mPagerTabStrip.setBackgroundColor(MONOCHROME_BACKGROUND);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	public void run() {

		// All inserts share one transaction, so they are written together.
		MyAppsDB mDb = MyAppsDB.getInstance(this);
		SQLiteDatabase objDb = mDb.getWritableDatabase();
		objDb.beginTransaction();
		try {
			PackageManager manager = getPackageManager();
			List<ApplicationInfo> apps = manager.getInstalledApplications(0);
			for( int i=0; i<apps.size(); i++ ) {
				ApplicationInfo info = apps.get( i );
				// An app is stored only if FLAG_SYSTEM is clear in its flags, so preinstalled
				// system packages are skipped.
				if( ( info.flags & ApplicationInfo.FLAG_SYSTEM ) != ApplicationInfo.FLAG_SYSTEM ) {
					ContentValues values = new ContentValues();
					values.put("app_name",  info.loadLabel(manager).toString());
					values.put("pkg_name",  info.packageName);
					objDb.insert("pakage", null, values);
				}
			}
			objDb.setTransactionSuccessful();

			SharedPreferences sharedPreferences = getSharedPreferences("myapps", MODE_PRIVATE);
			mEditor = sharedPreferences.edit();
			mEditor.putBoolean("Launched", true);
			mEditor.commit();
		}
		finally {
			// endTransaction commits only if setTransactionSuccessful was reached. If a load or
			// insert throws, everything is rolled back.
			objDb.endTransaction();
		}
	}
}
