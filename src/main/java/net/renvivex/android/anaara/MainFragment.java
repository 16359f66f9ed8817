/*
 * Shows a scrolling list of posts whose source depends on the arguments MainActivity sets.
 * onCreate copies those arguments into fields, and onCreateView hands them to a FeedAdapter that
 * owns the shared Posts model and its requests. A scroll listener asks the adapter for the next
 * page as the end of the list comes into view. refreshFeed resets the paging fields shared with
 * that listener and reloads; swipe-to-refresh calls it, and being public it can also be called
 * from outside.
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

import java.io.Serializable;

import net.renvivex.android.anaara.adapter.FeedAdapter;
import net.renvivex.android.anaara.model.Posts;

/**
 * The feed of MainActivity (home, a section, an assignment or nearby, after the arguments
 * MainActivity puts) through FeedAdapter, with infinite scrolling and swipe-to-refresh.
 */
public class MainFragment extends Fragment {

    /**
     * Implemented by the hosting activity to open a selected feed item.
     */
    public interface OnItemSelectedListener {
        void OnItemSelected(Serializable item);
    }

    /**
     * Created here so the adapter always gets a non-null model to fill.
     */
    private Posts mPosts = new Posts();
    private String mToken;
    private String mUserId;
    private String mTypeParam;
    private String mTypeParamVal;
    private String mSectionName;
    private String mSectionColor;
    private boolean mIsSection;
    private boolean mIsAssignment;
    private boolean mIsNearBy;
    private boolean mIsHome;
    private boolean mIsNewUser;

    private FeedAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    // Pagination
    private boolean loading = true;
    /**
     * Next page to request. The first page is asked for by the adapter itself, so paging starts
     * at 2.
     */
    private int pageNum = 2;
    /**
     * Item count when the last page was asked for. A new page is asked for only once the list has
     * grown past it, so one page is requested at a time.
     */
    private int previousTotal = 0;

    /**
     * Scratch values rewritten on every downward scroll; they carry nothing from one event to the
     * next.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisibleItems;

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle passed from MainActivity
        if (getArguments() != null) {
            mToken = getArguments().getString("token");
            mUserId = getArguments().getString("user_id");
            mTypeParam = getArguments().getString("param_type");
            mTypeParamVal = getArguments().getString("param_type_val");
            mSectionName = getArguments().getString("section_name");
            mSectionColor = getArguments().getString("section_color");
            // getBoolean returns false for a missing key, so a flag the caller leaves out turns
            // that mode off.
            mIsSection = getArguments().getBoolean("is_section");
            mIsAssignment = getArguments().getBoolean("is_assignment");
            mIsNearBy = getArguments().getBoolean("is_nearby");
            mIsHome = getArguments().getBoolean("is_home");
            mIsNewUser = getArguments().getBoolean("is_new_user");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_main);

        // LinearLayoutManager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter requests the first page itself (in home mode the editors' picks first).
        mAdapter = new FeedAdapter(getActivity(), mPosts, mToken, mUserId, mTypeParam,
                mTypeParamVal, null, mIsHome, mIsNearBy, mIsSection, mIsAssignment, mSectionName, mSectionColor, mIsNewUser);
        mRecyclerView.setAdapter(mAdapter);

        // Infinite scrolling
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a scroll down asks for more; layout passes report dy 0.
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                    // Once loadMore returns false, no more pages are requested until a refresh
                    // sets this back to true.
                    if (loading && totalItemCount > previousTotal) {
                        // Example: 30 items, 6 rows visible, first visible at 24. Then 6 + 24 = 30
                        // ≥ 30, so page 2 is requested and previousTotal becomes 30. pageNum moves
                        // to 3 only if the adapter returned true.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            // Set before the adapter call, so further scroll events fail the
                            // totalItemCount > previousTotal check until the new page has grown
                            // the list.
                            previousTotal = totalItemCount;
                            loading = mAdapter.loadMore(pageNum + "");
                            if (loading) {
                                pageNum = pageNum + 1;
                            }
                        }
                    }
                }
            }
        });

        // SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_main);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.purple, android.R.color.holo_red_dark);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Goes through refreshFeed so that a swipe and a call from outside reset paging in
                // the same way.
                refreshFeed();
            }
        });

        return rootView;
    }

    /**
     * Reloads the feed from its first page, as after a new post.
     */
    public void refreshFeed() {
        // Restores the values of a fresh fragment. If previousTotal kept its old value, a reloaded
        // list shorter than before would never pass the growth check, and paging would stop.
        loading = true;
        pageNum = 2;
        previousTotal = 0;
        // refreshFeed can run before onCreateView has built the adapter; in that case only the
        // paging fields are reset and nothing is loaded.
        if (mAdapter != null) {
            mAdapter.refresh(mSwipeRefreshLayout);
        }
    }
}
