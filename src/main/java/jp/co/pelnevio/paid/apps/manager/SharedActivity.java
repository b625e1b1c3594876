/*
 * Handles text shared to the app. It takes everything after the first "=" as a package name,
 * builds a store URL from it and shows both. A worker thread then fetches that page's "title"
 * through HTMLClass. The handler, on the UI thread, shows that title or, failing that, a name cut
 * out of the shared subject. The button saves a bookmark stamped with the current time and closes
 * the screen.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class SharedActivity extends Activity implements Runnable, OnClickListener, MyAppsInterface {
	private TextView mTxt01 = null;
	private TextView mTxt02 = null;
	private TextView mTxt03 = null;
	private Button mBtn01 = null;

	private MyAppsDB mDb = null;
	private ProgressDialog mProgressDialog = null;

	private String mName = null;
	private String mSubjectName = null;
	private String mPkg = null;
	private String mURL = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// タイトルを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウトを設定する
		setContentView(R.layout.share);

		super.onCreate(savedInstanceState);

		mTxt01 = (TextView)findViewById(R.id.txt01);
		mTxt02 = (TextView)findViewById(R.id.txt02);
		mTxt03 = (TextView)findViewById(R.id.txt03);
		mBtn01 = (Button)findViewById(R.id.btn01);
		mDb = MyAppsDB.getInstance(this);

		mBtn01.setOnClickListener(this);

		String action = getIntent().getAction();
		CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
		// Only ACTION_SEND intents with a text fill the screen and start the title lookup; any
		// other intent shows empty fields.
		if (Intent.ACTION_SEND.equals(action) && text != null) {
			// テキストの取得
			mURL = text.toString();

			// タイトルの取得
			mSubjectName = null;
			// getExtras is non-null here because EXTRA_TEXT was just read from it.
			if (getIntent().getExtras().getCharSequence(Intent.EXTRA_SUBJECT) != null) {
				mSubjectName = getIntent().getExtras().getCharSequence(Intent.EXTRA_SUBJECT).toString();
			}

			// For example, "details?id=com.example.app" yields "com.example.app". With no "=",
			// indexOf returns -1 and the whole text is kept.
			mPkg = mURL.substring(mURL.indexOf("=") + 1);
			mTxt02.setText(mPkg);

			// mURL is overwritten: the fetched page and the saved bookmark use the store URL built
			// from the package name, not the shared text.
			mURL = getString(R.string.store_url) + mPkg;
			mTxt03.setText(mURL);

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.dialog01));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();

			mName = null;

			Thread thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public void run() {

		HTMLClass html = new HTMLClass();
		mName = html.getHTML(mURL, "title");

		// mName is assigned before the message is sent, so the handler reads the fetched title.
		handler.sendEmptyMessage(0);

	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the UI thread where the views may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			mProgressDialog.dismiss();

			if (mName != null) {
				mTxt01.setText(mName);
			}
			else {
				if (mSubjectName != null) {
					try {
						if (Locale.getDefault().equals(Locale.JAPAN)) {
							// For a subject like "...「Foo」..." this keeps "Foo". If either bracket
							// is missing, the substring bounds are invalid, it throws, and the
							// name becomes "". Locales other than Japan and US keep the full
							// subject.
							mSubjectName = mSubjectName.substring(mSubjectName.indexOf("「") + 1, mSubjectName.indexOf("」"));
						}
						else if (Locale.getDefault().equals(Locale.US)) {
							// From after the first double quote up to the last character: `See
							// "Foo"` becomes "Foo". With no quote it starts at 0 and only the last
							// character is dropped.
							mSubjectName = mSubjectName.substring(mSubjectName.indexOf("\"") + 1, mSubjectName.length() - 1);
						}
					}
					catch (Exception e) {
						mSubjectName = "";
					}
					mTxt01.setText(mSubjectName);
				}
				else {
					Toast.makeText(SharedActivity.this, R.string.toast01, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {

		if (v == mBtn01) {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so January is stored as 0. The name is whatever the
			// first field shows, possibly empty, and mPkg stays null if the activity was not
			// opened by a share.
			mDb.insert_bookmark(mTxt01.getText().toString(), mPkg, mURL,
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND));

			Toast.makeText(SharedActivity.this, R.string.toast04, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
