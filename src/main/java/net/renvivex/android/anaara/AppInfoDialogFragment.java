/*
 * Shows an alert whose message and link both come from the fragment arguments. Accepting opens the
 * link through an ACTION_VIEW intent, and declining only closes the dialog. Both values are read
 * when the dialog is built and kept in fields for the click listener to use later.
 */
package net.renvivex.android.anaara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AppInfoDialogFragment extends DialogFragment {

    /**
     * Both fields are set in onCreateDialog. The accept listener reads mAppLink only at click
     * time.
     */
    private String mMessage, mAppLink;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get message from bundle
        mMessage = getArguments().getString("app_info_message");
        mAppLink = getArguments().getString("app_info_link");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_message_app_info)
                .setMessage(mMessage)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Open the app link
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAppLink));
                        startActivity(goToMarket);

                    }
                })
                .setNegativeButton(R.string.alert_decline, new DialogInterface.OnClickListener() {
                    // No work is needed here, because an AlertDialog button dismisses the dialog
                    // by itself.
                    public void onClick(DialogInterface dialog, int id) {
                        // DO NOTHING
                    }
                });
        return builder.create();
    }

}
