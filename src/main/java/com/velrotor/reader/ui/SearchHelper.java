/*
 * Searches the local article database for a text across several catalogs, newest catalog first,
 * and joins each catalog's matches in that order. The async task both enables the search and stops
 * it: a null task searches nothing, and a cancelled task skips every remaining catalog.
 */
package com.velrotor.reader.ui;

import android.os.AsyncTask;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SearchHelper {

    public static ArrayList<Article> searchLocal(ArrayList<Catalog> listOfCatalogsToSearchIn, String searchText, AsyncTask searchTask) {

        ArrayList<Article> articles = new ArrayList<>();

        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();

        // Sorts the caller's list in place, so the caller sees the new order.
        sortCatalogsByDate(listOfCatalogsToSearchIn);

        for (Catalog catalogToSearchIn : listOfCatalogsToSearchIn) {
            // Cancellation is checked before each catalog, so a search already running finishes;
            // catalogs with no articles are skipped without searching.
            if (searchTask != null && !searchTask.isCancelled() && databaseHelper.hasArticles(catalogToSearchIn, null)) {
                ArrayList<Article> foundArticles = databaseHelper.search(searchText, catalogToSearchIn);
                if (foundArticles.size() > 0) {
                    articles.addAll(foundArticles);
                }
            }
        }

        return articles;
    }

    private static void sortCatalogsByDate(ArrayList<Catalog> listOfCatalogsToSearchIn) {
        Collections.sort(listOfCatalogsToSearchIn, new Comparator<Catalog>() {
            public int compare(Catalog c1, Catalog c2) {
                try {
                    String pubDate1 = c1.getPublished();
                    String pubDate2 = c2.getPublished();
                    // Publication dates are read as year-month-day strings; if either one fails to
                    // parse, the comparator returns 0 and the two catalogs count as equal.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Date date1 = df.parse(pubDate1);
                    Date date2 = df.parse(pubDate2);
                    // newest to oldest:
                    return date2.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // just return equality as fallback if something goes wrong in the dateformat parsing
                return 0;
            }
        });
    }
}
