/*
 * Builds a long toast from the given context showing the response_error string, ready for later
 * use; the constructor only prepares it and does not show it.
 */
package net.renvivex.android.anaara.handler;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import net.renvivex.android.anaara.R;

public class TwitterHandler {
    private Context context;

    private String errorResponse;

    private Toast errorToast;

    private Resources mResources;

    public TwitterHandler(Context context) {
        this.context = context;

        mResources = context.getResources();
        errorResponse = mResources.getString(R.string.response_error);
        errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
    }
}
