/*
 * Runs the app's settings screen. It keeps list summaries in step with the chosen values and turns
 * an ongoing notification on or off. It also copies the uninstall and bookmark tables between the
 * app database and an Export.db file on external storage, and lists the .apk files in a folder
 * there so they can be opened or deleted. Export, import and the .apk list all use one folder: the
 * storage root captured in onCreate, joined to the "path" preference, which each click reads
 * again. Each storage action first checks isMounted.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The listeners are set up once in onCreate. After that, each preference click or change runs on
 * its own, with no shared state beyond the preferences and the two databases.
 */
public class MyAppsPref extends PreferenceActivity implements MyAppsInterface {

    /**
     * The default shared preferences are the same store the preference screen writes to, so
     * reading "path" here sees any value the user has saved since onCreate.
     */
    private SharedPreferences mSP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findPreference call, because until the XML is inflated each lookup
        // returns null and the casts below would fail.
        addPreferencesFromResource(R.layout.pref);
        mSP = PreferenceManager.getDefaultSharedPreferences(this);

        ListPreference color_pref = (ListPreference)findPreference("color");
        // Any value other than the three handled here leaves the summary unchanged. Returning true
        // lets the new value be stored.
        color_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(newValue.equals("autumn")){
                    preference.setSummary(getString(R.string.col02_1));
                }else if(newValue.equals("spring")){
                    preference.setSummary(getString(R.string.col02_2));
                }else if(newValue.equals("monochrome")){
                    preference.setSummary(getString(R.string.col02_3));
                }
                return true;
            }
        });
        // getEntry is null when the stored value matches no entry, and then the summary from the
        // XML stays as it is.
        if(color_pref.getEntry() != null){
            color_pref.setSummary(color_pref.getEntry());
        }

        // Works like the color list: the stored value picks one of three tab labels for the
        // summary.
        ListPreference view_pref = (ListPreference)findPreference("view");
        view_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(newValue.equals("install")){
                    preference.setSummary(getString(R.string.tab01));
                }else if(newValue.equals("uninstall")){
                    preference.setSummary(getString(R.string.tab02));
                }else if(newValue.equals("bookmark")){
                    preference.setSummary(getString(R.string.tab03));
                }
                return true;
            }
        });
        if(view_pref.getEntry() != null){
            view_pref.setSummary(view_pref.getEntry());
        }

        CheckBoxPreference icon_check = (CheckBoxPreference)findPreference("icon");
        // Acts only when the box is toggled. onCreate does not post the notification from the
        // saved state.
        icon_check.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isCheck = (Boolean)newValue;
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // Checked posts an ongoing notification that opens the tab activity. Unchecked
                // calls cancelAll, which removes every notification this app has posted, not only
                // id 1.
                if(isCheck){
                    Intent notifyIntent = new Intent(MyAppsPref.this, MyAppsTabActivity.class);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 1 with flags 0, so toggling again yields a matching pending
                    // intent for the same target instead of a new kind each time.
                    PendingIntent pendingIntent = PendingIntent.getActivity(MyAppsPref.this, 1, notifyIntent, 0);

                    NotificationCompat.Builder notification = new NotificationCompat.Builder(MyAppsPref.this)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setTicker(getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.icon48)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notify_message))
                    .setContentIntent(pendingIntent);

                    Notification notify = notification.build();

                    // A fixed id of 1 means checking again replaces the same notification rather
                    // than adding a second one.
                    notificationManager.notify(1, notify);
                } else {
                    notificationManager.cancelAll();
                }

                return true;
            }
        });

        // Captured once. The path summary, export, import and backup all prepend this root and
        // never look it up again.
        final String storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

        EditTextPreference path_pref = (EditTextPreference)findPreference("path");
        path_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Shows the full folder. For example, a root of /sdcard and a new value of MyApps
                // gives the summary /sdcard/MyApps.
                preference.setSummary(storageDirectory+"/"+newValue.toString());
                return true;
            }
        });
        final String file_path = mSP.getString("path", null);
        path_pref.setSummary(storageDirectory+"/"+file_path);
        // The dialog shows the root as a prefix, so the user types only the folder part below it.
        path_pref.setDialogMessage(storageDirectory+"/");

        PreferenceScreen export_pref = (PreferenceScreen)findPreference("export");
        export_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference paramPreference) {
                if(!isMounted()){
                    Toast.makeText(MyAppsPref.this,
                        getString(R.string.sdcard_notfound), Toast.LENGTH_SHORT).show();
                } else {
                    // Example: root /sdcard and path MyApps give the folder /sdcard/MyApps and the
                    // file /sdcard/MyApps/Export.db.
                    String dir_path = storageDirectory+"/"+mSP.getString("path", null);
                    final String path = dir_path+"/"+"Export.db";

                    // The folder is created before the dialog so that BackupDB can create
                    // Export.db inside it when the user confirms.
                    File file = new File(dir_path);
                    if(!file.exists()){
                        // mkdirs also creates missing parent folders of a nested folder setting.
                        file.mkdirs();
                    }

                    new AlertDialog.Builder(MyAppsPref.this)
                    .setTitle(getString(R.string.perf_title6))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(getString(R.string.export_summary)+path)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The app database comes from a shared instance and is only read here.
                            // Unlike the backup database, it is not closed afterwards.
                            MyAppsDB myAppsDB = MyAppsDB.getInstance(MyAppsPref.this);
                            SQLiteDatabase app_db = myAppsDB.getReadableDatabase();

                            // getWritableDatabase opens the file at the given path, or creates it
                            // if it is not there yet.
                            BackupDB backupDB = new BackupDB(MyAppsPref.this, path);
                            SQLiteDatabase back_db = backupDB.getWritableDatabase();
                            Cursor cursor = null;
                            // The deletes and inserts on the backup file commit together. If
                            // anything throws, endTransaction rolls back and the previous contents
                            // of Export.db are kept.
                            back_db.beginTransaction();
                            try{
                                // Clearing both export tables first makes each export a full
                                // replacement of the file's data rather than an addition to it.
                                back_db.execSQL("delete from export_uninstall;");
                                back_db.execSQL("delete from export_bookmark;");

                                cursor = app_db.rawQuery("select * from uninstall;", null);
                                // moveToFirst returns false on an empty result, so an empty
                                // uninstall table skips the loop and leaves export_uninstall
                                // empty.
                                for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                                    ContentValues values = new ContentValues();
                                    // If a column is missing, getColumnIndex returns -1 and the
                                    // read throws. The catch below then shows the failure toast
                                    // and the transaction rolls back.
                                    values.put("app_name", cursor.getString(cursor.getColumnIndex("app_name")));
                                    values.put("pkg_name", cursor.getString(cursor.getColumnIndex("pkg_name")));
                                    values.put("install_flg", cursor.getString(cursor.getColumnIndex("install_flg")));
                                    values.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                                    values.put("month", cursor.getInt(cursor.getColumnIndex("month")));
                                    values.put("day", cursor.getInt(cursor.getColumnIndex("day")));
                                    values.put("hour", cursor.getInt(cursor.getColumnIndex("hour")));
                                    values.put("minute", cursor.getInt(cursor.getColumnIndex("minute")));
                                    values.put("second", cursor.getInt(cursor.getColumnIndex("second")));
                                    back_db.insert("export_uninstall", null, values);
                                }
                                cursor.close();

                                // Bookmark rows carry url where uninstall rows carry install_flg.
                                // The date and time fields are copied the same way.
                                cursor = app_db.rawQuery("select * from bookmark;", null);
                                for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                                    ContentValues values = new ContentValues();
                                    values.put("app_name", cursor.getString(cursor.getColumnIndex("app_name")));
                                    values.put("pkg_name", cursor.getString(cursor.getColumnIndex("pkg_name")));
                                    values.put("url", cursor.getString(cursor.getColumnIndex("url")));
                                    values.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                                    values.put("month", cursor.getInt(cursor.getColumnIndex("month")));
                                    values.put("day", cursor.getInt(cursor.getColumnIndex("day")));
                                    values.put("hour", cursor.getInt(cursor.getColumnIndex("hour")));
                                    values.put("minute", cursor.getInt(cursor.getColumnIndex("minute")));
                                    values.put("second", cursor.getInt(cursor.getColumnIndex("second")));
                                    back_db.insert("export_bookmark", null, values);
                                }
                                cursor.close();
                                // Must be called before endTransaction in the finally block;
                                // otherwise that call rolls back every insert.
                                back_db.setTransactionSuccessful();
                                Toast.makeText(MyAppsPref.this, getString(R.string.export_success), Toast.LENGTH_SHORT).show();
                            }catch(Exception e){
                                // On success both cursors are already closed, so this only covers
                                // one left open by an exception partway through a loop.
                                if(cursor != null) cursor.close();
                                Toast.makeText(MyAppsPref.this, getString(R.string.export_failure), Toast.LENGTH_SHORT).show();
                            }finally{
                                // endTransaction has to run before vacuum, because SQLite refuses
                                // VACUUM inside an open transaction. Vacuuming after the deletes
                                // and inserts shrinks the file to its current data.
                                back_db.endTransaction();
                                back_db.execSQL("vacuum");
                                back_db.close();
                                backupDB.close();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
                }
                return true;
            }
        });

        PreferenceScreen import_pref = (PreferenceScreen)findPreference("import");
        import_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference paramPreference) {
                if(!isMounted()){
                    Toast.makeText(MyAppsPref.this,
                        getString(R.string.sdcard_notfound), Toast.LENGTH_SHORT).show();
                } else {
                    // Builds the full file path in one step. Unlike export, import creates no
                    // folder, and it stops with a toast if Export.db is absent.
                    final String path = storageDirectory+"/"+mSP.getString("path", null)+"/"+"Export.db";

                    File file = new File(path);
                    if(!file.exists()){
                        Toast.makeText(MyAppsPref.this,
                        getString(R.string.import_notfound), Toast.LENGTH_SHORT).show();
                    }else{
                        new AlertDialog.Builder(MyAppsPref.this)
                        .setTitle(getString(R.string.perf_title7))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getString(R.string.import_summary)+path)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Here the roles are swapped: the backup file is only read, and
                                // the app database is written.
                                BackupDB backupDB = new BackupDB(MyAppsPref.this, path);
                                SQLiteDatabase back_db = backupDB.getReadableDatabase();

                                MyAppsDB myAppsDB = MyAppsDB.getInstance(MyAppsPref.this);
                                SQLiteDatabase app_db = myAppsDB.getWritableDatabase();

                                Cursor cursor = null;
                                // Wiping and refilling the app tables happen in one transaction,
                                // so a failure partway leaves the original uninstall and bookmark
                                // rows in place.
                                app_db.beginTransaction();
                                try{
                                    // Import replaces all existing rows instead of merging, so
                                    // entries not in the file are lost once it commits.
                                    app_db.execSQL("delete from uninstall;");
                                    app_db.execSQL("delete from bookmark;");

                                    cursor = back_db.rawQuery("select * from export_uninstall", null);
                                    for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()){
                                        ContentValues values = new ContentValues();
                                        values.put("app_name", cursor.getString(cursor.getColumnIndex("app_name")));
                                        values.put("pkg_name", cursor.getString(cursor.getColumnIndex("pkg_name")));
                                        values.put("install_flg", cursor.getString(cursor.getColumnIndex("install_flg")));
                                        values.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                                        values.put("month", cursor.getInt(cursor.getColumnIndex("month")));
                                        values.put("day", cursor.getInt(cursor.getColumnIndex("day")));
                                        values.put("hour", cursor.getInt(cursor.getColumnIndex("hour")));
                                        values.put("minute", cursor.getInt(cursor.getColumnIndex("minute")));
                                        values.put("second", cursor.getInt(cursor.getColumnIndex("second")));
                                        app_db.insert("uninstall", null, values);
                                    }
                                    cursor.close();

                                    cursor = back_db.rawQuery("select * from export_bookmark", null);
                                    for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()){
                                        ContentValues values = new ContentValues();
                                        values.put("app_name", cursor.getString(cursor.getColumnIndex("app_name")));
                                        values.put("pkg_name", cursor.getString(cursor.getColumnIndex("pkg_name")));
                                        values.put("url", cursor.getString(cursor.getColumnIndex("url")));
                                        values.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                                        values.put("month", cursor.getInt(cursor.getColumnIndex("month")));
                                        values.put("day", cursor.getInt(cursor.getColumnIndex("day")));
                                        values.put("hour", cursor.getInt(cursor.getColumnIndex("hour")));
                                        values.put("minute", cursor.getInt(cursor.getColumnIndex("minute")));
                                        values.put("second", cursor.getInt(cursor.getColumnIndex("second")));
                                        app_db.insert("bookmark", null, values);
                                    }
                                    cursor.close();
                                    app_db.setTransactionSuccessful();
                                    Toast.makeText(MyAppsPref.this, getString(R.string.import_success), Toast.LENGTH_SHORT).show();
                                }catch(Exception e){
                                    if(cursor != null) cursor.close();
                                    Toast.makeText(MyAppsPref.this, getString(R.string.import_failure), Toast.LENGTH_SHORT).show();
                                }finally{
                                    // The app database is vacuumed after the transaction ends but
                                    // not closed, since it comes from the shared instance. Only
                                    // the backup database and its helper are closed.
                                    app_db.endTransaction();
                                    app_db.execSQL("vacuum");
                                    back_db.close();
                                    backupDB.close();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                    }
                }
                return true;
            }
        });

        PreferenceScreen backup_pref = (PreferenceScreen)findPreference("backup");
        backup_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference paramPreference) {
                if(!isMounted()){
                    Toast.makeText(MyAppsPref.this,
                        getString(R.string.sdcard_notfound), Toast.LENGTH_SHORT).show();
                }else{
                    // Uses the same folder as export, but when the folder is missing it reports
                    // the backup_notfound message instead of creating it.
                    String path = storageDirectory+"/"+mSP.getString("path", null);
                    File file = new File(path);
                    if(!file.exists()){
                        Toast.makeText(MyAppsPref.this,
                            getString(R.string.backup_notfound), Toast.LENGTH_SHORT).show();
                    } else {
                        // The filter keeps only names ending in .apk. A folder without any gives
                        // an empty array and the same message as a missing folder.
                        File[] files = file.listFiles(new ApkFileFilter());
                        if(files.length == 0){
                            Toast.makeText(MyAppsPref.this,
                                getString(R.string.backup_notfound), Toast.LENGTH_SHORT).show();
                        } else {
                            // The dialog gets the folder path as well as the files, so it can list
                            // the folder again after a delete.
                            MyDialog dialog = new MyDialog(MyAppsPref.this, path, files);
                            dialog.show();
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * The match is case-sensitive and ignores the folder argument: app.apk passes, APP.APK does
     * not.
     */
    public class ApkFileFilter implements FilenameFilter{

        public boolean accept(File dir, String filename) {
            return filename.endsWith(".apk");
        }
    }

    /**
     * Shows a list of .apk file names. Row position n always refers to mFiles[n], because the
     * adapter is built from mFiles in the same order each time the array is replaced.
     */
    public class MyDialog extends AlertDialog {
        private Context mContext;
        private String mPath;
        private File[] mFiles;
        private ListView mListView;

        /**
         * Only stores its arguments. The list view and buttons are built later, in show.
         */
        public MyDialog(Context context, String path, File[] files) {
            super(context);
            mContext = context;
            mPath = path;
            mFiles = files;
        }

        /**
         * Builds a new ListView and adapter on every call, then attaches them before handing off
         * to the base show.
         */
        public void show(){
            // Names are copied in array order, which keeps each row index aligned with its file in
            // mFiles.
            String[] str_items = new String[mFiles.length];

            for(int i=0; i<mFiles.length; i++){
                File file = mFiles[i];
                str_items[i] = file.getName();
            }

            mListView = new ListView(mContext);
            mListView.setBackgroundColor(Color.WHITE);
            mListView.setScrollingCacheEnabled(false);
            // Each row inflates backup_list and puts the file name into the backup_filename text
            // view.
            mListView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.backup_list, R.id.backup_filename, str_items));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> items, View view, int position, long id) {
                    // A tap sends an ACTION_VIEW intent with a file URI and the Android package
                    // MIME type, asking the system to open the .apk.
                    File file = mFiles[position];
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                        Uri.fromFile(new File(file.getAbsolutePath())), 
                        "application/vnd.android.package-archive");
                    startActivity(intent);
                }
            });

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
                public boolean onItemLongClick(AdapterView<?> items, View view, int position, long id) {
                    // A long press asks for confirmation before deleting. The file is held in a
                    // final local so the button listener can reach it.
                    final File file = mFiles[position];
                    new AlertDialog.Builder(MyAppsPref.this)
                    .setTitle(getString(R.string.backup_delete_title))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(getString(R.string.backup_delete00)+file.getName()+getString(R.string.backup_delete))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The result of delete is not checked. The folder is listed again
                            // right after, so the list shows what is actually on disk either way.
                            file.delete();

                            File f = new File(mPath);
                            // Listing the folder again, rather than removing one array entry, also
                            // picks up .apk files that were added or removed since the dialog
                            // opened.
                            mFiles = f.listFiles(new ApkFileFilter());

                            // If files remain, a new adapter replaces the list. If none remain,
                            // the list dialog closes, since an empty list has nothing to act on.
                            if(mFiles.length != 0){
                                String[] str_items = new String[mFiles.length];
                                for(int i=0; i<mFiles.length; i++){
                                    File apk_file = mFiles[i];
                                    str_items[i] = apk_file.getName();
                                }
                                mListView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.backup_list, R.id.backup_filename, str_items));
                            } else {
                                MyDialog.this.dismiss();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
                    // Returning true consumes the long press, so the row's tap handler does not
                    // also run and launch an install.
                    return true;
                }
            });

            setTitle(getString(R.string.backup_dialog));
            // The only button just closes the dialog. All file actions come from taps and long
            // presses on rows.
            setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            // Zero spacing lets the list fill the dialog's content area with no padding around it.
            setView(mListView, 0, 0, 0, 0);
            // Calls the base show only after the title, button and view are set, so the dialog
            // appears fully built.
            super.show();
        }
    }

    /**
     * 外部ストレージマウント状態判定.
     * 
     * @return 外部ストレージが書き込み可の状態ならtrue、それ以外はfalse
     */
    public static boolean isMounted()
    {
        // Only MEDIA_MOUNTED passes. A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
        // returns false, which blocks even import and the backup list, though they only read.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
    } 
}
