/*
 * Shows the stored records of uninstalled apps as a list and lets the user clear them all, change
 * their sort order or open the settings screen. onCreate fetches the database and preferences that
 * createArrayList reads, so it has to run before onCreateView builds the first list.
 * createArrayList is the one path that reloads rows. A clear, a new sort and an OK result from
 * MenuDialog all end by calling it, and onActivityResult first saves the scroll position that the
 * reload restores.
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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class Tab2FragmentUninstalled extends Fragment implements MyAppsInterface,AdapterView.OnItemClickListener {
	
	/**
	 * Row index and pixel offset saved before a reload, used once by createArrayList and then
	 * reset; 0/0 means "nothing saved".
	 */
	private int topPosition = 0;
	private int topPositionY = 0;
	
	/**
	 * Obtained through MyAppsDB.getInstance in onCreate; it supplies the uninstall rows and clears
	 * them.
	 */
	private MyAppsDB mDB;
	/**
	 * Default preferences that hold this tab's sort code under Sorted3 and the theme name under
	 * color.
	 */
	private SharedPreferences mSP;
	
	private Tab2AndTab3Adapter mListAdapter; 
	private ListView mListView;
	
	/**
	 * The rows now on screen. The adapter is built on this same list, so the position passed to
	 * onItemClick indexes it directly.
	 */
	private ArrayList<HashMap<String,Object>> mArray01;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);  // tab2のonCreateOptionsMenu()を呼ぶかどうか
		mDB = MyAppsDB.getInstance(this.getActivity()); //データベースの呼び出し
		mSP = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
	}
	
	//タブが選択されたときに起動するメソッド
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
		super.onCreateView(inflater, container, bundle);
		View mView = inflater.inflate(R.layout.tab2_list, container, false);
		mListView = (ListView) mView.findViewById(R.id.tab2_listview);
		mListView.setOnItemClickListener(this);
		
		createArrayList();
		
		return mView;
	}
	
	//リストを作成するためのメソッド
	public void createArrayList(){
		mArray01 = new ArrayList<HashMap<String,Object>>();
		// Sort code 1 to 4 written by the sort dialog, or 2 before the user has picked one; it
		// goes straight to select_uninstall.
		int sort = mSP.getInt("Sorted3",2);
		
		Cursor c = mDB.select_uninstall(sort);
		int cnt = c.getCount();
		
		// moveToFirst followed by exactly getCount() steps visits each row once; with zero rows
		// the loop is skipped and the list stays empty.
		c.moveToFirst();
		
		for(int i=0;i<cnt;i++){
			HashMap<String, Object> mHashMap01 = new HashMap<String, Object>();
			
			// Each row becomes a map keyed by column name, the shape Tab2AndTab3Adapter receives;
			// onItemClick reads id, app_name and pkg_name back out of it.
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
		c.close();
		
		// A theme name other than the three tested leaves the cache color hint unchanged, but the
		// name is still passed to the adapter.
		String themes = mSP.getString("color", "autumn");
		if(themes.equals("autumn")){
			mListView.setCacheColorHint(AUTUMN_COLOR_HINT);
		}else if(themes.equals("spring")){
			mListView.setCacheColorHint(SPRING_COLOR_HINT);
		}else if(themes.equals("monochrome")){
			mListView.setCacheColorHint(MONOCHROME_COLOR_HINT);
		}
		
		// A fresh adapter replaces the old one on every reload, and setting it puts the list back
		// at its first row.
		mListAdapter = new Tab2AndTab3Adapter(mArray01, getActivity(), themes);
		mListView.setAdapter(mListAdapter);
		
		// The saved place is applied only after setAdapter, or the reset would undo it. For
		// example, row 5 saved with top -20 reopens with row 5 shifted 20 px above the edge.
		// Zeroing both afterwards keeps a later clear or re-sort from jumping there again.
		if(topPosition != 0 || topPositionY != 0){
			mListView.setSelectionFromTop(topPosition, topPositionY);
			topPosition = 0;
			topPositionY = 0;
		}
	}
	
	//オプションメニュー作成
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// Group id 2 marks these items as this tab's; ids 0, 1 and 8 pick the cases in
		// onOptionsItemSelected, and each order argument equals its id.
		menu.add(2, 0, 0, R.string.menu05
				).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(2, 1, 1, R.string.menu03
				).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(2, 8, 8, R.string.menu04
				).setIcon(android.R.drawable.ic_menu_preferences);
	}
	
	//メニューが選択されたら動く処理
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		// The bookmark tab adds ids 0 and 1 too, under group 3, so the group test keeps this tab
		// from acting on those items; any id of 8 or above is handled whatever its group.
		if(item.getGroupId() == 2 || item.getItemId() >= 8){
			switch(item.getItemId()){
			case 0: //削除ダイアログ
				new AlertDialog.Builder(this.getActivity())
				.setTitle(getString(R.string.title1))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(getString(R.string.msg2))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// Deletes the uninstall records, then reloads at once so the screen
						// matches the database.
						mDB.delete_uninstall_all();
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
						getString(R.string.item01_2),getString(R.string.item02_2),
						getString(R.string.item03),getString(R.string.item04)
					};
				
				new AlertDialog.Builder(this.getActivity())
				.setTitle(getString(R.string.item_tite01))
				.setSingleChoiceItems(items, mSP.getInt("Sorted3", 2)-1, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int item){
						SharedPreferences.Editor editor= mSP.edit();
						// The clicked row's label is compared with each label in turn to choose
						// the code from 1 to 4 that is written under Sorted3.
						if(items[item] == getString(R.string.item01_2)){
							editor.putInt("Sorted3", 1);
						}else if(items[item] == getString(R.string.item02_2)){
							editor.putInt("Sorted3", 2);
						}else if(items[item] == getString(R.string.item03)){
							editor.putInt("Sorted3", 3);
						}else if(items[item] == getString(R.string.item04)){
							editor.putInt("Sorted3", 4);
						}
						// commit() stores the value synchronously, so the createArrayList call
						// just after it reads the new sort code.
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
		// Returns true for every item, including ones this tab left alone.
		return true;
	}
	
	//リスト選択
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
		Intent i = new Intent(getActivity(),MenuDialog.class);
		// handle 2 and request code 2 mark the call as coming from this tab; onActivityResult
		// checks the same request code.
		i.putExtra("handle", 2);
		i.putExtra("id", (Integer)mArray01.get(position).get("id"));
		i.putExtra("app_name", (String)mArray01.get(position).get("app_name"));
		i.putExtra("pkg_name", (String)mArray01.get(position).get("pkg_name"));
		startActivityForResult(i, 2);
	}
	
	//サブアクティビティの結果を受け取る
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result reloads; a cancelled MenuDialog leaves the list as it is.
		if(requestCode == 2 && resultCode == Activity.RESULT_OK){
			// The place is read before createArrayList, because setting the new adapter loses it.
			// The first visible child's getTop() is negative when that row is partly scrolled off.
			topPosition = mListView.getFirstVisiblePosition();
			topPositionY = mListView.getChildAt(0).getTop();
			createArrayList();
		}
	}
}
