/*
 * Shows a paged grid of profiles from the server's my_list.php endpoint with type 1. It asks for
 * the next page as the user scrolls near the end and reloads from page one on pull-to-refresh.
 * initViews builds the grid, footer spinner, optional hint header, adapter and refresh listener.
 * sendRequest posts each request through ApiClient, and its handler passes 200 replies to
 * parseList and recovers from failures according to the current state. The flags firstLoad,
 * refreshing, loadingMore and endReached, together with the page counter, are shared by the scroll
 * listener, reload, the callbacks and parseList, and they decide which spinner shows and how
 * results are merged.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.UserItem2;
import app.adapter.ProfileAdapter;
import app.util.AppUtils;
import listener.PermissionCallback;
import api.ApiClient;
import dialog.MessageDialog;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.R;

/**
 * Acts as its own grid scroll listener for paging, and as the PermissionCallback handed to the
 * adapter through setListener.
 */
public class MyListFragment extends Fragment implements AbsListView.OnScrollListener, PermissionCallback {
    Activity activity;
    private LinearLayout contentLayout;
    TextView emptyView;
    ProgressBar progressBar;
    View progressView;
    Button firstLoadButton;
    /**
     * True between onResume and onPause; the failure dialogs, the hint dialog and handleResponse
     * are gated on it so nothing pops up while the fragment is paused.
     */
    boolean resumed = true;
    /**
     * Set while a next-page request is outstanding; it keeps onScroll from sending duplicates and
     * tells onStart, onFinish and the failure branches to manage the footer spinner.
     */
    boolean loadingMore = false;
    /**
     * Set when a reply carries error 3 or 4, which stops onScroll from paging until reload clears
     * it.
     */
    boolean endReached = false;
    /**
     * Last page requested, starting at 1; stepped forward by onScroll and back when that page
     * fails.
     */
    private int page = 1;
    boolean refreshing = false;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Lets a request that gets a 401 be resent once with a token update; any 200 reply or a second
     * 401 resets it.
     */
    boolean authRetried = false;
    SharedPreferences preferences;
    /**
     * Scratch list that parseList fills per reply and empties after handing the items to the
     * adapter.
     */
    List<UserItem2> profiles = new ArrayList<>();
    private GridViewWithHeaderAndFooter gridView;
    private int sectionNumber;
    /**
     * True until the first reply is parsed; it selects the full-screen progress bar and retry
     * button, and it blocks paging before any data is shown.
     */
    boolean firstLoad = true;
    ApiClient client;
    private RequestParams requestParams;
    private ProfileAdapter adapter = null;
    SwipeRefreshLayout refreshLayout;
    MessageDialog errorDialog;
    View rootView;
    View helplessView;

    /**
     * The section number goes into the arguments so it survives re-creation; onCreateView reads it
     * back with 0 as the default.
     */
    public static MyListFragment newInstance(int sectionNumber) {
        MyListFragment fragment = new MyListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public MyListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // initViews and every callback use this field, and initViews casts it to MainActivity to
        // read the column width.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_white, container, false);
        // getArguments is read without a null check, so the fragment must be created through
        // newInstance or otherwise given arguments.
        sectionNumber = this.getArguments().getInt(ARG_SECTION_NUMBER, 0);
        return rootView;
    }

    @Override
    public void onPause() {
        adapter.endSelection();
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
        // initViews must run before the first request because it creates the client, views and
        // adapter that sendRequest and its handler use; on a fresh fragment page is 1.
        this.initViews(view);

        // load list
        this.sendRequest(page, 0, null,0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, int[] permissionName, String[] permissions) {
        // The request code is passed as the action and the string array as the ids, so a code of 1
        // sends a delete of those ids; any other code asks for page 0.
        this.sendRequest(0, requestCode, permissions, 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Triggers within three items of the end, e.g. 20 items with the first visible at 14 and 4
        // visible gives 18 >= 17; the zero check skips calls made before anything is laid out.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
            if (visibleItemCount != 0) {
                if (!loadingMore && !endReached && !firstLoad) {
                    loadingMore = true;
                    // The page counter moves forward before the request. It steps back when the
                    // request fails, and goes back to 1 when a pull-to-refresh response is parsed.
                    page++;
                    this.sendRequest(page, 0, null, 0);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    public void reload() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            client.cancelRequests();
            progressView.setVisibility(View.GONE);
            page--;
        }
        // The reset below makes the refresh reply take the first-load path in parseList, so the
        // empty message can show again, while refreshing keeps onStart and onFinish away from the
        // full-screen bar.
        emptyView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        refreshing = true;

        firstLoad = true;
        loadingMore = false;
        endReached = false;

        adapter.endSelection();
        // The adapter keeps showing its items until the reply arrives, when parseList clears them,
        // so the grid stays filled during the refresh.
        profiles.clear();

        // Page 1 is requested directly; the page field itself goes back to 1 only when parseList
        // handles the refresh reply.
        sendRequest(1, 0, null, 0);
    }

    // Response text for the log, without the auth token
    private static String responseForLog(JSONObject response) {
        if (response.isNull("token")) {
            return response.toString();
        }
        try {
            // The token is removed from a copy parsed from the text, so the reply passed on to the
            // token update and parseList still holds it.
            JSONObject copy = new JSONObject(response.toString());
            copy.remove("token");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Builds type 1 params with either a delete action and its ids or the page number p, and
     * passes tokenUpdate to ApiClient.request, which is 1 only on the 401 retry. The callbacks
     * capture all four arguments so the retry dialog and the 401 retry resend the identical
     * request.
     */
    public void sendRequest(final int pageNumber, final int action, final String[] ids, final int tokenUpdate) {
        requestParams = new RequestParams();
        requestParams.put("type", 1);
        if (action == 1) {
            requestParams.put("take", "delete");
            requestParams.put("info_delete", ids);
        } else {
            requestParams.put("p", pageNumber);
        }

        client.request(tokenUpdate,"my_list.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.log("answer json", responseForLog(response));

                // Only status 200 is processed; any other success code is neither parsed nor
                // leaves the loading state.
                if (statusCode == 200) {
                    authRetried = false;

                    try {
                        // Update token
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor preferencesEditor = preferences.edit();
                            preferencesEditor.putString("token", response.getString("token"));
                            preferencesEditor.apply();
                            // Get updated preferences file
                            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        }

                        // Error 3 or 4 is treated as the end of the list; parseList still runs
                        // afterwards so any items in this reply are shown.
                        if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                            endReached = true;
                            progressView.setVisibility(View.GONE);
                        }

                        AppUtils.handleResponse(activity, response, resumed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    parseList(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));

                // With status 0 no HTTP reply came back, and only the first matching state is
                // recovered. A refresh just stops its spinner, paging steps the page back so the
                // next scroll asks for it again, a first load shows the retry button, and
                // otherwise a dialog offers to resend.
                if (statusCode == 0) {
                    Toast.makeText(activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();

                    if (refreshing) {
                        refreshing = false;
                        refreshLayout.setRefreshing(false);
                    } else if (loadingMore) {
                        loadingMore = false;
                        page--;
                        progressView.setVisibility(View.GONE);
                    } else if (firstLoad) {
                        client.cancelRequests();
                        firstLoadButton.setVisibility(View.VISIBLE);
                    } else if (resumed) {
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
                                        // Resends with the captured page, action and ids and no
                                        // token update.
                                        sendRequest(pageNumber, action, ids,0);
                                    }
                                })
                                .show();
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(response));

                    try {
                        // A missing body or error field counts as 0, so only an explicit error 2
                        // logs the user out.
                        int serverError =
                                response != null && !response.isNull("error") ? response.getInt("error") : 0;

                        // Clear auth in settings and start login activity
                        if (serverError == 2) {
                            // Clears the stored token and credentials, then opens login and
                            // finishes the host activity so back does not return here.
                            SharedPreferences.Editor preferencesEditor = preferences.edit();
                            preferencesEditor.remove("token");
                            preferencesEditor.remove("user_id");
                            preferencesEditor.remove("user_email");
                            preferencesEditor.remove("user_password");
                            preferencesEditor.apply();

                            Intent intent = new Intent(activity, LoginActivity.class);
                            startActivity(intent);
                            activity.finish();
                        } else {
                            // Retry once with a token update
                            if (!authRetried) {
                                sendRequest(pageNumber, action, ids,1);
                                authRetried = true;
                            } else {
                                // A second 401 in a row gives up with a toast and resets the flag
                                // so a later request may retry once again.
                                authRetried = false;
                                Toast.makeText(activity,
                                        "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();

                    // Unlike the status 0 branch, the refresh and paging states are both checked
                    // here, and each one that is set is undone.
                    if (refreshing) {
                        refreshing = false;
                        refreshLayout.setRefreshing(false);
                    }
                    if (loadingMore) {
                        loadingMore = false;
                        page--;
                        progressView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onStart() {
                // The full-screen bar and hidden retry button belong to the initial load only; a
                // refresh uses the swipe spinner and paging uses the footer.
                if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.VISIBLE);
                    firstLoadButton.setVisibility(View.GONE);
                }

                if (loadingMore) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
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

    public void initViews(View view) {
        /** Preferences */
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        client = new ApiClient(activity, preferences);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        emptyView = (TextView) view.findViewById(R.id.content_empty);
        firstLoadButton = (Button) view.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries whatever page the counter holds, which is 1 when the first load failed.
                sendRequest(page, 0, null,0);
            }
        });

        /** Set up profile list */
        gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.list_profile_thumb);

        /** Loading more view */
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflated without a parent and hidden until a page request starts; as a grid footer it
        // appears below the last row.
        progressView = layoutInflater.inflate(R.layout.progress_view, null);
        progressView.setVisibility(View.GONE);
        gridView.addFooterView(progressView);

        // The host activity must be MainActivity, which supplies the column width.
        gridView.setColumnWidth(((MainActivity) activity).columnWidth);

        // The hint header is added only while helpless is 0; choosing to hide sets it to 1 and
        // removes the header, so later views skip it.
        if (preferences.getInt("helpless", 0) == 0) {
            helplessView = layoutInflater.inflate(R.layout.header_helpless, null);
            TextView description = (TextView) helplessView.findViewById(R.id.header_firststep_info);
            description.setText("Все те, кого вы добавили в этот раздел, помечаются на сайте специальным знаком");

            helplessView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (resumed) {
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
                                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                                        preferencesEditor.putInt("helpless", 1);
                                        preferencesEditor.apply();
                                        gridView.removeHeaderView(helplessView);
                                    }
                                })
                                .show();
                    }
                }
            });

            // Added as not selectable, so taps reach only its own click listener.
            gridView.addHeaderView(helplessView, null, false);
        }

        adapter = new ProfileAdapter(
                activity, 0, gridView);
        adapter.setListener(this);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipes made while a refresh is already running are ignored, so reload never
                // overlaps itself.
                if (!refreshing) {
                    reload();
                }
            }
        });
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
    }

    // Parsing response from server
    public void parseList(JSONObject response) {
        // Every 200 reply ends paging here, before parsing, so a reply that fails to parse still
        // lets onScroll ask for more.
        loadingMore = false;
        progressView.setVisibility(View.GONE);

        JSONArray list;
        int k;

        try {
            if (!response.isNull("list")) {
                list = (JSONArray) response.get("list");
                k = list.length();
                // profiles is replaced with a list sized to the reply; each entry reads the author
                // object, and the photo path is prefixed with the site URL.
                profiles = new ArrayList<>(k);

                for (int i = 0; i < k; ++i) {
                    final JSONObject obj = list.getJSONObject(i);

                    JSONObject author = obj.getJSONObject("author");
                    UserItem2 tmp	  = new UserItem2();

                    tmp.profileId	 = (author.getInt("profile_id"));
                    tmp.photoUrl	 = (ApiClient.siteUrl() + author.getString("profile_photo"));
                    tmp.age	 = (author.getInt("profile_age"));
                    tmp.username	 =  (author.getString("profile_username"));
                    tmp.online	 = (author.getInt("profile_online"));
                    tmp.inList	 = (author.getInt("in_list"));

                    profiles.add(tmp);
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        /** Adding data to listview */
        if (refreshing) {
            refreshing = false;
            // A refresh resets the page to 1 and clears the adapter; when nothing came back it
            // notifies explicitly, since addItems below will not run.
            page = 1;

            adapter.clear();

            if (profiles.size() == 0) {
                adapter.notifyDataSetChanged();
            }
            refreshLayout.setRefreshing(false);
        }

        if (profiles.size() > 0) {
            // Items are appended after any already shown, which is how each new page extends the
            // grid.
            adapter.addItems(profiles);
            profiles.clear();
        }

        if (firstLoad) {
            contentLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            firstLoad = false;

            // The empty message appears only on a first load or refresh whose result leaves the
            // adapter with no items.
            if (adapter.getCount() == 0) {
                emptyView.setText("Вы еще не добавили никого в список «не в моем вкусе»");
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
