/*
 * Shows a paged list of people returned by a search, loaded as JSON pages from search_people.php,
 * under a header holding inactive profiles, the current filter text and, for program-scoped
 * filters, a program banner. onViewCreated builds the views in initViews and asks for page 1 with
 * the query from the arguments; loadSearchPage turns that query into request parameters, and its
 * response handler updates the shared flags before passing the JSON to handleResponse, which
 * parses it and fills the adapters. Scrolling near the bottom asks for the next page, while a
 * swipe, a RESULT_OK from the filter or add screens, or a stored needUpdate flag starts over at
 * page 1 through refresh. The flags isFirstLoad, isRefreshing, isLoadingMore and isEndReached are
 * shared by every callback and decide which widgets a reply touches. pendingPage and pendingQuery
 * let onResume send again a request that onPause cancelled.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import app.util.AppUtils;
import app.util.DensityUtils;
import app.adapter.InactiveSearchAdapter;
import app.adapter.SearchResultAdapter;
import model.Interest;
import model.ProgramItem;
import model.SearchProfile;
import api.ApiClient;
import dialog.MessageDialog;

import ru.obrivik.web.AddInActiveActivity;
import ru.obrivik.web.EventActivity;
import ru.obrivik.web.FilterSearchActivity;
import ru.obrivik.web.InActiveActivity;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.PlaceActivity;
import ru.obrivik.web.ProgramActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.view.RecyclerLinearLayoutManager;

/**
 * Implements the list scroll listener so that onScroll can start loading the next page.
 */
public class SearchFragment extends Fragment implements ListView.OnScrollListener {
    private int sectionNumber;
    private String searchQuery;
    private Activity activity;
    /**
     * Number of the last page requested, counted from 1: onScroll raises it before asking,
     * failures lower it again, and a refresh reply sets it back to 1.
     */
    private int page = 1;
    /**
     * Holds the profiles parsed from one reply; handleResponse passes them to the adapter and then
     * empties the list.
     */
    List<SearchProfile> people = new ArrayList<>();
    /**
     * Replaced by every reply that carries list_inactive, but only handed to the horizontal strip
     * when isFirstLoad is set.
     */
    ArrayList<SearchProfile> inactivePeople = new ArrayList<>();
    private boolean isLoadingMore = false;
    private boolean isEndReached = false;
    private boolean isActive = true;
    private boolean isFirstLoad = true;
    private SearchResultAdapter adapter = null;
    private InactiveSearchAdapter inactiveAdapter;
    private boolean isRefreshing = false;
    /**
     * Allows one resend with authRetry set to 1 after a 401 reply; a 200 reply clears it.
     */
    private boolean isAuthRetry = false;
    private boolean isReturningFromFilter = false;
    /**
     * pendingPage is greater than 0 only while a request is unanswered, because loadSearchPage
     * sets it and both onSuccess and onFailure reset it to 0; onPause copies that state into
     * reissueOnResume.
     */
    private boolean reissueOnResume = false;
    private int pendingPage = 0;
    private String pendingQuery;
    Button retryButton;
    TextView emptyText;
    private SwipeRefreshLayout swipeRefresh;
    private ListView searchList;
    private View footerProgress, headerView;
    View rootView;
    private ProgressBar progressBar;
    private LinearLayout contentLayout, programHeader, inactiveLayout;
    private TextView programSearchText, addInactiveText;
    private Button filterMyButton;
    private RecyclerView inactiveList;
    private SharedPreferences prefs;
    private ApiClient apiClient;
    private RequestParams requestParams;
    MessageDialog errorDialog;
    private RecyclerView.LayoutManager layoutManager;
    private MenuItem filterMenuItem;

    /**
     * The data argument is a URL-encoded query string such as "single=1&opt=1&programs[]=5";
     * onCreateView reads both arguments back.
     */
    public static SearchFragment newInstance(int sectionNumber, String data) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes the click listener from the previous filter item so the old menu no longer holds
     * this fragment before a new menu is inflated.
     */
    private void clearFilterListener() {
        if (filterMenuItem != null) {
            filterMenuItem.setOnMenuItemClickListener(null);
        }
        filterMenuItem = null;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            this.activity =(Activity) context;
    }

    /**
     * Must run before any loadSearchPage call, because it creates apiClient and finds every view
     * that the request callbacks change.
     */
    public void initViews(View v) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        apiClient = new ApiClient(activity, prefs);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) v.findViewById(R.id.content);
        emptyText = (TextView) v.findViewById(R.id.content_empty);
        retryButton = (Button) v.findViewById(R.id.btn_first_load);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry button asks again for the current page with the query from the
                // arguments.
                loadSearchPage(page, 0, searchQuery);
            }
        });
        searchList = (ListView) v.findViewById(R.id.list_search);
        // The gap between rows is 6dp converted to pixels for this screen.
        searchList.setDividerHeight(DensityUtils.dpToPx(activity, 6));


        LayoutInflater inflater = LayoutInflater.from(activity);
        // Progress row shown at the bottom while a next page loads; once the server signals the
        // end, onSuccess removes it from the list.
        footerProgress = inflater.inflate(R.layout.progress_view, null);
        footerProgress.setVisibility(View.GONE);
        searchList.addFooterView(footerProgress);

        headerView = inflater.inflate(R.layout.header_search, null);
        inactiveLayout = (LinearLayout) headerView.findViewById(R.id.lauout_inactive);
        programSearchText = (TextView) headerView.findViewById(R.id.txt_search_program);
        programSearchText.setMovementMethod(LinkMovementMethod.getInstance());
        filterMyButton = (Button) headerView.findViewById(R.id.btn_search_filter_my);
        programHeader = (LinearLayout) headerView.findViewById(R.id.lay_header_search_program);
        addInactiveText = (TextView) headerView.findViewById(R.id.txt_add_inactive);
        addInactiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 31; onActivityResult refreshes the list when this screen returns
                // RESULT_OK.
                startActivityForResult(new Intent(activity, AddInActiveActivity.class), 31);
            }
        });
        TextView inactiveText = (TextView) headerView.findViewById(R.id.txt_search_inactive);
        inactiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, InActiveActivity.class));
            }
        });
        // The header and footer are added before setAdapter, which older ListView versions
        // require, and false makes the header row unselectable.
        searchList.addHeaderView(headerView, null, false);
        TextView filterText = (TextView) headerView.findViewById(R.id.txt_search_filter);
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 32, handled by the same refresh rule in onActivityResult.
                startActivityForResult(new Intent(activity, FilterSearchActivity.class), 32);
            }
        });
        inactiveList = (RecyclerView) headerView.findViewById(R.id.grid_inactive_list);
        // Inactive profiles scroll sideways in a single row inside the header.
        layoutManager = new RecyclerLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        inactiveList.setLayoutManager(layoutManager);


        adapter = new SearchResultAdapter(activity, 0);
        searchList.setAdapter(adapter);
        searchList.setOnScrollListener(this);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores the swipe while a refresh is already in progress, so two page-1 requests
                // are not sent together.
                if (!isRefreshing)
                    refresh();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);
    }

    /**
     * Parses one page reply and updates the list; the header widgets are rebuilt only when
     * isFirstLoad is set, and a reply for a refresh first empties the adapter. A JSONException
     * stops parsing at that point, but everything after the try block still runs with whatever was
     * read.
     */
    public void handleResponse(JSONObject response) {
        ProgramItem programItem = new ProgramItem();
        // values parsed before a JSON error are kept, the rest stay at these defaults
        int activeShow = 0;
        int activeBtn = 0;
        String activeText = "", filterText = "";
        int filterTmp = 0;
        int filterEmpty = 0;
        isLoadingMore = false;
        try {
            SearchProfile profile;

            if (!response.isNull("list")) {
                JSONObject list = response.getJSONObject("list");
                // A new list is assigned before parsing, so profiles read before a failing entry
                // are still shown.
                people = new ArrayList<>(list.length());
                // list is an object keyed "0", "1", and so on, read by index up to its length; a
                // missing key throws and ends the parse, so the keys must run from 0 without gaps.
                for (int i = 0; i < list.length(); i++) {
                    JSONObject profileStr = list.getJSONObject(Integer.toString(i));
                    JSONObject json = profileStr.getJSONObject("author");
                    profile = new SearchProfile();
                    profile.id = json.getInt("profile_id");
                    // The server sends a relative photo path, which is joined to the site URL.
                    profile.photoUrl = ApiClient.siteUrl() + json.getString("profile_photo");
                    profile.questionnaire = json.getString("profile_anketa");
                    profile.goals = json.getString("profile_cel");
                    profile.age = json.getInt("profile_age");
                    profile.username = json.getString("profile_username");
                    profile.online = json.getInt("profile_online");
                    profile.inList = json.getInt("in_list");
                    profile.viewed = json.getInt("info_viewprofile_num");
                    if (!json.isNull("interesses")) {
                        JSONArray jInterests = (JSONArray) json.get("interesses");
                        ArrayList<Interest> interests = new ArrayList<>();
                        for (int j = 0; j < jInterests.length(); j++) {
                            JSONObject interest = jInterests.getJSONObject(j);
                            Interest item = new Interest();
                            item.id = interest.getInt("interes_id");
                            item.title = interest.getString("interes_title");
                            item.common = interest.getInt("obshee");
                            interests.add(item);
                        }
                        profile.interests = interests;
                    }
                    if (!json.isNull("programs")) {
                        JSONArray jPrograms = (JSONArray) json.get("programs");
                        ArrayList<ProgramItem> programs = new ArrayList<>();
                        for (int k = 0; k < jPrograms.length(); k++) {
                            JSONObject program = jPrograms.getJSONObject(k);
                            ProgramItem item = new ProgramItem();
                            item.id = program.getInt("program_id");
                            item.title = program.getString("program_title");
                            item.type = program.getInt("program_type");
                            item.similar = program.getInt("obshee");
                            programs.add(item);
                        }
                        profile.programs = programs;
                    }
                    people.add(profile);
                }
            }
            if (!response.isNull("list_inactive")) {
                // Unlike list, list_inactive is a JSON array, read by position.
                JSONArray inactiveList = (JSONArray) response.get("list_inactive");
                inactivePeople = new ArrayList<>();
                for (int i = 0; i < inactiveList.length(); i++) {
                    JSONObject profileStr = inactiveList.getJSONObject(i);
                    JSONObject json = profileStr.getJSONObject("author");
                    profile = new SearchProfile();
                    profile.id = json.getInt("profile_id");
                    profile.photoUrl = ApiClient.siteUrl() + json.getString("profile_photo");
                    profile.username = json.getString("profile_username");
                    profile.age = json.getInt("profile_age");
                    inactivePeople.add(profile);
                }
            }


            // Without a profile_inactive block the values are reset to empty, so the add-info
            // panel is hidden and the plain add link is shown.
            if (!response.isNull("profile_inactive")) {
                JSONObject object = response.getJSONObject("profile_inactive");
                activeShow = object.getInt("active_show");
                activeText = object.getString("active_text");
                activeBtn = object.getInt("active_btn");
            } else {
                activeText = "";
                activeBtn = 0;
                activeShow = 0;
            }
            if (!response.isNull("filter_text"))
                filterText = response.getString("filter_text");
            else
                filterText = "";

            if (!response.isNull("filter_tmp"))
                filterTmp = response.getInt("filter_tmp");
            else
                filterTmp = 0;

            if (!response.isNull("filter_empty"))
                filterEmpty = response.getInt("filter_empty");
            else
                filterEmpty = 0;
            // Without program_single_info the id keeps its default, and the check programItem.id
            // != 0 below leaves the program banner hidden.
            if (!response.isNull("program_single_info")) {
                JSONObject singleProgram = response.getJSONObject("program_single_info");
                programItem.id = singleProgram.getInt("program_id");
                programItem.title = singleProgram.getString("program_title");
                programItem.type = singleProgram.getInt("program_type");
            }

        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
        // Reply to a refresh: the page counter goes back to 1 and old rows are dropped. When the
        // reply has no people, the adapter is notified here so the emptied list is redrawn, since
        // addItems below is skipped.
        if (isRefreshing) {
            isRefreshing = false;
            page = 1;
            adapter.clear();
            if (people.size() == 0)
                adapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
        }
        // New profiles are added after any rows already present, which is how later pages grow the
        // list.
        if (people.size() > 0) {
            adapter.addItems(people);
            people.clear();
        }
        // Runs for the first reply of a search, which is the initial load, a refresh, a new query,
        // or a return flagged in onResume; next-page replies skip all of this.
        if (isFirstLoad) {
            inactiveAdapter = new InactiveSearchAdapter(activity);
            inactiveList.setAdapter(inactiveAdapter);
            inactiveAdapter.addItems(inactivePeople);
            if (activeShow == 1) {
                addInactiveText.setVisibility(View.GONE);
                ((LinearLayout)headerView.findViewById(R.id.layout_inactive_addinfo)).setVisibility(View.VISIBLE);
                TextView addinfoText = (TextView)headerView.findViewById(R.id.header_inactive_addinfo);
                addinfoText.setText(Html.fromHtml(activeText));
                Button addinfoButton = (Button)headerView.findViewById(R.id.btn_inactive_addnew);
                // An activeBtn of 2 chooses one label; any other value chooses the other.
                addinfoButton.setText(activeBtn == 2 ? "Изменить" : "Повторить");
                addinfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivityForResult(new Intent(activity, AddInActiveActivity.class), 31);
                    }
                });
            } else {
                ((LinearLayout)headerView.findViewById(R.id.layout_inactive_addinfo)).setVisibility(View.GONE);
                addInactiveText.setVisibility(View.VISIBLE);
            }
            if (!filterText.equals("")) {
                TextView filterTextSelected =  (TextView)headerView.findViewById(R.id.txt_search_filter);
                filterTextSelected.setText(Html.fromHtml(filterText));
            }
            // filterTmp 1 marks a program-scoped search: the inactive strip is hidden and the
            // banner is styled by type, 1 for an event, 2 for a place, and any other value for a
            // program, each opening its own screen with program_id.
            if (filterTmp == 1) {
                inactiveLayout.setVisibility(View.GONE);
                if (programItem.id != 0) {
                    programHeader.setVisibility(View.VISIBLE);
                    if (programItem.type == 1) {
                        programHeader.setBackground(AppUtils.getDrawable(activity, R.drawable.style_event_fon));
                        programSearchText.setText(Html.fromHtml("Поиск по посетителям мероприятия<br><b>«" + programItem.title + "»</b>"));
                        programSearchText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent eventIntent = new Intent(activity, EventActivity.class);
                                eventIntent.putExtra("program_id", programItem.id);
                                startActivity(eventIntent);
                            }
                        });
                    } else if (programItem.type == 2) {
                        programHeader.setBackground(AppUtils.getDrawable(activity, R.drawable.style_place_fon));
                        programSearchText.setText(Html.fromHtml("Поиск по посетителям места<br><b>«" + programItem.title + "»</b>"));
                        programSearchText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent placeIntent = new Intent(activity, PlaceActivity.class);
                                placeIntent.putExtra("program_id", programItem.id);
                                startActivity(placeIntent);
                            }
                        });
                    } else {
                        programSearchText.setText(Html.fromHtml("Поиск по участникам программы<br><b>«" + programItem.title + "»</b>"));
                        programSearchText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent programIntent = new Intent(activity, ProgramActivity.class);
                                programIntent.putExtra("program_id", programItem.id);
                                startActivity(programIntent);
                            }
                        });
                    }
                    View filterMyView = filterMyButton;
                    // With filterEmpty 1 the button starts a new search limited to this program;
                    // for id 42 the query "single=1&opt=1&programs[]=42" is sent as
                    // programs[0]=42.
                    if (filterEmpty == 1) {
                        filterMyView.setVisibility(View.VISIBLE);
                        filterMyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                searchQuery = "single=1&opt=1&programs[]=" + programItem.id;
                                searchWithQuery(searchQuery);
                            }
                        });
                    } else {
                        filterMyView.setVisibility(View.GONE);
                    }
                }
            } else {
                // Any other filterTmp value restores the inactive strip and hides the program
                // banner left from an earlier search.
                if (inactiveLayout.getVisibility() == View.GONE)
                    inactiveLayout.setVisibility(View.VISIBLE);
                if (programHeader.getVisibility() == View.VISIBLE)
                    programHeader.setVisibility(View.GONE);
            }
            contentLayout.setVisibility(View.VISIBLE);
            isFirstLoad = false;
            // The empty message is only set here on a first load, so a later page with no rows
            // never shows it.
            if (adapter.getCount() == 0) {
                emptyText.setText("По вашим критериям поиска никого не найдено. Попробуйте изменить фильтр");
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever entries the menu holds before inflating this fragment's items.
        menu.clear();
        clearFilterListener();
        inflater.inflate(R.menu.menu_to_filter, menu);
        filterMenuItem = menu.findItem(R.id.action_filter);
        filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                startActivityForResult(new Intent(activity, FilterSearchActivity.class), 32);
                // Returning false leaves the click unconsumed, so the normal menu item handling
                // still runs afterwards.
                return false;
            }
        });
        MenuItem whitelistItem = menu.findItem(R.id.action_listwhite);
        MenuItemCompat.setActionView(whitelistItem, R.layout.menu_list_badge);
        View badgeView = MenuItemCompat.getActionView(whitelistItem);
        ((MainActivity) activity).badgeView = (ImageView) badgeView.findViewById(R.id.actionbar_whitelist);
        ((MainActivity) activity).updateBadgeView(false);

        badgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks that the whitelist was opened from here, so onResume resets the toolbar
                // title and rebuilds the header on the next reply.
                isReturningFromFilter = true;
                ((MainActivity) activity).openList();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        // Both arguments come from newInstance; a missing data argument becomes "", which
        // loadSearchPage treats as having no query.
        sectionNumber = getArguments().getInt("section_number", 0);
        searchQuery = getArguments().getString("data", "");
        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * In-flight requests are cancelled and sent again on resume, and isActive false keeps
     * messages and dialogs from appearing while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only a request that is still unanswered is marked to be sent again in onResume.
        reissueOnResume = pendingPage > 0;
        apiClient.cancelRequests();
        isActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // Sends the cancelled request again with the same page and query, starting with no auth
        // retry.
        if (reissueOnResume) {
            reissueOnResume = false;
            loadSearchPage(pendingPage, 0, pendingQuery);
        }
        if (isReturningFromFilter) {
            AppUtils.log("backFromFrag", "1");
            // Setting isFirstLoad also blocks paging in onScroll until the next reply has rebuilt
            // the header.
            isFirstLoad = true;
            isReturningFromFilter = false;
            Toolbar toolbar= (Toolbar) activity.findViewById(R.id.toolbar);
            toolbar.setTitle("Ручной поиск");
            ((MainActivity) activity).setMenuRefreshing(false);
        }
        // The needUpdate preference is removed before refreshing, so it triggers a single refresh.
        if (prefs != null && prefs.getBoolean("needUpdate", false)) {
            prefs.edit().remove("needUpdate").apply();
            if (!isRefreshing)
                refresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews must come first, because loadSearchPage needs apiClient and the views.
        initViews(view);
        loadSearchPage(page, 0, searchQuery);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads when the last visible row is within 3 of the end, the list is taller than the
        // screen, and nothing else is loading, ended or loading for the first time. Example: 20
        // rows counting header and footer, with 8 visible starting at row 10, gives 18 >= 17, so
        // page becomes 2 and page 2 is requested.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && totalItemCount != visibleItemCount && visibleItemCount != 0 && !isLoadingMore && !isEndReached && !isFirstLoad) {
            isLoadingMore = true;
            loadSearchPage(++page, 0, null);
        }
    }

    /**
     * Starts the list over at page 1 with a null query, so the request carries only "p"; the reply
     * is handled through the isRefreshing branch of handleResponse.
     */
    public void refresh() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (isLoadingMore) {
            apiClient.cancelRequests();
            footerProgress.setVisibility(View.GONE);
            page--;
        }
        emptyText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        isRefreshing = true;
        isFirstLoad = true;
        isLoadingMore = false;
        isEndReached = false;
        people.clear();
        loadSearchPage(1, 0, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 31 and 32 come from the add and filter screens; other codes and cancelled results
        // leave the list as it is.
        if ((requestCode == 31 || requestCode == 32) && resultCode == Activity.RESULT_OK && !isRefreshing)
            refresh();
    }

    /**
     * Works like refresh, but sends the given query's pairs with page 1 and leaves any next-page
     * request in flight untouched.
     */
    public void searchWithQuery(String query) {
        emptyText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        isRefreshing = true;
        isFirstLoad = true;
        isLoadingMore = false;
        isEndReached = false;
        people.clear();
        loadSearchPage(1, 0, query);
    }

    /**
     * Records the request for onResume, builds new parameters and sends it. Query pairs are added
     * only for page 1; later pages send only "p". The query is URL-decoded and then split, and
     * each "name[]" gets its own index, so "a[]=1&a[]=2&b=3" becomes a[0]=1, a[1]=2, b=3 plus p.
     */
    public void loadSearchPage(final int requestPage, final int authRetry, final String query) {
        pendingPage = requestPage;
        pendingQuery = query;
        requestParams = new RequestParams();
        if (requestPage < 2 && query != null && !query.equals("")) {
            Map<String, Integer> stringMap = new HashMap<>();
            try {
                List<NameValuePair> params = URLEncodedUtils.parse(URLDecoder.decode(query, "UTF-8"), StandardCharsets.UTF_8);
                for (NameValuePair pair : params) {
                    // "name[]" entries get explicit indexes, counted per name
                    if (pair.getName().contains("[]")) {
                        int i = 0;
                        if (stringMap.containsKey(pair.getName())) {
                            i = stringMap.get(pair.getName());
                        }
                        requestParams.put(pair.getName().replace("[]", "[" + i + "]"), pair.getValue());
                        stringMap.put(pair.getName(), i + 1);
                    } else {
                        requestParams.put(pair.getName(), pair.getValue());
                    }
                }
                AppUtils.log("paramsSearch", requestParams.toString());
            } catch (UnsupportedEncodingException e) {
                AppUtils.log("UnsupportedEncodingException", e.toString());
            }
        }
        requestParams.put("p", requestPage);
        apiClient.request(authRetry, "search_people.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // The full-screen progress bar is used only for a first load that is not a swipe
                // refresh, which shows its own spinner.
                if (isFirstLoad && !isRefreshing) {
                    progressBar.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                }
                if (isLoadingMore)
                    footerProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                if (isFirstLoad && !isRefreshing) {
                    progressBar.setVisibility(View.GONE);
                }
                // The footer is hidden for every next-page reply, whether it succeeded or failed.
                if (requestPage > 1)
                    footerProgress.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject answer) {
                // Clears the pending mark so that onPause does not send this request again.
                pendingPage = 0;
                AppUtils.log("answer json", answer.toString());
                // Only status 200 is handled; any other success code only clears the pending mark.
                if (statusCode == 200) {
                    isAuthRetry = false;
                    try {
                        // A token in the reply replaces the stored one for later requests.
                        if (!answer.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", answer.getString("token"));
                            editor.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        }
                        // Error codes 3 and 4 mark the last page: the footer is removed and
                        // onScroll stops asking. If "error" is missing, the exception skips
                        // AppUtils.handleResponse, but the page is still handled below.
                        if (answer.getInt("error") == 3 || answer.getInt("error") == 4) {
                            isEndReached = true;
                            searchList.removeFooterView(footerProgress);
                        }
                        // isActive is passed so messages can be held back while the fragment is
                        // paused.
                        AppUtils.handleResponse(activity, answer, isActive);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handleResponse(answer);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                pendingPage = 0;
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 means no connection. The branches are checked in order: refresh, then
                // next page, then first load, and the dialog is shown only when none of these
                // applies and the fragment is active.
                if (statusCode == 0) {
                    Toast.makeText(activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                    if (isRefreshing) {
                        isRefreshing = false;
                        isFirstLoad = false;
                        swipeRefresh.setRefreshing(false);
                    } else if (isLoadingMore) {
                        // The page counter is stepped back, so the next scroll requests the
                        // failed page again.
                        isLoadingMore = false;
                        page--;
                    } else if (isFirstLoad) {
                        // On a failed first load the retry button is shown, and pressing it
                        // repeats the same page.
                        apiClient.cancelRequests();
                        retryButton.setVisibility(View.VISIBLE);
                    } else if (isActive) {
                        errorDialog = new MessageDialog.DialogBuilder(activity)
                                .title("Отсутствует сеть")
                                .content("Проверьте наличие доступа в интернет")
                                .positiveText("Повторить")
                                .negativeText("Закрыть")
                                .cancelable(true)
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        // The dialog's retry asks again for the current page with
                                        // this request's query.
                                        loadSearchPage(page, 0, query);
                                    }
                                })
                                .show();
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(json));
                    // Error 2 clears the stored credentials and opens the login screen; any other
                    // 401 is sent once more with authRetry 1, and a second 401 only shows a
                    // message.
                    try {
                        int error = 0;
                        if (json != null && !json.isNull("error")) {
                            error = json.getInt("error");
                        }
                        if (error == 2) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();
                            startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();
                        } else if (!isAuthRetry) {
                            loadSearchPage(requestPage, 1, query);
                            isAuthRetry = true;
                        } else {
                            isAuthRetry = false;
                            Toast.makeText(activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other status codes undo a refresh or a next-page load the same way as a
                    // missing connection, but show the code instead of a dialog.
                    Toast.makeText(activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
                    if (isRefreshing) {
                        isRefreshing = false;
                        isFirstLoad = false;
                        swipeRefresh.setRefreshing(false);
                    } else if (isLoadingMore) {
                        isLoadingMore = false;
                        page--;
                    }
                }
            }


        });
    }


}
