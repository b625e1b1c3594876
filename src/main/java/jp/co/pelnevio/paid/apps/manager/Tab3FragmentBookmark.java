/*
 * Lists the rows returned by select_bookmark and shows a placeholder image instead when there are
 * none. Its menu clears all of them, picks a sort order or opens settings. onCreate sets up the
 * database and preferences, and onCreateView inflates tab3_list and finds both views before the
 * first createArrayList. Each clear, re-sort or OK result from MenuDialog rebuilds the list
 * through that method, and only the OK path keeps the scroll position.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class Tab3FragmentBookmark extends Fragment implements MyAppsInterface,AdapterView.OnItemClickListener {

	/**
	 * Row index and pixel offset captured in onActivityResult and applied once by the next
	 * createArrayList; both go back to 0 after use, and 0/0 means no restore.
	 */
	private int topPosition = 0;
	private int topPositionY = 0;
	
	private MyAppsDB mDB;
	private SharedPreferences mSP;
	
	private Tab2AndTab3Adapter mListAdapter; 
	private ListView mListView;
	/**
	 * Placeholder from tab3_list that createArrayList shows when the query returns no rows and
	 * hides otherwise.
	 */
	private ImageView mImageView;
	
	/**
	 * The rows now shown. The adapter is given this list, so onItemClick can index it with the
	 * clicked position.
	 */
	private ArrayList<HashMap<String,Object>> mArray01;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);  // tab3のonCreateOptionsMenu()を呼ぶかどうか
		mDB = MyAppsDB.getInstance(getActivity()); //データベースの呼び出し
		mSP = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
	
	//タブが選択されたときに起動するメソッド
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
		super.onCreateView(inflater, container, bundle);
		View mView = inflater.inflate(R.layout.tab3_list, container, false);
		mImageView = (ImageView)mView.findViewById(R.id.tab3_here);
		mListView = (ListView) mView.findViewById(R.id.tab3_listview);
		mListView.setOnItemClickListener(this);
		
		createArrayList();
		
		return mView;
	}
	
	//リストを作成するためのメソッド
	public void createArrayList(){
		mArray01 = new ArrayList<HashMap<String,Object>>();
		// The sort code is stored under Sorted2, apart from the uninstalled tab's Sorted3, so each
		// tab keeps its own order; it is 2 until the user chooses.
		int sort = mSP.getInt("Sorted2",2);
		
		Cursor c = mDB.select_bookmark(sort);
		int cnt = c.getCount();
		
		// With no rows the loop is skipped and the placeholder appears. The adapter is still
		// replaced with the empty list, so rows from before a clear disappear.
		if(cnt > 0){
			mImageView.setVisibility(View.GONE);
			c.moveToFirst();
			for(int i=0;i<cnt;i++){
				HashMap<String, Object> mHashMap01 = new HashMap<String, Object>();
				
				// Same map keys as the uninstalled tab, since both tabs feed Tab2AndTab3Adapter.
				mHashMap01.put("id", c.getInt(c.getColumnIndex("_id")));
				mHashMap01.put("app_name", c.getString(c.getColumnIndex("app_name")));
				mHashMap01.put("pkg_name", c.getString(c.getColumnIndex("pkg_name")));
				mHashMap01.put("year", c.getInt(c.getColumnIndex("year")));
				mHashMap01.put("month", c.getInt(c.getColumnIndex("month")));
				mHashMap01.put("day", c.getInt(c.getColumnIndex("day")));
				mHashMap01.put("hour", c.getInt(c.getColumnIndex("hour")));
				mHashMap01.put("minute", c.getInt(c.getColumnIndex("minute")));
				mArray01.add(mHashMap01);
				
				c.moveToNext();
			}
		}else{
			mImageView.setVisibility(View.VISIBLE);
		}
		c.close();
		
		// An unrecognised theme name keeps the current cache color hint, yet the name still
		// reaches the adapter.
		String themes = mSP.getString("color", "autumn");
		if(themes.equals("autumn")){
			mListView.setCacheColorHint(AUTUMN_COLOR_HINT);
		}else if(themes.equals("spring")){
			mListView.setCacheColorHint(SPRING_COLOR_HINT);
		}else if(themes.equals("monochrome")){
			mListView.setCacheColorHint(MONOCHROME_COLOR_HINT);
		}
		
		mListAdapter = new Tab2AndTab3Adapter(mArray01, getActivity(), themes);
		mListView.setAdapter(mListAdapter);
		
		// Runs after setAdapter, which would otherwise show the list from its first row. For
		// example, row 12 saved with top -35 comes back with row 12 sitting 35 px above the edge.
		if(topPosition != 0 || topPositionY != 0){
			mListView.setSelectionFromTop(topPosition, topPositionY);
			topPosition = 0;
			topPositionY = 0;
		}
	}
	
	//オプションメニュー作成
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// Group 3 separates these items from the uninstalled tab's group 2, which uses the same
		// ids 0, 1 and 8.
		menu.add(3, 0, 0, R.string.menu05
				).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(3, 1, 1, R.string.menu03
				).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(3, 8, 8, R.string.menu04
				).setIcon(android.R.drawable.ic_menu_preferences);
	}
	
	//メニューが選択されたら動く処理
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		// Items 0 and 1 are acted on only when they carry group 3; ids of 8 or above pass for any
		// group.
		if(item.getGroupId() == 3 || item.getItemId() >= 8){
			switch(item.getItemId()){
			case 0: //削除ダイアログ
				new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.title1))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(getString(R.string.msg1))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// The list is rebuilt right after delete_bookmark_all, so the placeholder
						// shows if the query then finds no rows.
						mDB.delete_bookmark_all();
						createArrayList();
						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
					}
				})
				.create()
				.show();
				break;
			case 1: //ソートダイアログ
				final CharSequence[] items = {
						getString(R.string.item01_3),getString(R.string.item02_3),
						getString(R.string.item03),getString(R.string.item04)
					};
				
				new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.item_tite01))
				.setSingleChoiceItems(items, mSP.getInt("Sorted2", 2)-1, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int item){
						SharedPreferences.Editor editor= mSP.edit();
						// The first two labels differ from the uninstalled tab's; item03 and
						// item04 are shared. The matched label picks the code 1 to 4 for Sorted2.
						if(items[item] == getString(R.string.item01_3)){
							editor.putInt("Sorted2", 1);
						}else if(items[item] == getString(R.string.item02_3)){
							editor.putInt("Sorted2", 2);
						}else if(items[item] == getString(R.string.item03)){
							editor.putInt("Sorted2", 3);
						}else if(items[item] == getString(R.string.item04)){
							editor.putInt("Sorted2", 4);
						}
						// commit() stores the code before createArrayList reads Sorted2 on the
						// next line.
						editor.commit();
						createArrayList();
						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
					}
				})
				.create()
				.show();
				break;
			case 8: //Preferenceの呼び出し
				Intent settingsIntent = new Intent(getActivity(), MyAppsPref.class);
				startActivity(settingsIntent);
				break;
			}
		}
		return true;
	}
	
	//リスト選択
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
		Intent i = new Intent(getActivity(),MenuDialog.class);
		// handle 3 and request code 3 tie MenuDialog's result back to this tab's onActivityResult.
		i.putExtra("handle", 3);
		i.putExtra("id", (Integer)mArray01.get(position).get("id"));
		i.putExtra("app_name", (String)mArray01.get(position).get("app_name"));
		i.putExtra("pkg_name", (String)mArray01.get(position).get("pkg_name"));
		startActivityForResult(i, 3);
	}
	
	//サブアクティビティの結果を受け取る
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 3 && resultCode == Activity.RESULT_OK){
			// Saved before createArrayList, since the new adapter resets the scroll; getTop() is
			// negative when the first row is partly hidden.
			topPosition = mListView.getFirstVisiblePosition();
			topPositionY = mListView.getChildAt(0).getTop();
			createArrayList();
		}
	}
}
