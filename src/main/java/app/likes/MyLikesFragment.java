/*
 * Shows a paged grid of profiles from my_likes.php, with a cached first page, pull-to-refresh and
 * scroll-driven paging. onViewCreated binds the views, renders any cached reply and then asks for
 * page 1. requestLikes posts the request, and LikesResponseHandler feeds replies back into
 * handleResponse, which turns each list entry's author into a UserItem2 for the adapter. The flags
 * firstLoad, refreshing, loadingMore, endReached and requesting are shared with the handler; they
 * decide which indicator shows and whether onScroll may fetch more. reload restarts from page 1
 * with those flags reset.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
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

import ru.obrivik.web.MainActivity;
import ru.obrivik.web.R;

import app.util.AppUtils;
import app.adapter.ProfileAdapter;
import model.UserItem2;
import listener.PermissionCallback;
import api.ApiClient;
import dialog.MessageDialog;

public class MyLikesFragment extends Fragment implements AbsListView.OnScrollListener,PermissionCallback {

    private static boolean restoreState=true;
    View rootView;
    private int sectionNumber;
    private ProfileAdapter adapter;
    ApiClient client;
    /**
     * hash comes from the last reply and is sent with page 1 requests; the handler then checks the
     * reply's hash_ok to keep the grid unchanged.
     */
    private String hash;
    Activity activity;
    SharedPreferences prefs;

    Button firstLoadButton;
    TextView  notifyText;
    TextView  emptyText;
    private LinearLayout content;
    /**
     * navigator is static and set by newInstance, so every instance uses the most recently passed
     * LikesFragment. The message header uses it to switch tabs.
     */
    static LikesFragment navigator;

    View progressFooter,helplessHeader,myMsgHeader;
    ProgressBar progressBar;
    private GridViewWithHeaderAndFooter gridView;

    private RequestParams params;

    int page=1;
    SwipeRefreshLayout refreshLayout;
    List<UserItem2> items = new ArrayList<UserItem2>();
    /**
     * requesting is true from requestLikes until the handler's success or failure callback, which
     * keeps onScroll from stacking page requests.
     */
    boolean loadingMore = false,endReached = false,visible=true,firstLoad=true,refreshing=false,retried = false,requesting;
    MessageDialog errorDialog;
    public String query="";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activity=(Activity) context;
        }
    }

    /**
     * cached is true for a reply read from the cache, and such a reply never updates the
     * activity's counter.
     */
    public void handleResponse(JSONObject response, boolean cached){
        loadingMore = false;
        int likesPhotos=0;
        boolean newLikes=false;
        try {

            if(!response.isNull("hash"))
                hash = response.getString("hash");

            if(!response.isNull("likes_photo"))
                likesPhotos=response.getInt("likes_photo");

            if (!response.isNull("list")) {
                JSONArray array = (JSONArray) response.get("list");

                // items is replaced by a fresh list for each reply. If an entry fails to parse,
                // the entries read before it are still added below.
                items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject luser=array.getJSONObject(i);
                    JSONObject user=luser.getJSONObject("author");

                    UserItem2 item = new UserItem2();
                    item.profileId = user.getInt("profile_id");
                    item.photoUrl = ApiClient.siteUrl()+user.getString("profile_photo");
                    item.age = user.getInt("profile_age");
                    item.username = user.getString("profile_username");
                    item.online = user.getInt("profile_online");
                    item.inList = user.getInt("in_list");
                    items.add(item);

                    // An in_list of 4 on any entry marks new likes for the counter update below.
                    if (user.getInt("in_list")==4)
                        newLikes=true;
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // A refresh reply replaces the grid instead of appending to it: the adapter is cleared and
        // paging restarts at 1. An empty reply needs an explicit notify because addItems won't
        // run.
        if(refreshing) {
            refreshing = false; page = 1;
            adapter.clear();
            if(items.size()==0)
                adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
        // The buffer is emptied after it is handed over, so the next reply starts from nothing.
        if(items.size()>0) { adapter.addItems(items); items.clear(); }

        // The header, content and empty message are set up once per first load or refresh, since
        // both of those set firstLoad.
        if (firstLoad){
            updateHeader(likesPhotos);
            if (newLikes && !cached) ((MainActivity) activity).updateCounter(activity,2,likesPhotos);

            content.setVisibility(View.VISIBLE);
            firstLoad=false;
            if (adapter.getCount()==0){
                emptyText.setText("Данный раздел пока пуст");
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    public static MyLikesFragment newInstance(int sectionNumber,LikesFragment navigationData,boolean restoreSt) {
        MyLikesFragment fragment = new MyLikesFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        navigator=navigationData;
        restoreState=restoreSt;
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_white, container, false);
        sectionNumber = getArguments().getInt("section_number",0);
        return rootView;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
        JSONObject jsonObject=AppUtils.loadCache(activity,"fragment_"+"my_likes");
        // After the cached reply is shown, refreshing and firstLoad are set again. The network
        // reply then clears and replaces the cached grid and reruns the header setup, and with
        // refreshing set, onStart keeps the full-screen spinner off over the cached grid.
        if (jsonObject!=null){
            handleResponse(jsonObject,true);
            refreshing = true;
            firstLoad = true;
        }
        requestLikes(page,0,null,0);
    }

    @Override
    public void onResume(){
        super.onResume();
        visible=true;
    }
    @Override
    public void onPause(){
        // visible gates the error and hint dialogs, so none open while the fragment is paused.
        adapter.endSelection();
        visible=false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, int[] grantResults,String[] permissions) {
        // The adapter reports here through PermissionCallback. requestCode becomes requestLikes'
        // delete selector and permissions becomes the list sent as info_delete, with page 0.
        requestLikes(0,requestCode,permissions,0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last visible item is within 3 of the end. For example, with 30 items, the
        // first visible at 20 and 7 visible, 27 >= 27 asks for the next page. The other guards
        // stop a duplicate or needless request.
        if ((firstVisibleItem + visibleItemCount >= totalItemCount - 3) &&
                (visibleItemCount != 0) && (!loadingMore) && (!endReached) && (!firstLoad) && (!requesting)) {
                page=page+1;
                loadingMore = true;
                requestLikes(page,0,null,0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    public void reload() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            client.cancelRequests();
            progressFooter.setVisibility(View.GONE);
            page--;
        }
        emptyText.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        refreshing = true;
        firstLoad = true;
        loadingMore = false;
        endReached = false;
        // Clearing hash makes page 1 go out without one, so the reply is handled as a full list
        // rather than matched against a hash.
        hash=null;
        adapter.endSelection();
        items.clear();
        requestLikes(1,0,null,0);
    }
    /**
     * pg selects the page. A delete of 1 turns the call into a delete of tms instead of a page
     * fetch. auth goes to ApiClient unchanged, and LikesResponseHandler passes 1 there for its
     * single retry after a 401. The same values go to the handler so it can repeat the request.
     */
    public void requestLikes(int pg,int delete,String[] tms,int auth) {
        requesting=true;
        params = new RequestParams();
        if (delete==1){
            params.put("take","delete");
            params.put("info_delete",tms);
        }else {
            params.put("p", pg);

        }
        // The search text goes with every request; only an empty query lets page 1 be cached.
        params.put("s",query);
        // Only page 1 carries the hash, and only when a non-empty one is known.
        if (pg==1) {
            if (hash!=null && !hash.equals(""))
                params.put("hash", hash);
        }

        client.request(auth,"my_likes.php",params, new LikesResponseHandler(this, delete, pg, tms));
    }

    public void bindViews(View view){

        prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
        // prefs and client are set here, before the first requestLikes in onViewCreated uses them.
        client= new ApiClient(activity,prefs);


        progressBar = view.findViewById(R.id.progressBar);
        content=view.findViewById(R.id.content);
        emptyText=view.findViewById(R.id.content_empty);

        firstLoadButton=view.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button repeats the current page.
                requestLikes(page,0,null,0);
            }
        });

        gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.list_profile_thumb);

        LayoutInflater inflater = LayoutInflater.from(activity);

        progressFooter = inflater.inflate(R.layout.progress_view, null);
        progressFooter.setVisibility(View.GONE);
        gridView.addFooterView(progressFooter);
        // The column width comes from MainActivity, so the fragment must be attached to it;
        // handleResponse makes the same cast.
        gridView.setColumnWidth(((MainActivity) activity).columnWidth);

        // The hint header shows only while helpless is 0. Confirming the dialog stores 1 and
        // removes the header, so it stays hidden on later views.
        if (prefs.getInt("helpless",0)==0){
            helplessHeader = inflater.inflate(R.layout.header_helpless, null);
            ((TextView) helplessHeader.findViewById(R.id.header_firststep_info)).setText("Все эти люди сообщили, что Вы им нравитесь, поэтому можете смело написать им сами!");
            helplessHeader.setOnClickListener(new View.OnClickListener() {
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
                                        SharedPreferences.Editor editor=prefs.edit();
                                        editor.putInt("helpless",1);
                                        editor.apply();

                                        gridView.removeHeaderView(helplessHeader);
                                    }
                                }).show();
                }
            });
            gridView.addHeaderView(helplessHeader, null, false);
        }

        myMsgHeader = inflater.inflate(R.layout.header_my_msg, null);
        notifyText=(TextView) myMsgHeader.findViewById(R.id.header_firststep_text);
        myMsgHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the unseen-ratings header switches the parent LikesFragment to tab 2.
                navigator.selectTab(2);
            }
        });
        gridView.addHeaderView(myMsgHeader);

        adapter = new ProfileAdapter(activity,0,gridView);
        // With the fragment as listener, the adapter's callbacks reach onRequestPermissionsResult.
        adapter.setListener(this);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running refresh is ignored.
                if (!refreshing) reload();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
    }

    public void updateHeader(int nol){
        // The header shows only when the count is above zero. AppUtils.plural chooses one of three
        // phrasings from the count.
        myMsgHeader.setVisibility(nol==0 ? View.GONE : View.VISIBLE);
        String s=String.valueOf(nol);
        notifyText.setText(Html.fromHtml("У Вас есть <b>непросмотренные оценки</b>, "+ AppUtils.plural(nol,"понравилась "+s+" фотография","понравилось "+s+" фотографии","понравилось "+s+" фотографий")+" из Вашего альбома. <font color=\"#009FD1\">Нажмите здесь</font>."));
    }
}
