/*
 * Shows the terms page from a fixed URL in a WebView inside an alert dialog. Agreeing stores true
 * under the agree key in the private preference file. Declining reads the "token" argument, posts
 * a decline, logs out through the host's API client, finishes the host and opens login. The
 * decline path casts the host to MainActivity, so the dialog must be shown from MainActivity with
 * a "token" argument.
 */
package net.renvivex.android.anaara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import net.renvivex.android.anaara.handler.AnaaraHandler;

public class ConditionsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the AlertDialog supplies the container for this view.
        View termsView = inflater.inflate(R.layout.dialog_terms, null);
        WebView termsWebView = (WebView) termsView.findViewById(R.id.terms_webview);
        // Loading starts while the dialog is built, so the terms come from the network rather than
        // from bundled content.
        termsWebView.loadUrl("https://backend.example/static/html/terms.html");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set the terms layout for the dialog
        builder.setTitle(R.string.alert_message_title)
                .setView(termsView)
                .setPositiveButton(R.string.alert_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Set agree terms to true in shared preferences
                        Context context = getActivity();
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(getString(R.string.agree), true);
                        // commit writes synchronously, so the agree flag is saved before the click
                        // handler returns.
                        editor.commit();

                    }
                })
                .setNegativeButton(R.string.alert_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Get user auth token
                        String token = getArguments().getString("token");

                        // Send POST request for server to decline the terms
                        new AnaaraHandler(getActivity()).declineTerms(token);

                        // Sign out the user and return to login page
                        new AnaaraHandler(getActivity()).logout( ((MainActivity)getActivity()).getGplusApiClient() );
                        // The host is finished before login starts, so going back from login does
                        // not return to it.
                        getActivity().finish();
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(loginIntent);

                    }
                });
        return builder.create();
    }

}
