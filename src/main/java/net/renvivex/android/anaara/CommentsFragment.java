/*
 * Shows a post's comments in a vertical list that grows as the user scrolls. onCreate copies the
 * arguments into fields, and onCreateView hands them to a CommentsAdapter that owns the shared
 * Comments model and its requests. The scroll listener asks the adapter for further pages, and the
 * refresh listener resets the paging fields it shares with that scroll listener before asking the
 * adapter to reload. onCreate has to run before onCreateView, or the adapter is built without the
 * token and post id.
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

import net.renvivex.android.anaara.adapter.CommentsAdapter;
import net.renvivex.android.anaara.model.Comments;

/**
 * Paged comments of the "post_id" argument through CommentsAdapter, with infinite scrolling and
 * swipe-to-refresh.
 */
public class CommentsFragment extends Fragment {

    private String mToken;
    private String mPostId;
    /**
     * Page number as text from the arguments, given to the adapter for its first request; it is
     * separate from the int pageNum used for later pages.
     */
    private String mPageNum;

    private CommentsAdapter mAdapter;
    /**
     * Created here so the adapter always gets a non-null model to fill.
     */
    private Comments mComments = new Comments();
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    // Pagination
    private boolean loading = true;
    /**
     * Next page to request. The adapter asks for the first page itself, so paging starts at 2.
     */
    private int pageNum = 2;
    /**
     * Item count when the last page was asked for. A new page is asked for only once the list has
     * grown past it.
     */
    private int previousTotal = 0;

    /**
     * Scratch values rewritten on every downward scroll; they carry nothing from one event to the
     * next.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisibleItems;

    public CommentsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle passed from CommentsActivity
        if (getArguments() != null) {
            mToken = getArguments().getString("token");
            mPostId = getArguments().getString("post_id");
            mPageNum = getArguments().getString("page_num");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_comments, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_comments);

        // LinearLayoutManager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter requests the first page itself.
        mAdapter = new CommentsAdapter(getActivity(), mComments, mToken, mPostId, mPageNum);
        mRecyclerView.setAdapter(mAdapter);

        // Infinite scrolling
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a scroll down asks for more; layout passes report dy 0.
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    // The position of the first visible row plus the number of visible rows gives
                    // the position just past the last visible row.
                    pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                    // Once loadMore returns false, no more pages are requested until a refresh
                    // sets this back to true.
                    if (loading && totalItemCount > previousTotal) {
                        // Example: 20 items, 8 rows on screen, first visible at 12. Then 8 + 12 =
                        // 20 reaches the end, so page pageNum is requested and previousTotal
                        // becomes 20. No further request goes out until the adapter has grown the
                        // list beyond 20.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            // Recorded before calling the adapter, so the repeated scroll events
                            // that arrive while the page is on its way fail the totalItemCount >
                            // previousTotal check.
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
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_comments);
        // The refresh spinner cycles through the app's purple and the platform's dark red.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.purple, android.R.color.holo_red_dark);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh items
                loading = true;
                // A refresh restarts paging from the same state as a new fragment.
                pageNum = 2;
                previousTotal = 0;
                // This listener never calls setRefreshing(false) itself; the layout goes to the
                // adapter along with the reload.
                mAdapter.refresh(mSwipeRefreshLayout);
            }
        });

        return rootView;
    }
}
