/*
 * Defines the schema of an SQLite database file whose name the caller passes in, so every name
 * opens its own file with the same two tables. On first open it creates a bookmark table with a
 * url column and an uninstall table with an install_flg column, each with app and package names
 * and a timestamp split into six integer columns.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BackupDB extends SQLiteOpenHelper {
	// データベースバージョン
	private static final int DB_VERSION = 1;

	// BackupDBクラスのコンストラクタ
	public BackupDB(Context context, String DB_NAME) {
		// Files made here are stamped version 1, and DB_VERSION is also 1, so onUpgrade is not
		// reached for them.
		super(context, DB_NAME, null, DB_VERSION);
	}

	// データベースがない場合に起動
	// ブックマークテーブル・アンインストールテーブル作成
	@Override
	public void onCreate(SQLiteDatabase db) {

		// ブックマークテーブル作成
		db.execSQL("create table export_bookmark (" + "_id      integer primary key autoincrement,"
				+ "app_name text," + "pkg_name text," + "url\t\ttext," + "year\t\tinteger,"
				+ "month\tinteger," + "day\t\tinteger," + "hour\t\tinteger," + "minute\tinteger,"
				+ "second\tinteger" + ");");

		// アンインストールテーブル作成
		db.execSQL("create table export_uninstall (" + "_id          integer primary key autoincrement,"
				+ "app_name\t\ttext," + "pkg_name\t\ttext," + "install_flg  text," + "year\t\t\tinteger,"
				+ "month\t\tinteger," + "day\t\t\tinteger," + "hour\t\t\tinteger," + "minute\t\tinteger,"
				+ "second\t\tinteger" + ");");
	}

	// バージョンUP時に起動
	@Override
	public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
	}

}
