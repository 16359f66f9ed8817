/*
 * Lists users in a RecyclerView backed by UsersAdapter, with infinite scrolling and
 * pull-to-refresh. The arguments read in onCreate are handed to the adapter in onCreateView, so
 * they must be set before the view is built. The scroll listener asks the adapter for the next
 * page when the list end is reached. It shares the loading flag and the page counter with the
 * refresh listener, which resets both before asking the adapter to reload.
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

import net.renvivex.android.anaara.adapter.UsersAdapter;
import net.renvivex.android.anaara.model.Users;
import net.renvivex.android.anaara.view.DividerItemDecoration;

public class UsersFragment extends Fragment {

    private String mToken;
    private String mUserId;
    private String mPostId;
    private String mUrl;

    private UsersAdapter mAdapter;
    /**
     * This instance is given to the adapter, which fills it.
     */
    private Users mUsers = new Users();
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    // Pagination
    private boolean loading = true;
    /**
     * The first page asked for by scrolling is "2", and each accepted request moves it on by one.
     */
    private int pageNum = 2;

    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisibleItems;

    public UsersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle passed from UsersActivity
        if (getArguments() != null) {
            mToken = getArguments().getString("token");
            mUserId = getArguments().getString("user_id");
            mPostId = getArguments().getString("post_id");
            mUrl = getArguments().getString("users_url");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_users);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // LinearLayoutManager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new UsersAdapter(getActivity(), mUsers, mToken, mUserId, mPostId, mUrl);
        mRecyclerView.setAdapter(mAdapter);

        // Infinite scrolling
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    // Example: 5 rows visible, first visible position 15 and 20 items in all give
                    // 5 + 15 >= 20, so the next page is requested.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        // The page number is sent as a string, such as "2".
                        loading = mAdapter.loadMore(pageNum+"");
                        if (loading) {
                            // Advanced only when the adapter accepted the request, so a refused
                            // page is not skipped.
                            pageNum = pageNum + 1;
                        }
                    }
                }
            }
        });

        // SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_users);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.purple, android.R.color.holo_red_dark);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh items
                loading = true;
                pageNum = 2;
                mAdapter.refresh(mSwipeRefreshLayout);
            }
        });

        return rootView;
    }
}
