/*
 * Fetches a paged list of places from places.php and shows it in a ListView grouped into three
 * sections: city, region and other places. loadPlaces sends each request through ApiClient, and
 * its handler passes replies to showPlaces, which turns the JSON into ProgramItem rows for
 * PlaceAdapter. Page one also goes to a local cache that onViewCreated shows before the first
 * network reply. The first request then sends the hash from that cached list, so the server can
 * answer hash_ok and the shown list is kept. The flags firstLoad, refreshing, loadingMore, loading
 * and endReached are shared by the request callbacks, onScroll, refreshPlaces and endFailedLoad,
 * and decide which spinner shows and whether another request may start.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ImageGridAdapter;
import api.ApiClient;
import dialog.MessageDialog;
import listener.ReloadListener;
import model.ProfileItem;
import model.ProgramItem;
import model.UserItem2;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.PlaceActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.view.GridViewWrapCont;
import app.util.AppUtils;
import app.util.DensityUtils;

public class PlacesFragment extends Fragment implements ListView.OnScrollListener, ReloadListener {

    /**
     * Static, so it is shared by every instance; set to true when a place's location button opens
     * the search screen.
     */
    private static boolean searchOpened;

    /**
     * Number of the last page asked for. onScroll raises it before asking for the next page, and
     * endFailedLoad or refreshPlaces step it back when that request fails or is dropped.
     */
    private int page = 1;
    List<ProfileItem> items = new ArrayList<>();
    /**
     * loadingMore is true while a next-page request is out. endReached is set once the server
     * answers error 3 or 4. visible is true between onResume and onPause. firstLoad is true until
     * showPlaces has built the section layout.
     */
    private boolean loadingMore = false, endReached = false, visible = true, firstLoad = true;
    private int sectionNumber;
    private Activity activity;
    private ListView listView;
    private View helplessHeader, progressFooter;
    private SharedPreferences prefs;
    Button firstLoadButton;
    private ProgressBar progressBar;
    private ApiClient placesApi;
    private LinearLayout contentLayout;
    private RequestParams requestParams;
    /**
     * Hash of the shown list, taken from the first page of a reply and sent back with the next
     * page-one request; refreshPlaces clears it so the full list is fetched.
     */
    private String hash;
    private SwipeRefreshLayout refreshLayout;
    /**
     * helplessVisible tracks whether the hint header is in the list; it turns false when the
     * "helpless" preference is 1 or when the user hides the hint.
     */
    private boolean filterReset = false, helplessVisible=true;
    private PlaceAdapter adapter = null;
    /**
     * loading is set when a request is sent and cleared in onSuccess or onFailure, and it blocks
     * onScroll from starting another. authRetried allows one repeat after a 401. requestCancelled
     * records that onPause dropped a request that onResume must send again.
     */
    private boolean refreshing = false, authRetried = false, loading = false, requestCancelled = false;

    /**
     * The section number goes into the arguments bundle, so it survives fragment recreation;
     * onCreateView reads it back, with 0 as the default.
     */
    public static PlacesFragment newInstance(int sectionNumber) {
        PlacesFragment fragment = new PlacesFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is set only when the context is an Activity and stays null otherwise; it is
        // used for preferences, toasts, intents and the cache.
        if (context instanceof Activity) activity = (Activity) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes the items already in the menu, so this fragment shows an empty options menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_places, container, false);
        sectionNumber = getArguments().getInt("section_number", 0);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPause() {
        // Pending requests are dropped and sent again on resume, and visible is cleared. visible
        // is passed to showMessages and gates the hint dialog.
        requestCancelled = loading;
        placesApi.cancelRequests();
        visible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        if (requestCancelled) {
            requestCancelled = false;
            // During a refresh the list is asked for again from page one, otherwise the page that
            // was dropped is asked for again.
            loadPlaces(refreshing ? 1 : page, 0, null, 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews must run first, because the cache and loadPlaces need prefs, placesApi and the
        // adapter that it creates.
        initViews(view);
        String cache = "fragment_places";
        JSONObject answer = AppUtils.loadCache(activity,cache);
        // The cached list is shown at once. refreshing and firstLoad are then set, so the network
        // reply replaces it through the refresh branch of showPlaces, and no full-screen spinner
        // is shown. Because firstLoad was still true when the cache was parsed, hash now holds the
        // cached hash and goes out with this request.
        if(answer!=null) {
            showPlaces(answer);
            refreshing=true;
            firstLoad=true;
        }
        loadPlaces(page, 0, null, 0);
    }

    /**
     * page is the page to fetch. A runNum of 0 lets a page-one reply be cached, and a runNum above
     * 0 clears the cache instead. filter is only passed on to the retry. token is handed to
     * ApiClient.request as its request mode: 0 for normal calls and 1 for the retry after a 401.
     */
    public void loadPlaces(final int page, final int runNum, final String[] filter, final int token) {
        loading=true;
        requestParams = new RequestParams();
        requestParams.put("p", page);
        // the first page carries the hash of the cached list
        if(page==1 && hash!=null && !hash.equals(""))requestParams.put("hash", hash);

        placesApi.request(token, "places.php", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                loading=false;
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 means no HTTP reply arrived, and a toast reports that there is no
                // network connection.
                if (statusCode == 0) {
                    Toast.makeText(activity, "Отсутствует подключение к сети", Toast.LENGTH_SHORT).show();
                    // If neither a refresh nor a next-page load was running and the first list has
                    // not been shown yet, the button that repeats the first load is shown.
                    if (!endFailedLoad() && firstLoad) {
                        placesApi.cancelRequests();
                        firstLoadButton.setVisibility(View.VISIBLE);
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(errorResponse));
                    try {
                        int errorCode = 0;
                        if (errorResponse != null && !errorResponse.isNull("error")) errorCode = errorResponse.getInt("error");
                        // Error 2 in a 401 reply clears the stored token and login data, opens
                        // LoginActivity and finishes this activity.
                        if (errorCode == 2) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();
                            Intent loginIntent = new Intent(activity, LoginActivity.class);
                            startActivity(loginIntent);
                            activity.finish();
                        } else if (!authRetried) {
                            // retry once, passing 1 as the request mode
                            loadPlaces(page, runNum, filter, 1);
                            // The flag is set after the retry is queued, which is fine because the
                            // reply comes back asynchronously. A second 401 takes the else branch,
                            // which resets the flag and gives up with a toast.
                            authRetried = true;
                        } else {
                            authRetried = false;
                            Toast.makeText(activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other status shows its code in a toast and ends a refresh or next-page
                    // load that was running.
                    Toast.makeText(activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
                    endFailedLoad();
                }
            }

            @Override
            public void onFinish() {
                // The full-screen progress bar belongs only to the initial load when no refresh is
                // running, and the footer spinner belongs only to pages after the first.
                if (firstLoad && !refreshing) progressBar.setVisibility(View.GONE);
                if (page > 1) progressFooter.setVisibility(View.GONE);
            }

            @Override
            public void onStart() {
                if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.VISIBLE);
                    firstLoadButton.setVisibility(View.GONE);
                }
                // The footer spinner appears only for next-page loads started by onScroll.
                if (loadingMore) progressFooter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                loading=false;
                String answerLog = response.toString();
                try {
                    // keep the auth token out of the log
                    JSONObject logged = new JSONObject(answerLog);
                    logged.remove("token");
                    answerLog = logged.toString();
                } catch (JSONException e) {
                    answerLog = "";
                }
                AppUtils.log("answer json", answerLog);
                // Only status 200 is handled; other success codes are logged and otherwise
                // ignored.
                if (statusCode == 200) {
                    authRetried=false;
                    boolean hashOk = false;
                    try {
                        // A token in the reply replaces the stored one, so the next request uses
                        // the new one.
                        if(!response.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(PlacesFragment.this.activity);
                        }
                        // Error 3 or 4 marks the end of the list. The footer is taken out, and
                        // onScroll stops asking for more. getInt throws if "error" is missing,
                        // which skips hash_ok and handleResponse, but showPlaces below still runs
                        // because hashOk stays false.
                        if(response.getInt("error")==3 || response.getInt("error")==4) {
                            endReached=true;
                            listView.removeFooterView(progressFooter);
                        }
                        if(!response.isNull("hash_ok")) {
                            hashOk=response.getBoolean("hash_ok");
                            // With hash_ok present, a running refresh is ended here, because
                            // showPlaces, which would otherwise end it, may be skipped.
                            if(refreshing)
                            {
                                refreshing=false;
                                firstLoad=false;
                                refreshLayout.setRefreshing(false);
                            }
                        }
                        AppUtils.handleResponse(activity,response,visible);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // when hash_ok is set the shown list is kept as it is
                    if(!hashOk) {
                        showPlaces(response);
                        // Only page one of a normal request is cached, so the next onViewCreated
                        // starts with the first page of the list.
                        if(PlacesFragment.this.page==1 && runNum==0)
                            AppUtils.saveCache(PlacesFragment.this.activity,"fragment_places",response.toString());
                        else if(runNum>0)
                            AppUtils.clearCache(PlacesFragment.this.activity,"fragment_places");
                    }
                }
            }
        });
    }

    /**
     * Ends a failed refresh or next-page load; the page counter is stepped back, so the next
     * scroll asks for the failed page again. False when neither was running.
     */
    private boolean endFailedLoad() {
        if (refreshing) {
            refreshing = false;
            firstLoad = false;
            refreshLayout.setRefreshing(false);
        } else if (loadingMore) {
            loadingMore = false;
            // For example, if page 3 failed, page goes back to 2, and the next onScroll raises it
            // to 3 and asks for it again.
            page--;
        } else {
            return false;
        }
        return true;
    }

    public void initViews(View view) {
        // prefs and placesApi are created here, so they are null until onViewCreated runs.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        placesApi = new ApiClient(activity, prefs);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        firstLoadButton = (Button) view.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeats the load of the current page after a failed first load; onStart hides
                // this button again.
                loadPlaces(page, 0, null, 0);
            }
        });
        listView = (ListView) view.findViewById(R.id.list_places);
        listView.setDividerHeight(DensityUtils.dpToPx(activity, 6));
        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        // The footer is added hidden; onStart and onFinish toggle it, and a reply with error 3 or
        // 4 removes it.
        progressFooter = layoutInflater.inflate(R.layout.progress_view, null);
        progressFooter.setVisibility(View.GONE);
        listView.addFooterView(progressFooter);
        // A "helpless" preference of 1 means the user has hidden the hints, so the header is never
        // built.
        if(prefs.getInt("helpless",0)==1) helplessVisible=false;
        else {
            helplessHeader = layoutInflater.inflate(R.layout.header_helpless, null);
            TextView headerFirststepInfo = (TextView) helplessHeader.findViewById(R.id.header_firststep_info);
            headerFirststepInfo.setText("Места, в которых вы можете встретить свободных татар, открытых для знакомства и общения вживую.");
            helplessHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is offered only while the fragment is resumed.
                    if(PlacesFragment.this.visible) {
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
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // Storing 1 keeps the hint hidden on later starts, because
                                        // the check above reads this preference.
                                        editor.putInt("helpless", 1    );
                                        editor.apply();
                                        helplessVisible = false;
                                        listView.removeHeaderView(helplessHeader);
                                    }
                                })
                                .show();
                    }
                }
            });
            // The header is added as not selectable. Header and footer are both added before
            // setAdapter, which ListView on older platform releases requires.
            listView.addHeaderView(helplessHeader,null,false);
        }
        adapter = new PlaceAdapter(activity, 0);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is ignored while a refresh is already running, so only one page-one
                // request is out at a time.
                if(!refreshing) refreshPlaces();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
    }

    /**
     * Builds the adapter rows from one reply. On the first load it sets the hash and adds, in
     * order: a section 1 divider, the city places or one empty row, a section 2 divider, the
     * region places or one empty row, and a section 3 divider. Every call, including later pages,
     * then adds places_other rows under section 3. An empty row for a missing places_other is
     * added only on the first load. Rows parsed before a JSONException are still shown.
     */
    public void showPlaces(JSONObject response)
    {
        List<ProgramItem> programs = new ArrayList<>();
        // Clearing loadingMore here lets onScroll ask for the next page once this one is in.
        loadingMore=false;
        try {
            // For example, a first page with two city places, no region places and three other
            // places gives nine rows: divider, two places, divider, empty row, divider, three
            // places.
            if(firstLoad) {
                if(!response.isNull("hash")) this.hash=response.getString("hash");
                ProgramItem section1 = new ProgramItem();
                section1.section=1;
                section1.viewType=1;
                programs.add(section1);
                if (!response.isNull("places_city")) {
                    JSONArray places_city = (JSONArray) response.get("places_city");
                    for (int i = 0; i < places_city.length(); i++) {
                        JSONObject place = places_city.getJSONObject(i);
                        ProgramItem program = new ProgramItem();
                        // Each place needs every program_ field, and getInt or getString throws if
                        // one is missing, which stops the parsing here.
                        program.id = place.getInt("program_id");
                        program.title = place.getString("program_title");
                        program.start = place.getString("program_start");
                        program.shortText = place.getString("program_short_text");
                        program.userMember = place.getInt("program_user_member");
                        program.onTime = place.getInt("program_ontime");
                        program.cityName = place.getString("program_city_name");
                        program.section = 1;
                        if (!place.isNull("program_users")) {
                            List<UserItem2> users = new ArrayList<>();
                            JSONArray program_users = (JSONArray) place.get("program_users");
                            for (int a = 0; a < program_users.length(); a++) {
                                JSONObject programUserObject = program_users.getJSONObject(a);
                                JSONObject user = programUserObject.getJSONObject("author");
                                UserItem2 userItem = new UserItem2();
                                userItem.profileId = user.getInt("profile_id");
                                // Photo paths from the server are relative, and the site URL is
                                // put in front of them.
                                userItem.photoUrl =ApiClient.siteUrl()+ user.getString("profile_photo");
                                userItem.age = user.getInt("profile_age");
                                userItem.username = user.getString("profile_username");
                                userItem.online = user.getInt("profile_online");
                                userItem.inList=user.getInt("in_list");
                                users.add(userItem);
                            }
                            program.users = users;
                        }
                        programs.add(program);
                    }
                }
                else
                {
                    // viewType 2 is an empty row that marks a section with no places.
                    ProgramItem program = new ProgramItem();
                    program.viewType=2;
                    programs.add(program);
                }
                ProgramItem section2 = new ProgramItem();
                section2.section=2;
                section2.viewType=1;
                programs.add(section2);
                if (!response.isNull("places_region")) {
                    JSONArray places_region = (JSONArray) response.get("places_region");
                    for (int i = 0; i < places_region.length(); i++) {
                        JSONObject place = places_region.getJSONObject(i);
                        ProgramItem program = new ProgramItem();
                        program.id = place.getInt("program_id");
                        program.title = place.getString("program_title");
                        program.start = place.getString("program_start");
                        program.shortText = place.getString("program_short_text");
                        program.userMember = place.getInt("program_user_member");
                        program.onTime = place.getInt("program_ontime");
                        program.cityName = place.getString("program_city_name");
                        program.section = 2;
                        if (!place.isNull("program_users")) {
                            List<UserItem2> users = new ArrayList<>();
                            JSONArray program_users = (JSONArray) place.get("program_users");
                            for (int a = 0; a < program_users.length(); a++) {
                                JSONObject programUserObject = program_users.getJSONObject(a);
                                JSONObject user = programUserObject.getJSONObject("author");
                                UserItem2 userItem = new UserItem2();
                                userItem.profileId = user.getInt("profile_id");
                                userItem.photoUrl = ApiClient.siteUrl() + user.getString("profile_photo");
                                userItem.age = user.getInt("profile_age");
                                userItem.username = user.getString("profile_username");
                                userItem.online = user.getInt("profile_online");
                                userItem.inList = user.getInt("in_list");
                                users.add(userItem);
                            }
                            program.users = users;
                        }
                        programs.add(program);
                    }
                }
                else {
                    ProgramItem program = new ProgramItem();
                    program.viewType = 2;
                    programs.add(program);
                }
                ProgramItem section3 = new ProgramItem();
                section3.section=3;
                section3.viewType=1;
                programs.add(section3);
            }
            if (!response.isNull("places_other")) {
                JSONArray places_other = (JSONArray) response.get("places_other");
                for (int i = 0; i < places_other.length(); i++) {
                    JSONObject place = places_other.getJSONObject(i);
                    ProgramItem program = new ProgramItem();
                    program.id = place.getInt("program_id");
                    program.title = place.getString("program_title");
                    program.start = place.getString("program_start");
                    program.shortText = place.getString("program_short_text");
                    program.userMember = place.getInt("program_user_member");
                    program.onTime = place.getInt("program_ontime");
                    program.cityName = place.getString("program_city_name");
                    program.section = 3;
                    if (!place.isNull("program_users")) {
                        List<UserItem2> users = new ArrayList<>();
                        JSONArray program_users = (JSONArray) place.get("program_users");
                        for (int a = 0; a < program_users.length(); a++) {
                            JSONObject programUserObject = program_users.getJSONObject(a);
                            JSONObject user = programUserObject.getJSONObject("author");
                            UserItem2 userItem = new UserItem2();
                            userItem.profileId = user.getInt("profile_id");
                            userItem.photoUrl = ApiClient.siteUrl() + user.getString("profile_photo");
                            userItem.age = user.getInt("profile_age");
                            userItem.username = user.getString("profile_username");
                            userItem.online = user.getInt("profile_online");
                            userItem.inList = user.getInt("in_list");
                            users.add(userItem);
                        }
                        program.users = users;
                    }
                    programs.add(program);
                }
            }
            else if (firstLoad)
            {
                ProgramItem program = new ProgramItem();
                program.viewType=2;
                programs.add(program);
            }
        } catch (final JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
        // A refresh, or the first network reply after a cached list, drops all old rows and resets
        // page to 1 before the new rows are added.
        if(refreshing)
        {
            refreshing=false;
            page = 1;
            adapter.clear();
            // With no new rows the addAll branch below does not run, so the list is told here that
            // it is now empty.
            if (programs.size() == 0) adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
        if (programs.size() > 0) {
            adapter.addAll(programs);
            adapter.notifyDataSetChanged();
            programs.clear();
        }
        // The content layout is shown once, when the first list arrives; after that firstLoad
        // stays false until refreshPlaces sets it again.
        if(firstLoad) {
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the header and footer. The test fires when the last visible row
        // is within three rows of the end, for example with 20 rows, first visible 12 and 6
        // visible: 18 >= 17.
        if(firstVisibleItem + visibleItemCount >= totalItemCount-3) {
            // No load starts when the whole list fits on screen, while a page or the first list is
            // still loading, or after the end was reached.
            if (totalItemCount != visibleItemCount && visibleItemCount != 0 && !loadingMore && !endReached && !firstLoad && !loading) {
                loadingMore = true;
                // page is raised before the call, so the request asks for the new page number.
                page++;
                loadPlaces(page, 0, null, 0);
            }
        }
    }

    @Override
    public void onReload() {
        // ReloadListener callback; it runs the same refresh as a pull gesture.
        refreshPlaces();
    }

    public void refreshPlaces() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if(loadingMore) {
            placesApi.cancelRequests();
            progressFooter.setVisibility(View.GONE);
            page--;
        }
        refreshLayout.setRefreshing(true);
        // refreshing and firstLoad together make showPlaces rebuild the whole list with its
        // section dividers, and keep the full-screen spinner hidden.
        refreshing=true;
        firstLoad=true;
        loadingMore=false;
        endReached=false;
        filterReset=false;
        hash=null;
        items.clear();
        loadPlaces(1, 0, null, 0);
    }

    /**
     * Shows three kinds of rows, chosen by ProgramItem.viewType: 0 for a place, 1 for a section
     * divider and 2 for an empty section. getItemViewType passes viewType through, so recycled
     * views always come back with the layout of their own kind.
     */
    private class PlaceAdapter extends ArrayAdapter<ProgramItem> {
        private LayoutInflater inflater;

        public PlaceAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            // The inflater comes from the fragment's activity and not from the context passed to
            // the constructor.
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getItemViewType(int position) {
            ProgramItem item = getItem(position);
            return item.viewType;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ProgramItem item = getItem(position);
            PlaceViewHolder holder;
            int layoutId = R.layout.item_list_place;
            // The layout is chosen only when a row view is inflated. A recycled view of the same
            // type already has the right layout and holder. Place rows keep the default layout.
            if (convertView == null) {
                if(item.viewType==1) layoutId=R.layout.item_list_place_div;
                else if(item.viewType==2) layoutId=R.layout.item_list_place_empty;
                convertView = inflater.inflate(layoutId, parent, false);
                holder = new PlaceViewHolder();
                // A place row fills the place fields of the holder, and the divider and empty
                // layouts fill only dividerTitle.
                if(item.viewType==0) {
                    holder.usersGrid = (GridViewWrapCont) convertView.findViewById(R.id.gridView_placeusers);
                    holder.addInfoLayout = (LinearLayout) convertView.findViewById(R.id.layout_place_addinfo);
                    holder.onTimeLayout = (LinearLayout) convertView.findViewById(R.id.layout_place_ontime);
                    holder.locationButton = (Button) convertView.findViewById(R.id.place_btn_location);
                    holder.titleView = (TextView) convertView.findViewById(R.id.txt_place_title);
                    holder.dateView = (TextView) convertView.findViewById(R.id.txt_place_titledate);
                    holder.shortView = (TextView) convertView.findViewById(R.id.txt_place_short);
                    holder.cityView = (TextView) convertView.findViewById(R.id.txt_place_city);
                    holder.placeButton = (Button) convertView.findViewById(R.id.btn_place);
                }
                else
                {
                    holder.dividerTitle = (TextView) convertView.findViewById(R.id.listview_place_divider);
                }
                convertView.setTag(holder);
            }
            else
            {
                holder = (PlaceViewHolder) convertView.getTag();
            }
            if(item.viewType==1)
            {
                String section;
                // Section 1 is titled as being in the city, section 2 as coming from the region,
                // and any other section number as other places.
                if(item.section==1) section="В городе";
                else if (item.section==2) section="Из региона";
                else section="Другие места";
                holder.dividerTitle.setText(section);
            }
            else if (item.viewType!=2)
            {
                // The city name is shown only outside the city section, where it is needed to tell
                // places apart.
                if(item.section>1)
                {
                    holder.cityView.setText(item.cityName);
                    holder.cityView.setVisibility(View.VISIBLE);
                }
                else holder.cityView.setVisibility(View.GONE);
                if(item.users!=null && item.users.size()>0) {
                    // A new grid adapter is built on each bind, so a recycled row never shows the
                    // users of another place.
                    ImageGridAdapter imageGridAdapter = new ImageGridAdapter(PlacesFragment.this.getActivity(),0);
                    imageGridAdapter.addItems(item.users);
                    holder.usersGrid.setColumnWidth(AppUtils.getColumnWidth(activity));
                    holder.usersGrid.setAdapter(imageGridAdapter);
                    holder.usersGrid.setVisibility(View.VISIBLE);
                }
                else holder.usersGrid.setVisibility(View.GONE);
                // onTime 1 takes precedence over userMember: the row shows the location button and
                // hides the extra-info layout.
                if(item.onTime==1)
                {
                    holder.onTimeLayout.setVisibility(View.VISIBLE);
                    holder.addInfoLayout.setVisibility(View.GONE);
                    holder.locationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The search gets the place id as its program filter.
                            String paramString = "single=1&opt=1&programs[]="+item.id;
                            searchOpened=true;
                            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                            toolbar.setTitle("Кто рядом");
                            // Replaces the fragment in R.id.container with the search tabs and
                            // sets the toolbar title to match.
                            FragmentTransaction fragmentTransaction = PlacesFragment.this.getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.container, SearchTabsFragment.newInstanceWithData(1, paramString), "TabsFragment_search");
                            fragmentTransaction.commit();
                        }
                    });
                }
                else if(item.userMember==1)
                {
                    holder.addInfoLayout.setVisibility(View.VISIBLE);
                    holder.onTimeLayout.setVisibility(View.GONE);
                    holder.addInfoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent placeIntent = new Intent(activity, PlaceActivity.class);
                            placeIntent.putExtra("program_id",item.id);
                            // Request code 62 is used here and for the place button below.
                            PlacesFragment.this.startActivityForResult(placeIntent, 62);
                        }
                    });
                }
                else
                {
                    holder.addInfoLayout.setVisibility(View.GONE);
                    holder.onTimeLayout.setVisibility(View.GONE);
                }
                holder.titleView.setText(item.title);
                holder.dateView.setText(item.start);
                // shortText holds HTML markup, so it is rendered rather than shown as raw tags.
                holder.shortView.setText(Html.fromHtml(item.shortText));
                holder.placeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent placeIntent = new Intent(activity, PlaceActivity.class);
                        placeIntent.putExtra("program_id",item.id);
                        PlacesFragment.this.startActivityForResult(placeIntent, 62);
                    }
                });
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover all three viewType values, 0, 1 and 2, or the recycler cannot keep the
            // row layouts apart.
            return 3;
        }
    }

    /**
     * Caches the views of one row. Divider and empty rows set only dividerTitle, and place rows
     * set the rest.
     */
    static class PlaceViewHolder {
        TextView dividerTitle,titleView,dateView,shortView,cityView;
        GridViewWrapCont usersGrid;
        LinearLayout addInfoLayout,onTimeLayout;
        Button locationButton,placeButton;
    }
}
