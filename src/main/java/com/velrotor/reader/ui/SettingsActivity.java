/*
 * Shows the settings screen and runs the sign-out flow. The fragment is created with an argument
 * that says whether to open the auto delete choice, and it is replaced whole whenever the settings
 * must be rebuilt. After sign-out, that rebuild happens once the credentials are cleared, the
 * logout is tracked and the navigation drawer is updated.
 */
package com.velrotor.reader.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.fragment.SettingsFragment;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;

/**
 * Hosts the settings. The extra SettingsFragment.OPEN_AUTO_DELETE opens the auto delete choice at
 * once.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getActionBarToolbar();
        setTitle(mResources.getString(R.string.settings));
        // On recreation the fragment manager restores the existing fragment itself; adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            showSettings(getIntent().getBooleanExtra(SettingsFragment.OPEN_AUTO_DELETE, false));
        }
    }

    private void showSettings(boolean openAutoDelete) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(SettingsFragment.OPEN_AUTO_DELETE, openAutoDelete);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(arguments);
        // replace, not add, so the fragment shown after sign-out takes the place of the current
        // one.
        getFragmentManager().beginTransaction().replace(R.id.settings_container, fragment).commit();
    }

    /**
     * Asks before the stored credentials are cleared; the settings are then shown anew without the
     * sign-out entry.
     */
    public void showSignOutDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.settings_sign_out_question)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.settings_sign_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Credentials are cleared first so that the drawer update and the rebuilt
                        // settings both see the signed-out state.
                        User.clearCredentials();
                        TrackingUtilities.getTracker().trackLogout();
                        updateNavDrawerOnUpdatedCredentials();
                        // The auto delete choice is not reopened after sign-out.
                        showSettings(false);
                    }
                })
                .show();
    }
}
