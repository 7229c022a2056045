/*
 * Shows a paged list of likes on the user's photos, loaded from my_likes_photo.php through
 * ApiClient, with pull-to-refresh, endless scrolling and a cached first page. onViewCreated builds
 * the views, shows any cached reply, then requests page 1. onScroll asks for the next page near
 * the list's end, and refresh starts again from page 1. Each request carries a
 * LikesResponseHandler that toggles the progress bar, footer and retry button, passes successful
 * replies to parseLikes and rolls back state on failure. The flags loadingMore, refreshing,
 * firstLoad, endReached and requestRunning tell these callbacks which kind of load is in progress.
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

import app.adapter.PhotoLikeAdapter;
import api.ApiClient;
import dialog.MessageDialog;
import listener.PermissionCallback;
import model.LikeItem;
import model.UserItem2;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.R;
import app.util.AppUtils;
import app.util.DensityUtils;

public class PhotoLikesFragment extends Fragment implements AbsListView.OnScrollListener, PermissionCallback {
    /**
     * Value taken from the last parsed reply and sent back only with page-1 requests; refresh
     * clears it.
     */
    private String hash;

    ListView listView;
    ProgressBar progressBar;
    TextView emptyText;
    Button retryButton;
    MessageDialog errorDialog;
    /**
     * Last page asked for: onScroll raises it before requesting, and a failed load-more lowers it
     * again, so it tracks the last page actually loaded.
     */
    int page = 1;
    /**
     * Scratch buffer: parseLikes fills it, hands it to the adapter and empties it.
     */
    List<LikeItem> items = new ArrayList<LikeItem>();
    boolean loadingMore = false;
    boolean endReached = false;
    /**
     * False between onDestroyView and onResume; gates the no-network dialog and is passed to
     * AppUtils.handleResponse.
     */
    boolean resumed = true;
    /**
     * True until a reply is parsed; while set, onScroll does not page and onStart shows the
     * centered progress bar instead of the footer.
     */
    boolean firstLoad = true;
    private PhotoLikeAdapter adapter = null;
    View rootView;
    boolean refreshing = false;
    SwipeRefreshLayout swipeRefresh;
    View footerView;
    private RequestParams rp;
    Activity activity;
    private int mSectionNumber;
    private LinearLayout contentLayout;
    ApiClient client;
    SharedPreferences prefs;
    /**
     * Allows one repeat of a request with token argument 1 after a 401 that is not error 2;
     * cleared on any 200 reply and after the second failure.
     */
    boolean tokenRetried = false;
    /**
     * Set by loadPage and cleared in onSuccess and onFailure; blocks onScroll from starting a
     * second request.
     */
    boolean requestRunning = false;

    // Returns a new instance of this fragment for the given section number.
    public static PhotoLikesFragment newInstance(int sectionNumber) {
        // The section number is read back in onCreateView, which needs these arguments to be set.
        PhotoLikesFragment fragment = new PhotoLikesFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoLikesFragment(){

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; most of the fragment reaches views, prefs and toasts
        // through this field.
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    /**
     * Builds a LikeItem with a nested UserItem2 for each entry in "list", prefixing both photo
     * paths with ApiClient.siteUrl(). If a field is missing, the JSONException stops the loop, but
     * entries parsed before it are still added to the adapter.
     */
    public void parseLikes(JSONObject response) {
        loadingMore = false;
        boolean bElements = false;
        try {
            if (!response.isNull("hash")) {
                hash = response.getString("hash");
            }
            if (!response.isNull("list")) {
                JSONArray _items    = (JSONArray) response.get("list");
                items = new ArrayList<>(_items.length());
                for (int i = 0 ; i < _items.length() ; i++) {
                    JSONObject o = _items.getJSONObject(i);
                    JSONObject _author = o.getJSONObject("author");
                    LikeItem lItem = new LikeItem();
                    UserItem2 uItem = new UserItem2();
                    uItem.profileId = _author.getInt("profile_id");
                    uItem.photoUrl = ApiClient.siteUrl() + _author.getString("profile_photo");
                    uItem.age = _author.getInt("profile_age");
                    uItem.username = _author.getString("profile_username");
                    uItem.online = _author.getInt("profile_online");
                    uItem.inList = _author.getInt("in_list");
                    // An in_list of 4 on any author sets bElements, which is acted on only during
                    // the first load.
                    if (_author.getInt("in_list") == 4)
                        bElements = true;
                    lItem.id = o.getInt("medialike_id");
                    lItem.mediaId = o.getInt("medialike_media_id");
                    lItem.date = o.getString("medialike_date");
                    lItem.comment = o.getString("medialike_emo");
                    lItem.photoUrl = ApiClient.siteUrl() + o.getString("media_link");
                    lItem.user = uItem;

                    items.add(lItem);
                }

            }
        }catch(JSONException e){
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // During a refresh the adapter is emptied before adding, so the new first page replaces
        // the old rows instead of being appended; with no new rows, notifyDataSetChanged redraws
        // the emptied list.
        if (refreshing) {
            refreshing = false;
            page = 1;
            adapter.clear();
            if (items.size() == 0) {
                adapter.notifyDataSetChanged();
            }
            swipeRefresh.setRefreshing(false);
        }
        if (items.size() > 0) {
            adapter.addItems(items);
            items.clear();
        }
        // On the first parsed reply the content is revealed, and the empty text is shown if the
        // adapter still holds no rows.
        if (firstLoad) {
            if (bElements)
                ((MainActivity) activity).updateCounter(activity, 2, 0);
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;
            if (adapter.getCount() == 0) {	// empty list
                emptyText.setText("Данный раздел пока пуст");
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
        mSectionNumber = getArguments().getInt("section_number", 0);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pending requests are cancelled and resumed cleared, so a late network failure shows no
        // dialog over a destroyed view.
        adapter.endSelection();
        client.cancelRequests();
        resumed = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
        // The cached reply fills the list at once and clears firstLoad. Setting refreshing
        // afterwards makes the page-1 network reply replace the cached rows, and since onStart
        // checks firstLoad, no centered progress bar appears over them.
        JSONObject js = AppUtils.loadCache(activity,"fragment_my_likes_photo");
        if (js != null) {
            parseLikes(js);
            refreshing = true;
        }
        loadPage(page,0,null,0);
    }

    @Override
    public void onRequestPermissionsResult(int id, int[] indexes, String[] hashes) {
        // Used as the adapter's listener callback: the id becomes the action, so only an id of 1
        // sends a delete request with the given hashes; page 0 means no hash is attached.
        loadPage(0,id,hashes,0);
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Fires when the last visible row is within 3 of the total, e.g. first 10 + visible 10 =
        // 20 ≥ 23 − 3. The second test skips lists that fit on one screen, and the flags stop
        // paging during a first load, a running request or after the end.
        if ( (firstVisibleItem + visibleItemCount >= totalItemCount - 3) &&
                (totalItemCount != visibleItemCount) &&
                (visibleItemCount != 0) &&
                (!loadingMore) &&
                (!endReached) &&
                (!firstLoad) &&
                (!requestRunning) ) {
            loadingMore = true;
            page++;
            loadPage(page,0,null,0);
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
            client.cancelRequests();
            footerView.setVisibility(View.GONE);
            page--;
        }
        // The flags are reset so the reply is handled as a fresh first load: parseLikes clears the
        // adapter, reveals the content and shows the empty text if needed.
        emptyText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        refreshing = true;
        firstLoad = true;
        endReached = false;
        loadingMore = false;
        adapter.endSelection();
        hash = null;
        items.clear();
        loadPage(1,0,null,0);
    }


    /**
     * Action 1 sends take=delete with the hashes in place of a page number; any other action sends
     * p. The handler keeps the page, action and hashes so a 401 retry or the dialog's retry can
     * repeat the same request.
     */
    public void loadPage(int pPage, int pAction, String[] mHash, int token) {
        requestRunning = true;
        rp = new RequestParams();
        if (pAction == 1) {
            rp.put("take", "delete");
            rp.put("info_delete",mHash);
        } else {
            rp.put("p", pPage);
        }
        if (pPage == 1 && hash != null && !hash.equals("")) {
            rp.put("hash", hash);
        }

        client.request(token, "my_likes_photo.php", rp, new LikesResponseHandler(this,pPage,pAction,mHash));
    }

    public void initViews(View v) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        client = new ApiClient(activity, prefs);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) v.findViewById(R.id.content);
        emptyText 	= (TextView)v.findViewById(R.id.content_empty);
        retryButton = (Button) v.findViewById(R.id.btn_first_load);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries whichever page was last asked for, normally page 1 after a failed first
                // load.
                loadPage(page, 0,null,0);
            }
        });

        listView = (ListView)v.findViewById(R.id.list_search);
        listView.setDividerHeight(DensityUtils.dpToPx(activity, 6));

        // Progress footer, shown by onStart only while a next page is loading.
        footerView = LayoutInflater.from(activity).inflate(R.layout.progress_view, null);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);

        adapter = new PhotoLikeAdapter(activity, 0, listView);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a refresh already running is ignored.
                if (!refreshing) {
                    refresh();
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);

    }

    /**
     * Holds the arguments of one request so failures can repeat it; it reads and updates the
     * fragment's shared flags.
     */
    class LikesResponseHandler extends JsonHttpResponseHandler {
        final PhotoLikesFragment fragment;
        final int page;
        final int action;
        final String[] info;
        LikesResponseHandler(PhotoLikesFragment likesFragment, int page, int action, String[] mHash) {
            this.fragment = likesFragment;
            this.page = page;
            this.action = action;
            this.info = mHash;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            requestRunning = false;
            AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
            // Status 0 means the request got no reply. The branches undo whichever load was
            // running: a refresh stops its spinner, a load-more undoes page++ and hides the
            // footer, a first load shows the retry button, and otherwise a retry dialog opens if
            // the fragment is resumed.
            if (statusCode == 0) {
                Toast toast = Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG);
                toast.show();
                if (fragment.refreshing) {
                    fragment.refreshing = false;
                    fragment.swipeRefresh.setRefreshing(false);
                } else if (fragment.loadingMore) {
                    fragment.loadingMore = false;
                    // For example, page 3 fails after page 2 loaded: page returns to 2, so the
                    // next scroll asks for 3 again.
                    fragment.page--;
                    fragment.footerView.setVisibility(View.GONE);
                } else if(fragment.firstLoad) {
                    fragment.client.cancelRequests();
                    retryButton.setVisibility(View.VISIBLE);
                }else {
                    if (fragment.resumed) {
                        fragment.errorDialog = new MessageDialog.DialogBuilder(fragment.activity).title("Отсутствует сеть")
                                .content("Проверьте наличие доступа в интернет")
                                .positiveText("Повторить")
                                .negativeText("Закрыть")
                                .cancelable(true)
                                .callback(new RetryCallback(this)).show();
                    }
                }
            } else if (statusCode == 401) {
                AppUtils.log("onFailure: ", String.valueOf(errorResponse));
                try {
                    int err = 0;
                    // Error 2 removes the saved credentials and opens LoginActivity; any other 401
                    // repeats the request once with token argument 1, and a second failure shows a
                    // toast instead.
                    if (errorResponse != null && !errorResponse.isNull("error"))
                        err = errorResponse.getInt("error");
                    if (err == 2) { // invalid token
                        SharedPreferences.Editor editor = fragment.prefs.edit();
                        editor.remove("token");
                        editor.remove("user_id");
                        editor.remove("user_email");
                        editor.remove("user_password");
                        editor.apply();
                        Intent intent = new Intent(fragment.activity, LoginActivity.class);
                        fragment.startActivity( intent );
                        fragment.activity.finish();
                    } else {
                        if (!fragment.tokenRetried) {
                            loadPage(page,action, info,1);
                            fragment.tokenRetried = true;
                        } else {
                            fragment.tokenRetried = false;
                            Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other status code rolls back a refresh or load-more the same way and shows
                // the code in a toast.
                if (fragment.refreshing) {
                    fragment.refreshing = false;
                    fragment.swipeRefresh.setRefreshing(false);
                } else if (fragment.loadingMore) {
                    fragment.loadingMore = false;
                    fragment.page--;
                    fragment.footerView.setVisibility(View.GONE);
                }
                Toast toast = Toast.makeText(fragment.activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        public void onFinish() {
            // Mirrors onStart: the centered progress bar belongs to a first load that is not a
            // refresh.
            if (fragment.firstLoad && !fragment.refreshing) {
                fragment.progressBar.setVisibility(View.GONE);
            }
            if (fragment.loadingMore) {
                fragment.footerView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onStart() {
            // A first load shows the centered progress bar and hides the retry button; a next-page
            // load shows the footer.
            if (fragment.firstLoad && !fragment.refreshing) {
                fragment.progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
            }
            if (fragment.loadingMore) {
                fragment.footerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            fragment.requestRunning = false;
            AppUtils.log("answer json", response.toString());
            boolean hashOk = false;
            if (statusCode == 200) {
                fragment.tokenRetried = false;
                try {
                    // A token in the reply replaces the saved one.
                    if (!response.isNull("token")) {
                        SharedPreferences.Editor editor = fragment.prefs.edit();
                        editor.putString("token",response.getString("token"));
                        editor.apply();
                        fragment.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                    }
                    // Error 3 or 4 marks the end of the list: onScroll stops paging and the footer
                    // is removed from the list.
                    if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                        fragment.endReached = true;
                        fragment.listView.removeFooterView(fragment.footerView);
                    }

                    // A present hash_ok ends the refresh state. When it is true, parseLikes is
                    // skipped and the rows already shown stay, e.g. cached rows shown at startup
                    // are kept.
                    if (!response.isNull("hash_ok")) {
                        hashOk = response.getBoolean("hash_ok");
                        if (fragment.refreshing) {
                            fragment.refreshing = false;
                            fragment.firstLoad = false;
                            fragment.swipeRefresh.setRefreshing(false);
                        }
                    }
                    AppUtils.handleResponse(fragment.activity, response, fragment.resumed);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!hashOk) {
                    fragment.parseLikes(response);
                    // Only a page-1 reply is saved; onViewCreated reads it back under the same
                    // key.
                    if (fragment.page == 1) {	// saving first loaded list
                        AppUtils.saveCache(fragment.activity,"fragment_my_likes_photo",response.toString());
                    }
                }
            }
        }

        /**
         * The positive button repeats the failed request with token argument 0; the negative
         * button only closes the dialog.
         */
        class RetryCallback extends MessageDialog.DialogCallback {
            final LikesResponseHandler handler;
            RetryCallback(LikesResponseHandler handler) {

                this.handler = handler;
            }
            @Override
            public void onNegative(MessageDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MessageDialog dialog) {
                fragment.loadPage(handler.page, handler.action, handler.info, 0);
            }
        }
    }
}
