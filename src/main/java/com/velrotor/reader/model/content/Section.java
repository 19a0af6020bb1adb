/*
 * Describes a named range of catalog pages with an optional page size, stored as one row of the
 * sections table linked to its catalog by a cascading foreign key. A zero width or height falls
 * back to the catalog's size on read, while getInsertValues writes the raw values. Static helpers
 * find the first section whose inclusive page range holds a page, either in a given list or among
 * the sections loaded from the database for an article's catalog.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Section implements Container, Serializable, ImageContainer, PaperPart {
	private static final String TAG = Section.class.getSimpleName();

	public static final String SECTION_TABLE_NAME = "sections";

	public static final String FIRST = "first";
	public static final String LAST = "last";
	public static final String NAME = "name";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";

	/**
	 * Each row carries the owning catalog's database id, and ON DELETE CASCADE removes the row
	 * together with its catalog row.
	 */
	public static final String CREATE_SECTION_TABLE = "CREATE TABLE IF NOT EXISTS " + SECTION_TABLE_NAME
			+ " (catalogID int, " + FIRST + " int, " + LAST + " int, " + WIDTH + " int, " + HEIGHT + " int, " + NAME + " text, FOREIGN KEY("
			+ "catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE)";

	// Used for serialize
	private static final long serialVersionUID = 3529521096365503434L;

	/**
	 * Not final, so setCatalog can attach the section to a catalog after construction. equals and
	 * hashCode include the catalog, so changing it changes the hash.
	 */
	private Catalog catalog;
	private final int first;
	private final int last;
	private final int width;
	private final int height;
	private final String name;

	public Section(Catalog catalog, int first, int last, int width, int height, String name) {
		this.catalog = catalog;
		this.first = first;
		this.last = last;
		this.width = width;
		this.height = height;
		this.name = name;
	}

	@Override
	public int getFirstPage() {
		return first;
	}

	@Override
	public int getLastPage() {
		return last;
	}

	public int getWidth() {
		// Zero means no own size: a section stored with width 0 in a catalog of width 1200 reports
		// 1200.
		if (width == 0 && catalog != null) {
			return catalog.getWidth();
		}
		return width;
	}

	public int getHeight() {
		if (height == 0 && catalog != null) {
			return catalog.getHeight();
		}
		return height;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTableName() {
		return SECTION_TABLE_NAME;
	}

	@Override
	public ContentValues getInsertValues() {
		ContentValues values = new ContentValues();
		// Requires a non-null catalog. The raw width and height are written, so a 0 stays 0 and
		// the catalog fallback applies again after reloading.
		values.put("catalogID", catalog.getDatabaseID());
		values.put(FIRST, first);
		values.put(LAST, last);
        values.put(WIDTH, width);
		values.put(HEIGHT, height);
        values.put(NAME, name);
		return values;
	}

	@Override public String toString() { return name + " (" + first + ", " + last + ")"; }

	@Deprecated
	@Override
	public String getOnlineLocation(FileType imageType) {
		return null;
	}

	@Override
	public String getLocalLocation(FileType imageType) {
		// Uses the image of the section's first page, and needs the catalog to be set.
		return catalog.getLocalFileLocation(imageType, getFirstPage());
	}

	@Override
	public String getTitle() {
		return getName();
	}

	public static Section findArticleSection(Context context, Article article) {
		// Loads every section of the article's catalog from the database on each call, then
		// matches the article's page.
		List<Section> sections = DatabaseHelper.getDatabaseHelper(context).getSections(article.getCatalog());
		return getSectionWithPage(sections, article.getPage());
	}

    public static Section getSectionWithPage(List<Section> sections, int page){
        if (sections != null) {
            for (Section section : sections) {
                // Both ends are inclusive and the first match in list order wins: with sections
                // 1–4 and 4–8, page 4 returns the first. A null list or no match returns null.
                if (section.getFirstPage() <= page &&
                        page <= section.getLastPage()) {
                    return section;
                }
            }
        }
        return null;
    }

	public static int getSectionColor(Context context) {
		// The context is not used; the color comes from Application.getVR.
		return Application.getVR().getColor(R.color.section_default_color);
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass comparison means an instance of a subclass is never equal to a Section.
		if (o == null || getClass() != o.getClass()) return false;

		Section section = (Section) o;

		if (first != section.first) return false;
		if (last != section.last) return false;
		if (width != section.width) return false;
		if (height != section.height) return false;
		if (name != null ? !name.equals(section.name) : section.name != null) return false;
		if (catalog != null ? !catalog.equals(section.catalog) : section.catalog != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = first;
		result = 31 * result + last;
		result = 31 * result + width;
		result = 31 * result + height;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (catalog != null ? catalog.hashCode() : 0);
		return result;
	}

}
