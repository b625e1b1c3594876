/*
 * Reacts to system broadcasts. A boot, or an update of this app itself, re-posts the status
 * notification. Installing another package stores its label and package name, and removing another
 * package logs an uninstall record stamped with the current time. Adds and removals flagged with
 * EXTRA_REPLACING are skipped, and PACKAGE_REPLACED only matters for this app's own package.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class UninstallReceiver extends BroadcastReceiver implements MyAppsInterface{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_BOOT_COMPLETED)){ //起動時
			//Notificationの起動
			startNotification(context);
		}else if(action.equals(Intent.ACTION_PACKAGE_REPLACED)){ //自分がアップデートされたとき
			// The package name is the scheme-specific part of the broadcast's data URI; other
			// apps' replacements fall through without any action.
			String pkg = intent.getData().getSchemeSpecificPart();
			if(pkg != null && pkg.equals(context.getPackageName())){
				startNotification(context);
			}
		}else if(action.equals(Intent.ACTION_PACKAGE_ADDED)){ //インストール時
			// During an update the system sends the removal and addition with EXTRA_REPLACING set,
			// and skipping those keeps an update from being logged as an uninstall plus an
			// install.
			if(! intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
				MyAppsDB db = MyAppsDB.getInstance(context);
				String pkg = intent.getData().getSchemeSpecificPart();
				if(pkg != null && !pkg.equals(context.getPackageName())){
					PackageManager pm = context.getPackageManager();
					try{
						// The label can be read from PackageManager because the package is
						// installed by now; if the lookup fails, the stack trace is printed and
						// nothing is stored.
						ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
						String name = pm.getApplicationLabel(info).toString();
						db.insert_pakage(name,pkg);
					}catch(PackageManager.NameNotFoundException e){
						e.printStackTrace();
					}
				}
			}
		}else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){ //アンインストール時
			if(! intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
				MyAppsDB db = MyAppsDB.getInstance(context);
				String pkg = intent.getData().getSchemeSpecificPart();
				String name = "";
				if(pkg != null && !pkg.equals(context.getPackageName())){
					// The package is already gone at removal, so its name comes from the row
					// stored at install; with no such row, name keeps its initial value.
					Cursor c = db.select_pakage(pkg);
					if(c.moveToFirst()){
						name = c.getString(c.getColumnIndex("app_name"));
					}
					c.close();
					
					Calendar cal = Calendar.getInstance();
					// Calendar.MONTH is zero-based, so a removal in January is recorded with month
					// 0.
					db.insert_uninstall(name, pkg, "1", cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),
							cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),
							cal.get(Calendar.SECOND));
				}
			}
		}
	}
	
	public void startNotification(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The notification is posted only when the icon preference is on; when it is off, nothing
		// is posted or cancelled.
		boolean bool = sp.getBoolean("icon",false);
		
		if(bool){
			Intent i = new Intent(context, MyAppsTabActivity.class);
			// The PendingIntent starts the activity from outside any activity, so the new-task
			// flag is needed.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, i, 0);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setAutoCancel(false)
				.setOngoing(true)
				.setTicker(context.getString(R.string.app_name))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.icon48)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notify_message))
				.setContentIntent(pendingIntent);
			Notification notification = builder.build();
			NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// The fixed id 1 makes a repeat call replace the existing notification rather than add
			// a second one, and setOngoing stops the user from swiping it away.
			notificationmanager.notify(1, notification);
		}
	}
}
