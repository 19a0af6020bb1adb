package com.velrotor.reader.model.content.templatepackage;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the template sets of one customer/folder package and picks the best match for the device
 * and articles.
 */
public class TemplateManifest implements Parcelable {
    private static final String TAG = TemplateManifest.class.getSimpleName();

    public static final Parcelable.Creator<TemplateManifest> CREATOR = new Parcelable.Creator<TemplateManifest>() {
        public TemplateManifest createFromParcel(Parcel in) {
            return new TemplateManifest(in);
        }

        public TemplateManifest[] newArray(int size) {
            return new TemplateManifest[size];
        }
    };

    private ArrayList<TemplateSet> mTemplateSets;
    private String mCustomer;
    private String mFolderId;
    private float mEvaluation = 0;

    /**
     * Only the evaluation and template sets go into a Parcel, so customer and folder id are null
     * after unparcelling. Read order must match writeToParcel.
     */
    private TemplateManifest(Parcel in) {
        mEvaluation = in.readFloat();
        mTemplateSets = in.readArrayList(this.getClass().getClassLoader());
    }

    public TemplateManifest(String htmlFilePath, String customer, String folderId) throws IOException {
        mCustomer = customer;
        mFolderId = folderId;
        parsePackageManifest(htmlFilePath);
    }

    /**
     * Throws FileNotFoundException if the manifest file does not exist yet.
     */
    public static synchronized TemplateManifest initTemplateManifest(String customer, String folderId) throws IOException {
        File parentDir = TemplatePackage.getTemplateManifest(customer, folderId);
        if (!parentDir.exists()) {
            throw new FileNotFoundException("Manifest file not found: " + parentDir.getAbsolutePath());
        }

        TemplateManifest templateManifest = new TemplateManifest(parentDir.getAbsolutePath(), customer, folderId);

        return templateManifest;
    }

    /**
     * Parses the package manifest and creates a template set for every listed entry
     * @param pathToManifest
     * @throws IOException
     */
    private void parsePackageManifest(final String pathToManifest) throws IOException {
        long now = System.currentTimeMillis();

        mTemplateSets = new ArrayList<>();

        int parentIndex = pathToManifest.lastIndexOf('/');
        // Keeps the trailing slash, so manifest lines are resolved relative to the manifest's own
        // directory; for "/a/b/manifest" the base is "/a/b/".
        String packageBaseDir = pathToManifest.substring(0, parentIndex + 1);

        BufferedReader reader = new BufferedReader(new FileReader(pathToManifest));
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines starting with "#" are comments. Any other line, including a blank one, becomes
            // a template set path.
            if (!line.startsWith("#")) {
                // parse package manifest file
                String path = packageBaseDir + line;
                mTemplateSets.add(new TemplateSet(path));
            }
        }
        //Finalize
        reader.close();

        L.i(TAG, "Template set count: " + mTemplateSets.size());
        L.i(TAG, "Template manifest parse time: " + (System.currentTimeMillis() - now) + " ms");
    }

    /**
     * Finds the Template Set that best suits the device (compare using qualifiers) and the story/article
     * array.
     * @param qualifiers Hash map with qualifiers
     * @param stories List of articles to test match on.
     * @return Returns null if no template set matches. Otherwise, a TemplateSet object
     * will be returned.
     */
    public TemplateSet getTemplateSet(HashMap<String, String> qualifiers, List<Article> stories) {
        System.nanoTime();

        String orientation;
        if (Application.getVR().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "landscape";
        } else {
            orientation = "portrait";
        }

        // Reset before every search, so a set must score above 0 to be picked, and getEvaluation()
        // afterwards reports this call's best score.
        mEvaluation = 0;

        TemplateSet bestTemplateSet = null;
        // Iterate through the template set, using our orientation and find a template that best suits us. Using article most importantly
        for (TemplateSet templateSet : mTemplateSets) {
            // First iteration here is to just identify and match by orientation
            if (templateSet.matches(qualifiers, orientation)) {
                float eval = templateSet.evaluate(stories);
                // Strict comparison means that on equal scores the earliest set in manifest order
                // wins.
                if (eval > mEvaluation) {
                    mEvaluation = eval;
                    bestTemplateSet = templateSet;
                }
            }
        }

        if (bestTemplateSet == null) {
            // The orientation-free pass runs only if no orientation match scored above 0.
            for (TemplateSet templateSet : mTemplateSets) {
                // Second iteration here is to just only match without orientation
                if (templateSet.matches(qualifiers, null)) {
                    float eval = templateSet.evaluate(stories);
                    if (eval > mEvaluation) {
                        mEvaluation = eval;
                        bestTemplateSet = templateSet;
                    }
                }
            }
        }

        return bestTemplateSet;
    }

    public float getEvaluation() {
        return mEvaluation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int i) {
        // Write order must match the Parcel constructor's read order.
        outParcel.writeFloat(mEvaluation);
        outParcel.writeList(mTemplateSets);
    }

    public String getCustomer() {
        return mCustomer;
    }

    public String getFolderId() {
        return mFolderId;
    }

    /**
     * Returns the total size of template sets
     * @return
     */
    public int getTemplateSetSize() {
        // Returns 0 when there are no template sets loaded.
        return mTemplateSets != null ? mTemplateSets.size() : 0;
    }


}
