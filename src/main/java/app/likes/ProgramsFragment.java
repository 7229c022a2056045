/*
 * Shows a paged list of programs fetched from "programs.php", with swipe-to-refresh, next-page
 * loading on scroll, a hint header the user can dismiss, and a cached first page. onViewCreated
 * builds the views, shows any cached reply at once with refreshing set so that the network reply
 * replaces it, then asks for page 1. The handler built in loadPrograms saves any new token, marks
 * the end of data on error 3 or 4, skips parsing when the server reports hash_ok, and otherwise
 * calls parseResponse and caches page 1. Boolean flags shared by scrolling, refresh, pause and
 * resume and the handler callbacks decide which spinner shows, whether the list is cleared and
 * when another page may be requested.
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

import app.adapter.ImageGridAdapter;
import api.ApiClient;
import dialog.MessageDialog;
import listener.ReloadListener;
import model.ProfileItem;
import model.ProgramItem;
import model.UserItem2;
import app.util.AppUtils;
import app.util.DensityUtils;

import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.ProgramActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.view.GridViewWrapCont;

public class ProgramsFragment extends Fragment implements AbsListView.OnScrollListener, ReloadListener {

    private Activity activity;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    TextView emptyView;
    Button firstLoadButton;
    private ListView listView;
    private View footerView;
    private View helplessView;
    private SwipeRefreshLayout refreshLayout;

    private SharedPreferences preferences;
    private ApiClient apiClient;
    private RequestParams requestParams;

    private ProgramsAdapter adapter = null;
    /**
     * Cleared on reload; the rows on screen are held by the adapter, not by this list.
     */
    List<ProfileItem> programs =  new ArrayList<>();

    /**
     * Taken from the last parsed reply and sent with page 1 requests, so the server can answer
     * hash_ok instead of sending the same data again.
     */
    private String hash;
    /**
     * The last page asked for: raised by onScroll, stepped back when a next-page load fails or is
     * cancelled, and reset to 1 when a refresh reply is parsed.
     */
    private int page = 1;
    private int sectionNumber;

    /**
     * True while a next-page request runs; it shows the footer spinner and keeps onScroll from
     * starting a second request.
     */
    private boolean loadingMore = false;
    /**
     * Set on error 3 or 4 and cleared only by reloadPrograms, so no more pages are requested until
     * then.
     */
    private boolean endReached = false;
    private boolean resumed = true;
    /**
     * True until the first reply is handled; while it holds, onStart shows the centre progress bar
     * and parseResponse decides on the empty text.
     */
    private boolean firstLoad = true;
    private boolean hashChecked = false;
    private boolean helplessVisible = true;
    /**
     * When set, the next parsed reply replaces the list instead of being appended to it.
     */
    private boolean refreshing = false;
    private boolean retrying = false;
    /**
     * True from sending until success or failure; onPause copies it into requestCancelled to know
     * whether a load must be resent.
     */
    private boolean requesting = false;
    private boolean requestCancelled = false;

    public static ProgramsFragment newInstance(int sectionNumber) {
        ProgramsFragment fragment = new ProgramsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    /**
     * Must run before any load, because it creates apiClient and every view the handler callbacks
     * use.
     */
    public void initViews(View rootView) {
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        apiClient = new ApiClient(activity, preferences);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        emptyView = (TextView) rootView.findViewById(R.id.content_empty);

        firstLoadButton = (Button) rootView.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button appears only after a first load fails with no connection, and
                // asks again for the current page.
                loadPrograms(page, 0, null, 0);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.list_programs);
        listView.setDividerHeight(DensityUtils.dpToPx(activity, 6));

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The footer spinner stays in the list but is hidden until a next-page request starts.
        footerView = inflater.inflate(R.layout.progress_view, null);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);

        int helpless = preferences.getInt("helpless", 0);
        // A stored 1 means the user dismissed the hints, so no header is built and helplessView
        // stays null.
        if (helpless == 1) {
            helplessVisible = false;
        } else {
            helplessView = inflater.inflate(R.layout.header_helpless, null);
            TextView textView = (TextView) helplessView.findViewById(R.id.header_firststep_info);
            textView.setText("Проводимые тематические и мотивирующие программы участвуя в которых" +
                " вы сможете поддержать или подчеркнуть конкретные цели.");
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
                                    public void onNegative(MessageDialog messageDialog) {
                                        messageDialog.dismiss();
                                    }
                                    @Override
                                    public void onPositive(MessageDialog messageDialog) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putInt("helpless", 1);
                                        editor.apply();
                                        // The preference is read only in initViews, so later views
                                        // of this fragment also skip the header.
                                        helplessVisible = false;
                                        listView.removeHeaderView(helplessView);
                                    }
                                }).show();
                    }
                }
            });
            // Added before setAdapter, which ListView requires on older Android versions; the
            // false flag keeps the header from being selected like a row.
            listView.addHeaderView(helplessView, null, false);
        }

        adapter = new ProgramsAdapter(activity, 0);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running refresh starts nothing new.
                if (!refreshing) {
                    reloadPrograms();
                }
            }
        });
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_programs, container, false);
        sectionNumber = getArguments().getInt("section_number", 0);

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPause() {
        // Pending requests are cancelled on pause and the cancelled load is sent again on resume.
        // resumed then blocks the hint dialog and is passed to handleResponse.
        requestCancelled = requesting;
        apiClient.cancelRequests();
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (requestCancelled) {
            requestCancelled = false;
            // A refresh that was cancelled is resent as page 1; a cancelled next-page load keeps
            // loadingMore and the raised page, so the same page is asked for again.
            loadPrograms(refreshing ? 1 : page, 0, null, 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
        JSONObject cachedResponse = AppUtils.loadCache(activity, "fragment_programs");
        // Cached rows show at once; refreshing makes the network reply clear them, and the hash
        // parsed from the cache goes with the page 1 request, so a hash_ok answer just ends the
        // refresh and keeps the cached rows.
        if (cachedResponse != null) {
            parseResponse(cachedResponse);
            refreshing = true;
        }
        loadPrograms(page, 0, null, 0);
    }

    /**
     * A JSON error stops the loop, but programs parsed before it are still added; the item that
     * failed is dropped.
     */
    public void parseResponse(JSONObject json) {
        List<ProgramItem> allPrograms = new ArrayList<>();
        // Cleared at the start so the next scroll may ask for another page even if parsing fails.
        loadingMore = false;
        footerView.setVisibility(View.GONE);
        try {
            if (!json.isNull("hash")) {
                hash = json.getString("hash");
            }

            if (!json.isNull("programs")) {
                JSONArray programs_arr = (JSONArray) json.get("programs");
                for (int j = 0; j < programs_arr.length(); j++) {
                    JSONObject jsonObj = programs_arr.getJSONObject(j);
                    ProgramItem programItem = new ProgramItem();

                    programItem.id = jsonObj.getInt("program_id");
                    programItem.title = jsonObj.getString("program_title");
                    programItem.shortText = jsonObj.getString("program_short_text");
                    programItem.userMember = jsonObj.getInt("program_user_member");

                    if (!jsonObj.isNull("program_users")) {
                        List<UserItem2> users = new ArrayList<>();
                        JSONArray users_arr = (JSONArray) jsonObj.get("program_users");
                        for (int n = 0; n < users_arr.length(); n++) {
                            JSONObject jsonObject = users_arr.getJSONObject(n).getJSONObject("author");
                            UserItem2 profileItem = new UserItem2();
                            profileItem.profileId = jsonObject.getInt("profile_id");
                            // The reply gives a path that is joined to the site address.
                            profileItem.photoUrl = ApiClient.siteUrl() + jsonObject.getString("profile_photo");
                            profileItem.age = jsonObject.getInt("profile_age");
                            profileItem.username = jsonObject.getString("profile_username");
                            profileItem.online = jsonObject.getInt("profile_online");
                            profileItem.inList = jsonObject.getInt("in_list");
                            users.add(profileItem);
                        }
                        programItem.users = users;
                    }
                    allPrograms.add(programItem);
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // A refresh reply replaces the rows and sets page back to 1; the explicit notify covers an
        // empty reply, since addAll below only runs when there are items.
        if (refreshing) {
            refreshing = false;
            page = 1;
            adapter.clear();
            if (allPrograms.size() == 0) {
                adapter.notifyDataSetChanged();
            }
            refreshLayout.setRefreshing(false);
        }
        
        if (allPrograms.size() > 0) {
            adapter.addAll(allPrograms);
            adapter.notifyDataSetChanged();
            allPrograms.clear();
        }

        // Only the first reply shows the content layout and, when the adapter is still empty, the
        // empty text.
        if (firstLoad) {
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;
            if (adapter.getCount() == 0) {
                emptyView.setText("В данный момент проводимых программ нет");
                emptyView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads when the last visible row is within three of the end; header and footer count in
        // the total, so with 23 items, first 12 and 8 visible, 20 >= 20 asks for the next page.
        if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 3)) {
            // Skips lists that fit on screen and layout passes with nothing visible, where no
            // scroll took place.
            if (totalItemCount != visibleItemCount && visibleItemCount != 0) {
                // Also waits while any request is running or the first reply is pending, so pages
                // are never asked for twice or out of order.
                if (!loadingMore && !endReached && !firstLoad && !requesting) {
                    loadingMore = true;
                    page++;
                    loadPrograms(page, 0, null, 0);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

    @Override
    public void onReload() {
        reloadPrograms();
    }

    public void reloadPrograms() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            apiClient.cancelRequests();
            footerView.setVisibility(View.GONE);
            page--;
        }
        emptyView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        refreshing = true;
        firstLoad = true;
        loadingMore = false;
        endReached = false;
        hashChecked = false;
        // Clearing the hash makes page 1 go out without it, so the server sends full data rather
        // than hash_ok.
        hash = null;
        programs.clear();
        loadPrograms(1, 0, null, 0);
    }

    /**
     * deleteCache above 0 clears the cache instead of saving it, and repeat goes to
     * apiClient.request; the retry after a 401 passes 1.
     */
    public void loadPrograms(int p, final int deleteCache, final String[] deleteUser, final int repeat) {
        requesting = true;
        requestParams = new RequestParams();
        requestParams.put("p", p);
        if (p == 1 && hash != null && !hash.equals("")) {
            requestParams.put("hash", hash);
        }
        apiClient.request(repeat, "programs.php", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // The centre progress bar is only for a first load without a refresh, since the
                // swipe spinner already covers refreshes.
                if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.VISIBLE);
                    firstLoadButton.setVisibility(View.GONE);
                }
                if (loadingMore) {
                    footerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                requesting = false;
                // Replies carrying a token are not logged in full.
                AppUtils.log("answer json", response.isNull("token") ? response.toString() : "response with token");
                if (statusCode == 200) {
                    retrying = false;
                    boolean hashOK = false;
                    try {
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();
                            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        }
                        // Error 3 or 4 marks the last page; the footer is removed from the list,
                        // not just hidden, until the view is rebuilt.
                        if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                            endReached = true;
                            listView.removeFooterView(footerView);
                        }
                        // Any hash_ok field ends a running refresh; when it is true, the rows
                        // already shown are kept and nothing is parsed or cached.
                        if (!response.isNull("hash_ok")) {
                            hashOK = response.getBoolean("hash_ok");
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
                    if (!hashOK) {
                        ProgramsFragment.this.parseResponse(response);
                        // Checked after parseResponse, which resets page to 1 on a refresh, so
                        // only a first-page reply overwrites the cache.
                        if (page == 1 && deleteCache == 0) {
                            AppUtils.saveCache(activity, "fragment_programs", response.toString());
                        } else if (deleteCache > 0) {
                            AppUtils.clearCache(activity, "fragment_programs");
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                requesting = false;
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 means no HTTP answer arrived; when no refresh or next-page load was
                // running and the list has never loaded, the retry button is shown instead.
                if (statusCode == 0) {
                    Toast.makeText(activity, "Отсутствует подключение к сети", Toast.LENGTH_SHORT).show();
                    if (!endFailedLoad() && firstLoad) {
                        apiClient.cancelRequests();
                        firstLoadButton.setVisibility(View.VISIBLE);
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(response));
                    try {
                        int error = (response != null && !response.isNull("error")) ? response.getInt("error") : 0;
                        // Error 2 drops the stored credentials and sends the user to
                        // LoginActivity, closing this activity.
                        if (error == 2) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();
                            startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();
                        } else {
                            // One repeated request before giving up
                            if (!retrying) {
                                // The retry sends the same page with repeat 1; retrying is reset
                                // by any 200 reply, so a later 401 again gets one retry.
                                loadPrograms(p, deleteCache, deleteUser, 1);
                                retrying = true;
                            } else {
                                retrying = false;
                                Toast.makeText(activity, "Авторизация не удалась. Попробуйте перезапустить " +
                                "приложение или зайти позже", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other status ends the running refresh or next-page load, so the user can
                    // try again.
                    Toast.makeText(activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
                    endFailedLoad();
                }
            }

            @Override
            public void onFinish() {
                // Mirrors onStart, so each spinner it showed is hidden once the request ends
                // either way.
                if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.GONE);
                }
                if (loadingMore) {
                    footerView.setVisibility(View.GONE);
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
            page--;
            footerView.setVisibility(View.GONE);
        } else {
            return false;
        }
        return true;
    }

    private class ProgramsAdapter extends ArrayAdapter<ProgramItem> {

        private final LayoutInflater inflater;
        /**
         * Replaced with a new grid adapter each time a row with users is bound.
         */
        private ImageGridAdapter avatarAdapter;

        public ProgramsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            final ProgramItem item = getItem(position);
            ViewHolder holder = null;
            // Rows are recycled through the ViewHolder tag, so every field below is set on each
            // bind, not only when the row is first inflated.
            if (row == null) {
                row = inflater.inflate(R.layout.item_list_program, parent, false);
                holder = new ViewHolder();
                holder.gridView = (GridViewWrapCont) row.findViewById(R.id.gridView_programusers);
                holder.infoLayout = (LinearLayout) row.findViewById(R.id.layout_program_addinfo);
                holder.titleView = (TextView) row.findViewById(R.id.txt_program_title);
                holder.shortTextView = (TextView) row.findViewById(R.id.txt_short_text);
                holder.joinButton = (Button) row.findViewById(R.id.btn_program);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // Rows with no users hide the grid, so a recycled row never shows the previous
            // program's avatars.
            if (item.users.size() > 0) {
                avatarAdapter = new ImageGridAdapter(getActivity(), 0);
                avatarAdapter.addItems(item.users);
                holder.gridView.setColumnWidth(AppUtils.getColumnWidth(activity));
                holder.gridView.setAdapter(avatarAdapter);
                holder.gridView.setVisibility(View.VISIBLE);
            } else {
                holder.gridView.setVisibility(View.GONE);
            }
            // Only members see the info layout, which opens ProgramActivity for this program with
            // the same request code as the join button.
            if (item.userMember == 1) {
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.infoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ProgramActivity.class);
                        intent.putExtra("program_id", item.id);
                        startActivityForResult(intent, 62);
                    }
                });
            } else {
                holder.infoLayout.setVisibility(View.GONE);
            }
            holder.titleView.setText(item.title);
            // The short text is shown as HTML.
            holder.shortTextView.setText(Html.fromHtml(item.shortText));
            // The listener is set on every bind so that a recycled row opens its current program,
            // not the one it showed before.
            holder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ProgramActivity.class);
                    intent.putExtra("program_id", item.id);
                    startActivityForResult(intent, 62);
                }
            });
            return row;
        }

    }


    /**
     * Static, so it holds no reference to the fragment; it caches each row's child views after the
     * first findViewById calls.
     */
    static class ViewHolder {
        Button joinButton;
        GridViewWrapCont gridView;
        LinearLayout infoLayout;
        TextView titleView;
        TextView shortTextView;
    }

}
