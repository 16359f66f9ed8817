/*
 * Lists sections or assignments fetched from a URL given in the arguments. onCreate copies the
 * token, user id, URL and mode flags. onCreateView hands them all to a SectionsAdapter over the
 * shared Sections model, which loads the list itself, and connects swipe-to-refresh to the
 * adapter's refresh. The list arrives in one go, with no scroll paging.
 */
package net.renvivex.android.anaara;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renvivex.android.anaara.adapter.SectionsAdapter;
import net.renvivex.android.anaara.model.Sections;

/**
 * Lists the sections or assignments found at the "sections_URL" argument through SectionsAdapter,
 * with swipe-to-refresh. With "is_post" a tap hands the section back to the calling screen.
 */
public class SectionsFragment extends Fragment {

    private String mToken;
    private String mUserId;
    private String mUrl;
    private boolean mIsPost;
    private boolean mIsAssignment;
    private boolean mIsSection;

    private SectionsAdapter mAdapter;
    /**
     * Created here so the adapter always gets a non-null model to fill.
     */
    private Sections mSections = new Sections();
    private RecyclerView mRecyclerView;
    /**
     * Typed as the general LayoutManager because, unlike the paged fragments, nothing here needs
     * findFirstVisibleItemPosition.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public SectionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle passed from SectionsActivity
        if (getArguments() != null) {
            // Without arguments, every field stays null or false, and the adapter is still built
            // with them.
            mToken = getArguments().getString("token");
            mUserId = getArguments().getString("user_id");
            mUrl = getArguments().getString("sections_URL");
            // getBoolean gives false for any flag the caller leaves out, so an omitted flag turns
            // that mode off.
            mIsPost = getArguments().getBoolean("is_post");
            mIsAssignment = getArguments().getBoolean("is_assignment");
            mIsSection = getArguments().getBoolean("is_section");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sections, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_sections);

        // LinearLayoutManager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter requests the list itself.
        mAdapter = new SectionsAdapter(getActivity(), mSections, mToken, mUserId, mUrl, mIsPost, mIsAssignment, mIsSection);
        mRecyclerView.setAdapter(mAdapter);

        // SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_sections);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.purple, android.R.color.holo_red_dark);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            // The layout goes to the adapter along with the reload; this listener does not stop
            // the indicator itself.
            @Override
            public void onRefresh() {
                // Refresh items
                mAdapter.refresh(mSwipeRefreshLayout);
            }
        });

        return rootView;
    }
}
