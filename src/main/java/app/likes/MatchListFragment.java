/*
 * Shows a paged list of mutual matches loaded from my_list_ok.php, with swipe-to-refresh, loading
 * on scroll and an activation action when a listed user is clicked. onViewCreated calls initViews,
 * shows any cached reply through handleResponse, then calls requestList. Every network reply comes
 * back through the handler in requestList and, unless the server says the shown list is current,
 * goes to handleResponse. handleResponse parses the items and either replaces or extends the
 * adapter's rows. The flags loadingMore, refreshing, firstLoad, requestInProgress, endReached and
 * resumed are shared by these paths and decide which spinner, dialog or message appears and when
 * paging may start. When a page request is cancelled or fails, the page counter is stepped back.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ListokAdapter;
import api.ApiClient;
import dialog.MessageDialog;
import listener.UserClickListener;
import model.MatchItem;
import model.UserItem2;
import app.util.AppUtils;
import app.util.DensityUtils;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.MessengerActivity;
import ru.obrivik.web.R;


/**
 * The fragment is its own scroll listener, which drives paging, and the adapter's user-click
 * callback, which drives activation, so both paths end in requestList.
 */
public class MatchListFragment extends Fragment implements ListView.OnScrollListener, UserClickListener {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static MatchListFragment newInstance(int sectionNumber) {
        // The section number goes into the argument bundle so it survives re-creation;
        // onCreateView reads it back with a default of 0.
        MatchListFragment fragment = new MatchListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    View rootView;
    /**
     * Set in onAttach only when the host context is an Activity. It is the context for the API
     * client, dialogs, toasts, the cache and intents.
     */
    private Activity activity;

    private ListView listView;
    private ProgressBar progressBar;
    private View helplessHeader;
    private View progressFooter;
    private LinearLayout contentLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Fingerprint taken from the last reply that had one. It is sent back only with a plain
     * first-page request, and refresh clears it so that a pull-to-refresh asks for the full list.
     */
    private String hash;
    private int sectionNumber;
    /**
     * Page counter for loading on scroll. onScroll raises it before a request; onPause, refresh
     * and failures lower it again when that request is dropped, so a later attempt asks for the
     * same page.
     */
    private int page = 1;
    private ApiClient api;
    private RequestParams requestParams;
    private SharedPreferences prefs;

    /**
     * Scratch buffer. handleResponse fills it from one reply and empties it once the items are in
     * the adapter.
     */
    List<MatchItem> items = new ArrayList<MatchItem>();
    /**
     * True while a next-page request is out. It blocks further paging and decides whether the
     * footer spinner is shown or hidden.
     */
    private boolean loadingMore = false;
    /**
     * Set when a reply carries error 3 or 4. From then on onScroll asks for no more pages until
     * refresh resets it.
     */
    private boolean endReached = false;
    /**
     * False between onPause and onResume. Dialogs are only built while it is true.
     */
    private boolean resumed = true;
    /**
     * True until a first reply has been shown. The full-screen progress bar, the retry button and
     * the empty message belong to this state, and paging waits for it to end.
     */
    private boolean firstLoad = true;
    private ListokAdapter adapter = null;
    /**
     * True while the next reply should replace the list rather than extend it. handleResponse
     * clears the adapter once when it sees it set.
     */
    private boolean refreshing = false;
    /**
     * Allows exactly one re-authorised retry after a 401; it is cleared by a 200 reply or by the
     * second failure.
     */
    private boolean retryingAuth = false;
    /**
     * Stays set from the start of any request until its success or failure handler runs. onScroll
     * won't page while it is set.
     */
    private boolean requestInProgress = false;
    TextView emptyText;
    MessageDialog dialog;
    Button firstLoadButton;
    /**
     * Search text, sent as s with every request. A non-empty query keeps the reply out of the
     * cache.
     */
    public String query = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    /**
     * Used both for the cached reply and for live replies. A JSONException stops parsing, but the
     * entries parsed before it still reach the adapter.
     */
    public void handleResponse(JSONObject response) {
        loadingMore = false;
        try {
            if (!response.isNull("hash")) {
                hash = response.getString("hash");
            }

            // When go_success is present, the adapter row for that profile is flagged. If the
            // fragment is resumed, a dialog also offers to open the chat, with the profile fields
            // passed as extras.
            if (!response.isNull("go_success")) {

                final int profileId = response.getInt("profile_id");
                final int profileAge  = response.getInt("profile_age");
                final int profilePol = response.getInt("profile_pol");
                final String profileUsername = response.getString("profile_username");
                final String profilePhoto = response.getString("profile_photo");

                // mark the user as added in the adapter
                adapter.markAdded(profileId);

                if (resumed) {
                    // Inform the user about the match and offer to text
                    new MessageDialog.DialogBuilder(activity)
                            .title("Активировано")
                            .content("Большая удача, что симпатия в выборе пары совпала! Начните общение с этим человеком!")
                            .positiveText("К общению")
                            .negativeText("Закрыть")
                            .cancelable(true)
                            .callback(new MessageDialog.DialogCallback() {
                                @Override
                                public void onNegative(MessageDialog d) {
                                    d.dismiss();
                                }

                                @Override
                                public void onPositive(MessageDialog d) {
                                    // Open messages
                                    Intent messIntent = new Intent(activity, MessengerActivity.class);
                                    // The photo extra is made absolute with the site URL, the same
                                    // way list photos are below.
                                    messIntent.putExtra("profile_id", profileId);
                                    messIntent.putExtra("profile_age", profileAge);
                                    messIntent.putExtra("profile_pol", profilePol);
                                    messIntent.putExtra("profile_username", profileUsername);
                                    messIntent.putExtra("profile_photo", ApiClient.siteUrl() + profilePhoto);
                                    messIntent.putExtra("from_activity", "");
                                    startActivity(messIntent);
                                }
                            })
                            .show();
                }
            }

            // check whether we have items for listview
            if (!response.isNull("list")) {
                JSONArray jsonItems = (JSONArray) response.get("list");

                // INIT ARRAY
                items = new ArrayList<MatchItem>(jsonItems.length());

                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject changeObj = jsonItems.getJSONObject(i);
                    // Each entry nests its user under author. Any missing key throws here and ends
                    // the loop.
                    JSONObject userObj = changeObj.getJSONObject("author");

                    MatchItem changeItem = new MatchItem();
                    UserItem2 user = new UserItem2();

                    user.profileId = userObj.getInt("profile_id");
                    user.photoUrl = ApiClient.siteUrl() + userObj.getString("profile_photo");
                    user.pol = userObj.getInt("profile_pol");
                    user.age = userObj.getInt("profile_age");
                    user.username = userObj.getString("profile_username");
                    user.online = userObj.getInt("profile_online");
                    user.inList = userObj.getInt("in_list");

                    changeItem.id = changeObj.getInt("id");
                    changeItem.added = changeObj.getInt("listok_init");
                    changeItem.user = user;


                    // add to array
                    items.add(changeItem);
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // A refresh reply resets the page counter and empties the adapter before the new items are
        // added below.
        if (refreshing) {
            refreshing = false;
            page = 1;
            adapter.clear();
            // With nothing to add, addItems below is skipped, so the now-empty adapter is
            // announced here instead.
            if (items.size() == 0) {
                adapter.notifyDataSetChanged();
            }
            refreshLayout.setRefreshing(false);

        }


        // Items move into the adapter, and the buffer is emptied for the next reply.
        if (items.size() > 0) {
            adapter.addItems(items);
            items.clear();
        }

        // Only the first shown reply reveals the content and, if the adapter is still empty, shows
        // the empty-list message. Later replies leave both alone.
        if (firstLoad) {

            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;

            if (adapter.getCount() == 0) {
                emptyText.setText("Совпадения пока не найдены.\n Активней добавляйте в списки!\n Это делается в разделе «Выбор пары» и в профиле пользователя");
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER, 0);

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled request gets no onFinish, so its state is undone here by hand. The page
        // counter steps back so the same page is asked for later, and the spinners are hidden.
        api.cancelRequests();
        requestInProgress = false;
        if (loadingMore) {
            loadingMore = false;
            page -= 1;
            progressFooter.setVisibility(View.GONE);
        }
        if (refreshing) {
            refreshing = false;
            refreshLayout.setRefreshing(false);
        }
        // The activation progress dialog is closed here, since onFinish only closes it while
        // resumed.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // From here until onResume, no dialogs are shown.
        resumed = false;

    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        initViews(view);

        // Zero means a plain list request rather than activation of a user.
        int lastA = 0;
        // show the cached list first, then replace it with fresh data
        JSONObject cachedData = AppUtils.loadCache(activity, "fragment_my_list_ok");
        // Example: a cached reply sets hash, fills the adapter and turns firstLoad false.
        // refreshing is then set, so if the live reply carries a full list, the cached rows are
        // cleared before its rows are added. The page 1 request also sends the cached hash.
        if (cachedData != null) {
            handleResponse(cachedData);
            refreshing = true;
        }
        requestList(page, lastA, 0);
    }

    @Override
    public void onUserClick(int userId) {
        // Page 0 with a user id sends task go for that user instead of a page number. Any list in
        // the reply is handled like any other reply.
        requestList(0, userId, 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // load the next page when close to the end of the list
        if (((firstVisibleItem + visibleItemCount) >= (totalItemCount - 3)) && totalItemCount != visibleItemCount && visibleItemCount != 0 && !loadingMore && !endReached && !firstLoad && !requestInProgress) {
            // Example: first 15, visible 5, total 23 gives 20 >= 20, so when page is 1, page 2 is
            // requested. The total has to exceed the visible count, so a list that fits on the
            // screen never pages itself.
            loadingMore = true;
            page += 1;
            requestList(page, 0, 0);
        }
    }

    public void refresh() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            api.cancelRequests();
            progressFooter.setVisibility(View.GONE);
            page -= 1;
        }
        emptyText.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        refreshing = true;
        // firstLoad is set again so the empty message can return if the fresh list is empty. The
        // progress bar stays hidden because refreshing is set.
        firstLoad = true;
        loadingMore = false;
        endReached = false;
        // Without the hash, the page 1 request asks for the full list.
        hash = null;
        items.clear();
        requestList(1, 0, 0);
    }

    /**
     * The page parameter hides the field page, so the handlers below write
     * MatchListFragment.this.page where the field is meant. retry is passed on to
     * ApiClient.request, and the 401 path passes 1.
     */
    public void requestList(final int page, final int lastA, int retry) {
        requestInProgress = true;
        requestParams = new RequestParams();

        // A user id makes the call the go action for that user, and then no page number is sent.
        if (lastA != 0) {
            requestParams.put("task", "go");
            requestParams.put("user_id", lastA);
        } else {
            requestParams.put("p", page);
        }

        requestParams.put("s", query);

        // The hash is sent only with a plain first-page request, which is the same kind of reply
        // that gets cached.
        if (page == 1 && lastA == 0 && hash != null && !hash.equals("")) {
            requestParams.put("hash", hash);
        }

        api.request(retry, "my_list_ok.php", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // An activation request shows a modal progress dialog, which is skipped while
                // paused. Its cancel button calls api.cancelRequests.
                if (lastA != 0) {
                    if (resumed) {
                        dialog = new MessageDialog.DialogBuilder(activity)
                                .content("Активация")
                                .progress(true, 100, false)
                                .negativeText("Отменить")
                                .cancelable(false)
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog d) {
                                        api.cancelRequests();
                                    }
                                })
                                .show();
                    }
                 } else if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.VISIBLE);
                    firstLoadButton.setVisibility(View.GONE);
                }

                // The footer spinner is shown only for next-page loads.
                if (loadingMore) {
                    progressFooter.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                // The progress dialog is dismissed here only when resumed. After a pause it is
                // dismissed by onPause.
                if (lastA != 0 && dialog != null && resumed) {
                    dialog.dismiss();
                    dialog = null;
                } else if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.GONE);
                }

                if (loadingMore) {
                    progressFooter.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                requestInProgress = false;
                AppUtils.log("answer json", response.toString());
                // Only status 200 is treated as data. Any other success code changes nothing
                // except requestInProgress.
                if (statusCode == 200) {
                    retryingAuth = false;
                    boolean hashOk = false;
                    try {

                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        }

                        // Error 3 or 4 ends paging: endReached blocks onScroll, and the footer
                        // view is removed from the list. A missing error key throws and skips the
                        // rest of this block, and the reply is still handled below.
                        if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                            endReached = true;
                            listView.removeFooterView(progressFooter);
                        }

                        // the server reports that the cached list is still up to date
                        if (!response.isNull("hash_ok")) {
                            // Whenever hash_ok is present, a pending refresh is finished here.
                            // Only a true value keeps the rows already shown and skips parsing
                            // below.
                            hashOk = response.getBoolean("hash_ok");
                            if (refreshing) {
                                refreshing = false;
                                firstLoad = false;
                                refreshLayout.setRefreshing(false);
                            }
                        }

                        AppUtils.handleResponse(activity, response, resumed);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // get new data
                    if (!hashOk) {
                        handleResponse(response);
                        // The cache is saved only when the field page is 1, with no user action
                        // and no search. After a refresh, handleResponse has just reset the field
                        // to 1, so the refresh reply is cached too. An activation clears the
                        // cache, so the next start doesn't show rows from before it.
                        if (MatchListFragment.this.page == 1 && lastA == 0 && query.equals("")) {
                            AppUtils.saveCache(activity, "fragment_my_list_ok", response.toString());
                        } else if (lastA > 0) {
                            AppUtils.clearCache(activity, "fragment_my_list_ok");
                        }
                    }
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                requestInProgress = false;

                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 means no HTTP response arrived. Exactly one state is undone, in this
                // order: refresh, next page, first load, and otherwise a retry dialog for the same
                // page and user id.
                if (statusCode == 0) {
                    Toast.makeText(activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                    if (refreshing) {
                        refreshing = false;
                        refreshLayout.setRefreshing(false);
                    } else if (loadingMore) {
                        loadingMore = false;
                        MatchListFragment.this.page -= 1;
                        progressFooter.setVisibility(View.GONE);
                    } else if (firstLoad) {
                        // On a first load, the retry button takes over; it requests the current
                        // field page again.
                        api.cancelRequests();
                        firstLoadButton.setVisibility(View.VISIBLE);
                    } else if (resumed) {
                        dialog = new MessageDialog.DialogBuilder(activity)
                                .title("Отсутствует сеть")
                                .content("Проверьте наличие доступа в интернет")
                                .positiveText("Повторить")
                                .negativeText("Закрыть")
                                .cancelable(true)
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog d) {
                                        d.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MessageDialog d) {
                                        requestList(MatchListFragment.this.page, lastA, 0);
                                    }
                                })
                                .show();
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(response));
                    try {
                        int error = 0;
                        if (response != null && !response.isNull("error")) {
                            error = response.getInt("error");
                        }

                        // Error 2 removes the stored token and credentials, opens the login screen
                        // and finishes this activity.
                        if (error == 2) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();

                            Intent logoutIntent = new Intent(activity, LoginActivity.class);
                            startActivity(logoutIntent);
                            activity.finish();
                        } else if (!retryingAuth) {
                            // retry once with re-authorization
                            requestList(MatchListFragment.this.page, lastA, 1);
                            // The flag is set after the retry is sent, so if that retry also gets
                            // a 401, it shows the toast below instead of retrying again.
                            retryingAuth = true;
                        } else {
                            retryingAuth = false;
                            Toast.makeText(activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other status shows a toast with the code and undoes the refresh and
                    // paging state. The first-load state is left as it is.
                    Toast.makeText(activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
                    if (refreshing) {
                        refreshing = false;
                        refreshLayout.setRefreshing(false);
                    }
                    if (loadingMore) {
                        loadingMore = false;
                        MatchListFragment.this.page -= 1;
                        progressFooter.setVisibility(View.GONE);
                    }
                }
            }

        });
    }

    public void initViews(View view) {

        // prefs and the API client are created here, so initViews has to run before any
        // requestList.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        api = new ApiClient(activity, prefs);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        emptyText = (TextView) view.findViewById(R.id.content_empty);
        firstLoadButton = (Button) view.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with the current field page and no user id.
                requestList(page, 0, 0);
            }
        });

        listView = (ListView) view.findViewById(R.id.list_search);
        listView.setDividerHeight(DensityUtils.dpToPx(activity, 6));
        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        // The footer stays hidden until a next-page request starts, and it is removed once a reply
        // reports the end of the list.
        progressFooter = layoutInflater.inflate(R.layout.progress_view, null);
        progressFooter.setVisibility(View.GONE);
        listView.addFooterView(progressFooter);

        // The hint header appears while the helpless preference is 0 and cannot be selected as a
        // row. Choosing to hide it writes 1 and removes the header at once.
        int helplessSwitch = prefs.getInt("helpless", 0);
        if (helplessSwitch == 0) {
            helplessHeader = layoutInflater.inflate(R.layout.header_helpless, null);
            TextView helplessText = (TextView) helplessHeader.findViewById(R.id.header_firststep_info);
            helplessText.setText("В этом разделе показываются взаимные совпадения по спискам. Это значит, что Вы и Вас добавили в список «возможных», что в свою очередь говорит о хороших шансах на интересное знакомство. ");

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
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog d) {
                                        d.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MessageDialog d) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("helpless", 1);
                                        editor.apply();
                                        listView.removeHeaderView(helplessHeader);
                                    }
                                })
                                .show();
                    }
                }
            });
            listView.addHeaderView(helplessHeader, null, false);
        }

        // User clicks in the adapter come back through onUserClick.
        adapter = new ListokAdapter(activity, 0);
        adapter.setCallback(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running refresh is ignored, so only one refresh request is out
                // at a time.
                if (!refreshing) {
                    refresh();
                }
            }
        });

        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
    }
}
