/*
 * Asks the user for a reason and reports a post through AnaaraHandler. The token and post id are
 * read from the arguments each time the dialog is built, and the agree button sends them with the
 * typed reason. An empty reason only shows a prepared toast. When a report button was handed in
 * through setPostReport, its icon switches to the reported drawable after sending.
 */
package net.renvivex.android.anaara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import net.renvivex.android.anaara.handler.AnaaraHandler;

public class ReportDialogFragment extends DialogFragment {
    private String mToken;
    private String mPostId;
    private Resources mResources;
    private ImageButton mPostReport;

    /** The reported post's report button, which shows the reported icon once a reason is sent. */
    public void setPostReport(ImageButton postReport) {
        mPostReport = postReport;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments are read here rather than in onCreate. Without arguments, the token and
        // post id stay null and are sent as null.
        if (getArguments() != null) {
            mToken = getArguments().getString("token");
            mPostId = getArguments().getString("post_id");
        }

        mResources = getResources();

        // The toast is built once up front, so the listener only has to show it.
        final Toast reportToast = Toast.makeText(
                getActivity(),
                mResources.getString(R.string.alert_missing_report),
                Toast.LENGTH_LONG);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The inflate call gets a null root because the dialog supplies the parent through
        // setView.
        final View dialogView = inflater.inflate(R.layout.dialog_report, null);

        builder.setTitle(R.string.alert_report_message_title)
                .setView(dialogView)
                .setMessage(getResources().getString(R.string.alert_report_message_text))
                .setPositiveButton(R.string.alert_agree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The field is looked up at click time inside dialogView, the same view
                        // given to setView, so it holds what the user typed.
                        EditText reasonText = (EditText) dialogView.findViewById(R.id.report_reason);
                        String reason = reasonText.getText().toString();

                        if (reason != null && !reason.isEmpty()) {
                            // A fresh handler is made for each report, built from the activity the
                            // dialog is attached to.
                            AnaaraHandler anaaraHandler = new AnaaraHandler(getActivity());
                            anaaraHandler.reportFeedPost(mToken, mPostId, reason);

                            // Screens that set no button, or a dialog recreated without it, change
                            // no icon here.
                            if (mPostReport != null) {
                                mPostReport.setImageDrawable(mResources.getDrawable(R.drawable.ic_abuse_clicked));
                            }

                            // The dialog is closed only after a report has been sent.
                            dialog.cancel();
                        } else {
                            reportToast.show();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_decline, new DialogInterface.OnClickListener() {
                    // Declining sends nothing and just closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }
}
