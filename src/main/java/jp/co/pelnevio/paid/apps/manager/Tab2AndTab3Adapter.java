/*
 * A list adapter for rows that each show an app's name, package, a formatted date and time, and an
 * icon fetched from a store page. Rows come from a list of maps holding app_name, pkg_name and
 * year, month, day, hour and minute fields. Each icon is keyed by the store URL built from the
 * package name and is looked up in ImageCache first. A missing icon is loaded by GetAppIconTask,
 * which writes its result into the cache and into the view only if that view still shows the same
 * URL. Network availability is checked once, when the adapter is built.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class Tab2AndTab3Adapter extends BaseAdapter implements MyAppsInterface {
  private LayoutInflater mInflater = null;
  private Context mContext = null;
  private String mThemes = null;
  /**
   * Captured at construction only; if connectivity changes later, no new adapter means the old
   * value still decides whether icons are fetched.
   */
  private boolean isNetwork = false;
  private ArrayList<HashMap<String, Object>> mData;

  public Tab2AndTab3Adapter(final ArrayList<HashMap<String, Object>> data, final Context context, final String themes) {
    mContext = context;
    mData = data;
    mInflater = LayoutInflater.from(context);
    mThemes = themes;
    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    if (networkInfo != null) {
      isNetwork = networkInfo.isConnected();
    }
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
      convertView = mInflater.inflate(R.layout.tab2_and_tab3_list_item, null);
      holder = new ViewHolder();
      holder.icon = (ImageView) convertView.findViewById(R.id.market);
      holder.label = (TextView) convertView.findViewById(R.id.label);
      holder.pkg = (TextView) convertView.findViewById(R.id.pkg);
      holder.date = (TextView) convertView.findViewById(R.id.bookmark);
      // Colors are applied only when a row is first inflated, since recycled rows keep them.
      if (mThemes.equals("autumn")) {
        holder.label.setTextColor(AUTUMN_TEXT_COLOR);
        holder.pkg.setTextColor(AUTUMN_TEXT_COLOR);
        holder.date.setTextColor(AUTUMN_TEXT_COLOR);
      } else if (mThemes.equals("spring")) {
        holder.label.setTextColor(SPRING_TEXT_COLOR);
        holder.pkg.setTextColor(SPRING_TEXT_COLOR);
        holder.date.setTextColor(SPRING_TEXT_COLOR);
      } else if (mThemes.equals("monochrome")) {
        holder.label.setTextColor(Color.WHITE);
        holder.pkg.setTextColor(MONOCHROME_TEXT_COLOR);
        holder.date.setTextColor(MONOCHROME_TEXT_COLOR);
      }
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.label.setText((String) mData.get(position).get("app_name"));
    holder.pkg.setText((String) mData.get(position).get("pkg_name"));
    final String year = String.valueOf(mData.get(position).get("year"));
    // The stored month is zero-based, so it is incremented; a month value of 0 shows as "01", and
    // %02d pads a day of 5 to "05".
    final String month = String.format("%02d", (Integer) mData.get(position).get("month") + 1);
    final String day = String.format("%02d", mData.get(position).get("day"));
    String date_con;
    // Locale.equals matches language and country exactly, so only the full Japan, Korea and China
    // locales get year/month/day order.
    if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.KOREA.equals(Locale.getDefault()) || Locale.CHINA.equals(Locale.getDefault())) {
      date_con = year + "/" + month + "/" + day;
    } else if (Locale.US.equals(Locale.getDefault())) {
      date_con = month + "/" + day + "/" + year;
    } else { // others use D/M/Y
      date_con = day + "/" + month + "/" + year;
    }
    final String time = String.format("%02d", mData.get(position).get("hour")) + ":"
        + String.format("%02d", mData.get(position).get("minute"));
    holder.date.setText(date_con + " " + time);
    final String url = mContext.getString(R.string.store_url) + mData.get(position).get("pkg_name");
    holder.icon.setTag(url);
    if (ImageCache.containsKey(url)) {
      holder.icon.setImageDrawable(ImageCache.get(url));
    } else {
      // Putting a null entry under the URL makes later calls for this URL take the containsKey
      // branch, so one row scrolling back into view does not start a second fetch.
      ImageCache.set(url, null);
      holder.icon.setImageDrawable(null);
      // Without a network no task runs and the icon stays blank.
      if (isNetwork) {
        final GetAppIconTask task = new GetAppIconTask(holder.icon);
        try {
          task.execute(url);
        } catch (final RejectedExecutionException e) {
          // ignored
        }
      }
    }
    return convertView;
  }

  private class ViewHolder {
    ImageView icon;
    TextView label;
    TextView pkg;
    TextView date;
  }

  /**
   * Fetches one row's icon in the background and hands it back to the row's ImageView.
   */
  private class GetAppIconTask extends AsyncTask<String, Void, Drawable> implements MyAppsInterface {
    private ImageView imageView;
    private String tag;

    public GetAppIconTask(final ImageView imageView) {
      this.imageView = imageView;
      // The view's tag is copied when the task is created, so onPostExecute can tell whether the
      // view has since been rebound to another URL.
      tag = imageView.getTag().toString();
    }

    @Override
    protected Drawable doInBackground(final String... url) {
      try {
        final HTMLClass html = new HTMLClass();
        // Looks up an icon address on the store page; when none is found the task ends with no
        // drawable, and the cache keeps its null entry for this URL.
        final String image_url = html.getHTML(url[0], "icon");
        if (image_url == null) {
          return null;
        }
        final URL url_icon = new URL(image_url);
        final InputStream input = (InputStream) url_icon.getContent();
        final Drawable drawable = Drawable.createFromStream(input, "WebImage");
        input.close();
        // The drawable is cached under the store page URL, which is the same key getView looks up,
        // not under the image address.
        ImageCache.set(url[0], drawable);
        return drawable;
      } catch (final Exception e) {
        // Any network or decoding failure yields null, which onPostExecute ignores.
        e.printStackTrace();
        return null;
      }
    }

    @Override
    protected void onPostExecute(final Drawable result) {
      // A recycled view now tagged with another URL is left alone, so a slow fetch cannot put its
      // icon in the wrong row.
      if (tag.equals(imageView.getTag()) && (result != null)) {
        imageView.setImageDrawable(result);
      }
    }
  }
}
