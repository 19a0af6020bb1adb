/*
 * Subclasses call loadData with a customer, catalog and type. A background task has
 * ArticleDataHolder fill a RetainFragment, and onDataLoaded then runs on the main thread if this
 * activity still owns that fragment. The fragment is found by tag or created, so a recreated
 * activity reuses the fragment, and the data, of the instance before it.
 */
package com.velrotor.reader;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.utilities.L;

import java.util.List;

/**
 * Base of the screens that show a catalog's articles. Loads the catalog data through
 * ArticleDataHolder off the main thread, keeping it in a retained fragment across rotations.
 */
public abstract class DynamicActivity extends AppCompatActivity {

    private static final String TAG = DynamicActivity.class.getSimpleName();
    /**
     * The tag lets loadData find a fragment kept from an earlier instance of the activity.
     */
    private static final String RETAIN_FRAGMENT_TAG = "dynamic_retain_fragment";

    /**
     * Set by loadData and null before its first call.
     */
    protected RetainFragment mRetainFragment;

    /**
     * Loads catalog, template manifest, articles, sections and categories in the background,
     * then calls onDataLoaded on the main thread.
     */
    protected void loadData(final String customer, final int catalog, final int type) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mRetainFragment = (RetainFragment) fragmentManager.findFragmentByTag(RETAIN_FRAGMENT_TAG);
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            // commitNow adds the fragment at once, so a second loadData call right after finds it
            // by tag instead of adding another.
            fragmentManager.beginTransaction().add(mRetainFragment, RETAIN_FRAGMENT_TAG).commitNow();
        }
        // The task runs on THREAD_POOL_EXECUTOR, so it runs in parallel with other AsyncTasks
        // instead of waiting behind them on the default serial executor.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                ArticleDataHolder holder = ArticleDataHolder.getInstance();
                // Without a template manifest loadData stops early, so load again without it.
                boolean templateLoaded = holder.loadData(customer, null, catalog, true, type, true, true, true, mRetainFragment);
                if (!templateLoaded) {
                    holder.loadData(customer, null, catalog, false, type, true, true, true, mRetainFragment);
                }
                // The first call's result is returned, so onDataLoaded learns whether a template
                // manifest was found even when the retry filled the fragment.
                return templateLoaded;
            }

            @Override
            protected void onPostExecute(Boolean templateLoaded) {
                L.d(TAG, "Catalog data loaded, template manifest: " + templateLoaded);
                // After a rotation the retained fragment belongs to the new activity, which loads for itself.
                if (mRetainFragment.getActivity() == DynamicActivity.this && !isFinishing()) {
                    onDataLoaded(templateLoaded);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on the main thread once loadData is done.
     *
     * @param templateLoaded false when no template manifest is available
     */
    protected abstract void onDataLoaded(boolean templateLoaded);

    /**
     * Headless fragment kept over configuration changes, holding what ArticleDataHolder loaded.
     */
    public static class RetainFragment extends Fragment {
        /**
         * Each field stays null until its setter is called.
         */
        private Catalog mCatalog;
        private TemplateManifest mTemplateManifest;
        private List<Article> mArticles;
        private List<Section> mSections;
        private List<Category> mCategories;

        public RetainFragment() {
            // A retained fragment is kept over configuration changes instead of being rebuilt. It
            // has no view, and the framework needs the public no-argument constructor to create
            // it.
            setRetainInstance(true);
        }

        public Catalog getCatalog() {
            return mCatalog;
        }

        public void setCatalog(Catalog catalog) {
            mCatalog = catalog;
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
    }
}
