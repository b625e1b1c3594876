/*
 * Fetches an app's icon from the package manager on a background thread and sets it on an
 * ImageView afterwards. The view's tag is recorded when the task is built and compared again when
 * the task finishes, so a view whose tag has changed in the meantime is left as it is.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

public class ImageGetTask extends AsyncTask<String, Void, Drawable> {

	// Object
	private PackageManager mManager;

	// String
	private String tag;

	// View
	private ImageView imageView;

	// コンストラクタ
	public ImageGetTask(ImageView imageView, Context context, PackageManager manager) {
		this.mManager = manager;
		this.imageView = imageView;
		this.tag = imageView.getTag().toString();
	}

	// アプリアイコン取得
	// 第一引数はパッケージ名
	// 非同期処理
	@Override
	protected Drawable doInBackground(String... params) {
		Drawable drawable = null;
		try {
			// An unknown package throws here; the task then returns null and draws nothing.
			drawable = mManager.getApplicationIcon(params[0]);
			ImageCache.set(params[0], drawable);
		} catch (Exception e) {
			e.printStackTrace();
			drawable = null;
		}
		return drawable;
	}

	// 非同期終了
	@Override
	protected void onPostExecute(Drawable result) {
		if (tag.equals(this.imageView.getTag()) && result != null) {
			imageView.setImageDrawable(result);
		}
	}
}
