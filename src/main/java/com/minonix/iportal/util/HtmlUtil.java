/*
 * Fetches a web page once, in the constructor, and turns it into a link preview holding the first
 * image's absolute URL, the page title and the meta description. The parsed document is kept in a
 * field that every grab method reads without refetching, and each returns null when the fetch
 * failed, so grabLink falls back to empty strings.
 */
package com.minonix.iportal.util;

import android.os.StrictMode;

import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlUtil {
	private Document doc = null;
	private String href;
	public static final String USER_AGENT="Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";

	public HtmlUtil(String href) {
		try {
			// Replaces the thread policy with one that only logs network access, so the blocking
			// get below is logged rather than thrown on this thread.
			manageException();
			this.href = href;
			Connection con = Jsoup.connect(href).header("User-Agent",
					USER_AGENT);
			if (con != null)
				doc = con.get();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	public ChatLink grabLink() {
		ChatLink chatLink = new ChatLink();
		ChatThumb thumb = new ChatThumb();
		if (grabFistImg() != null) {
			thumb.setSrc(grabFistImg());
			thumb.setFormat("jpg");
		}
		chatLink.setThumb(thumb);
		if (grabTitle() != null) {
			chatLink.setTitle(grabTitle());
		} else {
			chatLink.setTitle("");
		}

		if (grabSummary() != null) {
			chatLink.setSummary(grabSummary());
		} else
			chatLink.setSummary("");
		chatLink.setHref(href);
		return chatLink;
	}

	public String grabFistImg() {
		if (doc != null) {
			String rst = null;
			Elements links = doc.getElementsByTag("img");

			for (Element link : links) {
				// jsoup's attr gives an empty string for a missing attribute, so images without
				// src are skipped; abs:src resolves a relative "img/a.png" against the page URL.
				if (link.attr("src") != null && link.attr("src").length() > 0) {
					rst = link.attr("abs:src");
					return rst;
				}
			}
			return rst;
		}
		return null;
	}

	public String grabTitle() {
		String rst = null;
		if (doc == null) {
			return null;
		}
		Element e = doc.getElementsByTag("title").first();

		if (e != null)
			return e.text().trim();
		return rst;
	}

	public String grabSummary() {
		if (doc != null) {
			String rst = null;
			Elements links = doc.getElementsByTag("meta");
			for (Element link : links) {
				// Matching is exact and case-sensitive, and the first matching meta wins.
				if (link.attr("name") != null
						&& link.attr("name").equals("description")) {
					rst = link.attr("content");
					return rst;
				}
			}
			return rst;
		}
		return null;
	}

	public static void manageException() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		// Ends the whole process when a SQLite object is leaked.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
	}

}
