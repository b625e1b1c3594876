/*
 * Shows the device's non-system apps as a grid of icons and labels, sorted and styled from shared
 * preferences. setGridView rebuilds the whole list from the package manager. It sorts the list by
 * the saved "sort1" order, applies the "color" theme and "grid" column count, and hands the list
 * to the inner adapter. It runs when the view is created and again after any setting changes. Menu
 * actions write grid and sort choices to preferences before rebuilding, a tap opens MenuDialog for
 * that app and rebuilds when it returns RESULT_OK, and a long press launches the app.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Acts as its own grid click and long-click listener; the color-hint and text-color constants come
 * from MyAppsInterface.
 */
public class Tab1FragmentInstalled extends Fragment implements MyAppsInterface, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  private GridView mGridView;
  private MyAdapter mMyAdapter;
  private SharedPreferences mSP;
  /**
   * The same list object is passed to MyAdapter, so a click position indexes exactly the row the
   * grid shows; it is replaced, not cleared, on each rebuild.
   */
  private ArrayList<HashMap<String, Object>> mArray01;
  private HashMap<String, Object> mHashMap01;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Must be set before onCreateView, because setGridView reads the sort, theme and grid settings
    // from it.
    mSP = PreferenceManager.getDefaultSharedPreferences(getActivity());
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
    super.onCreateView(inflater, container, bundle);
    final View mView = inflater.inflate(R.layout.tab1_grid, container, false);
    mGridView = (GridView) mView.findViewById(R.id.gridview);
    mGridView.setOnItemClickListener(this);
    mGridView.setOnItemLongClickListener(this);
    // Fills the grid at once, so the first frame already has its adapter.
    setGridView();
    return mView;
  }

  public void setGridView() {
    // A fresh list on each call means an old adapter keeps its old list until setAdapter swaps it
    // out below.
    mArray01 = new ArrayList<HashMap<String, Object>>();
    final PackageManager manager = getActivity().getPackageManager();
    final List<ApplicationInfo> appList = manager.getInstalledApplications(0);
    for (int i = 0; i < appList.size(); i++) {
      final ApplicationInfo applicationInfo = appList.get(i);
      // FLAG_SYSTEM is bit 0 (value 1), so system apps are left out and only user apps are listed.
      if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
        final String path = applicationInfo.publicSourceDir;
        final File apk = new File(path);
        // The APK file's modification time in milliseconds serves as the app's date;
        // File.lastModified gives 0 when the file can't be read, so such apps sort as the oldest.
        final long lastModified = apk.lastModified();
        mHashMap01 = new HashMap<String, Object>();
        mHashMap01.put("app_name", applicationInfo.loadLabel(manager));
        mHashMap01.put("pkg_name", applicationInfo.packageName);
        mHashMap01.put("date", lastModified);
        mArray01.add(mHashMap01);
      }
    }
    // Default 2 means newest first when the user has never chosen an order; values outside 1 to 4
    // leave the package manager's order unsorted.
    final int sort = mSP.getInt("sort1", 2);
    if (sort == 1) {
      Collections.sort(mArray01, new Comparator<HashMap<String, Object>>() {
        public int compare(final HashMap<String, Object> hash1, final HashMap<String, Object> hash2) {
          final Long date1 = Long.valueOf(hash1.get("date").toString());
          final Long date2 = Long.valueOf(hash2.get("date").toString());
          // Both dates are cut to whole seconds before they are compared, so dates within the same
          // second compare equal. For example, 10.9 s against 10.1 s gives 0, and 11.1 s against
          // 10.9 s gives 1.
          return (int) (date1 / 1000 - date2 / 1000);
        }
      });
    } else if (sort == 2) {
      Collections.sort(mArray01, new Comparator<HashMap<String, Object>>() {
        public int compare(final HashMap<String, Object> hash1, final HashMap<String, Object> hash2) {
          final Long date1 = Long.valueOf(hash1.get("date").toString());
          final Long date2 = Long.valueOf(hash2.get("date").toString());
          // The same second-level comparison, negated, so later APK times come first.
          return (int) (-(date1 / 1000 - date2 / 1000));
        }
      });
    } else if (sort == 3) {
      Collections.sort(mArray01, new Comparator<HashMap<String, Object>>() {
        public int compare(final HashMap<String, Object> hash1, final HashMap<String, Object> hash2) {
          final String app_name1 = hash1.get("app_name").toString();
          final String app_name2 = hash2.get("app_name").toString();
          // String.compareTo compares UTF-16 code units, so uppercase labels come before lowercase
          // ones, e.g. "Zoo" before "apple".
          return app_name1.compareTo(app_name2);
        }
      });
    } else if (sort == 4) {
      Collections.sort(mArray01, new Comparator<HashMap<String, Object>>() {
        public int compare(final HashMap<String, Object> hash1, final HashMap<String, Object> hash2) {
          final String app_name1 = hash1.get("app_name").toString();
          final String app_name2 = hash2.get("app_name").toString();
          return -app_name1.compareTo(app_name2);
        }
      });
    }
    // Theme and grid default to "autumn" and "four"; an unrecognized value leaves the current
    // cache hint or column count unchanged.
    final String themes = mSP.getString("color", "autumn");
    final String grid = mSP.getString("grid", "four");
    if (themes.equals("autumn")) {
      mGridView.setCacheColorHint(AUTUMN_COLOR_HINT);
    } else if (themes.equals("spring")) {
      mGridView.setCacheColorHint(SPRING_COLOR_HINT);
    } else if (themes.equals("monochrome")) {
      mGridView.setCacheColorHint(MONOCHROME_COLOR_HINT);
    }
    if (grid.equals("four")) {
      mGridView.setNumColumns(4);
    } else if (grid.equals("five")) {
      mGridView.setNumColumns(5);
    }
    // The adapter gets the grid and theme strings rather than reading preferences itself, so they
    // stay fixed until the next setGridView.
    mMyAdapter = new MyAdapter(mArray01, getActivity(), grid, themes);
    mGridView.setAdapter(mMyAdapter);
  }

  /**
   * Binds each app entry to a grid cell, choosing the item layout by column count and the colors
   * by theme.
   */
  public class MyAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mContext = null;
    private String mGrid = null;
    private String mThemes = null;
    private ArrayList<HashMap<String, Object>> mData;
    private PackageManager mManager;

    public MyAdapter(final ArrayList<HashMap<String, Object>> data, final Context context, final String grid, final String themes) {
      mContext = context;
      mData = data;
      mInflater = LayoutInflater.from(context);
      mGrid = grid;
      mThemes = themes;
      mManager = context.getPackageManager();
    }

    public int getCount() {
      return mData.size();
    }

    public Object getItem(final int position) {
      return mData.get(position);
    }

    public long getItemId(final int position) {
      return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        // Only a freshly inflated cell is styled; recycled cells keep the layout and colors set
        // here, which is why setGridView builds a new adapter when grid or theme changes.
        if (mGrid.equals("four")) {
          convertView = mInflater.inflate(R.layout.tab1_grid_item_4, null);
        } else if (mGrid.equals("five")) {
          convertView = mInflater.inflate(R.layout.tab1_grid_item_5, null);
        }
        holder = new ViewHolder();
        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
        holder.label = (TextView) convertView.findViewById(R.id.label);
        if (mThemes.equals("autumn")) {
          holder.icon.setBackgroundResource(R.drawable.corners_aw);
          holder.label.setTextColor(AUTUMN_TEXT_COLOR);
        } else if (mThemes.equals("spring")) {
          holder.icon.setBackgroundResource(R.drawable.corners_ss);
          holder.label.setTextColor(SPRING_TEXT_COLOR);
        } else if (mThemes.equals("monochrome")) {
          holder.icon.setBackgroundDrawable(null);
          holder.label.setTextColor(Color.WHITE);
        }
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      final String pkg_name = (String) mData.get(position).get("pkg_name");
      // The icon view is tagged with the package it is currently bound to, before any lookup or
      // background load for that package begins.
      holder.icon.setTag(pkg_name);
      final Drawable image = ImageCache.get(pkg_name);
      if (image != null) {
        holder.icon.setImageDrawable(image);
      } else {
        // Clears any icon left from a recycled cell so a wrong icon is not shown while the new one
        // loads.
        holder.icon.setImageDrawable(null);
        final ImageGetTask task = new ImageGetTask(holder.icon, mContext, mManager);
        try {
          // If the task executor refuses the job, the icon simply stays empty for this binding; a
          // later getView for the same row tries again.
          task.execute(pkg_name);
        } catch (final RejectedExecutionException e) {
          // ignored
        }
      }
      holder.label.setText((CharSequence) mData.get(position).get("app_name"));
      return convertView;
    }

    private class ViewHolder {
      ImageView icon;
      TextView label;
    }
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Item ids 0, 1, 2 and 8 in group 1 are the ids onOptionsItemSelected checks; 0 and 1 switch
    // the column count, 2 opens the sort dialog, 8 opens settings.
    menu.add(1, 0, 0, getString(R.string.menu01)).setIcon(android.R.drawable.ic_dialog_dialer);
    menu.add(1, 1, 1, getString(R.string.menu02)).setIcon(android.R.drawable.ic_dialog_dialer);
    menu.add(1, 2, 2, getString(R.string.menu03)).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
    menu.add(1, 8, 8, getString(R.string.menu04)).setIcon(android.R.drawable.ic_menu_preferences);
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
    final String grid = mSP.getString("grid", "four");
    if (grid.equals("four")) {
      // With four columns, only the switch to five is shown, and the reverse otherwise; getItem
      // indexes follow the order the items were added.
      menu.getItem(0).setVisible(false);
      menu.getItem(1).setVisible(true);
    } else {
      menu.getItem(0).setVisible(true);
      menu.getItem(1).setVisible(false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    super.onOptionsItemSelected(item);
    // The condition admits only items from this fragment's group or with ids of 8 and up, so other
    // menu items fall through to returning true with no action.
    if ((item.getGroupId() == 1) || (item.getItemId() >= 8)) {
      if (item.getItemId() == 0) {
        final SharedPreferences.Editor edit = mSP.edit();
        edit.putString("grid", "four");
        // The preference is committed before setGridView, which reads it back to pick the column
        // count.
        edit.commit();
        setGridView();
      } else if (item.getItemId() == 1) {
        final SharedPreferences.Editor edit = mSP.edit();
        edit.putString("grid", "five");
        edit.commit();
        setGridView();
      } else if (item.getItemId() == 2) {
        final CharSequence[] items = { getString(R.string.item01_1), getString(R.string.item02_1), getString(R.string.item03),
            getString(R.string.item04) };
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.item_tite01)).setSingleChoiceItems(items,
            mSP.getInt("sort1", 2) - 1, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int item) {
                final SharedPreferences.Editor edit = mSP.edit();
                // Maps the chosen label back to an order 1 to 4 by its position in the items
                // array, then rebuilds and closes the dialog.
                if (items[item].equals(getString(R.string.item01_1))) {
                  edit.putInt("sort1", 1);
                } else if (items[item].equals(getString(R.string.item02_1))) {
                  edit.putInt("sort1", 2);
                } else if (items[item].equals(getString(R.string.item03))) {
                  edit.putInt("sort1", 3);
                } else if (items[item].equals(getString(R.string.item04))) {
                  edit.putInt("sort1", 4);
                }
                edit.commit();
                setGridView();
                dialog.dismiss();
              }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
          }
        }).create().show();
      } else if (item.getItemId() == 8) {
        final Intent i = new Intent(getActivity(), MyAppsPref.class);
        startActivity(i);
      }
    }
    // Returns true for every item, so the selection is always treated as handled here.
    return true;
  }

  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    final Intent i = new Intent(getActivity(), MenuDialog.class);
    i.putExtra("handle", 1);
    i.putExtra("app_name", mArray01.get(position).get("app_name").toString());
    i.putExtra("pkg_name", (String) mArray01.get(position).get("pkg_name"));
    // Request code 1 is what onActivityResult checks to decide whether to rebuild the grid.
    startActivityForResult(i, 1);
  }

  public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    try {
      final PackageManager pm = getActivity().getPackageManager();
      // Any failure to start the app's launch activity, including an app with no launcher intent,
      // ends in the toast below.
      startActivity(pm.getLaunchIntentForPackage((String) mArray01.get(position).get("pkg_name")));
    } catch (final Exception e) {
      Toast.makeText(getActivity(), getString(R.string.toast02), Toast.LENGTH_SHORT).show();
    }
    // Returning true consumes the long press so no tap follows it.
    return true;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Rebuilding only on RESULT_OK leaves the grid unchanged when MenuDialog is cancelled.
    if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
      setGridView();
    }
  }
}
