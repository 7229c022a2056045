/*
 * Shows a paged, swipe-to-refresh list of profile entries fetched from the server's
 * my_first_step.php endpoint, and lets the user delete entries through multi-select. requestList
 * sends each request through ApiClient, and its handler passes successful replies to parseList,
 * which fills the adapter. A set of shared flags (refreshing, loadingMore, firstLoad, endReached,
 * requestInFlight) ties together scroll paging, pull-to-refresh, the first-load progress bar, and
 * resending after a pause. initViews must run before any request, because it creates prefs,
 * apiClient and every view that the callbacks touch. A cached copy of the first page is shown at
 * start, and the first network reply then replaces it.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

import app.util.AppUtils;
import app.util.DensityUtils;
import model.ProfileItem;
import api.ApiClient;
import image.RoundedCornersTransform;

public class FirstStepFragment2 extends Fragment implements AbsListView.OnScrollListener {
    /**
     * Scratch buffer for one parsed reply: parseList fills it, hands its rows to the adapter, then
     * empties it.
     */
    List<ProfileItem> items = new ArrayList<>();
    /**
     * pageNumber is the last page asked for. A scroll load increments it before sending, and a
     * failed or cancelled scroll load decrements it, so it falls back to the last page that
     * loaded.
     */
    private int sectionNumber, pageNumber = 1;
    /**
     * refreshing means a page-1 reload is pending whose rows replace the adapter's. firstLoad
     * means nothing has been shown yet. retried allows a single repeat after a 401.
     * requestInFlight and requestCancelled let onResume resend a request that onPause cancelled.
     */
    private boolean
            loadingMore = false, endReached = false, resumed = true,
            firstLoad = true, selectionMode = false, numberedPositions = true,
            refreshing = false, retried = false, requestInFlight = false, requestCancelled = false;
    private RequestParams requestParams;
    private Activity activity;
    private FirstStepAdapter adapter = null;
    private LinearLayout contentLayout;
    /**
     * Hash from the last parsed reply, sent with page-1 requests so the server can answer hash_ok
     * when the list is unchanged.
     */
    private String pageHash;
    private View footerView;
    private ApiClient apiClient;
    private ProgressBar progressBar;
    private ListView listView;
    TextView emptyText;
    Button firstLoadButton;
    private SwipeRefreshLayout swipeRefresh;
    private SharedPreferences prefs;

    /**
     * Stores the section number in the arguments bundle, which onCreateView reads back.
     */
    public static FirstStepFragment2 newInstance(int sectionNumber) {
        FirstStepFragment2 fragment = new FirstStepFragment2();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is set only when the context is an Activity; it is used for prefs, toasts,
        // intents and the cache.
        if (context instanceof Activity) activity = (Activity) context;
    }

    /**
     * page is the page to fetch. control 0 is a plain load and control 2 deletes the selectedId
     * entries. openToken is passed to ApiClient.request unchanged; the 401 retry passes 1, and
     * other callers pass 0.
     */
    public void requestList(int page, int control, String[] selectedId, int openToken) {
        // Set before sending so onScroll starts no second page and onPause knows there is
        // something to resend.
        requestInFlight = true;
        requestParams = new RequestParams();
        // A delete request carries no page. removeItems passes page 0, so no hash is sent with it
        // either.
        if (control == 2) {
            requestParams.put("take", "delete");
            requestParams.put("info_delete", selectedId);
        } else requestParams.put("p", page);
        requestParams.put("task", "me");
        // The hash goes only with page 1, because the server compares it against the first page
        // the user already sees.
        if (page == 1) if (pageHash != null && !pageHash.equals(""))
            requestParams.put("hash", pageHash);
        apiClient.request(openToken, "my_first_step.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                boolean isHashOk = false;
                requestInFlight = false;
                AppUtils.log("answer json", response.toString());
                if (statusCode == 200) {
                    retried = false;
                    try {
                        // A token in the reply replaces the stored one for later requests.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("token", response.getString("token"));
                            ed.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        }
                        // Error 3 or 4 marks the list's end: endReached stops onScroll from
                        // paging, and the footer is taken out until reloadList adds it back.
                        if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                            endReached = true;
                            listView.removeFooterView(footerView);
                        }
                        // The refresh spinner is stopped here as well, because when hash_ok is
                        // true parseList never runs to stop it.
                        if (!response.isNull("hash_ok")) {
                            isHashOk = response.getBoolean("hash_ok");
                            if (refreshing) {
                                refreshing = false;
                                firstLoad = false;
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                        AppUtils.handleResponse(activity, response, resumed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If hash_ok is true the list is unchanged, so nothing is parsed and the
                    // adapter keeps its rows. Only a plain page-1 reply is cached. A delete reply
                    // clears the cache so removed entries don't come back from it on the next
                    // open.
                    if (!isHashOk) {
                        parseList(response);
                        if (pageNumber == 1 && control == 0)
                            AppUtils.saveCache(activity, "fragment_my_first_step_me", response.toString());
                        else if (control > 0) AppUtils.clearCache(activity, "fragment_my_first_step_me");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable errorResponse, JSONObject error) {
                requestInFlight = false;
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 is treated as no connection, and only the pending mode is rolled back.
                // For example, a scroll load with pageNumber 3 goes back to 2, so the next scroll
                // asks for page 3 again.
                if (statusCode == 0) {
                    Toast.makeText(activity, "Отсутствует подключение к сети", Toast.LENGTH_SHORT).show();
                    if (refreshing) {
                        refreshing = false;
                        swipeRefresh.setRefreshing(false);
                    } else if (loadingMore) {
                        loadingMore = false;
                        pageNumber--;
                        footerView.setVisibility(View.GONE);
                    } else if (firstLoad) {
                        // With nothing on screen yet, the retry button is shown; its click repeats
                        // the request for pageNumber.
                        apiClient.cancelRequests();
                        firstLoadButton.setVisibility(View.VISIBLE);
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(error));
                    try {
                        int errorCode = 0;
                        if (error != null && !error.isNull("error")) errorCode = error.getInt("error");
                        // Server error 2 on a 401 clears the stored credentials, opens the login
                        // screen and finishes the host activity.
                        if (errorCode == 2) {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.remove("token");
                            ed.remove("user_id");
                            ed.remove("user_email");
                            ed.remove("user_password");
                            ed.apply();
                            startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();
                        } else if (!retried) {
                            // Retry once before reporting the failure
                            requestList(pageNumber, control, selectedId, 1);
                            // The retry is asynchronous, so this flag is already set when its
                            // reply arrives. A later 200 resets the flag.
                            retried = true;
                        } else {
                            // Reset after the second 401 so a later request gets its own retry.
                            retried = false;
                            endFailedRequest();
                            Toast.makeText(activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    endFailedRequest();
                    Toast.makeText(activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onStart() {
                // The progress bar is only for a first load without a refresh, since a refresh
                // shows the swipe spinner instead.
                if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.VISIBLE);
                    firstLoadButton.setVisibility(View.GONE);
                }
                if (loadingMore) footerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                // Hides whatever onStart showed, using the same flags.
                if (firstLoad)
                    if (!refreshing) progressBar.setVisibility(View.GONE);
                if (loadingMore) footerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rolls back a pending refresh or scroll load after a failure. firstLoad is cleared after a
     * failed refresh so that onScroll can page again.
     */
    private void endFailedRequest() {
        if (refreshing) {
            refreshing = false;
            firstLoad = false;
            swipeRefresh.setRefreshing(false);
        }
        if (loadingMore) {
            loadingMore = false;
            pageNumber--;
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only in selection mode. Unchecking every row and redrawing restores the request
     * flippers and the unchecked backgrounds.
     */
    public void clearSelection() {
        if (selectionMode) {
            selectionMode = false;
            listView.clearChoices();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates prefs and apiClient and binds the views. It must run before requestList, which uses
     * all of them.
     */
    public void initViews(View rootView) {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        apiClient = new ApiClient(activity, prefs);
        progressBar = rootView.findViewById(R.id.progressBar);
        contentLayout = rootView.findViewById(R.id.content);
        emptyText = rootView.findViewById(R.id.content_empty);
        firstLoadButton = rootView.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the current page as a plain load.
                requestList(pageNumber, 0, null, 0);
            }
        });
        listView = rootView.findViewById(R.id.list_firststep);
        listView.setDividerHeight(DensityUtils.dpToPx(activity, 6));
        footerView = LayoutInflater.from(activity).inflate(R.layout.progress_view, null);
        footerView.setVisibility(View.GONE);
        // The footer is added once here. Hiding it is done with visibility, while end of list
        // removes it outright.
        listView.addFooterView(footerView);
        // With this false, toAdapterPosition returns list positions unchanged.
        numberedPositions = false;
        adapter = new FirstStepAdapter(activity, 0);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        // In modal multi-choice mode, checking a row starts the action mode that
        // FirstStepSelectionListener handles.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new FirstStepSelectionListener(listView));
        swipeRefresh = rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A second swipe during a refresh does not restart it.
                if (!refreshing) reloadList();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);
    }

    /**
     * Each entry of "list" holds an "author" object with the profile fields, plus anketa_info,
     * ish_cel and otvet. A JSONException stops the loop at the bad entry, but the entries read
     * before it stay in items and are still shown.
     */
    public void parseList(JSONObject response) {
        loadingMore = false;
        try {
            // Kept for the next page-1 request.
            if (!response.isNull("hash")) pageHash = response.getString("hash");
            if (!response.isNull("list")) {
                JSONArray list = (JSONArray) response.get("list");
                items = new ArrayList<>(list.length());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject userList = list.getJSONObject(i);
                    JSONObject profileUser = userList.getJSONObject("author");
                    ProfileItem item = new ProfileItem();
                    item.profileId = profileUser.getInt("profile_id");
                    item.photoUrl = ApiClient.siteUrl() + profileUser.getString("profile_photo");
                    item.age = profileUser.getInt("profile_age");
                    item.username = profileUser.getString("profile_username");
                    item.online = profileUser.getInt("profile_online");
                    item.anketa = userList.getString("anketa_info");
                    item.goal = userList.getString("ish_cel");
                    item.inList = profileUser.getInt("in_list");
                    item.answer = userList.getInt("otvet");
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
        // A refresh reply clears the adapter and resets paging before its rows are added, so page
        // 1 replaces everything. An explicit notify is needed only when no rows follow, because
        // the add branch notifies on its own.
        if (refreshing) {
            refreshing = false;
            pageNumber = 1;
            adapter.clear();
            if (items.size() == 0) adapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
        }
        // The buffer is emptied after use, so a later reply without a "list" adds nothing twice.
        if (items.size() > 0) {
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
            items.clear();
        }
        // On the first reply the content is revealed. If it brought no rows, for example an empty
        // list, the adapter count is 0 and the empty-list text is shown.
        if (firstLoad) {
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;
            if (adapter.getCount() == 0) {
                emptyText.setText("Список «Первых шагов» пуст");
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws rows so getView hides each row's request flipper.
     */
    public void enterSelectionMode() {
        selectionMode = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes the host activity's items while this fragment is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_first_step, container, false);
        // Read from the bundle set by newInstance; the value is 0 if the key is absent.
        sectionNumber = getArguments().getInt("section_number", 0);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPause() {
        clearSelection();
        // Cancelled requests get no callbacks, so requestInFlight would stay true. It is reset
        // here, and requestCancelled marks the request for resending.
        apiClient.cancelRequests();
        if (requestInFlight) {
            requestInFlight = false;
            requestCancelled = true;
        }
        // resumed is passed to AppUtils.handleResponse with each reply.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Resends only when a mode is still pending. A refresh restarts at page 1; otherwise
        // pageNumber is used, which for a scroll load is already the incremented page.
        if (requestCancelled) {
            requestCancelled = false;
            if (refreshing || loadingMore || firstLoad)
                requestList(refreshing ? 1 : pageNumber, 0, null, 0);
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle bundle) {
        initViews(rootView);
        // The cached first page is shown at once. refreshing is set only after parseList, so the
        // cache is not cleared on its own parse, but the network reply does clear it. Because
        // parseList already cleared firstLoad, no progress bar appears, and the cached hash lets
        // the server answer hash_ok.
        JSONObject likesOffline = AppUtils.loadCache(activity, "fragment_my_first_step_me");
        if (likesOffline != null) {
            parseList(likesOffline);
            refreshing = true;
        }
        requestList(pageNumber, 0, null, 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging starts when the last visible row is within 3 of the total. For example, total 20
        // with first 10 and 8 visible gives 18 >= 17, so a load starts. Equal totals mean every
        // row fits on screen, and 0 visible means the list is not laid out yet.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3) if (totalItemCount != visibleItemCount)
            if (visibleItemCount != 0) if (!loadingMore) if (!endReached) if (!firstLoad)
                if (!requestInFlight) {
                    loadingMore = true;
                    requestList(++pageNumber, 0, null, 0);
                }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Resets all paging state and asks for page 1 as a refresh. Clearing pageHash makes the server
     * send the full list rather than hash_ok. The footer is added back if end of list had removed
     * it.
     */
    public void reloadList() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            apiClient.cancelRequests();
            footerView.setVisibility(View.GONE);
            pageNumber--;
        }
        emptyText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        refreshing = true;
        firstLoad = true;
        loadingMore = false;
        if (endReached) listView.addFooterView(footerView);
        endReached = false;
        selectionMode = false;
        pageHash = null;
        items.clear();
        requestList(1, 0, null, 0);
    }

    /**
     * Handles the action mode during multi-select: it shows the checked count and deletes the
     * checked rows when a menu item is clicked.
     */
    public class FirstStepSelectionListener implements AbsListView.MultiChoiceModeListener {

        private AbsListView listView;

        public FirstStepSelectionListener(AbsListView listView) {
            this.listView = listView;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Keeps the subtitle in step with the number of checked rows.
            updateSubtitle(mode, listView.getCheckedItemCount());
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The checked positions array can also hold unchecked positions as false entries, so
            // valueAt is tested and k counts only the true ones. Each position goes through
            // toAdapterPosition before the item is looked up.
            int checkedItemsCount = FirstStepFragment2.this.listView.getCheckedItemCount();
            if (checkedItemsCount > 0) {
                ProfileItem[] deleteItems = new ProfileItem[checkedItemsCount];
                SparseBooleanArray selected = FirstStepFragment2.this.listView.getCheckedItemPositions();
                int k = 0;
                for (int i = 0; i < selected.size(); i++)
                    if (selected.valueAt(i)) {
                        deleteItems[k] = (ProfileItem) FirstStepFragment2.this.listView.getItemAtPosition(FirstStepFragment2.this.adapter.toAdapterPosition(selected.keyAt(i)));
                        k++;
                    }
                FirstStepFragment2.this.adapter.removeItems(deleteItems);
            }
            // Finishing the mode calls onDestroyActionMode, which clears the selection.
            mode.finish();
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.im_photo_send_delete, menu);
            mode.setTitle("Удаление");
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            FirstStepFragment2.this.clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu built in onCreateActionMode never needs updating.
            return false;
        }

        /**
         * A count of 0 sets a null subtitle, which removes it.
         */
        private void updateSubtitle(ActionMode mode, int count) {
            String subtitle = null;
            if (count != 0) subtitle = "Выбрано: " + String.valueOf(count);
            mode.setSubtitle(subtitle);
        }
    }

    /**
     * The resource id passed to super goes unused, because getView inflates its own row layout.
     */
    public class FirstStepAdapter extends ArrayAdapter<ProfileItem> {

        private LayoutInflater inflater;
        private String stringAge = "";

        public FirstStepAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(FirstStepFragment2.this.activity);
        }

        /**
         * Flips the ListView's checked state. In modal mode this also drives
         * onItemCheckedStateChanged.
         */
        private void toggleChecked(int position) {
            FirstStepFragment2.this.listView.setItemChecked(position, !FirstStepFragment2.this.listView.isItemChecked(position));
        }

        /**
         * Adds 1 only when numberedPositions is set, which initViews turns off.
         */
        private int toAdapterPosition(int position) {
            if (FirstStepFragment2.this.numberedPositions) position = position + 1;
            return position;
        }

        /**
         * Rows leave the adapter at once, then one delete request carries their profile ids. On
         * success, that request's reply clears the cached first page.
         */
        public void removeItems(final ProfileItem[] delItems) {
            String[] selectedId = new String[delItems.length];
            for (int i = 0; i < delItems.length; i++) {
                FirstStepFragment2.this.adapter.remove(delItems[i]);
                selectedId[i] = String.valueOf(delItems[i].profileId);
            }
            requestList(0, 2, selectedId, 0);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // Rows are recycled: a new view gets its child lookups cached in a holder stored as
            // its tag, and a reused view gets them back from that tag.
            final ProfileItem item = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_first_step_me, parent, false);
                holder = new ItemViewHolder();
                holder.avatar = convertView.findViewById(R.id.image);
                holder.inListIcon = convertView.findViewById(R.id.image_inlist);
                holder.itemLayout = convertView.findViewById(R.id.first_step_item);
                holder.cardLayout = convertView.findViewById(R.id.first_step_card);
                holder.nameText = convertView.findViewById(R.id.list_profile_name);
                holder.anketaText = convertView.findViewById(R.id.list_profile_anketa);
                holder.goalText = convertView.findViewById(R.id.list_profile_cel);
                holder.positiveButton = convertView.findViewById(R.id.firststep_request_positive);
                holder.negativeButton = convertView.findViewById(R.id.firststep_request_negative);
                holder.requestFlipper = convertView.findViewById(R.id.firststep_request);
                convertView.setTag(holder);
            } else holder = (ItemViewHolder) convertView.getTag();

            // inList values 1, 2 and 3 pick an icon; any other value clears it with resource 0.
            if (item.inList == 1) holder.inListIcon.setImageResource(R.drawable.in_whitelist);
            else if (item.inList == 2) holder.inListIcon.setImageResource(R.drawable.in_blacklist);
            else if (item.inList == 3) holder.inListIcon.setImageResource(R.drawable.in_blocklist);
            else holder.inListIcon.setImageResource(0);

            if (item.online == 1)
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online, 0, 0, 0);
            else holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            holder.anketaText.setText(item.anketa);
            // An empty goal hides the view. Otherwise it is made visible again, because a recycled
            // view may have been hidden.
            if (item.goal.equals("")) holder.goalText.setVisibility(View.GONE);
            else {
                if (holder.goalText.getVisibility() == View.GONE)
                    holder.goalText.setVisibility(View.VISIBLE);
                holder.goalText.setText(item.goal);
            }
            // For example, username "user" with age 25 shows "user, 25"; age 0 adds nothing.
            if (item.age != 0) stringAge = ", " + Integer.toString(item.age);
            else stringAge = "";
            holder.nameText.setText(item.username + stringAge);

            // In selection mode each row's answer buttons are hidden.
            if (selectionMode) holder.requestFlipper.setVisibility(View.GONE);
            else holder.requestFlipper.setVisibility(View.VISIBLE);

            // In selection mode a click toggles the row; otherwise it opens the profile with its
            // id, age and username.
            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectionMode) toggleChecked(position);
                    else {
                        Intent intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("profile_id", item.profileId);
                        intent.putExtra("profile_age", item.age);
                        intent.putExtra("profile_username", item.username);
                        startActivity(intent);
                    }
                }
            });
            holder.cardLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press checks the row and switches every row into selection mode.
                    toggleChecked(position);
                    enterSelectionMode();
                    return false;
                }
            });
            // The background is recomputed on every bind, because a recycled view may carry
            // another row's checked colour.
            if (FirstStepFragment2.this.listView.isItemChecked(position))
                holder.itemLayout.setBackgroundColor(FirstStepFragment2.this.activity.getResources().getColor(R.color.profile_card_background_check));
            else
                holder.itemLayout.setBackgroundColor(FirstStepFragment2.this.activity.getResources().getColor(R.color.profile_card_background));
            // answer is used directly as the index of the flipper's displayed child.
            holder.requestFlipper.setDisplayedChild(item.answer);
            // Loads the photo with a placeholder, the same image on error, and rounded corners of
            // radius 6.
            Glide.with(activity)
                    .load(item.photoUrl)
                    .placeholder(R.drawable.profile_thumb_empty)
                    .error(R.drawable.profile_thumb_empty)
                    .transform(new RoundedCornersTransform(6))
                    .into(holder.avatar);
            return convertView;
        }
    }

    /**
     * Holds one row's views so getView avoids a findViewById lookup on each bind.
     */
    static class ItemViewHolder {
        ImageView avatar;
        ImageView inListIcon;
        LinearLayout itemLayout;
        RelativeLayout cardLayout;
        TextView nameText;
        TextView anketaText;
        TextView goalText;
        Button positiveButton, negativeButton;
        ViewFlipper requestFlipper;
    }
}
