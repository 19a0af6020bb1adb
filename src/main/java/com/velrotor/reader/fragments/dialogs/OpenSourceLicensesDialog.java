/*
 * Shows a fixed dialog whose title and text come from string resources, with one OK button.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velrotor.reader.R;

/**
 * Lists the open-source libraries the app uses and their licences.
 */
public class OpenSourceLicensesDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so tapping it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_open_source_licenses)
                .setMessage(R.string.open_source_licenses_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
