/*
 * Downloads a web page and runs a TagSoup SAX parse over it to pull out an app's title text and
 * its icon image URL. getHTML resets the flag and result fields, then registers this object as the
 * content handler. During the parse, startElement and characters use the flags to fill
 * return_title and return_icon. Afterwards getHTML returns one of the two, chosen by flg. The
 * fields are shared per instance, so one instance should run one parse at a time.
 */
package jp.co.pelnevio.paid.apps.manager;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class HTMLClass implements ContentHandler, MyAppsInterface {

	// Markkey
	private boolean isAppNameTag = false;
	/**
	 * isAppNameTag is set by an element whose class is document-title; isAppNameDiv then marks the
	 * next div start after it, whose text becomes the title.
	 */
	private boolean isAppNameDiv = false;
	/**
	 * Set after an element with class cover-container is seen; a later element with class
	 * cover-image then supplies the icon src.
	 */
	private boolean isAppIconTag = false;

	// String
	private StringBuffer mSb = null; // 解析結果の文字列をためておく
	private String return_title = null; // 解析結果のアプリ名
	private String return_icon = null; // 解析結果のアイコンURL

	/**
	 * Returns the title when flg is "title", the icon URL when flg is "icon", and null for any
	 * other value; flg must not be null. If the download or parse fails, it returns whatever was
	 * found before the failure, or null.
	 */
	public String getHTML(String str_url, String flg) {

		// Results are reset on each call so a value from an earlier page cannot carry over into
		// this one.
		return_title = null;
		return_icon = null;

		InputStream input = null;
		try {

			// Markkey
			isAppNameTag = false;
			isAppNameDiv = false;
			isAppIconTag = false;

			// SB
			mSb = new StringBuffer();
			mSb.setLength(0); // 1回目以外は初期化

			// InputStream
			input = new URL(str_url).openStream();

			// TagSoup Parser
			Parser parser = new Parser();
			parser.setContentHandler(this);
			// With namespaces off, qname carries plain names such as "div" and "class", which the
			// handler compares against.
			parser.setFeature(Parser.namespacesFeature, false);

			// UTF-8として読み込む
			InputSource source = new InputSource(new InputStreamReader(input, "UTF-8"));

			// 解析
			parser.parse(source);

		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.d("###ERR", "MalformedURLException");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("###ERR", "IOException");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("###ERR", "Exception");
		} finally {
			// The page's stream is closed whether the parse ends or fails.
			try {
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (flg.equals("title")) {
			return return_title;
		} else if (flg.equals("icon")) {
			return return_icon;
		}

		return null;
	}

	// ドキュメントの開始時に呼び出し
	@Override
	public void startDocument() throws SAXException {
	}

	// 開始タグの終了時に呼び出し
	@Override
	public void startElement(String uri, String localname, String qname,
			Attributes atts) throws SAXException {

		// アプリ名タグ発見
		if (isAppNameTag && qname.equals("div")) {
			// The div test runs before the class test below, so the element carrying
			// document-title is not itself the title div, even if it is a div; only a div starting
			// after it counts.
			isAppNameDiv = true;
		}

		// The class value must equal document-title exactly; a value such as "document-title big"
		// does not match.
		if (isAppNameTag == false && return_title == null) {
			for (int i = 0; i < atts.getLength(); i++) {
				// 最初の条件一致
				if (atts.getQName(i).equals("class") && atts.getValue(i).equals("document-title"))
					isAppNameTag = true;
			}
		}

		// アイコンタグ発見
		if (isAppIconTag) {
			for (int i = 0; i < atts.getLength(); i++) {
				// 条件一致
				if (atts.getQName(i).equals("class") && atts.getValue(i).equals("cover-image")) {
					// 画像ほしい！
					for (int i2 = 0; i2 < atts.getLength(); i2++) {

						if (atts.getQName(i2).equals("src")) {
							return_icon = atts.getValue(i2);
							// Example: a src ending in "/pic=w300" becomes ending in "/pic".
							int sizeStart = return_icon.indexOf("=");
							// The size part from "=" on is cut off; a URL without one is kept whole.
							if (sizeStart != -1) return_icon = return_icon.substring(0, sizeStart);
							Log.d("MyAppsManager:IconURL", return_icon);
							// Clearing the flag while return_icon is now set stops both this
							// search and the cover-container search below, so only the first icon
							// found is kept.
							isAppIconTag = false;
						}
					}
				}
			}
		}

		// This runs after the icon test, so a cover-container element arms the search only for
		// later elements, not for its own attributes.
		if (isAppIconTag == false && return_icon == null) {
			for (int i = 0; i < atts.getLength(); i++) {
				// 条件一致
				if (atts.getQName(i).equals("class") && atts.getValue(i).equals("cover-container"))
					isAppIconTag = true;
			}
		}
	}

	@Override
	// 値の解析時に呼び出し
	public void characters(char[] cbuf, int start, int len) throws SAXException {
		// アプリタイトル
		if (isAppNameDiv && return_title == null) {
			// applicationName
			for (int i = 0; i < len; i++) {
				// Only the chunk from the first characters call after the div is used; once
				// return_title is set this branch is skipped, so a title split across calls keeps
				// just its first part.
				mSb.append(cbuf[start + i]);
				Log.d("MyAppsManager:AppTitle", String.valueOf(cbuf[start + i]));
			}

			// アプリ名を保持
			return_title = mSb.toString();

			isAppNameTag = false;
			isAppNameDiv = false;
		}
	}

	// 終了タグ
	@Override
	public void endElement(String uri, String localname, String qname) throws SAXException {
	}

	// ドキュメントの終了時
	@Override
	public void endDocument() throws SAXException {
	}

	// 上記以外(未使用)
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int len) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}
}
