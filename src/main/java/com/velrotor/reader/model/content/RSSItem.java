/*
 * Immutable RSS entry holding a title, a URL and the raw published text. The published value is
 * converted to the device's date format on each read and split at its first space into date and
 * time parts. Equality and hashing use the title, the URL and the published text.
 */
package com.velrotor.reader.model.content;

import com.velrotor.reader.utilities.DateHelper;

public class RSSItem implements RSSListItem {
	private static final String TAG = RSSItem.class.getSimpleName();
	public static final String TITLE = "title";
	public static final String URL = "url";
	public static final String PUBLISHED = "published";

	protected final String title;
	protected final String url;
	protected final String published;

	public RSSItem(String title, String url, String published) {
		this.title = title;
		this.url = url;
		this.published = published;
	}

	@Override public String getTitle() {
		return title;
	}

	@Override public String getPublished() {
		// Converts on every call; the pattern gives the layout of the raw text, year-month-day
		// followed by hour:minute.
		return DateHelper.convertToDeviceDate(published, "yyyy-MM-dd HH:mm");
	}

	@Override
	public String getPublishedDate() {
		String published = getPublished();
		int dateEnd = published.indexOf(' ');
		// Splits at the first space, so "d t" gives "d". With no space, or a space only at index
		// 0, the whole string is returned.
		if (dateEnd > 0) {
			return getPublished().substring(0, dateEnd);
		}
		return published;
	}

	@Override
	public String getPublishedTime() {
		int timeStart = getPublished().indexOf(' ');
		if (timeStart > 0) {
			// The substring keeps the separating space, so "d t" gives " t". Without a space after
			// index 0 the result is "".
			return getPublished().substring(timeStart);
		}
		return "";
	}

	@Override
	public String getCategory() {
		return "";	}

	@Override public String getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RSSListItem))
			return false;

		RSSListItem that = (RSSListItem) o;

		// Another RSSItem is compared by its raw published field; other items by getPublished.
		String thatPublished = that instanceof RSSItem ? ((RSSItem) that).published : that.getPublished();
		if (published != null ? !published.equals(thatPublished) : thatPublished != null) return false;
		if (title != null ? !title.equals(that.getTitle()) : that.getTitle() != null) return false;
		if (url != null ? !url.equals(that.getUrl()) : that.getUrl() != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the raw published field, matching how equals compares two RSSItems.
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (published != null ? published.hashCode() : 0);
		return result;
	}
}
