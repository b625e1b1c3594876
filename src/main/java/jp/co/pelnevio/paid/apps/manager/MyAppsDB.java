/*
 * Keeps the app's SQLite data in three tables: bookmark, uninstall and pakage. Each has app_name
 * and pkg_name, and the first two also hold a timestamp split into integer columns from year to
 * second. Callers get one shared helper through getInstance and then call its insert, select and
 * delete methods. Each write runs in its own transaction, and each select returns an open Cursor
 * that the caller must close. Every method stores the database it opens in the shared db field,
 * which the upgrade thread also uses.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;

public class MyAppsDB extends SQLiteOpenHelper {
	
	/**
	 * Single shared instance, created on the first getInstance call with that call's Context;
	 * later calls return it whatever Context they pass.
	 */
	private static MyAppsDB mDB;
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database file; an upgrade
	 * from version 1 runs the uninstall cleanup.
	 */
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "MyApps.db";
	/**
	 * Last handle opened by any method, overwritten on each call and also read by the upgrade
	 * thread.
	 */
	private SQLiteDatabase db;
	
	public MyAppsDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	public static MyAppsDB getInstance(Context context) {
		if(mDB==null){
			mDB  = new MyAppsDB(context);
		}
		return mDB ;
	}
	
	/**
	 * Runs only when no database file exists yet and builds all three tables at the current
	 * version, so a fresh install never passes through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Stringでテーブル作成用のsqlを定義する
		final String CREATE_TABLE_bookmark = "create table bookmark (" +
		// ブックマークテーブル
			"_id      integer primary key autoincrement,app_name text,pkg_name text,url\t\ttext,year\t\tinteger,month\tinteger,day\t\tinteger,hour\t\tinteger,minute\tinteger,second\tinteger);";
		db.execSQL(CREATE_TABLE_bookmark);
		
		final String CREATE_TABLE_uninstall = "create table uninstall (" +
		// アンインストールテーブル
			"_id          integer primary key autoincrement," +
			"app_name\t\ttext,pkg_name\t\ttext,install_flg  text,"+
			"year\t\t\tinteger,month\t\tinteger,day\t\t\tinteger,hour\t\t\tinteger,minute\t\tinteger,second\t\tinteger);";
		db.execSQL(CREATE_TABLE_uninstall);
		
		final String CREATE_TABLE_package = "create table pakage (" +
		// パッケージテーブル
			"_id      integer primary key autoincrement," +
			"app_name text,pkg_name text);";
		db.execSQL(CREATE_TABLE_package);
	}
	
	/**
	 * Matches pkg_name exactly; after insert_pakage there is one row for that name.
	 */
	public Cursor select_pakage(String pkg_name){
		this.db = this.getReadableDatabase();
		String sql = "select * from pakage where pkg_name = ? ";
		
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(pkg_name)});
		return c;
	}
	
	/**
	 * Deletes any row with the same pkg_name, then inserts, in one transaction. If the insert
	 * throws, endTransaction runs without setTransactionSuccessful and the delete is rolled back
	 * too. bindString throws IllegalArgumentException on a null argument.
	 */
	public void insert_pakage(String app_name, String pkg_name) {
		db = getWritableDatabase();
		db.beginTransaction();
		try{

			String delete_pre = "delete from pakage where pkg_name = ?;";
			db.execSQL(delete_pre, new Object[]{String.valueOf(pkg_name)});
		
			String sql = "INSERT INTO pakage (app_name,pkg_name) VALUES (?, ?);";
			SQLiteStatement stmt = db.compileStatement(sql);
			stmt.bindString(1, app_name);
			stmt.bindString(2, pkg_name);
			stmt.executeInsert();
			stmt.close();
		
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
			
	/**
	 * Same delete-then-insert pattern as insert_pakage, so a package ends with one uninstall row
	 * and the latest call wins. bindLong unboxes each Integer, so a null one throws
	 * NullPointerException and the transaction rolls back.
	 */
	public void insert_uninstall(String app_name, String pkg_name, String install_flg,
								 Integer year, Integer month, Integer day,
								 Integer hour, Integer minute, Integer second) {
		db = getWritableDatabase();
		db.beginTransaction();
		try{
			String delete_pre = "delete from uninstall where pkg_name = ?;";
			db.execSQL(delete_pre, new Object[]{String.valueOf(pkg_name)});
		
			String sql = "INSERT INTO uninstall (app_name,pkg_name,install_flg,year,month,day,hour,minute,second ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
			SQLiteStatement stmt = db.compileStatement(sql);
			stmt.bindString(1, app_name);
			stmt.bindString(2, pkg_name);
			stmt.bindString(3, install_flg);
			stmt.bindLong(4, year);
			stmt.bindLong(5, month);
			stmt.bindLong(6, day);
			stmt.bindLong(7, hour);
			stmt.bindLong(8, minute);
			stmt.bindLong(9, second);
			stmt.executeInsert();
			stmt.close();
		
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * handle picks the order: 1 oldest first, 2 newest first, 3 app_name ascending with newest
	 * first among equal names, 4 app_name descending. Time columns compare from year down, so a
	 * row at hour 9 minute 59 sorts before hour 10 minute 0.
	 */
	public Cursor select_uninstall(int handle){
		db = this.getReadableDatabase();
		String sql = "select * from uninstall order by ";
		switch (handle) {
		case 1:
			sql += "year, month, day, hour, minute, second, app_name";
			break;
		case 2:
			sql += "year desc, month desc, day desc, hour desc, minute desc, second desc, app_name";
			break;
		case 3:
			sql += "app_name, year desc, month desc, day desc, hour desc, minute desc, second desc";
			break;
		case 4:
			sql += "app_name desc, year desc, month desc, day desc, hour desc, minute desc, second desc";
			break;
		}
		Cursor c = db.rawQuery(sql, null);
		return c;
	}
	
	/**
	 * Newest first, so moveToFirst lands on the most recent record for the package.
	 */
	public Cursor select_uninstall(String pkg_name){
		db = this.getReadableDatabase();
		String sql = "select * from uninstall where pkg_name = ? "
		+ "order by year desc, month desc, day desc, hour desc, minute desc, second desc";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(pkg_name)});
		return c;
	}
	
	/**
	 * Removes every uninstall row for the package; a name with no rows deletes nothing and still
	 * commits.
	 */
	public void delete_uninstall(String pkg_name) {
		db = getWritableDatabase();
		db.beginTransaction();
		String sql = "delete from uninstall where pkg_name = ?;";
		try{
			db.execSQL(sql, new Object[]{String.valueOf(pkg_name)});
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	public void delete_uninstall_all() {
		db = getWritableDatabase();
		db.beginTransaction();
		String sql = "delete from uninstall;";
		try{
			db.execSQL(sql);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Unlike insert_uninstall there is no delete first, so bookmarking the same package again adds
	 * another row.
	 */
	public void insert_bookmark(String app_name, String pkg_name, String url,
								 Integer year, Integer month, Integer day,
								 Integer hour, Integer minute, Integer second) {
		db = getWritableDatabase();
		db.beginTransaction();
		try{
			String sql = "INSERT INTO bookmark (app_name,pkg_name,url,year,month,day,hour,minute,second ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
			SQLiteStatement stmt = db.compileStatement(sql);
			stmt.bindString(1, app_name);
			stmt.bindString(2, pkg_name);
			stmt.bindString(3, url);
			stmt.bindLong(4, year);
			stmt.bindLong(5, month);
			stmt.bindLong(6, day);
			stmt.bindLong(7, hour);
			stmt.bindLong(8, minute);
			stmt.bindLong(9, second);
			stmt.executeInsert();
			stmt.close();
			
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Same handle meanings as select_uninstall(int), but second is not in the order. Rows within
	 * the same minute fall back to app_name under handles 1 and 2 and have no defined order under
	 * 3 and 4.
	 */
	public Cursor select_bookmark(int handle){
		db = this.getReadableDatabase();
		String sql = "select * from bookmark order by ";
		switch (handle) {
		case 1:
			sql += "year, month, day, hour, minute, app_name";
			break;
		case 2:
			sql += "year desc, month desc, day desc, hour desc, minute desc, app_name";
			break;
		case 3:
			sql += "app_name, year desc, month desc, day desc, hour desc, minute desc"; 
			break;
		case 4:
			sql += "app_name desc, year desc, month desc, day desc, hour desc, minute desc"; 
			break;
		}
		Cursor c = db.rawQuery(sql, null);
		return c;
	}
	
	/**
	 * Removes all bookmark rows of the package, including repeats added by insert_bookmark.
	 */
	public void delete_bookmark(String pkg_name) {
		db = getWritableDatabase();
		db.beginTransaction();
		String sql = "delete from bookmark where pkg_name = ?;";
		try{
			db.execSQL(sql, new Object[]{String.valueOf(pkg_name)});
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	public void delete_bookmark_all() {
		db = getWritableDatabase();
		db.beginTransaction();
		String sql = "delete from bookmark;";
		try{
			db.execSQL(sql);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Only an upgrade from version 1 does work, and the schema stays as it is. The cleanup runs on
	 * a new thread, so onUpgrade returns before the duplicates are gone.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion,
							int newVersion) {
		if (oldVersion == 1) {
			// 重複したパッケージを除いてアンインストールテーブルを作り直す
			new Thread(new Runnable(){
				@Override
				public void run(){
					try {
						// Waits 300 ms before touching the database; an interruption is only
						// printed and the work carries on.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
					
					// Reading, clearing and reinserting happen in one transaction, so rows that
					// other threads insert meanwhile wait for it instead of being lost, and a
					// failure leaves the old rows intact.
					db = getWritableDatabase();
					db.beginTransaction();
					// Rows come newest first, so the first row seen for each pkg_name is the
					// latest one, and that is the one kept.
					Cursor c = select_uninstall(2);
					boolean isReject;
					if(c.moveToFirst()){
						do{
							String pkg_name = c.getString(c.getColumnIndex("pkg_name"));
							
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("app_name", c.getString(c.getColumnIndex("app_name")));
							hashMap.put("pkg_name", pkg_name);
							hashMap.put("install_flg", c.getString(c.getColumnIndex("install_flg")));
							hashMap.put("year", c.getInt(c.getColumnIndex("year")));
							hashMap.put("month", c.getInt(c.getColumnIndex("month")));
							hashMap.put("day", c.getInt(c.getColumnIndex("day")));
							hashMap.put("hour", c.getInt(c.getColumnIndex("hour")));
							hashMap.put("minute", c.getInt(c.getColumnIndex("minute")));
							hashMap.put("second", c.getInt(c.getColumnIndex("second")));
							
							isReject = false;
							// Linear scan over the rows kept so far, up to n²/2 comparisons for n
							// rows. For rows p, q, p in that order, the first p and q are kept and
							// the last p is dropped.
							for(int j=0; j<arrayList.size();j++){
								if(pkg_name.equals(arrayList.get(j).get("pkg_name"))){
									isReject = true;
									break;
								}
							}
							if(!isReject){
								arrayList.add(hashMap);
							}
						} while(c.moveToNext());
					}
					c.close();
					try{
						// Clears the table and reinserts only the kept rows, which therefore get
						// new _id values.
						String sql = "delete from uninstall;";
						db.execSQL(sql);
						ContentValues values;
						
						for(int i=0; i<arrayList.size(); i++){
							values = new ContentValues();
							values.put("app_name", (String)arrayList.get(i).get("app_name"));
							values.put("pkg_name", (String)arrayList.get(i).get("pkg_name"));
							values.put("install_flg", (String)arrayList.get(i).get("install_flg"));
							values.put("year", (Integer)arrayList.get(i).get("year"));
							values.put("month", (Integer)arrayList.get(i).get("month"));
							values.put("day", (Integer)arrayList.get(i).get("day"));
							values.put("hour", (Integer)arrayList.get(i).get("hour"));
							values.put("minute", (Integer)arrayList.get(i).get("minute"));
							values.put("second", (Integer)arrayList.get(i).get("second"));
							db.insert("uninstall", null, values);
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}).start();
		}
	}
}
