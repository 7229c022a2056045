/*
 * Shows a paged grid of profiles from the user's list, loaded from my_list.php and rendered by
 * ProfileAdapter. Each request goes through loadProfiles with a ListResponseHandler, which reads
 * and writes this fragment's package-private flags and calls showProfiles on success. onScroll
 * asks for the next page near the grid's end, and a swipe runs refresh, which resets paging and
 * reloads page 1. The flags firstLoad, refreshing, loadingMore and endOfList choose the progress
 * indicator and whether more pages may be requested.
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
import api.ApiClient;
import listener.PermissionCallback;
import dialog.MessageDialog;
import model.UserItem2;
import ru.obrivik.web.R;
import app.util.AppUtils;

public class MyListFragment3 extends Fragment implements AbsListView.OnScrollListener, PermissionCallback {

    View progressFooter;
    MessageDialog errorDialog;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    Button firstLoadButton;
    TextView emptyView;
    Activity activity;
    private LinearLayout contentLayout;
    SharedPreferences prefs;
    ApiClient profileApi;
    private GridViewWithHeaderAndFooter gridView;
    private RequestParams requestParams;
    /**
     * Number of the last page asked for; onScroll increments it and a completed refresh sets it
     * back to 1.
     */
    private int page = 1;
    /**
     * Buffer for parsed items between showProfiles and the adapter; it is emptied once the items
     * are added.
     */
    List<UserItem2> profiles = new ArrayList<>();
    boolean loadingMore = false;
    boolean endOfList = false;
    boolean visible = true;
    /**
     * True until the first reply has been shown; while it is set, onScroll requests no more pages.
     */
    boolean firstLoad = true;
    private ProfileAdapter adapter = null;
    boolean refreshing = false;
    private int sectionNumber;
    View rootView;
    /**
     * Set after a 401 reply has been retried once, so a second 401 stops instead of retrying
     * again.
     */
    boolean retried = false;

    public static MyListFragment3 newInstance(int sectionNumber) {
        MyListFragment3 fragment = new MyListFragment3();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public MyListFragment3() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_white, container, false);
        // The section number comes from the arguments set by newInstance.
        sectionNumber = getArguments().getInt("section_number", 0);
        return rootView;
    }

    @Override
    public void onPause() {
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
        loadProfiles(page, 0, null, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, int[] grantResults, String[] permissions) {
        // Reuses loadProfiles with page 0, passing requestCode as mode and the permissions array
        // as info, so requestCode 1 sends the delete request.
        loadProfiles(0, requestCode, permissions, 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 items and 8 visible from item 9, 9+8=17 >= 20-3, so page goes from 1 to
        // 2 and is loaded. The flags keep a second request from starting before this one ends, and
        // a visibleItemCount of 0 skips layouts with nothing shown.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && visibleItemCount != 0 && !loadingMore && !endOfList && !firstLoad) {
            loadingMore = true;
            page++;
            loadProfiles(page, 0, null, 0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Метод не используется
    }

    /**
     * Starts a pull-to-refresh: it clears the list state and flags so that showProfiles replaces
     * the adapter's items with page 1.
     */
    public void refresh() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            profileApi.cancelRequests();
            progressFooter.setVisibility(View.GONE);
            page--;
        }
        emptyView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        refreshing = true;
        // firstLoad is set again so showProfiles re-checks for an empty result and onScroll stays
        // idle until the reply arrives.
        firstLoad = true;
        loadingMore = false;
        endOfList = false;
        adapter.endSelection();
        profiles.clear();
        loadProfiles(1, 0, null, 0);
    }

    /**
     * Mode 1 sends a delete with info; any other mode sends task=online with the page number.
     * authFlag is passed straight to ApiClient.request.
     */
    public void loadProfiles(int page, int mode, String[] info, int authFlag) {
        requestParams = new RequestParams();
        if (mode == 1) {
            requestParams.put("take", "delete");
            requestParams.put("info_delete", info);
        } else {
            requestParams.put("p", page);
            requestParams.put("task", "online");
        }
        profileApi.request(authFlag, "my_list.php", requestParams, new ListResponseHandler(this, page, mode, info));
    }

    public void initViews(View view) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        profileApi = new ApiClient(activity, prefs);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        emptyView = (TextView) view.findViewById(R.id.content_empty);
        firstLoadButton = (Button) view.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProfiles(page, 0, null, 0);
            }
        });
        gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.list_profile_thumb);
        progressFooter = LayoutInflater.from(activity).inflate(R.layout.progress_view, null);
        progressFooter.setVisibility(View.GONE);
        gridView.addFooterView(progressFooter);
        gridView.setColumnWidth(AppUtils.getColumnWidth(activity));
        adapter = new ProfileAdapter(activity, 0, gridView);
        adapter.setListener(this);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running refresh is ignored, so refresh is not started twice
                // before its reply is handled.
                if (!refreshing) refresh();
            }
        });
        swipeRefresh.setColorSchemeResources(
                R.color.blue,
                R.color.green
        );
    }

    public void showProfiles(JSONObject response) {
        // loadingMore is cleared first so onScroll can ask for the next page once this reply is
        // handled.
        loadingMore = false;
        try {
            if (!response.isNull("list")) {
                JSONArray profilesJSON = (JSONArray) response.get("list");
                // Each reply replaces the buffer with a new list sized to the array; a missing
                // list key leaves the buffer as it is.
                profiles = new ArrayList<>(profilesJSON.length());
                for (int i = 0; i < profilesJSON.length(); i++) {
                    JSONObject object = profilesJSON.getJSONObject(i);
                    JSONObject author = object.getJSONObject("author");
                    UserItem2 prof = new UserItem2();
                    prof.profileId = author.getInt("profile_id");
                    prof.photoUrl = ApiClient.siteUrl() + author.getString("profile_photo");
                    prof.age = author.getInt("profile_age");
                    prof.username = author.getString("profile_username");
                    prof.online = author.getInt("profile_online");
                    prof.inList = author.getInt("in_list");
                    profiles.add(prof);
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
        // On a refresh the adapter is emptied before the new items go in, and page returns to 1.
        // notifyDataSetChanged is called here only when no items follow.
        if (refreshing) {
            refreshing = false;
            page = 1;
            adapter.clear();
            if (profiles.size() == 0) adapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
        }
        if (profiles.size() > 0) {
            adapter.addItems(profiles);
            profiles.clear();
        }
        // The empty message is checked only after the first load or a refresh, and is shown when
        // the adapter ends up with no items.
        if (firstLoad) {
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;
            if (adapter.getCount() == 0) {
                emptyView.setText("Из вашего списка «Возможных» в данный момент на сайте никого нет.");
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
