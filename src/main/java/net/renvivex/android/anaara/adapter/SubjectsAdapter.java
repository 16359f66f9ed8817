/*
 * Fills a spinner with contact subjects fetched from a fixed endpoint. The constructor calls
 * loadData, which POSTs apik, token and device. On the UI thread it then appends a placeholder
 * subject followed by the fetched ones to the list given to the constructor, and notifies. That
 * list is the same one passed to ArrayAdapter, so the adapter's count follows these additions.
 * Both the closed view and the drop-down views come from getCustomView.
 */
package net.renvivex.android.anaara.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import net.renvivex.android.anaara.R;
import net.renvivex.android.anaara.model.Subject;
import net.renvivex.android.anaara.model.Subjects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SubjectsAdapter extends ArrayAdapter<Subject> {
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Context mContext;
    /**
     * Same list object as the one handed to super; changing it here changes what ArrayAdapter
     * counts and returns.
     */
    private List<Subject> mSubjects;
    /**
     * Layout inflated for each new view; it must contain a TextView with id spinner_item.
     */
    private int mResourceId;
    private String mToken;
    private Gson gson = new Gson();

    public SubjectsAdapter(Context context, int textViewResourceId,
                       List<Subject> objects, String token) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mResourceId = textViewResourceId;
        mSubjects = objects;
        mToken = token;
        loadData();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; only a missing one is inflated, with no parent.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResourceId, null);
        }
        // After a load, position 0 is the placeholder, whose only set field is its name.
        Subject subject = mSubjects.get(position);
        TextView subjectText = (TextView) convertView
                .findViewById(R.id.spinner_item);
        subjectText.setText(subject.getName());
        return convertView;
    }

    /**
     * Clears the list, starts a reload and notifies at once, so the spinner is empty until the
     * response adds the placeholder and subjects back.
     */
    public void refresh(final SwipeRefreshLayout swipeRefreshLayout) {
        if(mSubjects !=null){
            mSubjects.clear();
            loadData();
            ((AppCompatActivity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                    if(swipeRefreshLayout!=null){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    private void loadData() {
        if (mToken==null||mToken.isEmpty()) {
            return;
        }

        String apik = mContext.getResources().getString(R.string.apik);
        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        formEncodingBuilder.add("apik", apik)
                .add("token", mToken)
                .add("device", "android");

        RequestBody formBody = formEncodingBuilder.build();

        final Request request = new Request.Builder()
                .tag("tag_contact_us_subjects")
                .url("https://app.example/api/contact-subjects")
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                // A failed call is only logged; the spinner keeps its entries and the user sees no
                // message.
                Log.e(getClass().getName(), String.valueOf(exp));
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the response and throws before anything is parsed, so
                // the list is untouched.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                final Subjects resultSubjects = gson.fromJson(response.body().string(), Subjects.class);

                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The JSON must hold data with a subjects list. The spinner's list is
                        // changed on the UI thread, right before the notify.
                        appendResult(resultSubjects.getData().getSubjects());
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Adds to the list and never replaces it. An empty list plus three fetched subjects ends with
     * four entries, the placeholder first. A list that already held entries keeps them ahead of
     * the placeholder.
     */
    private void appendResult(List<Subject> subjects) {
        //add default, non existing subject
        Subject subject = new Subject();
        subject.setName(mContext.getResources().getString(R.string.select_reason));
        mSubjects.add(subject);

        mSubjects.addAll(subjects);
    }
}
