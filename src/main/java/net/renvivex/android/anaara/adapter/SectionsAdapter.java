/*
 * Shows a list of sections, or of assignments, in a RecyclerView and loads that list from the
 * server itself. The constructor and refresh both call loadData, which POSTs a form with apik,
 * token and device to mUrl and parses the JSON body with Gson into a Sections object. Then, on the
 * UI thread, it swaps that object into mSections and notifies. Every method that reads the list
 * prefers getData() and falls back to getAssignments(), so those choices must stay in step. A tap
 * on a row's icon or name either opens MainActivity for that section or, when mIsPost is set,
 * returns the section to the calling activity and finishes it. The Context must be an
 * AppCompatActivity, since the callbacks cast it to one.
 */
package net.renvivex.android.anaara.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.renvivex.android.anaara.MainActivity;
import net.renvivex.android.anaara.R;
import net.renvivex.android.anaara.model.Section;
import net.renvivex.android.anaara.model.Sections;
import net.renvivex.android.anaara.util.TimeUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SectionsAdapter extends RecyclerView.Adapter<SectionsAdapter.SectionViewHolder> {
    /**
     * One client per adapter; every load enqueues an asynchronous call on it.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Context mContext;
    /**
     * Replaced whole by each response. Only one of its two lists is read: getData() when it is
     * non-null, else getAssignments().
     */
    private Sections mSections;
    private String mToken;
    private String mUserId;
    /**
     * Endpoint for every load; its text is also tested for "sections" when choosing which name a
     * row shows.
     */
    private String mUrl;
    /**
     * Picks the click behaviour in onBindViewHolder: true returns the chosen section as an
     * activity result, false opens MainActivity.
     */
    private boolean mIsPost;
    /**
     * This flag and mIsSection are only forwarded as extras when a section is opened.
     */
    private boolean mIsAssignment;
    private boolean mIsSection;
    /**
     * Read once at construction, so a later locale change is not seen; a value such as "ar_EG"
     * contains "ar" and selects Arabic names.
     */
    private String mLang;
    private Gson gson = new Gson();

    /**
     * Initializes the data.
     */
    public SectionsAdapter(Context context, Sections sections, String token, String userId, String url, boolean isPost, boolean isAssignment, boolean isSection) {
        mContext = context;
        mSections = sections;
        mToken = token;
        mUserId = userId;
        mUrl = url;
        mIsPost = isPost;
        mIsAssignment = isAssignment;
        mIsSection = isSection;
        mLang = (Locale.getDefault().toString());
        // The request is asynchronous, so the list holds whatever was passed in until the response
        // arrives; with no token nothing is loaded.
        loadData();
    }

    /**
     * Empties the list in use, starts a reload, and at once notifies and stops the swipe spinner
     * without waiting for the request; the new data appears later through loadData's own notify.
     * With mSections null nothing is cleared or loaded.
     */
    public void refresh(final SwipeRefreshLayout swipeRefreshLayout) {
        if(mSections !=null){
            if(mSections.getData() != null) {
                // getData() wins when both lists exist, matching the order in which getItemCount
                // and onBindViewHolder read them.
                mSections.getData().clear();
            }
            else if(mSections.getAssignments() != null) {
                mSections.getAssignments().clear();
            }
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

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_item, parent, false);

        return new SectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        Picasso picasso = Picasso.with(mContext);

        // Same choice as getItemCount, so position indexes the list whose size was reported.
        List<Section> sections;
        if(mSections.getData() != null) {
            sections = mSections.getData();
        }
        else{
            sections = mSections.getAssignments();
        }

        if(sections.get(position) != null) {
            final Section section = sections.get(position);

            // An empty or null icon skips loading, and clears what a recycled row showed.
            if(section.getIcon()!=null && !section.getIcon().equals("")) {
                picasso.load(section.getIcon()).into(holder.sectionIcon);
            }
            else {
                picasso.cancelRequest(holder.sectionIcon);
                holder.sectionIcon.setImageDrawable(null);
            }

            // Opens a new MainActivity for this section: param_type "section" with the section id
            // as param_type_val, plus the token, user id and display name. Unlike the row text,
            // the Arabic name here depends only on the locale, not on mUrl.
            View.OnClickListener sectionOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("token", mToken);
                    args.putString("user_id", mUserId);
                    args.putString("param_type", "section");
                    args.putString("param_type_val", section.getId());
                    args.putString("section_id", section.getId());
                    args.putString("section_name", (mLang.contains("ar")&&section.getNameAr() != null) ? section.getNameAr() : section.getName());
                    args.putString("section_color", section.getColor());
                    args.putBoolean("is_section", mIsSection);
                    args.putBoolean("is_assignment", mIsAssignment);
                    Intent sectionsIntent = new Intent(mContext, MainActivity.class);
                    sectionsIntent.putExtras(args);
                    mContext.startActivity(sectionsIntent);
                }
            };

            // Sets the section id and name as a RESULT_OK result and finishes the activity, so a
            // caller that used startActivityForResult receives them.
            View.OnClickListener postOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("section_id", section.getId());
                    resultIntent.putExtra("section_name", (mLang.contains("ar")&&section.getNameAr() != null) ? section.getNameAr() : section.getName());
                    ((Activity) mContext).setResult(Activity.RESULT_OK, resultIntent);
                    ((Activity) mContext).finish();
                }
            };

            // The Arabic name, where the section has one, is shown only for endpoints whose URL
            // contains "sections". Other endpoints always show name.
            holder.sectionName.setText(mLang.contains("ar") && mUrl.contains("sections") && section.getNameAr() != null ? section.getNameAr() : section.getName());

            // Visibility is set in both branches, so a recycled row never shows a stale
            // description or stays hidden.
            if(section.getDescription() != null && !section.getDescription().isEmpty()) {
                holder.sectionDescription.setVisibility(View.VISIBLE);
                holder.sectionDescription.setText(section.getDescription());
            }
            else {
                holder.sectionDescription.setVisibility(View.GONE);
            }

            // TimeUtils turns the creation time into display text using the adapter's locale
            // string; a null or empty value hides the view.
            if(section.getCreatedAt() != null && !section.getCreatedAt().isEmpty()) {
                holder.sectionAge.setVisibility(View.VISIBLE);
                holder.sectionAge.setText(TimeUtils.getTimePeriod(mContext, section.getCreatedAt(), mLang));
            }
            else {
                holder.sectionAge.setVisibility(View.GONE);
            }

            // Only the icon and the name take clicks; the description and age views do not.
            if(mIsPost) {
                holder.sectionIcon.setOnClickListener(postOnClickListener);
                holder.sectionName.setOnClickListener(postOnClickListener);
            }
            else{
                holder.sectionIcon.setOnClickListener(sectionOnClickListener);
                holder.sectionName.setOnClickListener(sectionOnClickListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns the data list's size if it exists, else the assignments list's size, else zero
        // when mSections or both of its lists are null.
        return (mSections != null && mSections.getData() != null) ? mSections.getData().size() : (mSections != null &&  mSections.getAssignments() != null) ? mSections.getAssignments().size() : 0;
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public ImageView sectionIcon;
        public TextView sectionName;
        public TextView sectionAge;
        public TextView sectionDescription;

        public SectionViewHolder(View itemView) {
            super(itemView);

            sectionIcon = (ImageView) itemView.findViewById(R.id.section_icon);
            sectionName = (TextView) itemView.findViewById(R.id.section_name);
            sectionAge = (TextView) itemView.findViewById(R.id.section_age);
            sectionDescription = (TextView) itemView.findViewById(R.id.section_description);
        }
    }

    private void loadData() {
        // Without a token no request is made, so this method does not hide the progress bar
        // either.
        if (mToken==null||mToken.isEmpty()) {
            return;
        }

        // The form carries the apik string resource, the token and device "android"; unlike
        // UsersAdapter, no paging field is sent.
        String apik = mContext.getResources().getString(R.string.apik);
        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        formEncodingBuilder.add("apik", apik)
                .add("token", mToken)
                .add("device", "android");

        RequestBody formBody = formEncodingBuilder.build();

        Request request = new Request.Builder()
                .tag("tag_sections")
                .url(mUrl)
                .post(formBody)
                .build();
        // Both callbacks run on an OkHttp worker thread, so every view or list change below is
        // posted with runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                Log.e(getClass().getName(), String.valueOf(exp));
                // The list stays as it is; the progress bar is hidden and the user is told.
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ProgressBar bar = (ProgressBar) ((AppCompatActivity) mContext).findViewById(R.id.progress_sections);
                        if (bar != null) {
                            bar.setVisibility(View.GONE);
                        }
                        Toast.makeText(mContext, R.string.response_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the response, hides the progress bar and throws.
                // mSections is left unchanged and, unlike in onFailure, no toast is shown.
                if (!response.isSuccessful()) {
                    response.close();
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override public void run() {
                            ProgressBar bar = (ProgressBar) ((AppCompatActivity) mContext).findViewById(R.id.progress_sections);
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                        }
                    });
                    throw new IOException("Unexpected code " + response);
                }

                // The body is read whole as a string and mapped by Gson to Sections off the UI
                // thread; only the swap is posted.
                final Sections resultSections = gson.fromJson(response.body().string(), Sections.class);

                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The response replaces mSections as a whole rather than merging into it,
                        // on the UI thread, right before the notify.
                        appendResult(resultSections);
                        notifyDataSetChanged();
                        // Looked up in the activity each time and null-checked, so a layout
                        // without progress_sections still works.
                        ProgressBar bar = (ProgressBar) ((AppCompatActivity) mContext).findViewById(R.id.progress_sections);
                        if (bar != null) {
                            bar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * The old object is dropped, so the list that refresh cleared is discarded; the next refresh
     * clears the list inside this new object.
     */
    private void appendResult(Sections resultSections) {
        mSections = resultSections;
    }
}
