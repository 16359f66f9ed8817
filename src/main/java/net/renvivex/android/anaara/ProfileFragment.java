/*
 * Shows a user's posts as a single-column list driven by FeedAdapter. onCreate copies the string
 * arguments into fields, and onCreateView hands them to the adapter together with an empty Posts
 * model, so the arguments must be set before the fragment is created. ProfileActivity supplies
 * only the token, user_id, param_type and param_type_val; the section name, section color and page
 * offset then reach the adapter as null.
 */
package net.renvivex.android.anaara;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renvivex.android.anaara.adapter.FeedAdapter;
import net.renvivex.android.anaara.model.Posts;

public class ProfileFragment extends Fragment {
    /**
     * Starts empty; this same object is the list handed to the adapter.
     */
    private Posts mPosts = new Posts();
    private String mToken;
    private String mEmail;
    private String mUserId;
    private String mTypeParam;
    private String mTypeParamVal;
    /**
     * The activity this fragment was created in.
     */
    private Context mContext;

    /**
     * Of these four values, only the section name, section color and page offset are passed to the
     * adapter.
     */
    private String mPageNum;
    private String mSectionName;
    private String mSectionColor;
    private String mPageOffset;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public ProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        if (getArguments() != null) {
            mToken = getArguments().getString("token");
            mEmail = getArguments().getString("user_email");
            mUserId = getArguments().getString("user_id");
            mTypeParam = getArguments().getString("param_type");
            mTypeParamVal = getArguments().getString("param_type_val");
            mSectionName = getArguments().getString("section_name");
            mSectionColor = getArguments().getString("section_color");
            mPageNum = getArguments().getString("page_num");
            mPageOffset = getArguments().getString("page_offset");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.profile_recycler_view);
        // setHasFixedSize tells RecyclerView that adapter changes will not resize the view itself,
        // so it can skip a full layout pass on item updates.
        mRecyclerView.setHasFixedSize(true);

        // use a staggered grid layout manager with one column
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // A staggered grid with a span count of 1 lays items out as a single vertical list.
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Define adapter for Feed view
        mAdapter = new FeedAdapter(getActivity(), mPosts, mToken, mUserId, mTypeParam,
                mTypeParamVal, mPageOffset, false, false, false, false, mSectionName, mSectionColor, false);

        // Set adapter for Feed view
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }
}
