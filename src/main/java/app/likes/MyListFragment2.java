/*
 * Shows a paged grid of profiles from my_list.php with type 2, and lets the adapter delete entries
 * through the same endpoint. onViewCreated binds the views and asks for page 1. Each reply goes to
 * a MyListResponseHandler, which on status 200 calls parseList to add the profiles to the adapter.
 * Scrolling near the end asks for the next page, and a swipe calls refreshList to restart from
 * page 1. The flags loadingMore, refreshing, firstPage, endReached and tokenRetried are shared
 * with the handler, which reads and resets them to choose which progress view or error to show.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ProfileAdapter;
import api.ApiClient;
import listener.PermissionCallback;
import dialog.MessageDialog;
import model.UserItem2;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.R;
import app.util.AppUtils;

/**
 * Acts as the grid's scroll listener and as the adapter's PermissionCallback, which is how delete
 * requests reach fetchPage.
 */
public class MyListFragment2 extends Fragment implements AbsListView.OnScrollListener, PermissionCallback {

    private static final String ARG_SECTION_NUMBER = "section_number";
	private int sectionNumber;
    SharedPreferences prefs;
    View rootView;
    ProgressBar progressBar;
    Button firstLoadButton;
    Activity activity;
    private LinearLayout contentLayout;
    TextView emptyText;
    private RequestParams requestParams;
    private GridViewWithHeaderAndFooter gridView;
    private int page = 1;
	List<UserItem2> items = new ArrayList<>();
    boolean loadingMore = false;
    boolean endReached = false;
    boolean showHints = true;
    /**
     * True until the first reply is parsed. While it is true, onScroll loads nothing more and the
     * handler uses the central progress bar. refreshList sets it again so the empty check runs
     * after a refresh.
     */
    boolean firstPage = true;
    private ProfileAdapter adapter = null;
    SwipeRefreshLayout swipeRefresh;
    boolean refreshing = false;
    boolean tokenRetried = false;
    MessageDialog errorDialog;
    ApiClient apiClient;
    View helplessView;
    View progressFooter;

    /**
     * onCreateView reads the section number from these arguments, so the fragment must be created
     * here, or getArguments returns null there.
     */
    public static MyListFragment2 newInstance(int sectionNumber) {
        MyListFragment2 fragment = new MyListFragment2();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            this.activity=(Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_white, container, false);
        Bundle args = this.getArguments();
        sectionNumber = args.getInt(ARG_SECTION_NUMBER, 0);

        return rootView;
    }

    @Override
    public void onPause() {
        // Setting showHints to false keeps the hint dialog and the handler's no-network dialog
        // from opening while paused.
        adapter.endSelection();
        showHints = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        showHints = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // bindViews must run first because it creates prefs and apiClient, which fetchPage uses.
        bindViews(view);
        //Получить данные с сервера
        fetchPage(page, 0, null, 0);
    }

    // Called by the adapter; action 1 deletes the given entries
    @Override
    public void onRequestPermissionsResult(int requestCode, int[] grantResults, String[] permissions){
        // The request code becomes the action and the permission strings become the entries. The
        // page value 0 is never sent for action 1, because fetchPage then puts the delete fields
        // instead of p.
        fetchPage(0, requestCode, permissions,0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads more when the last visible cell is within three of the end. For example, with 20
        // cells and cells 12 to 16 visible, 12 + 5 = 17 meets 20 - 3, so page goes from 1 to 2.
        // This does nothing while no cell is visible, and nothing before the first reply is
        // parsed.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && visibleItemCount !=0 && !loadingMore && !endReached && !firstPage) {
            // Set before the request so further scroll events don't ask for the same page again.
            // The handler's onStart shows the footer because of it.
            loadingMore = true;
            page++;
            fetchPage(page, 0, null, 0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    public void refreshList() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            apiClient.cancelRequests();
            progressFooter.setVisibility(View.GONE);
            page--;
        }
        emptyText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        refreshing = true;
        firstPage = true;
        loadingMore = false;
        endReached = false;
        // The adapter itself is cleared only when the refresh reply arrives, so the old grid stays
        // visible until then.
        adapter.endSelection();
        items.clear();
        fetchPage(1, 0, null, 0);
    }

    /**
     * Each call gets its own handler holding page, action and info, so a 401 retry can resend
     * exactly this request with forceCache 1. Action 1 sends the delete fields, and any other
     * action asks for page p.
     */
    public void fetchPage(int page, int action, String[] info, int forceCache) {
        requestParams = new RequestParams();
        requestParams.put("type", 2);
        if(action == 1) {
            requestParams.put("take", "delete");
            requestParams.put("info_delete", info);
        }else{
            requestParams.put("p", page);
        }
        apiClient.request(forceCache, "my_list.php", requestParams, new MyListResponseHandler(this, page, action, info));
    }

    public void bindViews(View rootView){
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        apiClient = new ApiClient(activity, prefs);
        progressBar = rootView.findViewById(R.id.progressBar);
        contentLayout = rootView.findViewById(R.id.content);
        emptyText = rootView.findViewById(R.id.content_empty);
        firstLoadButton = rootView.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Получить данные с сервера
                fetchPage(page, 0, null, 0);
            }
        });
        gridView = rootView.findViewById(R.id.list_profile_thumb);
        //footer
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Added once and hidden; the handler shows it in onStart while loadingMore is true.
        progressFooter = layoutInflater.inflate(R.layout.progress_view, null);
        progressFooter.setVisibility(View.GONE);
        gridView.addFooterView(progressFooter);

        // The host activity must be a MainActivity, since its columnWidth is read through a cast.
        gridView.setColumnWidth(((MainActivity)activity).columnWidth);
        //header
        if(prefs.getInt("helpless", 0) == 0){
            helplessView = layoutInflater.inflate(R.layout.header_helpless, null);
            TextView headerInfo = helplessView.findViewById(R.id.header_firststep_info);
            headerInfo.setText("Люди из черного списка не могут просматривать Ваш профиль и контактировать с Вами.");
            helplessView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(showHints) {
                        MessageDialog.DialogBuilder prefHelp = new MessageDialog.DialogBuilder(activity);
                        prefHelp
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
                                        SharedPreferences.Editor prefsEditor = prefs.edit();
                                        prefsEditor.putInt("helpless", 1);
                                        prefsEditor.apply();
                                        gridView.removeHeaderView(helplessView);
                                    }
                                })
                                .show();
                    }
                }
            });
            // Passing false makes the header unselectable as a grid item, while its own click
            // listener still opens the dialog.
            gridView.addHeaderView(helplessView, null, false);
        }
        adapter = new ProfileAdapter(activity, 0, gridView);
        // Lets the adapter's delete requests arrive in onRequestPermissionsResult.
        adapter.setListener(this);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);
        //refresh layout
        swipeRefresh = rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                // A swipe during a running refresh is ignored, so only one refresh request is sent
                // at a time.
                if(!refreshing){ refreshList(); }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);
    }

    public void parseList(JSONObject response){
        // Cleared first so the next scroll near the end can ask for another page. parseList runs
        // for every status-200 reply, delete replies included.
        loadingMore = false;
        try {
            if (!response.isNull("list")) {
                JSONArray jsonArray = (JSONArray) response.get("list");
                // A fresh list sized for this reply. If a JSONException stops the loop, the
                // profiles parsed before it are still added below.
                items = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject authorObject = jsonArray.getJSONObject(i).getJSONObject("author");
                    UserItem2 user = new UserItem2();
                    user.profileId = authorObject.getInt("profile_id");
                    user.photoUrl = ApiClient.siteUrl() + authorObject.getString("profile_photo");
                    user.age = authorObject.getInt("profile_age");
                    user.username = authorObject.getString("profile_username");
                    user.online = authorObject.getInt("profile_online");
                    user.inList = authorObject.getInt("in_list");

                    items.add(user);
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // The grid is replaced only now, and page returns to 1 because the refresh asked for page
        // 1.
        if(refreshing){
            refreshing = false;
            page = 1;
            adapter.clear();
            // With no profiles in the reply, addItems below is skipped, so the grid is told here
            // that it changed and shows empty.
            if(items.size() == 0) adapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
        }
        if(items.size() > 0){
            adapter.addItems(items);
            items.clear();
        }
        // Only the first reply after creation or a refresh makes the content visible and checks
        // for an empty list.
        if(firstPage){
            contentLayout.setVisibility(View.VISIBLE);
            firstPage=false;
            if (adapter.getCount() == 0){
                emptyText.setText("Вы еще не заносили в черный список");
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }
}
