/*
 * Shows search results for a keyword in a single-column list driven by SearchAdapter. onCreate
 * takes the token, user id, page number and keyword from the arguments. When no token came with
 * them, it reads the saved token and user id from the app's private preferences. onCreateView then
 * gives all of these values, together with an empty Posts model, to the adapter.
 */
package net.renvivex.android.anaara;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renvivex.android.anaara.adapter.SearchAdapter;
import net.renvivex.android.anaara.model.Posts;

public class SearchFragment extends Fragment {
    private Posts mPosts = new Posts();
    private String mToken;
    private String mUserId;
    private String mPageNum;
    private String mKeyword;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mToken = getArguments().getString("token");
            mUserId = getArguments().getString("user_id");
            mPageNum = getArguments().getString("page_num");
            mKeyword = getArguments().getString("keyword");
        }

        // The fallback depends only on the token. For example, arguments with a user id but no
        // token have both values replaced from preferences, and if the preferences lack them, both
        // become null.
        if (mToken == null) {
            // The preference file name comes from the preference_file_key string, and MODE_PRIVATE
            // keeps it to this app.
            SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            mToken = sharedPref.getString("token", null);
            mUserId = sharedPref.getString("user_id", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.search_recycler_view);
        // setHasFixedSize lets RecyclerView skip relayout of itself when adapter contents change.
        mRecyclerView.setHasFixedSize(true);

        // use a staggered grid layout manager with one column
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // A staggered grid with one span behaves as a plain vertical list.
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Set the adapter for Search view
        mAdapter = new SearchAdapter(getActivity(), mPosts, mToken, mUserId, mKeyword, mPageNum);
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }
}
