/*
 * Shows the user's own likes as a paged grid of profile thumbnails, with pull-to-refresh and
 * loading of further pages on scroll. On view creation a cached reply is shown first, then page 1
 * is requested from the server; parseResponse turns each reply into UserItem2 rows and appends
 * them to the ProfileAdapter. The flags refreshing, firstLoad, loadingMore and requestInFlight are
 * shared by the scroll, refresh and parse paths and decide whether rows are replaced or appended
 * and whether another request may start.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ProfileAdapter;
import listener.PermissionCallback;
import model.UserItem2;
import api.ApiClient;
import app.util.AppUtils;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.R;
import dialog.MessageDialog;

public class LikesFragment2 extends Fragment implements AbsListView.OnScrollListener, PermissionCallback {

    View rootView;
    private ProfileAdapter adapter;
    Activity activity;
    /**
     * Token taken from the last reply that had one, sent back only with page-1 list requests.
     */
    private String hash;
    SharedPreferences prefs;
    ApiClient apiClient;
    private RequestParams requestParams;
    private GridViewWithHeaderAndFooter gridView;
    TextView emptyView;
    ProgressBar progressBar;
    private LinearLayout contentLayout;
    Button firstLoadButton;
    SwipeRefreshLayout swipeRefresh;
    private int sectionNumber;
    MessageDialog messageDialog;
    /**
     * Last page asked for: onScroll pre-increments it, refreshFeed steps it back when cancelling,
     * and parseResponse resets it to 1 after a refresh.
     */
    int page = 1;
    /**
     * Rows from the latest reply, held only until parseResponse hands them to the adapter and
     * clears the list.
     */
    List<UserItem2> items = new ArrayList<>();
    boolean loadingMore = false;
    boolean endReached = false;
    boolean visible = true;
    boolean firstLoad = true;
    /**
     * Static, so each newInstance call overwrites it for every instance.
     */
    private static boolean showHeader = true;
    /**
     * Static like showHeader; the last newInstance call sets it for all instances.
     */
    static LikesFragment host;
    View footerProgress;
    boolean refreshing = false;
    boolean retried = false;
    /**
     * Set by every requestPage call; onScroll and the swipe listener check it before starting
     * another request.
     */
    boolean requestInFlight = false;
    /**
     * Sent as "s" with every request.
     */
    public String searchQuery = "";

    public LikesFragment2() {
    }

    public static LikesFragment2 newInstance(int sectionNumber, LikesFragment fragment, boolean showHeaderViews) {
        LikesFragment2 fragment0 = new LikesFragment2();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment0.setArguments(args);
        host = fragment;
        showHeader = showHeaderViews;
        return fragment0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For any other context the activity stays null, and initViews needs it.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    // The onCreateView method is called when Fragment should create its View object hierarchy,
    // either dynamically or via XML layout inflation.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        rootView = inflater.inflate(R.layout.fragment_my_list_white, parent, false);
        // Get parameters from arguments
        sectionNumber = getArguments().getInt("section_number", 0);
        return rootView;
    }

    // This event is triggered soon after onCreateView().
    // Any view setup should occur here. E.g., view lookups and attaching view listeners.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);

        // Cached rows are parsed with refreshing still false, so they are appended and shown at
        // once.
        JSONObject cachedData = AppUtils.loadCache(activity, "fragment_my_likes_me");
        if (cachedData != null) {
            parseResponse(cachedData);
            // Set after the cached parse so the fresh page-1 reply clears the cached rows instead
            // of adding to them.
            refreshing = true;
        }

        page = 1;
        firstLoad = true;
        requestPage(page, 0, null, 0);

    }

    @Override
    public void onPause() {
        // Drops any selection in the adapter when the fragment leaves the screen.
        adapter.endSelection();
        visible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, int[] grantResults, String[] permissions) {
        // Sends the adapter's callback code and ids; with code 1 this becomes a delete request,
        // not a page request.
        requestPage(0, permsRequestCode, permissions, 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires near the end of the grid, e.g. first 10, visible 6, total 19 gives 16 >= 16; the
        // visibleItemCount check skips the empty initial layout.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && visibleItemCount != 0) {
            // Blocks a next page while one is loading, after the last page, before the first reply
            // is parsed, or while any request is pending.
            if (!loadingMore && !endReached && !firstLoad && !requestInFlight) {
                loadingMore = true;
                requestPage(++page, 0, null, 0);
            }
        }
    }

    public void refreshFeed() {
        // A next page still on its way (a sort change does not wait for it) is cancelled, so its
        // reply isn't taken for the refresh's, and is asked for again if the refresh fails. A
        // cancelled request gets no onFinish, so its footer is hidden here.
        if (loadingMore) {
            apiClient.cancelRequests();
            footerProgress.setVisibility(View.GONE);
            // E.g. a pending page 3 leaves page at 2, so the next ++page asks for 3 again.
            page--;
        }
        emptyView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        refreshing = true;
        firstLoad = true;
        loadingMore = endReached = false;
        // Cleared so the refresh's page-1 request goes without a hash.
        hash = null;
        adapter.endSelection();
        items.clear();
        requestPage(1, 0, null, 0);
    }

    public void requestPage(int page, int permsRequestCode, String[] permissions, int authAttempt) {
        requestInFlight = true;
        requestParams = new RequestParams();
        requestParams.put("task", "me");
        // Code 1 asks the server to delete the listed ids; any other code asks for page p.
        if (permsRequestCode == 1) {
            requestParams.put("take", "delete");
            requestParams.put("info_delete", permissions);
        } else {
            requestParams.put("p", page);
        }
        requestParams.put("s", searchQuery);
        // The hash is added only for a page-1 list request and only when one is held and not
        // empty.
        if (page == 1 && permsRequestCode == 0 && hash != null && !hash.equals("")) {
            requestParams.put("hash", hash);
        }
        apiClient.request(authAttempt, "my_likes.php", requestParams, new LikesMeResponseHandler(this, permsRequestCode, page, permissions));
    }

    public void initViews(View view) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The client is built here, so requestPage may only run after initViews.
        apiClient = new ApiClient(activity, prefs);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        emptyView = (TextView) view.findViewById(R.id.content_empty);
        firstLoadButton = (Button) view.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries whatever page the field currently holds, which is 1 on the first load.
                requestPage(page, 0, null, 0);
            }
        });
        gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.list_profile_thumb);
        footerProgress = LayoutInflater.from(activity).inflate(R.layout.progress_view, null);
        footerProgress.setVisibility(View.GONE);
        // attach the loading indicator shown while the next page loads
        gridView.addFooterView(footerProgress);
        // The cast requires the host activity to be MainActivity.
        gridView.setColumnWidth(((MainActivity) activity).columnWidth);

        adapter = new app.adapter.ProfileAdapter(activity, 0, gridView);
        adapter.setListener(this);

        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores the swipe while a refresh, including the one after cached data, or a next
                // page is still pending.
                if (refreshing) return;
                // A next page is still pending; the spinner started by the swipe is stopped and
                // the swipe is dropped.
                if (loadingMore && requestInFlight) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                refreshFeed();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);

    }

    public void parseResponse(JSONObject response) {
        // Cleared first so scrolling can ask for the next page once this reply is handled.
        loadingMore = false;
        try {
            if (!response.isNull("hash")) {
                hash = response.getString("hash");
            }
            if (!response.isNull("list")) {
                JSONArray array = (JSONArray) response.get("list");
                // Replaces the buffer only when the reply has a list; without one, the emptied
                // buffer leaves the grid unchanged.
                items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i).getJSONObject("author");
                    UserItem2 item = new UserItem2();
                    item.profileId = jsonObject.getInt("profile_id");
                    // The server gives a relative photo path, joined here to the site root.
                    item.photoUrl = ApiClient.siteUrl() + jsonObject.getString("profile_photo");
                    item.age = jsonObject.getInt("profile_age");
                    item.username = jsonObject.getString("profile_username");
                    item.online = jsonObject.getInt("profile_online");
                    item.inList = jsonObject.getInt("in_list");

                    items.add(item);
                }
            }

        } catch (JSONException e) {
            // Rows parsed before the failing entry stay in the buffer and are still shown below.
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // A refresh reply replaces all rows: the adapter is cleared and page returns to 1 before
        // the new rows are added.
        if (refreshing) {
            refreshing = false;
            this.page = 1;
            adapter.clear();
            // With no new rows nothing else refreshes the grid, so it is told of the clearing here
            // to show as empty.
            if (items.size() == 0) {
                adapter.notifyDataSetChanged();
            }
            swipeRefresh.setRefreshing(false);
        }

        if (items.size() > 0) {
            adapter.addItems(items);
            items.clear();
        }

        // Only the first parsed reply, or the first after a refresh, reveals the content and
        // decides whether the empty-state text is shown.
        if (firstLoad) {
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;
            if (adapter.getCount() == 0) {
                emptyView.setText("Вы еще никому не сообщали о своей симпатии");
                emptyView.setVisibility(View.VISIBLE);
            }
        }

    }


}
