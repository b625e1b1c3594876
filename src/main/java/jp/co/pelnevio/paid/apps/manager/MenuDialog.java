/*
 * Shows a themed grid of actions for one app, identified by package name, runs the picked action
 * and then closes. onStart reads the theme and the handle, app_name and pkg_name extras, then
 * builds the item list. Handle 1 gets six items; any other value gets only the first three.
 * onItemClick maps the grid position to an action, so the list order in onStart and the position
 * checks must stay in step. The caller receives RESULT_OK only after the delete item is chosen.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

public class MenuDialog extends Activity implements AdapterView.OnItemClickListener, MyAppsInterface {

	// 共有
	private SharedPreferences mSP;

	// 画面
	private LinearLayout mLinearLayout;
	private TextView mTxt01;

	// Object
	private ArrayList<HashMap<String, Object>> mArray01;
	/**
	 * Used only by the delete item, to remove the uninstall or bookmark row for mPkg_name.
	 */
	private MyAppsDB mDB;

	// String
	private String mApp_name;
	private String mPkg_name;

	// int
	private int mHandle = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_grid);
		// Cancelled is the default result, so backing out or choosing any item other than delete
		// reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		// 背景色
		mLinearLayout = (LinearLayout) findViewById(R.id.menu_lay01);
		mTxt01 = (TextView) findViewById(R.id.menu_txt01);

		// DB
		mDB = MyAppsDB.getInstance(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 背景色
		mSP = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing theme falls back to autumn; a stored value other than the three names keeps
		// the layout's own colors.
		String themes = mSP.getString("color", "autumn");

		if (themes.equals("autumn")) {
			mLinearLayout.setBackgroundColor(AUTUMN_MENU_BACK);
			mTxt01.setBackgroundColor(AUTUMN_MENU_TITLE_BACK);
			mTxt01.setTextColor(AUTUMN_HEADER_TEXT);
		} else if (themes.equals("spring")) {
			mLinearLayout.setBackgroundColor(SPRING_MENU_BACK);
			mTxt01.setBackgroundColor(SPRING_MENU_TITLE_BACK);
			mTxt01.setTextColor(SPRING_HEADER_TEXT);
		} else if (themes.equals("monochrome")) {
			mLinearLayout.setBackgroundColor(MONOCHROME_MENU_BACK);
			mTxt01.setBackgroundColor(MONOCHROME_MENU_TITLE_BACK);
			mTxt01.setTextColor(MONOCHROME_HEADER_TEXT);
		}

		// インテントからデータ取得
		Intent intent = getIntent();
		// Handle 1 adds the launch, settings and backup items and makes delete uninstall the app;
		// handles 2 and 3 make delete remove the uninstall or bookmark row. A missing extra gives
		// 0, which shows three items and makes delete remove nothing.
		mHandle = intent.getIntExtra("handle", 0);
		mApp_name = intent.getStringExtra("app_name");
		mPkg_name = intent.getStringExtra("pkg_name");
		mTxt01.setText(mApp_name);

		// Menu配列
		mArray01 = new ArrayList<HashMap<String, Object>>();

		// GooglePlay
		HashMap<String, Object> _map01 = new HashMap<String, Object>();
		_map01.put("icon", getResources().getDrawable(R.drawable.play_store_96));
		_map01.put("label", getString(R.string.d_menu01));
		mArray01.add(_map01);

		// クリップボード
		HashMap<String, Object> _map02 = new HashMap<String, Object>();
		_map02.put("icon", getResources().getDrawable(R.drawable.ic_menu_copy));
		_map02.put("label", getString(R.string.d_menu05));
		mArray01.add(_map02);

		// アンストリスナー
		HashMap<String, Object> _map03 = new HashMap<String, Object>();
		_map03.put("icon", getResources().getDrawable(R.drawable.ic_menu_delete));
		// The label depends on the handle because position 2 either uninstalls the app or deletes
		// a stored record.
		if (mHandle == 1) {
			_map03.put("label", getString(R.string.d_menu06));
		} else {
			_map03.put("label", getString(R.string.d_menu07));
		}
		mArray01.add(_map03);

		// 起動ボタン
		HashMap<String, Object> _map04 = new HashMap<String, Object>();
		// Items 3 to 5 are added only for handle 1, so with any other handle the grid holds
		// positions 0 to 2 and the later branches in onItemClick cannot be reached.
		if (mHandle == 1) {
			_map04.put("icon", getResources().getDrawable(R.drawable.ic_menu_play_clip));
			_map04.put("label", getString(R.string.d_menu09));
			mArray01.add(_map04);
		}

		// システム設定
		HashMap<String, Object> _map05 = new HashMap<String, Object>();
		if (mHandle == 1) {
			_map05.put("icon", getResources().getDrawable(R.drawable.ic_menu_preferences));
			_map05.put("label", getString(R.string.d_menu08));
			mArray01.add(_map05);
		}

		// バックアップ
		HashMap<String, Object> _map06 = new HashMap<String, Object>();
		if (mHandle == 1) {
			_map06.put("icon", getResources().getDrawable(R.drawable.ic_menu_archive));
			_map06.put("label", getString(R.string.d_menu10));
			mArray01.add(_map06);
		}

		// Grid
		GridView gridview = (GridView) findViewById(R.id.menu_gridview);
		// The theme string goes to the adapter so each inflated cell gets the matching text color.
		gridview.setAdapter(new MyAdapter(mArray01, this, themes));

		// イベント
		gridview.setOnItemClickListener(this);

	}

	// Grid ItemClick
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent intent = null;

		// 0 GooglePlayBootStrap
		if (position == 0) {
			// The link is the store_url resource followed by the package name; the clipboard item
			// copies the same text.
			Uri uri = Uri.parse(getString(R.string.store_url) + mPkg_name);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);

			// 1 クリップボード
		} else if (position == 1) {
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cm.setText(getString(R.string.store_url) + mPkg_name);
			Toast.makeText(this, getString(R.string.toast03) + " : " + getString(R.string.store_url) + mPkg_name,
					Toast.LENGTH_SHORT).show();

			// 2 ①MainTabカレントがMainタブ アプリを削除 ②BookMarkTabからブックマーク削除 ③Remoteタブからデータ削除
		} else if (position == 2) {

			// アプリ削除インテント
			if (mHandle == 1) {
				Uri packageURI = Uri.fromParts("package", mPkg_name, null);
				intent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(intent);

				// RemoteGrid
			} else if (mHandle == 2) {
				mDB.delete_uninstall(mPkg_name);

				// BookMarkGrid
			} else if (mHandle == 3) {
				mDB.delete_bookmark(mPkg_name);
			}

			// 戻り値をセットして呼び元に返す
			Intent return_intent = new Intent();
			// RESULT_OK is set for every handle, including handle 1, where the uninstall screen
			// has only been opened.
			setResult(RESULT_OK, return_intent);

		} else if (position == 3) {
			// どのActivityでも起動
			if (mHandle == 1) {
				try {
					// getLaunchIntentForPackage gives null for a package with no launcher
					// activity; startActivity then throws and the toast is shown instead.
					startActivity(getPackageManager().getLaunchIntentForPackage(mPkg_name));
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.toast02), Toast.LENGTH_SHORT).show();
				}
			}
		} else if (position == 4) {
			// ドロイド君の設定画面を起動
			if (mHandle == 1) {
				intent = new Intent();
				int apiLevel = Build.VERSION.SDK_INT;

				// Android 2.3 and later have a settings action for app details; earlier levels
				// open the settings app's details screen by class name.
				if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {// 2.3以上

					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", mPkg_name, null);
					intent.setData(uri);

				} else {

					final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
					final String APP_PKG_NAME_22 = "pkg";
					final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
					final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
					// Froyo (API 8) reads the package from the "pkg" extra; earlier levels, such
					// as API 7, read the longer key.
					final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
					intent.putExtra(appPkgName, mPkg_name);

				}
				startActivity(intent);
			}

			// バックアップ
		} else if (position == 5) {

			// This early return skips finish(), so the menu stays open when no external storage is
			// mounted.
			if (MyAppsPref.isMounted() == false) {
				Toast.makeText(this, getString(R.string.sdcard_notfound), Toast.LENGTH_SHORT).show();
				return;
			}

			// The backup folder is the stored path preference under the external storage root,
			// created with any missing parents on first use.
			String dir_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
					+ mSP.getString("path", null);
			File f = new File(dir_path);
			if (f.exists() == false) {
				// mkdirs also makes missing parent folders of a nested path.
				f.mkdirs();
			}

			try {
				
				PackageManager manager = getPackageManager();
				ApplicationInfo app = manager.getApplicationInfo(mPkg_name, 0);
				// publicSourceDir is the path of the installed APK, which is copied byte for byte.
				String appPath = app.publicSourceDir;
				// The app name becomes the file name, so a second backup of the same app
				// overwrites the first.
				String fileName = mApp_name + ".apk";
			
				// 読み取り
				FileInputStream fis = new FileInputStream(appPath);
				FileChannel channelFrom = fis.getChannel();

				// 書き込み
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(dir_path + "/" + fileName);
				} catch (IOException e) {
					// The input opened above is closed before the failure reaches the outer catch.
					fis.close();
					throw e;
				}
				FileChannel channelTo = fos.getChannel();

				// A single transferTo call copies the full channel size from offset 0 into the new
				// file.
				try {
					// バックアップ処理
					channelFrom.transferTo(0, channelFrom.size(), channelTo);
					Toast.makeText(this, getString(R.string.backup_success), Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					Toast.makeText(this, getString(R.string.backup_failure), Toast.LENGTH_SHORT).show();
				} finally {
					fis.close();
					channelFrom.close();
					fos.close();
					channelTo.close();
				}
			} catch (Exception e) {
				// Reached when the package is not found or either file cannot be opened; it shows
				// the same failure toast as a failed copy.
				Toast.makeText(this, getString(R.string.backup_failure), Toast.LENGTH_SHORT).show();
			}
		}

		// Every path except the no-storage return closes the menu, so each click runs at most one
		// action.
		finish();

	}

	// DialogGrid用 BaseAdapter
	public class MyAdapter extends BaseAdapter implements MyAppsInterface {

		// Object
		private ArrayList<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		// String
		private String mThemes;

		// コンストラクタ
		public MyAdapter(ArrayList<HashMap<String, Object>> listData, Context cc, String themes) {
			mData = listData;
			mInflater = LayoutInflater.from(cc);
			// The theme is fixed for the adapter's life, so the text color is set only when a cell
			// is first inflated, not when it is reused.
			mThemes = themes;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.menu_item, null);
				holder = new ViewHolder();

				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.label = (TextView) convertView.findViewById(R.id.label);

				if (mThemes.equals("autumn")) {
					holder.label.setTextColor(AUTUMN_MENU_TEXT);
				} else if (mThemes.equals("spring")) {
					holder.label.setTextColor(SPRING_MENU_TEXT);
				} else if (mThemes.equals("monochrome")) {
					holder.label.setTextColor(MONOCHROME_MENU_TEXT);
				}

				convertView.setTag(holder);
			} else {
				// A recycled cell already has its views and text color; only its icon and label
				// are replaced below.
				holder = (ViewHolder) convertView.getTag();
			}

			// Each map holds a Drawable under "icon" and a String under "label", as built in
			// onStart.
			holder.icon.setImageDrawable((Drawable) mData.get(position).get("icon"));
			holder.label.setText((String) mData.get(position).get("label"));
			return convertView;
		}
	}

	// ViewHolder
	static class ViewHolder {
		ImageView icon;
		TextView label;
	}
}
