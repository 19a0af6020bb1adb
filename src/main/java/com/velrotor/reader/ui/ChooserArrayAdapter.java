/*
 * Fills a list row for each activity that can take a share, showing that activity's label and icon
 * in place of the adapter's default text. Labels and icons are loaded through the package manager
 * when each row is built.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrotor.reader.R;

import java.util.List;

/**
 * Lists share targets with their app label and icon.
 */
public class ChooserArrayAdapter extends ArrayAdapter<ResolveInfo> {

    private final PackageManager mPackageManager;

    public ChooserArrayAdapter(Context context, int resource, int textViewResourceId, List<ResolveInfo> objects) {
        super(context, resource, textViewResourceId, objects);
        mPackageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and writes the item's toString into the text
        // view; the next lines overwrite that text.
        View view = super.getView(position, convertView, parent);
        ResolveInfo resolveInfo = getItem(position);
        // The row layout passed as resource must contain share_dialog_textview, or this cast and
        // the calls after it fail.
        TextView textView = (TextView) view.findViewById(R.id.share_dialog_textview);
        textView.setText(resolveInfo.loadLabel(mPackageManager));
        // The icon is placed to the left of the label at its own size.
        textView.setCompoundDrawablesWithIntrinsicBounds(resolveInfo.loadIcon(mPackageManager), null, null, null);
        return view;
    }
}
