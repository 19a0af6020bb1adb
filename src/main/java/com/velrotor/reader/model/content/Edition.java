/*
 * Models a node in a tree of editions: each node holds child editions, an optional parent and an
 * optional Provisional, and builds cover image locations for display. The setters fill it in after
 * construction, and setProvisional also decides whether the node counts as a leaf.
 * getOnlineLocation and getLocalLocation pick the image source in the same order: an explicit
 * image, then the provisional, then a demo cover for leaf nodes, otherwise null. compareTo orders
 * editions by title.
 */
package com.velrotor.reader.model.content;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.KioskSelectable;
import com.velrotor.reader.utilities.StringHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Edition implements ImageContainer, Serializable, KioskSelectable {
    @SuppressWarnings("unused")
    private static final String TAG = Edition.class.getSimpleName();

    private String id;
    private List<Edition> editions;
    private String name;
    private String customer;
    private String image;
    /**
     * The image URL reduced by StringHelper.stripNonAlphaNumeric; used as the file name inside
     * local paths.
     */
    private String imageFileName;
    private String imageType;
    private String catalog;
    private String version;
    private String date;
    /**
     * Becomes true only through setProvisional(null); a new node keeps false, so it gets no demo
     * cover until that call.
     */
    private boolean isLeafNode = false;
    private Edition parent;
    private Provisional provisional;

    public Edition(String id) {
        this.id = id;
        // Starts empty; addEdition appends children, and hasSubFolders checks the size of this
        // list.
        editions = new ArrayList<>(1);
    }

    /**
     * The leaf-node branch also records the demo cover URL as imageFileName, so a later local
     * lookup uses the matching file name.
     */
    @Override
    public String getOnlineLocation(FileType filename) {
        String imageURL;

        if (image != null && !"".equals(image)) {
            imageURL = image;
        } else if (provisional != null) {
            imageURL = provisional.getOnlineLocation(filename);
        } else if (isLeafNode) {
            imageURL = Application.getVR().getString(R.string.url_demo_cover);
            setImageFileName(imageURL);
        } else {
            imageURL = null;
        }
        return imageURL;
    }

    /**
     * The path is the local_url_structure resource formatted with customer, id and imageFileName;
     * the image and leaf branches refresh imageFileName first so the path follows the source
     * chosen here.
     */
    @Override
    public String getLocalLocation(FileType filename) {
        String imageURL;

        if (image != null && !"".equals(image)) {
            setImageFileName(image);
            imageURL = Application.getVR().getString(R.string.local_url_structure, customer, id, imageFileName);
        } else if (provisional != null) {
            imageURL = provisional.getLocalLocation(filename);
        } else if (isLeafNode) {
            setImageFileName(Application.getVR().getString(R.string.url_demo_cover));
            imageURL = Application.getVR().getString(R.string.local_url_structure, customer, id, imageFileName);
        } else {
            imageURL = null;
        }
        return imageURL;
    }

    public Provisional getProvisional() {
        return provisional;
    }

    /**
     * A null provisional marks the node as a leaf; a non-null one clears that mark.
     */
    public void setProvisional(Provisional provisional) {
        this.provisional = provisional;
        this.isLeafNode = (this.provisional == null);
    }

    /**
     * Falls back to the provisional's title when name is null, so at least one of the two has to
     * be set.
     */
    @Override
    public String getTitle() {
        return (name != null) ? name : provisional.getTitle();
    }

    public void addEdition(Edition edition) {
        this.editions.add(edition);
    }

    public boolean hasParent() {
        return parent != null;
    }

    public boolean hasSubFolders() {
        return editions != null && editions.size() > 0;
    }

    public Edition getParent() {
        return parent;
    }

    public void setParent(Edition parent) {
        this.parent = parent;
    }

    public List<Edition> getEditions() {
        return editions;
    }

    /**
     * Looks one level below the first child rather than at this node's own children, keeping the
     * entries that are not leaf nodes. Requires editions to hold at least one element.
     */
    public List<Edition> getNonEmptyEditions() {
        List<Edition> nonEmptyEditions = new ArrayList<Edition>();

        for (Edition edition : editions.get(0).getEditions()) {
            if (!edition.isLeafNode) {
                nonEmptyEditions.add(edition);
            }
        }

        return nonEmptyEditions;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPrefix() {
        return customer;
    }

    @Override
    public String getFolderId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getImage() {
        return image;
    }

    /**
     * Setting the image immediately refreshes imageFileName; a null image leaves the earlier file
     * name in place.
     */
    public void setImage(String image) {
        this.image = image;
        setImageFileName(this.image); //trigger setting up the imageFileName
    }
    private void setImageFileName(String url) {
        if (url != null) {
            // strip image fileName
            imageFileName = StringHelper.stripNonAlphaNumeric(url);
        }
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public boolean isImageFrontPageImage() {
        return "front_page".equals(imageType);
    }

    public boolean isImageAdImage() {
        return "ad".equals(this.imageType);
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The parent is compared by id only, not by its full equals, so the comparison does not walk
     * up the tree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Edition edition = (Edition) o;

        if (customer != null ? !customer.equals(edition.customer) : edition.customer != null)
            return false;
        if (editions != null ? !editions.equals(edition.editions) : edition.editions != null)
            return false;
        if (id != null ? !id.equals(edition.id) : edition.id != null) return false;
        if (image != null ? !image.equals(edition.image) : edition.image != null) return false;
        if (name != null ? !name.equals(edition.name) : edition.name != null) return false;
        if (parent != null ? edition.parent == null || !(parent.id != null ? parent.id.equals(edition.parent.id) : edition.parent.id == null) : edition.parent != null) return false;
        if (provisional != null ? !provisional.equals(edition.provisional) : edition.provisional != null)
            return false;
        if (catalog != null ? !catalog.equals(edition.catalog) : edition.catalog != null)
            return false;
        if (version != null ? !version.equals(edition.version) : edition.version != null)
            return false;
        if (date != null ? !date.equals(edition.date) : edition.date != null)
            return false;

        return true;
    }

    /**
     * Uses a subset of the fields that equals compares (editions, version and date are left out),
     * so equal editions still hash alike.
     */
    @Override
    public int hashCode() {
        int result = provisional != null ? provisional.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (customer != null ? customer.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (parent != null && parent.id != null ? parent.id.hashCode() : 0);
        result = 31 * result + (catalog != null ? catalog.hashCode() : 0);
        return result;
    }

    /**
     * Casts the argument to Edition and compares titles lexicographically; a non-Edition argument
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return getTitle().compareTo(((Edition)another).getTitle());
    }
}
