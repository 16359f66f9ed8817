/*
 * Builds the confirmation dialog for leaving the post screen. The positive button ends the hosting
 * activity outright, and the negative one only closes the dialog, so editing goes on.
 */
package net.renvivex.android.anaara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether to discard a typed post. Discarding finishes the host activity, keeping returns to
 * the post being edited. This is a framework DialogFragment, shown through the activity's
 * framework FragmentManager.
 */
public class CancelPostDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The builder takes the host activity as its context, so the fragment must be attached
        // when the framework calls onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_cancel_post_title)
                .setMessage(R.string.alert_cancel_post_message)
                .setPositiveButton(R.string.alert_cancel_post_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Discard the post and close the post screen
                        getActivity().finish();

                    }
                })
                .setNegativeButton(R.string.alert_cancel_post_keep, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Keep editing the post
                        dialog.dismiss();
                    }
                });
        // Returning the dialog lets the DialogFragment own its showing and dismissal, including
        // re-creation across configuration changes.
        return builder.create();
    }

}
