/*
 * Shows a paged grid of people near the device. It gets a position from live location updates, a
 * location provider callback or the last known fix, sends it with optional filter parameters to a
 * people-by-location endpoint, and appends each page of results to the grid adapter. The steps are
 * chained: startLocationSearch subscribes to updates and arms a 25-second fallback timer, the
 * first usable position calls loadPeople for page 1, and the reply goes to parseResponse. The
 * flags firstLoad, refreshing, loadingMore and noMoreData are shared by these callbacks and the
 * scroll listener; they decide which spinner shows, whether headers are rebuilt and when the next
 * page is asked for.
 */
package app.likes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.etsy.android.grid.StaggeredGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.LocationGridAdapter;
import api.ApiClient;
import dialog.MessageDialog;
import app.gps.LocationListener;
import app.gps.LocationService;
import app.lbs.LocationCallback;
import app.lbs.LocationProvider;
import app.lbs.LocationResult;
import model.ProgramItem;
import model.UserItem;
import app.util.AppUtils;
import app.util.GenderHelper;

import ru.obrivik.web.EventActivity;
import ru.obrivik.web.FilterSearchActivity;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.PlaceActivity;
import ru.obrivik.web.ProgramActivity;
import ru.obrivik.web.R;

/**
 * Acts as three listeners at once. As the grid's scroll listener it drives paging, as the location
 * provider's callback it receives onLocation, and as the parent tab fragment's listener it starts
 * the search when its tab is chosen.
 */
public class NearbyFragment extends Fragment implements AbsListView.OnScrollListener, LocationCallback,
        SearchTabsFragment.TabListener {

    /**
     * Host activity, captured in onAttach. Every dialog, toast, preference read and intent in this
     * class uses it, so it must be set before initViews runs.
     */
    private Activity activity;
    /**
     * Network client built in initViews from the activity and the preferences; all people requests
     * and cancelRequests calls go through it.
     */
    private ApiClient client;
    /**
     * Default shared preferences. They hold the session token, the user id and photo, the stored
     * coordinates, and the location_off and helpless switches. The field is re-fetched after some
     * writes.
     */
    private SharedPreferences prefs;

    private StaggeredGridView gridView;
    TextView searchProgramText;
    TextView emptyText;
    Button firstLoadButton;
    private Button filterMyButton;
    private ProgressBar progressBar;
    private LinearLayout programHeaderLayout;
    private LinearLayout contentLayout;

    private SwipeRefreshLayout swipeRefresh;
    private View progressView;
    private View helplessHeader;
    private View locationHeader;
    private View footerView;
    private MenuItem filterMenuItem;

    View rootView;

    /**
     * The fragment argument representing the section number for the fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Read from the arguments in onCreateView; nothing else in this class reads it.
     */
    private int sectionNumber;
    /**
     * Raw URL-encoded filter string from the ARG_POST argument or from the filter-my button. It is
     * parsed only for page 1, and it is set to null after the filter screen returns OK.
     */
    private String searchQuery;

    private static final String ARG_POST = "data";

    /**
     * Static, so it is shared by every instance; each newInstance call overwrites it. When it is
     * null the fragment starts its search at once instead of waiting for a tab selection, and
     * decline buttons fall back to swapping in HomeFragment.
     */
    private static SearchTabsFragment listener;

    /**
     * One-based number of the page last requested. onScroll increments it before asking,
     * reloadList steps it back when a page request is cancelled, and a refresh reply resets it to
     * 1.
     */
    private int page = 1;
    /**
     * Buffer for one parsed reply. parseResponse fills it, hands it to the adapter and clears it,
     * so it is empty between replies.
     */
    List<UserItem> items = new ArrayList<>();
    /**
     * True while a next-page request is pending. It blocks further paging in onScroll and tells
     * onStart, onFinish and onFailure to use the footer spinner.
     */
    private boolean loadingMore = false;
    /**
     * Set when the server answers with error 3 or 4, meaning no further pages; it stops onScroll
     * from requesting more until a reload or search resets it.
     */
    private boolean noMoreData = false;
    /**
     * False between onPause and onResume; dialogs are shown only while it is true, so none is
     * built for a fragment that is not visible.
     */
    private boolean resumed = true;
    /**
     * True until the first reply of a load, search or reload is parsed. While it is true, headers
     * are rebuilt, the self tile is inserted and scroll paging is blocked.
     */
    private boolean firstLoad = true;

    /**
     * Grid adapter created in initViews. It accumulates pages across replies and is emptied only
     * when a refresh reply arrives.
     */
    private LocationGridAdapter adapter = null;
    /**
     * True from reloadList or search until the refresh reply is parsed or location fails. It makes
     * the reply replace the grid contents instead of adding to them.
     */
    private boolean refreshing = false;
    /**
     * Allows exactly one automatic retry after a 401 that is not error 2. It is reset by any 200
     * reply and after the retry also fails.
     */
    private boolean retriedAuth = false;

    MessageDialog dialog;
    /**
     * Coordinates as strings, sent as la and lo on page 1 only. They start from the stored
     * Latitude and Longtitude preferences and are overwritten by each location source.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Location source kind from a provider result; live updates and the last known fix leave it
     * unchanged.
     */
    private String locationType = "";

    /**
     * Builds the photo URL for the inserted self tile.
     */
    private GenderHelper urlBuilder = new GenderHelper();
    /**
     * Rebuilt at the start of every loadPeople call, so no parameters carry over from one request
     * to the next.
     */
    private RequestParams requestParams;
    /**
     * Provider created anew by each startLocationSearch with this fragment as callback; paused and
     * resumed with the fragment when permissions allow.
     */
    private LocationProvider locator;
    /**
     * Set once a position has been used for a page-1 request. It stops repeated location updates
     * and the fallback path from sending a second request.
     */
    private boolean locationReceived = false;
    /**
     * At most one pending 25-second fallback; startLocationSearch cancels the old timer before
     * arming a new one, and onDestroy cancels it.
     */
    private java.util.Timer retryTimer;

    /**
     * Both location permissions; hasPermissions needs every one of them granted.
     */
    private String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static NearbyFragment newInstance(int sectionNumber, SearchTabsFragment parentListener, String arg) {
        // The section number and filter string go into the arguments bundle, so onCreateView reads
        // them from there; the parent listener is stored statically instead.
        NearbyFragment fragment = new NearbyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_POST, arg);
        fragment.setArguments(args);
        listener = parentListener;
        return fragment;
    }

    /**
     * Requests one page of nearby people. The second argument is forwarded to the client, and it
     * is 1 only on the single retry after a 401. The filter string is parsed only for the first
     * page; later pages from onScroll pass null and send only p.
     */
    public void loadPeople(int loadPage, int ignoreMe, String filterQuery) {
        requestParams = new RequestParams();
        // Arrays are renumbered here. For example "a[]=x&a[]=y&b=z" becomes a[0]=x, a[1]=y, b=z,
        // because arrayNamePos keeps the next index for each bracketed name.
        if (loadPage < 2 && filterQuery != null && !filterQuery.equals("")) {
            Map<String, Integer> arrayNamePos = new HashMap<>();

            try {
                // The string is URL-decoded once here and again by URLEncodedUtils.parse, which
                // decodes each pair itself.
                String decodedQuery = URLDecoder.decode(filterQuery, "UTF-8");
                int valuePos = 0;
                for (NameValuePair nameValuePair : URLEncodedUtils.parse(decodedQuery, StandardCharsets.UTF_8)) {
                    if (nameValuePair.getName().contains("[]")) {
                        valuePos = 0;
                        if (arrayNamePos.containsKey(nameValuePair.getName())) {
                            // A name seen before continues from its stored index; a new name
                            // starts at 0.
                            valuePos = arrayNamePos.get(nameValuePair.getName());
                        }

                        requestParams.put(nameValuePair.getName().replace("[]",
                                "[" + valuePos + "]"), nameValuePair.getValue());

                        arrayNamePos.put(nameValuePair.getName(), valuePos + 1);

                    } else {
                        requestParams.put(nameValuePair.getName(), nameValuePair.getValue());
                    }
                }
                AppUtils.log("paramsLoc", requestParams.toString());
            } catch (UnsupportedEncodingException e) {
                AppUtils.log("UnsupportedEncodingException", e.toString());
            }

        }

        requestParams.put("p", loadPage);
        // Coordinates and location type go only with page 1; later pages rely on p alone.
        if (loadPage == 1) {
            requestParams.put("la", latitude);
            requestParams.put("lo", longitude);
            requestParams.put("ltype", locationType);
        }

        client.request(ignoreMe, "location_people.php", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // the session token is masked before the answer is logged
                String loggedAnswer = json.toString();
                // JSONObject.quote gives the token exactly as it appears in toString output,
                // quotes included, so the replace finds it.
                if (!json.isNull("token")) {
                    loggedAnswer = loggedAnswer.replace(JSONObject.quote(json.optString("token")), "\"***\"");
                }
                AppUtils.log("answer json", loggedAnswer);
                // Only a 200 reply is processed; any other success code is logged and dropped.
                if (statusCode == 200) {
                    retriedAuth = false;
                    try {
                        // A token in the reply replaces the stored one, and prefs is re-fetched
                        // after the write.
                        if (!json.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", json.getString("token"));
                            editor.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        }

                        // Error 3 or 4 ends paging and removes the footer spinner. If the error
                        // key is absent, getInt throws, the catch logs it, and parseResponse still
                        // runs.
                        if (json.getInt("error") == 3 || json.getInt("error") == 4) {
                            noMoreData = true;
                            gridView.removeFooterView(progressView);
                        }
                        AppUtils.handleResponse(activity, json, resumed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even after a JSONException above, so a reply without error still gets
                    // its list parsed.
                    NearbyFragment.this.parseResponse(json);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable errorResponse, JSONObject json) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 is treated as no connection. Only the first matching state is handled:
                // a refresh stops its indicator, a page load hides its footer, a first load shows
                // the manual load button, and otherwise a retry dialog appears if the fragment is
                // resumed.
                if (statusCode == 0) {
                    Toast.makeText(activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();

                    if (refreshing) {
                        refreshing = false;
                        swipeRefresh.setRefreshing(false);
                    } else if (loadingMore) {
                        loadingMore = false;
                        progressView.setVisibility(View.GONE);
                    } else if (firstLoad) {
                        // Pending requests are cancelled so the manual load button becomes the
                        // only way to retry the first load.
                        client.cancelRequests();
                        firstLoadButton.setVisibility(View.VISIBLE);
                    } else if (resumed) {

                        dialog = new MessageDialog.DialogBuilder(activity)
                                .title("Отсутствует сеть")
                                .content("Проверьте наличие доступа в интернет")
                                .positiveText("Повторить")
                                .negativeText("Закрыть")
                                .cancelable(true)
                                .callback(
                                        new MessageDialog.DialogCallback() {
                                            @Override
                                            public void onNegative(MessageDialog dialog) {
                                                if (dialog != null)
                                                    dialog.dismiss();
                                            }

                                            @Override
                                            public void onPositive(MessageDialog dialog) {
                                                // Retries with the current page and the filter this
                                                // failed call was made with.
                                                loadPeople(page, 0, filterQuery);
                                            }
                                        })
                                .show();
                    }

                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(json));
                    try {
                        int errorCode = 0;
                        if (json != null && !json.isNull("error")) {
                            errorCode = json.getInt("error");
                        }
                        // Error 2 clears the stored credentials, opens the login screen and closes
                        // the host activity.
                        if (errorCode == 2) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");

                            editor.apply();
                            startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();
                        } else if (!retriedAuth) {
                            // The flag is set right after the call; because the request is
                            // asynchronous, it is already true when the retry's answer arrives, so
                            // a second 401 reaches the toast branch.
                            loadPeople(page, 1, filterQuery);
                            retriedAuth = true;
                        } else {
                            retriedAuth = false;
                            Toast.makeText(activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onStart() {
                // The full-screen spinner is used only for a first load that is not a
                // pull-to-refresh, because a refresh already shows the swipe indicator.
                if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.VISIBLE);
                    firstLoadButton.setVisibility(View.GONE);
                }
                if (loadingMore) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            // Mirrors onStart so that whichever spinner was shown for this request is hidden when
            // it ends.
            public void onFinish() {
                if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.GONE);
                }
                if (loadingMore) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Turns one reply into grid tiles and, on the first reply of a load, sets up the headers. The
     * list may arrive as an object keyed "0", "1", … or as an array. A missing key or field
     * throws, and the catch then skips every remaining field in the try, including the filter and
     * program values.
     */
    public void parseResponse(JSONObject json) {
        ProgramItem programItem = new ProgramItem();
        int filterTmp = 0;
        String filterText = "";
        int filterEmpty = 0;
        // Cleared before parsing, so paging can resume even if the parse fails.
        loadingMore = false;
        int startShowLocationTime = 0;
        try {
            if (!json.isNull("list")) {
                Object json_items_parent = json.get("list");
                if (json_items_parent instanceof JSONObject) {
                    JSONObject json_items = (JSONObject) json_items_parent;
                    // items is replaced, so tiles from a previous reply never mix with this one.
                    items = new ArrayList<>(json_items.length());
                    for (int i = 0; i < json_items.length(); i++) {
                        JSONObject json_item = json_items.getJSONObject(Integer.toString(i));
                        JSONObject json_user = json_item.getJSONObject("author");
                        UserItem item = new UserItem();
                        item.id = json_user.getInt("profile_id");
                        item.photoUrl = ApiClient.siteUrl() + json_user.getString("profile_photo");
                        item.age = json_user.getInt("profile_age");

                        item.username = json_user.getString("profile_username");
                        item.online = json_user.getInt("profile_online");

                        item.inList = json_user.getInt("in_list");
                        item.viewCount = json_user.getInt("info_viewprofile_num");
                        item.distance = json_user.getString("distance");
                        // Type 0 marks a tile for another user; the self tile below uses 1.
                        item.type = 0;
                        items.add(item);
                    }
                } else if (json_items_parent instanceof JSONArray) {
                    // Getting Array of Items
                    JSONArray json_items = (JSONArray) json_items_parent;
                    items = new ArrayList<>(json_items.length());
                    for (int i = 0; i < json_items.length(); i++) {
                        JSONObject json_item = json_items.getJSONObject(i);
                        JSONObject json_user = json_item.getJSONObject("author");
                        UserItem item = new UserItem();
                        item.id = json_user.getInt("profile_id");
                        item.photoUrl = ApiClient.siteUrl() + json_user.getString("profile_photo");
                        item.age = json_user.getInt("profile_age");
                        item.username = json_user.getString("profile_username");
                        item.online = json_user.getInt("profile_online");
                        item.inList = json_user.getInt("in_list");
                        item.viewCount = json_user.getInt("info_viewprofile_num");
                        item.distance = json_user.getString("distance");
                        item.type = 0;
                        items.add(item);
                    }
                }
                // On the first reply with results, the user's own tile goes in at index 1. For
                // example, results r0, r1, r2 become r0, self, r1, r2. With a single result, index
                // 1 equals the size, so the tile is appended.
                if (firstLoad && items.size() > 0) {
                    //insert self
                    UserItem item = new UserItem();
                    item.id = prefs.getInt("user_id", 0);
                    // A stored photo name gives a thumbnail URL under the user's photo base; with
                    // no photo, a default picture is picked from the stored user_pol value.
                    item.photoUrl = (!prefs.getString("user_photo", "").equals("")) ?
                            urlBuilder.getPhotoBaseUrl(item.id) + prefs.getString("user_photo", "") + "_thumb.jpg" :
                            new GenderHelper().getDefaultPhoto(prefs.getInt("user_pol", 0));
                    item.age = 0;

                    item.username = "";
                    item.online = 0;

                    item.inList = 0;
                    item.viewCount = 0;
                    item.distance = "";
                    item.type = 1;

                    items.add(1, item);
                }
            }
            if (!json.isNull("filter_text")) {
                filterText = json.getString("filter_text");
            }
            if (!json.isNull("filter_tmp")) {
                filterTmp = json.getInt("filter_tmp");
            }

            if (!json.isNull("filter_empty")) {
                filterEmpty = json.getInt("filter_empty");
            }
            if (!json.isNull("startShowLocationTime")) {
                startShowLocationTime = json.getInt("startShowLocationTime");
            }
            if (!json.isNull("program_single_info")) {
                JSONObject json_program = json.getJSONObject("program_single_info");
                programItem.id = json_program.getInt("program_id");
                programItem.title = json_program.getString("program_title");
                programItem.type = json_program.getInt("program_type");
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
        // A refresh reply replaces the grid. Page goes back to 1 and the adapter is cleared; when
        // nothing came back, the cleared adapter is notified so the old tiles disappear.
        if (refreshing) {
            refreshing = false;
            page = 1;
            adapter.clear();
            if (items.size() == 0) {
                adapter.notifyDataSetChanged();
            }
            swipeRefresh.setRefreshing(false);
        }
        // Appended after any refresh clear; clearing the buffer keeps the same tiles from being
        // added again by a later reply.
        if (items.size() > 0) {
            adapter.addItems(items);
            items.clear();
        }

        AppUtils.log("filter_text", filterText);
        // Header and empty-state setup runs once per load; setting firstLoad to false below also
        // lets onScroll start paging.
        if (firstLoad) {
            if (!filterText.equals("")) {
                TextView filterLabelTextView = (TextView) locationHeader.findViewById(R.id.txt_search_filter);
                filterLabelTextView.setText(Html.fromHtml(filterText));
            }
            // filter_tmp 1 with a program id shows the program header. Type 1 is styled and linked
            // as an event, type 2 as a place, and any other type as a program, each opening its
            // own screen with program_id.
            if (filterTmp == 1) {
                if (programItem.id != 0) {
                    programHeaderLayout.setVisibility(View.VISIBLE);
                    if (programItem.type == 1) {
                        searchProgramText.setText(Html.fromHtml("Поиск по посетителям мероприятия<br><b>«" + programItem.title + "»</b>"));
                        programHeaderLayout.setBackground(AppUtils.getDrawable(activity, R.drawable.style_event_fon));
                        searchProgramText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(activity, EventActivity.class);
                                i.putExtra("program_id", programItem.id);
                                startActivity(i);
                            }
                        });
                    } else if (programItem.type == 2) {
                        searchProgramText.setText(Html.fromHtml("Поиск по посетителям места<br><b>«" + programItem.title + "»</b>"));
                        programHeaderLayout.setBackground(AppUtils.getDrawable(activity, R.drawable.style_place_fon));
                        searchProgramText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(activity, PlaceActivity.class);
                                i.putExtra("program_id", programItem.id);
                                startActivity(i);
                            }
                        });
                    } else {
                        searchProgramText.setText(Html.fromHtml("Поиск по участникам программы<br><b>«" + programItem.title + "»</b>"));
                        searchProgramText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(activity, ProgramActivity.class);
                                i.putExtra("program_id", programItem.id);
                                startActivity(i);
                            }
                        });
                    }
                    // filter_empty 1 shows a button that searches again with a fixed query for
                    // this program; search re-runs location first.
                    if (filterEmpty == 1) {
                        filterMyButton.setVisibility(View.VISIBLE);
                        filterMyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                searchQuery = "single=1&opt=1&programs[]=" + programItem.id;
                                search(searchQuery);
                            }
                        });
                    } else {
                        filterMyButton.setVisibility(View.GONE);
                    }
                }
            } else {
                // Without filter_tmp, a program header left from an earlier load is hidden.
                if (programHeaderLayout.getVisibility() == View.VISIBLE) {
                    programHeaderLayout.setVisibility(View.GONE);
                }
            }
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;

            // When the program is not yet open for location search (startShowLocationTime 0), the
            // notice is shown as a non-selectable grid header. It is removed first so repeated
            // loads never add it twice.
            if (filterTmp == 1 && programItem.type != 0 && startShowLocationTime == 0) {
                TextView footerTextLocation = (TextView) footerView.findViewById(R.id.txt_location_starttime);
                footerTextLocation.setText(Html.fromHtml("Данный раздел будет доступен в день события <b>" +
                        programItem.title + "</b>. Будучи на месте загляните сюда для обнаружения людей вокруг."));

                gridView.removeHeaderView(footerView);
                gridView.addHeaderView(footerView, null, false);
            } else if (adapter.getCount() == 0) {
                emptyText.setText("Рядом с вами по указаным критериям пока никого нет. Попробуйте изменить фильтр или заглянуть сюда позже.");
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds views and builds the client, adapter, headers and refresh handler. It runs from
     * onViewCreated, so every view field is set before any location or network callback can touch
     * it. Stored coordinates are loaded as a fallback until a fresh fix arrives.
     */
    public void initViews(View rootView) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        latitude = prefs.getString("Latitude", "");
        longitude = prefs.getString("Longtitude", "");

        client = new ApiClient(activity, prefs);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        emptyText = (TextView) rootView.findViewById(R.id.content_empty);
        firstLoadButton = (Button) rootView.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Manual retry after a first load failed for lack of network; it uses the current
                // page and filter but does not re-run location.
                loadPeople(page, 0, searchQuery);
            }
        });

        gridView = (StaggeredGridView) rootView.findViewById(R.id.list_profile_thumb);
        LayoutInflater inflater = LayoutInflater.from(activity);
        progressView = inflater.inflate(R.layout.progress_view, null);
        progressView.setVisibility(View.GONE);
        // The spinner footer is added once here and only toggled afterwards; noMoreData removes it
        // for good.
        gridView.addFooterView(progressView);
        // The hint header is added only while the helpless preference is 0; confirming the hide
        // dialog stores 1 and removes the header.
        if (prefs.getInt("helpless", 0) == 0) {
            helplessHeader = inflater.inflate(R.layout.header_helpless, null);
            TextView infoTextView = (TextView) helplessHeader.findViewById(R.id.header_firststep_info);
            infoTextView.setText("В данном разделе можно увидеть тех, кто находится с вами поблизости (у кого включена геолокация). " +
                    "Показывается приблизительное расстояние.");
            helplessHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resumed) {
                        new MessageDialog.DialogBuilder(activity)
                                .title("Подсказки")
                                .content("Вы хотели бы скрыть подсказки в приложении? Их можно будет включить в настройках.")
                                .positiveText("Скрыть")
                                .negativeText("Оставить")
                                .cancelable(true)
                                .callback(
                                        new MessageDialog.DialogCallback() {
                                            @Override
                                            public void onNegative(MessageDialog dialog) {
                                                if (dialog != null)
                                                    dialog.dismiss();
                                            }

                                            @Override
                                            public void onPositive(MessageDialog dialog) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putInt("helpless", 1);
                                                editor.apply();
                                                gridView.removeHeaderView(helplessHeader);
                                            }
                                        })
                                .show();
                    }
                }
            });
            gridView.addHeaderView(helplessHeader, null, false);
        }
        locationHeader = inflater.inflate(R.layout.header_location, null);
        searchProgramText = (TextView) locationHeader.findViewById(R.id.txt_search_program);
        searchProgramText.setMovementMethod(LinkMovementMethod.getInstance());
        filterMyButton = (Button) locationHeader.findViewById(R.id.btn_search_filter_my);
        programHeaderLayout = (LinearLayout) locationHeader.findViewById(R.id.lay_header_search_program);
        locationHeader.findViewById(R.id.txt_search_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, FilterSearchActivity.class);
                i.putExtra("from_activity", 1);
                // Request code 32 makes onActivityResult reload the list when the filter screen
                // returns OK.
                startActivityForResult(i, 32);
            }
        });
        // Added as a non-selectable header so the filter and program controls scroll with the
        // grid.
        gridView.addHeaderView(locationHeader, null, false);

        // Inflated once and shown by parseResponse as a grid header when a program's location
        // search is not yet open.
        footerView = LayoutInflater.from(activity).inflate(R.layout.footer_location_nottime, null);

        adapter = new LocationGridAdapter(activity, 0);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores pulls while a refresh is already running.
                if (!refreshing) {
                    reloadList();
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.blue,
                R.color.green);
        // With a parent tab fragment, the search waits for onSearchModeSelected; without one it
        // starts at once.
        if (listener != null) {
            listener.setTabListener(this);
        } else {
            onSearchModeSelected();
        }

    }

    public void reloadList() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            client.cancelRequests();
            progressView.setVisibility(View.GONE);
            page--;
        }
        // Resets the same state as search but keeps the current filter string. The new request
        // goes out only after location is found, so the old grid stays visible until the refresh
        // reply clears it.
        emptyText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        refreshing = true;
        firstLoad = true;
        loadingMore = false;
        noMoreData = false;
        locationReceived = false;
        items.clear();
        // The full-screen spinner is hidden after the search starts, since the swipe indicator
        // already shows the refresh.
        startLocationSearch();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Stores a new filter string and restarts location and loading as a refresh. Unlike
     * reloadList, it does not cancel a pending page request.
     */
    public void search(String newQuery) {
        searchQuery = newQuery;
        emptyText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        refreshing = true;
        firstLoad = true;
        loadingMore = false;
        noMoreData = false;
        locationReceived = false;
        items.clear();
        startLocationSearch();
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Returns true only when every listed permission is granted; an empty list returns true.
     */
    private boolean hasPermissions(String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.isEmpty();
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The activity is kept only when the context is an Activity; otherwise the field keeps its
        // earlier value.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is cleared and the old filter item's listener dropped before inflating, so the
        // fragment's own items never appear twice.
        menu.clear();
        clearMenuItemListener();
        inflater.inflate(R.menu.menu_to_filterloc, menu);
        filterMenuItem = menu.findItem(R.id.action_filterloc);
        filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                Intent i = new Intent(activity, FilterSearchActivity.class);
                i.putExtra("from_activity", 1);
                // Same request code as the header filter link, so both routes end in the reload in
                // onActivityResult.
                startActivityForResult(i, 32);
                return false;
            }
        });
        MenuItem itemBlacklistwhite = menu.findItem(R.id.action_listwhite);
        MenuItemCompat.setActionView(itemBlacklistwhite, R.layout.menu_list_badge);
        // The badge view is handed to the host, which must be a MainActivity for these casts; the
        // host then refreshes the badge and opens its list when it is tapped.
        View viewListWhite = MenuItemCompat.getActionView(itemBlacklistwhite);
        ((MainActivity) activity).badgeView = (ImageView) viewListWhite.findViewById(R.id.actionbar_whitelist);
        ((MainActivity) activity).updateBadgeView(false);
        viewListWhite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) activity).openList();
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void clearMenuItemListener() {
        if (filterMenuItem != null)
            filterMenuItem.setOnMenuItemClickListener(null);
        filterMenuItem = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments from newInstance are read here; a missing filter argument becomes an empty
        // string, which loadPeople treats as no filter.
        rootView = inflater.inflate(R.layout.fragment_location, container, false);
        sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER, 0);
        searchQuery = getArguments().getString(ARG_POST, "");
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location updates and the pending fallback timer so neither calls back into a
        // destroyed fragment.
        LocationService.from(activity).location().stop();
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }

    private void requestLocationPermissions(String[] permissions, int code) {
        requestPermissions(permissions, code);
    }

    /**
     * Shown when location permission was denied with no rationale to offer; the only ways forward
     * are the app settings screen or leaving the section.
     */
    private void showPermissionDeniedDialog() {
        String appName = getResources().getString(R.string.app_name);
        new MessageDialog.DialogBuilder(activity)
                .title("Разрешение")
                .content(appName + " требуется разрешение на доступ геолокации для работы раздела \"Кто рядом\"")
                .cancelable(false)
                .negativeText("Выход")
                .positiveText("Настройки")
                .callback(
                        new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss();
                                // Leaving the section means the first tab of the parent when there
                                // is one; otherwise HomeFragment replaces the container and the
                                // toolbar title is set. A NullPointerException there is caught and
                                // printed.
                                if (listener != null) {
                                    listener.selectTab(0);
                                } else {
                                    try {
                                        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance(0)).commit();
                                        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                                        toolbar.setTitle("Главная");
                                    } catch (NullPointerException nullPointer) {
                                        System.out.print("Caught the NullPointerException");
                                    }
                                }
                            }

                            @Override
                            public void onPositive(MessageDialog dialog) {
                                openAppSettings();
                            }
                        }
                ).show();
    }

    /**
     * Shown when the system says a rationale is due; its positive button asks for the location
     * permissions again with the same request code.
     */
    private void showPermissionRationale() {
        String appName = getResources().getString(R.string.app_name);
        new MessageDialog.DialogBuilder(activity)
                .title("Разрешение")
                .content(appName + " требуется разрешение на доступ геолокации для работы раздела \"Кто рядом\"")
                .cancelable(false)
                .negativeText("Назад")
                .positiveText("Повторить")
                .callback(
                new MessageDialog.DialogCallback() {
                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.selectTab(0);
                        } else {
                            try {
                                ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance(0)).commit();
                                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                                toolbar.setTitle("Главная");
                            } catch (NullPointerException nullPointer) {
                                System.out.print("Caught the NullPointerException");
                            }
                        }
                    }

                    @Override
                    public void onPositive(MessageDialog dialog) {
                        requestLocationPermissions(locationPermissions, 10002);
                    }
                }
        ).show();
    }

    /**
     * Shown when the phone-state permission was denied with no rationale left; like the location
     * version, it offers settings or leaving.
     */
    private void showCellDataRationale() {
        String appName = getResources().getString(R.string.app_name);
        new MessageDialog.DialogBuilder(activity)
                .title("Разрешение")
                .content(appName + " требуется разрешение на доступ геолокации к сотовым данным телефона для более точного определения расстояния без включения GPS")
                .cancelable(false)
                .negativeText("Выход")
                .positiveText("Настройки")
                .callback(
                        new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.selectTab(0);
                                } else {
                                    try {
                                        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance(0)).commit();
                                        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                                        toolbar.setTitle("Главная");
                                    } catch (NullPointerException nullPointer) {
                                        System.out.print("Caught the NullPointerException");
                                    }
                                }
                            }

                            @Override
                            public void onPositive(MessageDialog dialog) {
                                openAppSettings();
                            }
                        }
                ).show();
    }

    /**
     * Opens this app's system settings page with request code 10002, so returning from it restarts
     * the location search in onActivityResult.
     */
    private void openAppSettings() {
        try {
            Intent myAppSettings = new Intent();
            myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            myAppSettings.setData(Uri.parse("package:" + activity.getPackageName()));
            // Starting an activity from a fragment that is not attached throws
            // IllegalStateException; it is logged instead of crashing.
            startActivityForResult(myAppSettings, 10002);
        } catch (IllegalStateException e) {
            AppUtils.log("openAppSettings", "IllegalStateException error on fragment_location");
        }
    }

    /**
     * Rationale for the phone-state permission; the retry asks for it through the activity with
     * request code 10001.
     */
    private void showPhoneStateRationale() {
        String appName = getResources().getString(R.string.app_name);
        new MessageDialog.DialogBuilder(activity)
                .title("Разрешение")
                .content(appName + " требуется разрешение на доступ геолокации к сотовым данным телефона для более точного определения расстояния без включения GPS")
                .cancelable(false)
                .negativeText("Назад")
                .positiveText("Повторить")
                .callback(
                        new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.selectTab(0);
                                } else {
                                    try {
                                        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance(0)).commit();
                                        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                                        toolbar.setTitle("Главная");
                                    } catch (NullPointerException nullPointer) {
                                        System.out.print("Caught the NullPointerException");
                                    }
                                }
                            }

                            @Override
                            public void onPositive(MessageDialog dialog) {
                                ActivityCompat.requestPermissions(activity, new String[]{
                                                Manifest.permission.READ_PHONE_STATE},
                                        10001);
                            }
                        }
                ).show();
    }

    /**
     * Starts finding a position, which then triggers loading. It always creates a new provider.
     * When location_off is 0, it subscribes to updates if the location service is on and arms a
     * 25-second fallback; if the service is off, it goes straight to the fallback path.
     */
    private void startLocationSearch() {
        locator = new LocationProvider(activity, this, AppUtils.getLocationOptions(activity));

        int location_off = prefs.getInt("location_off", 0);
        if (location_off == 0) {

            boolean serviceOn = LocationService.from(activity).location().state().isEnabled();
            if (serviceOn) {
                Toast.makeText(activity, "Поиск GPS...", Toast.LENGTH_SHORT).show();
                // Cleared here so the first update from this new subscription sends the page-1
                // request.
                locationReceived = false;
                subscribeLocationUpdates();
                //waiting for 25 sec and if no result it will return the not finished results
                if (retryTimer != null) {
                    retryTimer.cancel();
                }
                retryTimer = new java.util.Timer();
                // After 25 seconds the fallback stops updates and tries the last known fix; if a
                // position already arrived, it only hides the spinners.
                retryTimer.schedule(new LocationRetryTask(null), 25000);
            } else {
                onLocationUnavailable(null);
            }
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            firstLoadButton.setVisibility(View.GONE);
        } else {
            // activate gps
            if (resumed) {
                dialog = new MessageDialog.DialogBuilder(activity)
                        .title("Отключена геолокация")
                        .content("Для работы раздела \"Кто рядом\" необходимы данные по геолокации, чтобы определить ближайших к вам людей. Показывается лишь приблизительное расстояние, без направления.")
                        .positiveText("Включить")
                        .negativeText("Отменить")
                        .callback(
                                new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("location_off", 0);
                                        editor.apply();
                                        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                        if (!refreshing) {
                                            reloadList();
                                        }
                                    }

                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        if (listener != null) {
                                            listener.selectTab(0);
                                        } else {
                                            try {
                                                ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance(0)).commit();
                                                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                                                toolbar.setTitle("Главная");
                                            } catch (NullPointerException nullPointer) {
                                                System.out.print("Caught the NullPointerException");
                                            }
                                        }
                                    }
                                }
                        )
                        .cancelable(false)
                        .show();
            }
        }
    }

    /**
     * Each update overwrites the coordinates, but only the first after locationReceived was
     * cleared sends a page-1 request. locationType is left unchanged on this path.
     */
    private void subscribeLocationUpdates() {
        LocationService.from(activity).location().configure().start(new LocationListener() {
            @Override
            public void onLocationUpdated(Location location) {
                latitude = Double.toString(location.getLatitude());
                longitude = Double.toString(location.getLongitude());
                AppUtils.log("onLocationUpdated", latitude + " " + longitude);


                if (!locationReceived) {
                    loadPeople(1, 0, searchQuery);
                    // Set after the call; the request is asynchronous, so no reply can arrive
                    // before this line runs.
                    locationReceived = true;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 31 and 32 returning OK mean the filter changed. The old filter string is dropped
        // so page 1 carries no parsed filter, and the list reloads.
        if ((requestCode == 31 || requestCode == 32) && resultCode == Activity.RESULT_OK) {
            // Search
            searchQuery = null;
            reloadList();
        }
        // Returning from a permission request or the settings page restarts the search whatever
        // the result code.
        if (requestCode == 10002 || requestCode == 10001) {
            startLocationSearch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests are cancelled and resumed is cleared so no callback shows a dialog
        // while the fragment is hidden.
        client.cancelRequests();
        resumed = false;
        LocationService.from(activity).location().stop();
        if (locator != null){
            // On Android 6 and later, the provider is paused only when the location permissions
            // are granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(locationPermissions)) {
            } else {
                locator.pause();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first grant result is checked. A grant clears location_off and restarts the
            // search. A denial shows the retry rationale when the system allows one, and the
            // settings dialog otherwise.
            case 10002: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("location_off", 0);
                    editor.apply();
                    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    startLocationSearch();

                } else {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (showRationale) {
                        showPermissionRationale();
                    } else {
                        showPermissionDeniedDialog();
                    }
                }
                return;
            }
            // Same handling for the phone-state request; both outcomes of a denial use dialogs
            // specific to that permission.
            case 10001: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("location_off", 0);
                    editor.apply();
                    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    startLocationSearch();

                } else {
                    boolean showRationale2 = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.READ_PHONE_STATE);
                    if (showRationale2) {
                        showPhoneStateRationale();
                    } else {
                        showCellDataRationale();
                    }
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables dialogs, then resumes the provider under the same permission rule as onPause.
        resumed = true;
        if (locator != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(locationPermissions)) {
            } else {
                locator.resume();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
    }

    @Override
    public void onSearchModeSelected() {
        if (firstLoad) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermissions(locationPermissions)) {
                    requestLocationPermissions(locationPermissions, 10002);
                } else {
                    startLocationSearch();
                }
            } else {
                startLocationSearch();
            }
        }
    }

    /**
     * Fallback fired by retryTimer. Timer runs it on its own thread, so the work is posted to a
     * Handler created with the task, on the thread that scheduled it, where views can be touched.
     */
    class LocationRetryTask extends java.util.TimerTask {
        final Handler handler = new Handler();
        /**
         * Result passed to onLocationUnavailable when the task runs; startLocationSearch passes
         * null.
         */
        LocationResult locationResult;

        public LocationRetryTask(LocationResult r) {
            locationResult = r;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {

                    LocationService.from(activity).location().stop();
                    onLocationUnavailable(locationResult);
                }
            });
        }
    }

    @Override
    public void onLocation(LocationResult locationResult) {
        int location_off = prefs.getInt("location_off", 0);
        if (location_off == 0) {

            if (locationResult != null && !locationResult.failed
                    && locationResult.type != null && !locationResult.type.equals("ip")) {
                applyLocation(locationResult);
                return;
            }
            onLocationUnavailable(null);
        }
    }


    /**
     * Repeats onLocation's usability check so the fallback path can call it directly. It records
     * the time of the fix in LastUpdLoc and sends the page-1 request with the result's coordinates
     * and type.
     */
    private void applyLocation(LocationResult locationResult) {
        if (locationResult != null && !locationResult.failed && locationResult.type != null && !locationResult.type.equals("ip")) {
            latitude = locationResult.latitude;
            longitude = locationResult.longitude;
            locationType = locationResult.type;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("LastUpdLoc", System.currentTimeMillis());
            editor.apply();

            AppUtils.log("lbsInfo.lbsType", latitude + " " + longitude + " " + locationResult.type);
            loadPeople(1, 0, searchQuery);
            locationReceived = true;
        }
    }


    /**
     * Fallback when no fresh position is available. It hides both spinners and, if no position has
     * been used yet, tries the service's last known fix, then the given provider result, and
     * finally a dialog offering a retry or leaving the section.
     */
    private void onLocationUnavailable(LocationResult locationResult) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        swipeRefresh.setRefreshing(false);
        boolean found = false;

        if (!locationReceived) {
            Location lastKnownLocation = LocationService.from(activity).location().getLastLocation();
            if (lastKnownLocation != null) {
                Toast.makeText(activity, "Геолокация не включена. Поиск по устаревшим координатам", Toast.LENGTH_LONG).show();
                // The last known fix takes priority over the given result; the location type keeps
                // whatever value it had before.
                latitude = Double.toString(lastKnownLocation.getLatitude());
                longitude = Double.toString(lastKnownLocation.getLongitude());

                AppUtils.log("lastlocation", latitude + " " + longitude);
                loadPeople(1, 0, searchQuery);
                found = true;
            } else {
                // Reached only when there is no last known fix; the result must pass the same
                // usability test as in onLocation.
                if (!(locationResult == null || locationResult.failed || locationResult.type == null || locationResult.type.equals("ip"))){
                    Toast.makeText(activity, "Геолокация не включена. Поиск по устаревшим координатам", Toast.LENGTH_LONG).show();
                    applyLocation(locationResult);
                    found = true;
                }
            }
            if (!found) {
                // Cleared before the dialog so its retry button's !refreshing check lets
                // reloadList run.
                refreshing = false;
                if (resumed) {
                    dialog = new MessageDialog.DialogBuilder(activity)
                            .title("Не удалось определить геопозицию")
                            .content("Для работы раздела \"Кто рядом\" необходимы данные по геолокации, чтобы определить ближайших к вам людей. Включите геолокацию(GPS) на устройстве.")
                            .positiveText("Повторить")
                            .negativeText("Отменить")
                            .callback(
                                    new MessageDialog.DialogCallback() {
                                        @Override
                                        public void onNegative(MessageDialog dialog) {
                                            if (listener != null) {
                                                listener.selectTab(0);
                                            } else {
                                                try {
                                                    ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance(0)).commit();
                                                    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                                                    toolbar.setTitle("Главная");
                                                } catch (NullPointerException nullPointer) {
                                                    System.out.print("Caught the NullPointerException");
                                                }
                                            }
                                        }

                                        @Override
                                        public void onPositive(MessageDialog dialog) {
                                            if (!refreshing) {
                                                reloadList();
                                            }
                                        }
                                    }
                            )
                            .cancelable(false)
                            .show();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Requests the next page when the last visible row is within 3 of the end. The list must
        // be longer than the screen, have visible rows, have no page pending, have no end-of-data
        // flag, and have finished its first load. For example, first 17, visible 6, total 26 gives
        // 23 ≥ 23, so page 2 is loaded.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && totalItemCount != visibleItemCount && visibleItemCount != 0 && !loadingMore && !noMoreData && !firstLoad) {
            loadingMore = true;
            page++;
            // The filter argument is null because filter parameters are sent only with page 1.
            loadPeople(page, 0, null);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
