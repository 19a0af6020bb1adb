/*
 * Builds an AlertDialog from arguments saved in the fragment's bundle, so the dialog can be
 * rebuilt from them after recreation. The full factory stores every value as given. The shorter
 * factories resolve string resources through Application.getVR() and make a cancelable dialog with
 * no icon and no negative button. onCreateDialog reads the bundle back and adds an icon or a
 * button only when its id is not -1.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velrotor.reader.Application;
import com.velrotor.reader.activityhelper.Keys;

/**
 * A plain message dialog (push and pull messages, login errors). -1 means no icon or no button.
 */
public class AlertDialogFragment extends DialogFragment {

    public static AlertDialogFragment newInstance(String dialogId, String title, String message, boolean cancelable,
                                                  int iconResId, int negativeResId, int positiveResId) {
        Bundle args = new Bundle();
        args.putString(Keys.DIALOG_TAG, dialogId);
        args.putString(Keys.TITLE, title);
        args.putString(Keys.MESSAGE, message);
        args.putBoolean(Keys.CANCELABLE, cancelable);
        args.putInt(Keys.ICON_ID, iconResId);
        args.putInt(Keys.NEGATIVE_ID, negativeResId);
        args.putInt(Keys.POSITIVE_ID, positiveResId);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment newInstance(String dialogId, int titleResId, String message, int positiveResId) {
        // The title text is looked up now and stored as a string, not as a resource id.
        return newInstance(dialogId, Application.getVR().getString(titleResId), message, true, -1, -1, positiveResId);
    }

    public static AlertDialogFragment newInstance(String dialogId, int titleResId, int messageResId, int positiveResId) {
        return newInstance(dialogId, titleResId, Application.getVR().getString(messageResId), positiveResId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Cancelability is set on the fragment, which controls dismissal by back press and by
        // touching outside the dialog.
        setCancelable(args.getBoolean(Keys.CANCELABLE));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(Keys.TITLE))
                .setMessage(args.getString(Keys.MESSAGE));
        if (args.getInt(Keys.ICON_ID) != -1) {
            builder.setIcon(args.getInt(Keys.ICON_ID));
        }
        if (args.getInt(Keys.POSITIVE_ID) != -1) {
            // A null listener means the button only closes the dialog.
            builder.setPositiveButton(args.getInt(Keys.POSITIVE_ID), null);
        }
        if (args.getInt(Keys.NEGATIVE_ID) != -1) {
            builder.setNegativeButton(args.getInt(Keys.NEGATIVE_ID), null);
        }
        return builder.create();
    }
}
