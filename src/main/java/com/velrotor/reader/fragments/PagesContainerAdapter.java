/*
 * Feeds an ImageContainerGallery with page-bar thumbnails, one item per PageImageContainer, each
 * holding one or two pages. getView inflates the container's own layout and binds an
 * ImageContainerHolder for each page image id. It then loads that page's local thumbnail file with
 * Glide at the size the fragment computed. The fragment also calls loadImage from postUpdate to
 * refresh visible items.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagesContainerAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = PagesContainerAdapter.class.getSimpleName();
    /**
     * The adapter's own list, filled from the caller's list at construction. Later changes to the
     * caller's list do not change the count.
     */
    private final List<PageImageContainer> pageImageContainers = new ArrayList<PageImageContainer>();
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final PageBarFragment parent;
    /**
     * The thumbnail file type is chosen once for the screen. Every holder uses it to resolve its
     * local file.
     */
    private final FileType file;
    private int width;
    private int height;
    private int sourceWidth;
    @SuppressWarnings("unused")
    private boolean isDestroyed = false;

    /**
     *
     * @param creator
     *            View creating this adapter
     * @param parent
     *            Fragment owning this adapter
     * @param imageContainers
     *            The list of image containers to show
     * @throws IllegalArgumentException
     *             if creator is not a view implementation.
     * @throws NullPointerException
     *             if parent is null
     */
    public PagesContainerAdapter(ImageContainerView creator, PageBarFragment parent, List<PageImageContainer> imageContainers, int width, int height,int sourceWidth) throws IllegalArgumentException,
            NullPointerException {
        // The parent is checked first, so a null parent throws before the creator's type is
        // checked.
        if (parent == null) {
            throw new NullPointerException("Creator object must not be null");
        }

        if (creator instanceof View == false) {
            throw new IllegalArgumentException("ImageContainerView must also extend the View class");
        }

        // The context comes from the creator view and is only used to get the inflater.
        context = ((View) creator).getContext();

        this.parent = parent;
        pageImageContainers.addAll(imageContainers);
        file = Screen.getThumbnailIdForScreen();
        this.width = width;
        this.height = height;
        this.sourceWidth = sourceWidth;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return pageImageContainers.size();
    }

    @Override
    public Object getItem(int position) {
        return pageImageContainers.get(position);

    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions.
        return position;
    }

    /**
     * Maps each image view id in one item view to the holder bound to it.
     */
    public class WrapperContainer {
        public Map<Integer, ImageContainerHolder> holders = new HashMap<Integer, ImageContainerHolder>();

    }

    /**
     * Stands for one page of one container. Only the local location resolves; the online location
     * and title are always null.
     */
    public class ImageContainerHolder implements ImageContainer {

        public AspectImageView imageView;
        public String name;
        public PageImageContainer container;
        public int page;
        public int position;


        public ImageContainerHolder(PageImageContainer container, int page) {
            this.container = container;
            this.page = page;

        }


        @Override
        public String getOnlineLocation(FileType file) {
            return null;
        }


        @Override
        public String getLocalLocation(FileType file) {
            // Delegates with the page number the holder was created with.
            return container.getLocalLocation(file, page);
        }

        @Override
        public String getTitle() {
            return null;
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position past the end gets the default single layout and is left unbound.
        boolean positionInRange = position < pageImageContainers.size();
        View view = convertView;
        if (convertView == null) {
            if (positionInRange) {
                // The container chooses its layout, single or dual, set in getPageContainers.
                int id = ((PageImageContainer) getItem(position)).getResourceId();
                view = layoutInflater.inflate(id, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.page_bar_view_item, parent, false);
            }
        }

        // Checking view in case it could not be loaded
        if (view != null && positionInRange) {
            PageImageContainer container = (PageImageContainer) getItem(position);
            WrapperContainer ic = (WrapperContainer) view.getTag();
            if (ic == null) {
                ic = new WrapperContainer();
            }

            int[] pageNumbers = container.getPageNumber();
            int[] ids = container.getPageResourceIds();

            for (int x = 0; x < ids.length; x++) {
                // ids and pageNumbers are index-aligned: the image view ids[x] shows page
                // pageNumbers[x].
                ImageContainerHolder holder = initializeView(view, container, ic.holders.get(ids[x]), position, ids[x], pageNumbers[x]);

                if (holder.imageView != null && holder.imageView.getDrawable() != null) {
                    // Clearing the callback detaches the old drawable from the view before a new
                    // image is loaded into it.
                    holder.imageView.getDrawable().setCallback(null);
                }

                ic.holders.put(ids[x], holder);

                loadImage(holder);
            }

            // The container writes its own text into the view after the image loads have been
            // queued.
            container.updateText(view);
        }

        return view;
    }


    public void loadImage(ImageContainerHolder holder) {

        // The path is built in steps: the container's local location for the page, then a Storage
        // file, then its absolute path, which Glide loads as a string.
        String imagelocation = holder.getLocalLocation(file);
        String vId = Storage.getInstance().getFile(imagelocation).getAbsolutePath();

        // The aspect ratio is set only when both sizes are positive.
        if (width > 0 && height > 0) {
            holder.imageView.setAspectRatio(width, height);
        }

        // Glide loads asynchronously, showing the placeholder until the image arrives, and resizes
        // to width by height. The application context ties the request to the app's lifetime
        // rather than the fragment's.
        Glide.with(Application.getAppContext())
                .load(vId)
                .placeholder(R.drawable.card_cover_placeholder)
                .override(width, height)
                .into(holder.imageView);


    }


    /**
     * Creates a holder only when none is passed in, finding its image view by id. Container and
     * page are fixed at creation; name and position are refreshed on every call.
     */
    private ImageContainerHolder initializeView(View view, PageImageContainer container, ImageContainerHolder ret, int position, int view_id, int page) {

        if (ret == null) {
            ret = new ImageContainerHolder(container, page);
            ret.imageView = (AspectImageView) view.findViewById(view_id);
        }

        ret.name = StringHelper.upperCaseFirstLetter(container.getTitle());
        ret.position = position;
        return ret;
    }

}
