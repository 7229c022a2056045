/*
 * Shows a pull-to-refresh, page-by-page list of profile visits grouped by date, fetched from
 * "my_guests.php" through ApiClient. onViewCreated calls setupViews, shows any cached reply, then
 * asks for page 1. Replies reach showResponse through GuestsMeResponseHandler. showResponse parses
 * them into GuestGroup and Guest objects and appends them to the adapter. The flags loadingMore,
 * firstLoad, refreshing and requestPending are shared by onScroll, refresh and showResponse, and
 * together they decide when another page may be requested. A server "hash" token from replies is
 * sent back with later page-1 requests.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.GuestListAdapter;
import app.util.AppUtils;
import model.Guest;
import model.GuestGroup;
import listener.PermissionCallback;
import api.ApiClient;
import ru.obrivik.web.PowerActivity;
import ru.obrivik.web.R;
import dialog.MessageDialog;

/**
 * Acts as the ListView's scroll listener, which triggers paging near the end of the list, and is
 * handed to the adapter as its listener.
 */
public class MyGuestsFragment2 extends Fragment implements AbsListView.OnScrollListener, PermissionCallback {

    private View rootView;
    ProgressBar progressBar;
    private TextView emptyText;
    private LinearLayout contentLayout;
    private ListView listView;
    View footerView;
    private LayoutInflater inflater = null;
    private View headerView;

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    SharedPreferences prefs;

    ApiClient api;
    // Request params
    private RequestParams requestParams;

    // Current page of the guest list
    int page = 1;
    /**
     * Scratch list for one reply: showResponse fills it, passes it to adapter.addItems and clears
     * it, so the adapter alone holds the rows on screen.
     */
    private List<GuestGroup> guests = new ArrayList<>();
    // Loading more profiles boolean
    boolean loadingMore = false;
    // Is profiles end reached boolean
    boolean endReached = false;

    /**
     * True between onResume and onPause; the hint header opens its dialog only while this is set.
     */
    boolean visible = true;
    // Adapter for ListView
    private GuestListAdapter adapter = null;
    // Pull to refresh view
    SwipeRefreshLayout refreshLayout;
    // Activity for creating dialogs
    Activity activity;
    private int sectionNumber;
    // Loading progress of updating profile list
    boolean refreshing = false;
    /**
     * True until a reply has been shown. It blocks paging in onScroll and makes showResponse add
     * the header and empty text once. refresh and a return from settings set it again.
     */
    boolean firstLoad = true;
    boolean retriedAuth = false;
    /**
     * Token from the latest reply, sent only with non-empty values on page-1 requests; refresh
     * clears it so the refresh request goes without it.
     */
    private String hash;
    MessageDialog errorDialog;
    // Flag of reload on settings changes
    private boolean openedSettings = false;
    /**
     * Set by every loadGuests call; onScroll requests no further page while it is true.
     */
    boolean requestPending = false;
    Button firstLoadButton;

    /**
     * Returns a new instance of this fragment.
     */
    public static MyGuestsFragment2 newInstance(int sectionNumber) {
        // The section number travels in the arguments bundle so it survives recreation;
        // onCreateView reads it back.
        MyGuestsFragment2 fragment = new MyGuestsFragment2();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The Activity is kept for ApiClient, the layout inflater, dialogs and toolbar lookups,
        // all used after attach.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    public void refresh() {

        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            api.cancelRequests();
            footerView.setVisibility(View.GONE);
            // onScroll advanced page before sending, so stepping back (for example from 3 to 2)
            // lets the next scroll request page 3 again.
            page--;
        }
        emptyText.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        refreshing = true;
        firstLoad = true;

        // Disable loading profiles and allow new request
        loadingMore = false;
        endReached = false;

        adapter.endSelection();

        // Clear ArrayList
        hash = null;
        // The adapter is not cleared here: the old rows stay visible until showResponse sees
        // refreshing and clears them just before adding the new page.
        guests.clear();
        loadGuests(1, 0, null, 0);
    }

    /**
     * Mode 1 sends a delete of the entries in infoDelete with no page number. Any other mode
     * requests page "p". client_cert is passed straight to api.request, and the handler is told
     * the page, mode and entries so it can route the reply.
     */
    public void loadGuests(int page, int mode, final String[] infoDelete, final int client_cert) {
        requestPending = true;
        // Creating request
        requestParams = new RequestParams();
        requestParams.put("task", "me");

        // Mode 1 deletes the given entries
        if (mode == 1) {
            requestParams.put("take", "delete");
            requestParams.put("info_delete", infoDelete);
        } else {
            requestParams.put("p", page);
        }

        // Only page-1 requests carry the hash. Requests from onRequestPermissionsResult pass page
        // 0, so they never carry it.
        if (page == 1 && hash != null && !hash.equals(""))
            requestParams.put("hash", hash);

        api.request(client_cert, "my_guests.php", requestParams, new GuestsMeResponseHandler(this, page, mode, infoDelete));
    }

    public void setupViews(View rootView) {
        // Creates api and adapter, which loadGuests, refresh and onPause all use, so this must run
        // before any of them; onViewCreated calls it first.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        api = new ApiClient(activity, prefs);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        emptyText = (TextView) rootView.findViewById(R.id.content_empty);

        firstLoadButton = (Button) rootView.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with the current page value rather than always page 1.
                loadGuests(page, 0, null, 0);
            }
        });

        // Setting up profile list
        listView = (ListView) rootView.findViewById(R.id.list_profile_thumb);

        // View for loading indicator
        inflater = LayoutInflater.from(activity);
        // Inflated without a parent and hidden until needed; refresh hides it again when it
        // cancels a pending page.
        footerView = inflater.inflate(R.layout.progress_view, null);
        footerView.setVisibility(View.GONE);
        // The footer is added before setAdapter, because older ListView versions accept header or
        // footer views only before an adapter is set.
        listView.addFooterView(footerView);

        // ListView adapter for profile objects and settings
        adapter = new GuestListAdapter(activity, 0);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        // Setting pull to refresh gesture listener
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores a pull while a refresh is already waiting, so two page-1 replies are not
                // requested.
                if (!refreshing)
                    refresh();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each "list" element is a dated group whose own "list" holds entries with an "author" object.
     * A JSON error stops parsing, but groups completed before it are still shown.
     */
    public void showResponse(JSONObject response) {
        loadingMore = false;
        int guestNoWrite = 0;
        int showPowers = 0;
        try {
            if (!response.isNull("hash"))
                hash = response.getString("hash");

            if (!response.isNull("power_show"))
                showPowers = response.getInt("power_show");

            if (!response.isNull("guest_nowrite"))
                guestNoWrite = response.getInt("guest_nowrite");

            if (!response.isNull("list")) {
                JSONArray postsArray = (JSONArray) response.get("list");

                // Replaced with a new list sized to this reply, so rows from an earlier reply are
                // never appended twice.
                guests = new ArrayList<>(postsArray.length());

                for (int i = 0; i < postsArray.length(); i++) {
                    JSONObject item = postsArray.getJSONObject(i);
                    GuestGroup obj = new GuestGroup();

                    JSONArray authors = (JSONArray) item.get("list");
                    List<Guest> guestList = new ArrayList<>(authors.length());

                    for (int j = 0; j < authors.length(); j++) {

                        JSONObject author = authors.getJSONObject(j).getJSONObject("author");
                        Guest g = new Guest();
                        g.guestId = author.getInt("guest_id");
                        g.profileId = author.getInt("profile_id");
                        // Profile photos arrive as paths relative to the site, so the site URL is
                        // prefixed.
                        g.photoUrl = ApiClient.siteUrl() + author.getString("profile_photo");
                        g.age = author.getInt("profile_age");
                        g.username = author.getString("profile_username");
                        g.online = author.getInt("profile_online");
                        g.inList = author.getInt("in_list");

                        guestList.add(g);
                    }

                    // The index is the group's position within this reply, so it restarts at 0 on
                    // each page.
                    obj.index = i;
                    obj.date = item.getString("date");
                    obj.guests = guestList;
                    // Add guest to ArrayList
                    guests.add(obj);
                }
            }
        } catch (JSONException e) {
            // JSON error
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // A refresh reply replaces the list: page goes back to 1 and the adapter is emptied. When
        // the reply has no groups, the adapter is notified explicitly so the emptied list is
        // redrawn, since addItems below is skipped.
        if (refreshing) {
            refreshing = false;
            page = 1;
            adapter.clear();
            if (guests.size() == 0)
                adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }

        // Update adapter
        if (guests.size() > 0) {
            emptyText.setVisibility(View.GONE);
            adapter.addItems(guests);
            guests.clear();
        }

        // At most one header is added, because both branches require that none exists yet. The
        // power hint wins when power_show is 1 and hints have not been hidden (helpless is 0).
        // Otherwise the anonymity notice appears when guest_nowrite is 1.
        if (firstLoad) {
            if (showPowers == 1 && prefs.getInt("helpless", 0) == 0 && listView.getHeaderViewsCount() == 0) {
                headerView = inflater.inflate(R.layout.header_guestme, null);
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (visible)
                            new MessageDialog.DialogBuilder(activity)
                                    .title("Подсказки")
                                    .content("Вы хотели бы скрыть подсказки в приложении? Их можно будет включить в настройках.")
                                    .positiveText("Скрыть")
                                    .negativeText("Оставить")
                                    .cancelable(true)
                                    .callback(new MessageDialog.DialogCallback() {
                                        @Override
                                        public void onNegative(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onPositive(MessageDialog dialog) {
                                            // Storing helpless as 1 keeps later first loads from
                                            // adding this header; the header is also removed at
                                            // once.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putInt("helpless", 1);
                                            editor.apply();
                                            listView.removeHeaderView(headerView);
                                        }
                                    })
                                    .show();
                    }
                });

                headerView.findViewById(R.id.btn_guestme_power).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(activity, PowerActivity.class));
                    }
                });
                // Added as not selectable, so only its own click listeners react.
                listView.addHeaderView(headerView, null, false);
            } else if (guestNoWrite == 1 && listView.getHeaderViewsCount() == 0) {
                headerView = inflater.inflate(R.layout.header_powers, null);
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Marks the trip to settings so onResume, on return from the back stack,
                        // restores the title and sets firstLoad. Paging then waits for the next
                        // reply, which re-runs the header and empty-text step.
                        openedSettings = true;
                        getFragmentManager().beginTransaction()
                                .replace(R.id.container, SettingsFragment.newInstance(0))
                                .addToBackStack(null)
                                .commit();
                        Toolbar mToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                        mToolbar.setTitle("Настройки");
                    }
                });
                TextView textView = (TextView) headerView.findViewById(R.id.txt_header_power);
                textView.setText("Вы отключили запись просмотренных профилей, включив анонимность. Запись ведется только при нажатии кнопки \"сообщить что заходили\"");

                listView.addHeaderView(headerView);
            }
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;
            // The empty message is set only on a first load or a refresh, and only if no rows came
            // in.
            if (adapter.getCount() == 0) {
                // Nothing to show
                emptyText.setText("За последнее время просмотров не было");
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_guests, container, false);

        Bundle args = getArguments();
        sectionNumber = args.getInt(ARG_SECTION_NUMBER, 0);

        return rootView;
    }

    @Override
    public void onPause() {
        // Cancelling here stops replies from arriving while the fragment is paused; visible stops
        // the hint dialog from opening.
        adapter.endSelection();
        api.cancelRequests();
        visible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;

        if (openedSettings) {
            firstLoad = true;
            openedSettings = false;
            Toolbar mToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            mToolbar.setTitle("Мною просмотрено");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupViews(view);

        // The cached reply is shown straight away so the screen is not blank while the network
        // request runs.
        JSONObject cache = AppUtils.loadCache(activity, "fragment_my_guests_me");
        if (cache != null) {
            showResponse(cache);
            // Treating the live page-1 reply as a refresh makes it replace the cached rows instead
            // of being appended after them.
            refreshing = true;
        }

        page = 1;
        loadGuests(page, 0, null, 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, int[] grantResults, String[] permissions) {
        // The request code is used as the mode and the permission strings as the entries, so code
        // 1 sends a delete of those entries; any other code requests page 0.
        loadGuests(0, requestCode, permissions, 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // The next page loads when the last visible row is within three of the end. For example,
        // with 20 rows, first visible 14 and 3 visible, 17 >= 17 triggers a load. totalItemCount
        // includes header and footer views. A zero visibleItemCount, which occurs before layout,
        // is skipped.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3
                && visibleItemCount != 0
                && !loadingMore
                && !endReached
                && !firstLoad
                && !requestPending) {
            // Set loadingMore to true and load new posts
            loadingMore = true;
            // page is advanced before sending; refresh steps it back if this request is still
            // pending.
            loadGuests(++page, 0, null, 0);
        }
    }
}
