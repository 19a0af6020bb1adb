package com.velrotor.reader.activityhelper;

import com.velrotor.reader.DynamicActivity;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.L;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Use as a memory holder for loaded catalog data between activities.
 */
public class ArticleDataHolder {

    /**
     * Tag used for every log line written by this holder.
     */
    private static final String TAG = ArticleDataHolder.class.getSimpleName();

    /**
     * The cached fields are public, so callers can bypass the setters and the list-clearing that
     * setCatalog performs.
     */
    public Catalog mCatalog;
    public TemplateManifest mTemplateManifest;
    public List<Article> mArticles;
    public List<Section> mSections;
    public List<Category> mCategories;
    /**
     * Nav mode the cached articles were loaded for. Zero means only titled articles were loaded.
     */
    private int mType = 0;

    /**
     * Singleton
     */
    private ArticleDataHolder() {
        // Private constructor
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ArticleDataHolder instance = null;

    /**
     * Public method to get ArticleDataHolder singleton
     *
     * @return ArticleDataHolder instance
     */
    public static ArticleDataHolder getInstance() {
        // The unlocked check skips the monitor once the instance exists. The second check inside
        // the lock stops two threads from both creating one.
        if (instance == null) {
            synchronized (ArticleDataHolder.class) {
                if (instance == null) {
                    instance = new ArticleDataHolder();
                }
            }
        }
        return instance;
    }

    /**
     * @param customer        on which load the data
     * @param folder          on which load the data
     * @param catalog         number on wich load the data
     * @param loadTemplate    should we load the templates related to this catalog
     * @param type            which type nav mode to load
     * @param loadArticle     should we load article related to current catalog given nav mode;
     * @param loadSections    should we load related sections to current catalog given nav mode;
     * @param loadCategories  should we load related categories to current catalog given nav mode;
     * @param retainedFragment might contain the previous catalog data being released by fragment manager
     * @return false if no template manifest file is available, true otherwise
     */
    public boolean loadData(String customer,
                            String folder,
                            int catalog,
                            boolean loadTemplate,
                            int type,
                            boolean loadArticle,
                            boolean loadSections,
                            boolean loadCategories,
                            DynamicActivity.RetainFragment retainedFragment) {
        // Have to load the data synchronized!
        synchronized (ArticleDataHolder.class) {
            // The whole load runs under the class lock, the same lock clear() takes, so a clear
            // cannot interleave with a half-finished load.
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();

            // Load catalog object
            if (getCatalog() == null && retainedFragment != null) {
                // setCatalog nulls the articles, sections and categories. Each list is then
                // restored from the retained fragment further down.
                setCatalog(retainedFragment.getCatalog());
            }

            // The catalog is reloaded from the database when nothing is cached or the cached one
            // belongs to another customer or catalog number.
            if (getCatalog() == null || !getCatalog().getCustomer().equals(customer) || getCatalog().getCatalog() != catalog) {
                setCatalog(databaseHelper.getCatalog(customer, catalog));
                L.d(TAG, "DynamicActivity after catalog DB");
            }
            if (retainedFragment != null) {
                // Pushes the current catalog back so the retained fragment mirrors the holder
                // after every load.
                retainedFragment.setCatalog(getCatalog());
            }

            // Load the template package
            if (loadTemplate) {
                if (getTemplateManifest() == null && retainedFragment != null) {
                    setTemplateManifest(retainedFragment.getTemplateManifest());
                }
                // The manifest is rebuilt if it belongs to another customer or folder, or holds no
                // template sets.
                if (getTemplateManifest() == null
                        || !getCatalog().getCustomer().equals(getTemplateManifest().getCustomer())
                        || !getCatalog().getFolderId().equals(getTemplateManifest().getFolderId())
                        || getTemplateManifest().getTemplateSetSize() == 0) {
                    try {
                        TemplateManifest newManifest = TemplateManifest.initTemplateManifest(getCatalog().getCustomer(), getCatalog().getFolderId());
                        setTemplateManifest(newManifest);
                    } catch (FileNotFoundException fileNotFoundException) {
                        // No template manifest file is available
                        L.w(TAG, "FileNotFoundException: " + fileNotFoundException.getMessage(), fileNotFoundException);
                        // The catalog stays loaded even though the method reports failure here.
                        return false;
                    } catch (IOException ioException) {
                        // On other IO errors the previous manifest, possibly null, is kept and
                        // loading goes on.
                        L.e(TAG, "IOException: " + ioException.getMessage(), ioException);
                    }
                }
                if (retainedFragment != null) {
                    retainedFragment.setTemplateManifest(getTemplateManifest());
                }
            }

            if (loadArticle) {
                // Load articles
                if (getArticles() == null && retainedFragment != null) {
                    setArticles(retainedFragment.getArticles());
                }

                // A change of nav mode forces a reload, because type 0 filters out articles with a
                // null or empty title.
                if (getArticles() == null || type != getType()) {
                    String articleWhereClause = (type == 0) ? "title IS NOT NULL AND title <> '' " : null;
                    List<Article> articleList = databaseHelper.getArticles(getCatalog(), articleWhereClause);
                    // The query result is copied before sorting, so the list returned by the
                    // database is never reordered in place.
                    List<Article> newList = new ArrayList<Article>(articleList);
                    Collections.sort(newList, new Article.PageAndPriorityComparator());
                    setArticles(newList);
                    setType(type);
                }

                if (retainedFragment != null) {
                    retainedFragment.setArticles(getArticles());
                }

                // Load the xml data if we've got no articles in the database
                if (getArticles().size() == 0) {
                    boolean xmlLoaded = DownloadManager.downloadXml(getCatalog());
                    if (xmlLoaded) {
                        String articleWhereClause = (type == 0) ? "title IS NOT NULL AND title <> '' " : null;
                        // setCatalog nulls the article list, so the articles must be assigned
                        // after this call, not before.
                        setCatalog(databaseHelper.getCatalog(customer, catalog));
                        List<Article> articleList = databaseHelper.getArticles(getCatalog(), articleWhereClause);
                        List<Article> newList = new ArrayList<Article>(articleList);
                        Collections.sort(newList, new Article.PageAndPriorityComparator());
                        // setType is not called here because type already matched at this point.
                        setArticles(newList);
                        if (retainedFragment != null) {
                            retainedFragment.setArticles(getArticles());
                        }
                    }
                }
            }

            if (loadSections) {
                // Load sections
                if (getSections() == null && retainedFragment != null) {
                    setSections(retainedFragment.getSections());
                }

                // Sections and categories are loaded only when missing. A change of type does not
                // reload them.
                if (getSections() == null) {
                    setSections(databaseHelper.getSections(getCatalog()));
                }

                if (retainedFragment != null) {
                    retainedFragment.setSections(getSections());
                }
            }

            if (loadCategories) {
                // Load categories
                if (getCategories() == null && retainedFragment != null) {
                    setCategories(retainedFragment.getCategories());
                }

                if (getCategories() == null) {
                    setCategories(databaseHelper.getCategories(getCatalog(), null));
                }

                if (retainedFragment != null) {
                    retainedFragment.setCategories(getCategories());
                }
            }
        }
        return true;
    }

    public Catalog getCatalog() {
        return mCatalog;
    }

    /**
     * Replacing the catalog drops the dependent lists but keeps the template manifest and the
     * type.
     */
    public void setCatalog(Catalog catalog) {
        L.d(TAG, "Setting catalog");
        mCatalog = catalog;
        // Whenever we get a new catalog we need to empty the other lists
        // and read them first when they are needed.
        setArticles(null);
        setSections(null);
        setCategories(null);
    }

    public TemplateManifest getTemplateManifest() {
        return mTemplateManifest;
    }

    public void setTemplateManifest(TemplateManifest templateManifest) {
        mTemplateManifest = templateManifest;
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    public void setArticles(List<Article> articles) {
        mArticles = articles;
    }

    public List<Section> getSections() {
        return mSections;
    }

    public void setSections(List<Section> sections) {
        mSections = sections;
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    public void setCategories(List<Category> categories) {
        mCategories = categories;
    }

    /**
     * Clear all cached references.
     */
    public void clear() {
        // Does nothing when no catalog is cached. mType is never reset by this method.
        synchronized (ArticleDataHolder.class) {
            if (mCatalog != null) {
                L.d(TAG, "Clearing article data holder cache");
                mCatalog = null;
                mTemplateManifest = null;
                mArticles = null;
                mSections = null;
                mCategories = null;
            }
        }
    }

    /**
     * @return the type which the ArticleDataHolder holds
     */
    public int getType() {
        return mType;
    }

    /**
     * Sets the type of Data which the ArticleDataHolder should hold.
     *
     * @param type an integer representing which a nav mode
     */
    public void setType(int type) {
        mType = type;
    }
}
