/*
 * Holds what a page bar needs for one page or a spread: the owning catalog, the page numbers,
 * resource ids, and a map from TextView ids to paper parts. updateText writes each paper part's
 * name, and then the page-number label, into the TextViews found under a parent view.
 * setPageNumber must be called before getTitle or updateText, because both read pageNumber.
 */
package com.velrotor.reader.model.content;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageImageContainer {
	private static final String TAG = PageImageContainer.class.getSimpleName();

	private final Catalog catalogID;
	/**
	 * Keyed by TextView id, so a second addPaperPart with the same id replaces the earlier part.
	 */
	private Map<Integer, PaperPart> paperParts = new HashMap<>();
	private int[] pageNumber;
	private int resourceId;
	private int[] pageResourceIds;


	private List<Integer> textResourceIds;

	public PageImageContainer(Catalog catalogID) {
		this.catalogID = catalogID;
	}

	public String getOnlineLocation(Context context, FileType filename, int page) {
		return null;
	}

	public String getLocalLocation(FileType filename, int page) {
		return catalogID.getLocalFileLocation(filename, page);
	}

	public String getTitle() {
		// Returns an empty title when the boolean resource turns the page number off.
		if (Application.getVR().getBoolean(R.bool.page_bar_show_page_number)) {
			return getPageNumberText(Application.getVR());
		}
		return "";
	}

	private String getPageNumberText( Resources vr) {
		// Two or more numbers use the dual pattern with only the first two, so setPageNumber(4, 5)
		// formats 4 and 5. A single number uses the single pattern.
		return (pageNumber.length > 1 ? String.format(vr.getString(R.string.pages_predicator_dual), pageNumber[0], pageNumber[1])
				: String.format(vr.getString(R.string.pages_predicator), pageNumber[0]));
	}

	public void updateText(View parentView) {
		for (Integer textViewId : paperParts.keySet()) {
			PaperPart paperPart = paperParts.get(textViewId);
			updateText(parentView, textViewId, paperPart);
		}

		// Runs after the paper parts, so the page-number view is always written last.
		updateText(parentView, R.id.page_bar_view_page_number, getPageNumberText(Application.getVR()));
	}

	private void updateText(View parentView, Integer textViewId, PaperPart paperPart) {
		if (textViewId == null || paperPart == null) {
			return;
		}
		updateText(parentView, textViewId, paperPart.getName());
	}

	private void updateText(View parentView, int textViewId, String text) {
		// -1 is treated as no view and skipped. An id with no matching view under the parent is
		// skipped too.
		if (textViewId == -1) {
			return;
		}
		TextView textView = (TextView) parentView.findViewById(textViewId);
		if ((textView == null)) {
			return;
		}

		textView.setText(text);

	}

	public Catalog getCatalogID() {
		return catalogID;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setPageNumber(int... pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int[] getPageResourceIds() {
		return pageResourceIds;
	}

	public void setPageResourceIds(int... pageResourceIds) {
		this.pageResourceIds = pageResourceIds;
	}

	public void addPaperPart(int textViewId, PaperPart paperPart) {
		paperParts.put(textViewId, paperPart);
	}

	public int[] getPageNumber() {
		return pageNumber;
	}

}
