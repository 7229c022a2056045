/*
 * Shows a list of guest groups, each carrying a date, loaded page by page from my_guests.php and
 * drawn by GuestListAdapter. On view creation the cached first page is parsed and shown at once,
 * and page 1 is then requested again as a refresh. Scrolling near the bottom asks for the next
 * page, and pull-to-refresh starts over from page 1. Each request goes through loadGuests and its
 * reply through GuestsResponseHandler, which reads and sets this fragment's package-visible fields
 * and calls parseGuests. The flags firstLoad, refreshing, loadingMore, endReached and
 * requestInProgress together decide which request may start and which progress view is shown.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.MainActivity;
import ru.obrivik.web.R;

import app.adapter.GuestListAdapter;
import app.util.AppUtils;
import model.Guest;
import model.GuestGroup;
import listener.PermissionCallback;
import api.ApiClient;
import dialog.MessageDialog;

public class MyGuestsFragment extends Fragment implements AbsListView.OnScrollListener, PermissionCallback {

    private View rootView;

    private TextView emptyView;
    private ListView listView;

    private LinearLayout contentLayout;

    /**
     * Package-visible so GuestsResponseHandler can show and hide these views and open the dialog.
     */
    ProgressBar progressBar;
    Button firstLoadButton;
    View progressFooter;
    SwipeRefreshLayout swipeRefreshLayout;
    MessageDialog dialog;

    Activity activity;
    SharedPreferences preferences;
    ApiClient apiClient;
    private RequestParams requestParams;
    /**
     * Hash from the last parsed reply. It is sent only with page 1 requests and is cleared by
     * refresh.
     */
    private String hash;
    /**
     * Last page requested. It is raised before a paging request, lowered by the handler on a
     * no-network failure, and reset to 1 when a refresh reply is parsed.
     */
    int page = 1;
    /**
     * Scratch list: parseGuests fills it from one reply and empties it once its groups are handed
     * to the adapter.
     */
    private List<GuestGroup> guests = new ArrayList<>();

    /**
     * loadingMore means a next-page request is out, endReached that no more pages are to be asked
     * for, resumed that the fragment is in the foreground, and firstLoad that the list has not yet
     * been filled (refresh sets it again).
     */
    boolean loadingMore = false;
    boolean endReached = false;
    boolean resumed = true;
    boolean firstLoad = true;

    private GuestListAdapter adapter = null;

    boolean refreshing = false;
    /**
     * reauthorizing means the one retry after a 401 is already out. requestInProgress keeps
     * onScroll from stacking page requests.
     */
    boolean reauthorizing = false;
    boolean requestInProgress  = false;

    private	int	sectionNumber;

    /**
     * The section number goes through the arguments bundle so it survives re-creation of the
     * fragment. onCreateView reads it back.
     */
    public	static	MyGuestsFragment newInstance(int sectionNumber) {
        MyGuestsFragment fragment = new MyGuestsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null when the context is not an Activity.
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    /**
     * Builds one GuestGroup per entry of the reply's list, each holding Guests built from its own
     * list, then appends them to the adapter. A JSONException only logs and stops parsing there:
     * groups finished before it are still added, while a half-built group is dropped. Example:
     * groups of 3 and 1 guests become two groups with index 0 and 1.
     */
    public void parseGuests(JSONObject response, boolean isCache) {

        // Cleared even when the reply has no list, so paging can resume.
        loadingMore = false;
        boolean newGuests = false;
        JSONArray jGuestsGroup;
        List<Guest> group;

        try {
            if (!response.isNull("hash")) {
                hash = response.getString("hash");
            }
            if (!response.isNull("list")) {
                jGuestsGroup = (JSONArray) response.get("list");
                // Replaced rather than appended, since it only carries this reply's groups to the
                // adapter.
                guests = new ArrayList<>(jGuestsGroup.length());
                for (int i = 0; i < jGuestsGroup.length(); i++){
                    JSONObject jGuestsGroupItem = jGuestsGroup.getJSONObject(i);
                    GuestGroup guestGroup = new GuestGroup();
                    JSONArray jGuestsGroupList = (JSONArray) jGuestsGroupItem.get("list");
                    group = new ArrayList<>(jGuestsGroupList.length());
                    for (int g = 0; g < jGuestsGroupList.length(); g++) {
                        JSONObject item = jGuestsGroupList.getJSONObject(g);
                        JSONObject author = item.getJSONObject("author");
                        Guest guest = new Guest();
                        guest.guestId = author.getInt("guest_id");
                        guest.profileId = author.getInt("profile_id");
                        // The reply's photo path is joined to the site address from ApiClient.
                        guest.photoUrl = ApiClient.siteUrl() + author.getString("profile_photo");
                        guest.age = author.getInt("profile_age");
                        guest.username = author.getString("profile_username");
                        guest.online = author.getInt("profile_online");
                        guest.inList = author.getInt("in_list");

                        group.add(guest);
                        // Any guest with in_list 4 makes newGuests true, which updates the main
                        // screen counter on a first load that is not from cache.
                        if (author.getInt("in_list") == 4)
                            newGuests = true;
                    }
                    // index is the group's position within this reply only, so it restarts at 0
                    // for each page.
                    guestGroup.index = i;
                    guestGroup.date = jGuestsGroupItem.getString("date");
                    guestGroup.guests = group;

                    guests.add(guestGroup);
                }
            }

        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
        // A refresh reply replaces the list: page goes back to 1 and the adapter is emptied before
        // the new groups are added. notifyDataSetChanged is called here only when nothing will be
        // added afterwards.
        if (refreshing) {
            refreshing = false;
            page = 1;
            adapter.clear();
            if (guests.size() == 0) {
                adapter.notifyDataSetChanged();
            }
            swipeRefreshLayout.setRefreshing(false);
        }

        if (guests.size() > 0) {
            adapter.addItems(guests);
            guests.clear();
        }
        // A first load, or the first reply after a refresh, shows the content and the empty text
        // if the adapter holds no rows. Clearing firstLoad then lets onScroll start paging.
        if (firstLoad) {
            if (newGuests && !isCache) {
                ((MainActivity) activity).updateCounter(activity, 1, 0);
            }
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;

            if (adapter.getCount() == 0) {
                emptyView.setText("Ваш профиль еще никто не смотрел");
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_guests, container, false);

        sectionNumber = getArguments().getInt("section_number", 0);

        return rootView;
    }

    @Override
    public void onPause() {
        // Pending requests are cancelled when the fragment leaves the foreground. Clearing resumed
        // stops a no-network failure from opening a dialog.
        adapter.endSelection();
        apiClient.cancelRequests();
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        initViews(view);

        // The cached page 1 is shown at once. Setting refreshing and firstLoad makes the network
        // reply replace it as a refresh, since parseGuests had cleared firstLoad. If the cache
        // held a hash, the page 1 request carries it, and a hash_ok true reply keeps the cached
        // list.
        JSONObject cache = AppUtils.loadCache(activity, "fragment_my_guests");
        if (cache != null) {
            parseGuests(cache, true);
            refreshing = true;
            firstLoad = true;
        }
        loadGuests(page, 0, null, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, int[] grantResults, String[] permisions) {
        // The request code becomes the action and the permissions array the info. Code 1 sends a
        // delete request with that array, and any other code requests page 0.
        loadGuests(0, requestCode, permisions, 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks for the next page once the last visible row is within three rows of the end;
        // totalItemCount includes the footer. Example: 20 items with 10 visible from item 8 give
        // 18 >= 17, so page is raised and requested. Calls with nothing visible are skipped. The
        // flags block a request while one is out, after the end is reached, or before the first
        // load finishes.
        if(firstVisibleItem + visibleItemCount >= totalItemCount-3 && visibleItemCount != 0 && !loadingMore && !endReached && !firstLoad && !requestInProgress) {
            loadingMore = true;
            loadGuests(++page, 0, null, 0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void refresh() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            apiClient.cancelRequests();
            progressFooter.setVisibility(View.GONE);
            page--;
        }
        // All paging state is reset and hash is cleared, so the page 1 request carries no hash.
        emptyView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);
        refreshing = true;
        firstLoad = true;
        loadingMore = false;
        endReached = false;
        adapter.endSelection();
        hash = null;
        guests.clear();
        loadGuests(1, 0, null, 0);
    }

    /**
     * Sends one request with a new handler that keeps page, action and info for resending. Action
     * 1 asks to delete the entries in info instead of loading a page, and any other action sends
     * page as p. The stored hash goes along only with page 1. isReauthorize is passed to
     * ApiClient.request unchanged.
     */
    public void loadGuests(int page, int action, String[] info, int isReauthorize){

        // The handler's onSuccess and onFailure clear this flag.
        requestInProgress = true;

        requestParams = new RequestParams();
        if (action == 1) {
            // Удаление
            requestParams.put("take", "delete");
            requestParams.put("info_delete", info);
        } else {
            requestParams.put("p",page);
        }

        if (page == 1 && hash != null && !hash.equals(""))
            requestParams.put("hash", hash);

        apiClient.request(isReauthorize, "my_guests.php", requestParams, new GuestsResponseHandler(this, page, action, info));
    }

    public void initViews(View view) {

        // Preferences and ApiClient are created here, so loadGuests cannot run before initViews.
        // onViewCreated calls them in that order.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        apiClient = new ApiClient(activity, preferences);

        progressBar = view.findViewById(R.id.progressBar);
        contentLayout = view.findViewById(R.id.content);
        emptyView =	view.findViewById(R.id.content_empty);
        firstLoadButton = view.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGuests(page, 0, null, 0);
            }
        });

        listView = view.findViewById(R.id.list_profile_thumb);
        // The footer is added once here; it counts in totalItemCount in onScroll.
        progressFooter = LayoutInflater.from(activity).inflate(R.layout.progress_view, null);
        progressFooter.setVisibility(View.GONE);
        listView.addFooterView(progressFooter);

        adapter = new GuestListAdapter(activity, 0);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        swipeRefreshLayout = view.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignored while a refresh is already running, including the one started from cache
                // in onViewCreated.
                if (!refreshing) {
                    refresh();
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
    }

}
