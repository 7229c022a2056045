/*
 * Shows the signed-in user's message dialogs as a paged list, loaded from "im_load.php" and kept
 * up to date by pull-to-refresh, paging on scroll and a cached first page. onViewCreated runs
 * bindViews, which builds the client, views and listeners; it then parses any cached reply and
 * requests the first page through loadMessages. Each successful reply goes to parseResponse, which
 * turns "pms" into DialogItems for the adapter and sets up the optional header rows once per list
 * load. The flags refreshing, firstLoad, loadingMore, requesting and endReached are shared by the
 * callbacks and decide whether a reply replaces or extends the list. Long-press actions and
 * results from other screens go back through loadMessages, removeDialog or reload.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import app.util.AppUtils;
import app.util.GenderHelper;
import app.adapter.DialogListAdapter;
import model.DialogItem;
import image.RoundedCornersTransform;
import listener.DialogActionListener;
import app.likes.SectionCallback;
import listener.ReloadListener;
import api.ApiClient;
import ru.obrivik.web.FilterMsgActivity;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.MessengerActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.VernostActivity;
import dialog.MessageDialog;

/**
 * The adapter gets this fragment as its DialogActionListener; onReload and onCounterUpdated let
 * outside code ask for a full reload or a new first-step count.
 */
public class MyMsgFragment extends Fragment implements AbsListView.OnScrollListener, DialogActionListener, ReloadListener, SectionCallback {
    
    /**
     * Sent as the "s" parameter on every request; page 1 is written to the cache only while this
     * is empty.
     */
    public String session = "";
    
    /**
     * Static, so every instance shares the parent that the latest newInstance call stored; the
     * first-step header uses it to switch tabs.
     */
    static MessagesFragment listener;
    
    private Activity activity;
    private SharedPreferences preferences;
    private ApiClient requestClient;
    private RequestParams requestParams;
    /**
     * Progress dialog that onStart creates for actions 1 to 3; onFinish dismisses it and sets it
     * back to null.
     */
    MessageDialog loadingDialog;
    /**
     * Kept so onCreateOptionsMenu can detach the old item's click listener before it builds the
     * menu again.
     */
    private MenuItem to_filterpm = null;
    
    /**
     * Read from preferences in bindViews and compared with "dialog_last_author" to choose row type
     * 0 or 1.
     */
    private int userId;
    /**
     * Taken from the last parsed reply and sent back only with page-1 requests, so the server can
     * answer "hash_ok" instead of the full list; reload sets it to null, so the refresh request
     * goes out without one.
     */
    private String hash;
    /**
     * onScroll increments it before each next-page request; a network failure or onPause during
     * paging decrements it again, so the next scroll asks for the same page.
     */
    private int page = 1;
    
    TextView emptyText, filterText, firstStepText;
    Button firstLoadButton;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar, footerProgressBar;
    private LinearLayout contentLayout;
    private View footerProgress, filterHeader, firstStepHeader, powerHeader;
        
    /**
     * Buffer for the dialogs of one reply: parseResponse fills it, hands it to the adapter and
     * empties it.
     */
    List<DialogItem> items = new ArrayList<>();
    /**
     * Footer page built for a "vernost_on" or "answer_on" reply; reload detaches it.
     */
    LinearLayout pageLayout;
    /**
     * Written by saveScrollPosition as an adapter position plus the pixel top of the first visible
     * row, and read back by restoreScrollPosition.
     */
    private int savedPosition, savedOffset;
    /**
     * Set by onScroll when it asks for a further page; onStart and onFinish use it to show and
     * hide the footer spinner.
     */
    private boolean loadingMore = false;
    /**
     * Set when a reply carries error 3 or 4; it stops onScroll from asking for more pages until
     * reload resets it.
     */
    private boolean endReached = false;
    private DialogListAdapter adapter = null;
    /**
     * While true, parseResponse clears the adapter before it adds the new rows, so a reply
     * replaces the list instead of extending it.
     */
    private boolean refreshing = false;
    /**
     * Together with answerShown, makes each special footer page build only once per list load;
     * reload resets both.
     */
    private boolean vernostShown = false;
    /**
     * False between onPause and onResume; dialogs are only shown while it is true.
     */
    private boolean resumed = true;
    /**
     * True until a reply has been parsed; it enables the header setup in parseResponse, the
     * central progress bar and the retry button, and it blocks onScroll.
     */
    private boolean firstLoad = true;
    private boolean answerShown = false;
    /**
     * Each optional header adds 1 to this or powerHeaderOffset; with the always-present filter
     * header, a list position maps to adapter index position - 1 - firstStepOffset -
     * powerHeaderOffset.
     */
    private int firstStepOffset = 0;
    private int powerHeaderOffset = 0;
    /**
     * Dialog partner picked by long-press; loadMessages sends it for actions 1 to 4, and
     * parseResponse removes its row after an archive or full delete.
     */
    private int selectedUserId = 0;
    /**
     * Allows one repeat with retrying = 1 after a 401 whose error is not 2; a successful reply
     * clears it.
     */
    private boolean retryingAuth = false;
    /**
     * Set when the power header opens settings, so onResume sets firstLoad again and restores the
     * toolbar title.
     */
    private boolean openedSettings = false;
    /**
     * True while a request is in flight. onSuccess, onFailure and onPause clear it, never onFinish, so
     * it blocks onScroll from starting overlapping loads.
     */
    private boolean requesting = false;
    /**
     * Filled from "first_step"; parseResponse sets it back to 0 for each reply, so a reply without
     * the field hides the first-step header on a first load.
     */
    private int firstStepCount = 0;
    
    /**
     * Stores the section number in the arguments; the parent goes into the static listener and is
     * not part of the arguments.
     */
    public static MyMsgFragment newInstance(int sectionNumber, MessagesFragment parentListener) {
        MyMsgFragment fragment = new MyMsgFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        listener = parentListener;
        return fragment;
    }
    
    /**
     * Detaches the listener from the previous menu item so an old item no longer opens the filter
     * screen.
     */
    private void clearFilterItemListener() {
        
        if (to_filterpm != null) {
            to_filterpm.setOnMenuItemClickListener(null);
        }
        
        to_filterpm = null;
        
    }
    
    /**
     * Asks for confirmation before action 4; nothing is shown while the fragment is paused.
     */
    private void confirmFullDelete() {
        
        if (resumed) {
            
            new MessageDialog.DialogBuilder(activity)
                    .title("Полное удаление диалога")
                    .content("Вы уверены, что хотите полностью удалить данный диалог?")
                    .positiveText("Удалить полностью")
                    .negativeText("Отменить")
                    .cancelable(true)
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss(); }
                        
                        @Override
                        public void onPositive(MessageDialog dialog) {
                            // Page 0 is passed because action requests carry no "p", and with page
                            // 0 no hash is sent. Unlike actions 1 to 3, action 4 gets no progress
                            // dialog from onStart.
                            loadMessages(0, 4, 0); }
                    }).show();
            
        }
        
    }
    
    private void showToast(String text, int length) {
        Toast.makeText(activity, text, length).show();
    }
    
    /**
     * The attached Activity becomes the context used for dialogs, preferences, caches and intents.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }
    
    /**
     * Resets paging and the special-page flags and asks for page 1 again. The old rows stay in the
     * adapter until parseResponse clears them, because refreshing is set.
     */
    public void reload() {
        
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's.
        // A cancelled request gets no onFinish, so its footer is hidden here.
        if (loadingMore) {
            requestClient.cancelRequests();
            footerProgress.setVisibility(View.GONE);
        }
        emptyText.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        vernostShown = false;
        answerShown = false;
        loadingMore = false;
        endReached = false;
        refreshing = true;
        firstLoad = true;
        hash = null;
        
        items.clear();
        // The progress footer is removed before it is added, so it is never attached twice and
        // comes back after a special page or the end of the list removed it.
        listView.removeFooterView(pageLayout);
        listView.removeFooterView(footerProgress);
        listView.addFooterView(footerProgress);
        
        page = 1;
        
        loadMessages(1, 0, 0);
        // Jumps to the top so the refreshed first page is in view.
        listView.setSelection(0);
        
    }
    
    /**
     * Clearing the menu first keeps repeated calls from stacking duplicate items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
        menu.clear();
        clearFilterItemListener();
        
        inflater.inflate(R.menu.menu_to_filterpm, menu);
        
        to_filterpm = menu.findItem(R.id.action_filterpm);
        
        to_filterpm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Request code 6 comes back to onActivityResult, which reloads on RESULT_OK;
                // returning false lets the normal menu handling run as well.
                startActivityForResult(new Intent(activity, FilterMsgActivity.class), 6);
                return false; }
        });
        
        // The badge action view is handed to the host, so this fragment needs a MainActivity as
        // its host.
        MenuItem item_listwhite = menu.findItem(R.id.action_listwhite);
        
        MenuItemCompat.setActionView(item_listwhite, R.layout.menu_list_badge);
        View menu_listwhite = MenuItemCompat.getActionView(item_listwhite);
        
        ((MainActivity) activity).badgeView = (ImageView) menu_listwhite.findViewById(R.id.actionbar_whitelist);
        ((MainActivity) activity).updateBadgeView(false);
        
        menu_listwhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).openList(); }
        });
        
        super.onCreateOptionsMenu(menu, inflater);
        
    }
    
    /**
     * The scroll position is saved before the row goes and restored afterwards, so removing a row
     * does not make the list jump.
     */
    public void removeDialog(int userId) {
        
        saveScrollPosition();
        adapter.removeById(userId);
        restoreScrollPosition(savedPosition);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_msg, container, false);
        setHasOptionsMenu(true);
        return rootView;
    }
    
    /**
     * Status 1 shows the green "on" label; any other value shows the italic "off" label.
     */
    public void updateFilterStatus(int status) {
        
        String filter_status;
        
        if (status == 1) {
            filter_status = "<font color=\"#199807\">включен</font>";
        } else {
            filter_status = "<i>выключен</i>";
        }
        
        filterText.setText(Html.fromHtml("ФИЛЬТР СОБЕСЕДНИКОВ <br>"+filter_status));
        
    }
    
    public void updateFirstStep(int count) {
        
        // -1 means one "first step" was handled, so the stored count goes down by one
        if (count == -1) {
            count = firstStepCount - 1;
            firstStepCount = count;
        }
        
        // The header is shown only while count is nonzero and the stored count is positive. It is
        // removed before being added so it appears once. Example: stored 3 and count -1 give 2,
        // and the header shows 2; stored 1 and -1 give 0, and the header is removed.
        if (count != 0 && firstStepCount > 0) {
            firstStepOffset = 1;
            listView.removeHeaderView(firstStepHeader);
            listView.addHeaderView(firstStepHeader);
            String e_count = String.valueOf(count);
            // The plural form is chosen from firstStepCount while the number shown is count; the
            // two match when called from parseResponse or with -1.
            firstStepText.setText(Html.fromHtml("К Вам "+AppUtils.plural(firstStepCount, "<b>сделал «первый шаг» <font color=red>"+e_count+"</font> человек</b>", "<b>сделали «первый шаг» <font color=red>"+e_count+"</font>  человека</b>", "<b>сделали «первый шаг» <font color=red>"+e_count+"</font>  человек</b>")+". Кому вы ответите взаимностью? <font color=\"#009FD1\">Нажмите здесь</font>."));
        } else {
            firstStepOffset = 0;
            listView.removeHeaderView(firstStepHeader);
        }
        
    }
    
    /**
     * Records where the list is scrolled so restoreScrollPosition can return there.
     */
    public void saveScrollPosition() {
        
        savedPosition = listView.getFirstVisiblePosition();
 
        try {
            View v = listView.getChildAt(0);
            // With no child rows on screen the offset falls back to 0.
            savedOffset = (v == null) ? 0 : (v.getTop());
        } catch (NullPointerException e) {
            savedOffset = 0;
        }
        
    }
    
    // what: 0 loads a page, 1 archives, 2 clears the history, 3 blocks the user, 4 deletes the dialog fully
    public void loadMessages(int page, final int what, int retrying) {
        
        // Cleared only by onSuccess, onFailure, onPause or through reload, so it also keeps
        // onScroll quiet during action requests.
        requesting = true;
        // Actions 1, 2 and 4 use the same endpoint with a "task"; action 3 goes to the list
        // endpoint with "id" and type 2.
        String page_url = "im_load.php";
        requestParams = new RequestParams();
        if (what == 1) {
            requestParams.put("user_id", selectedUserId);
            requestParams.put("task", "hide_dialog");
        } else if (what == 2) {
            requestParams.put("user_id", selectedUserId);
            requestParams.put("task", "clear_history");
        } else if (what == 3) {
            requestParams.put("id", selectedUserId);
            requestParams.put("type", 2);
            page_url = "/js/ajax/list.php";
        } else if (what == 4) {
            requestParams.put("user_id", selectedUserId);
            requestParams.put("task", "delete_dialog_full");
        } else {
            requestParams.put("p", page);
        }
        
        requestParams.put("s", session);
        
        // Only page-1 loads carry the hash: next pages use page 2 or higher, and actions pass 0.
        if (page == 1 && hash != null && !hash.equals("")) {
            requestParams.put("hash", hash);
        }
        
        // The retrying value is passed on to ApiClient; it is 1 only for the repeat after a 401.
        requestClient.request(retrying, page_url, requestParams, new JsonHttpResponseHandler() {
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                
                requesting = false;
                
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                
                // A status of 0 means no HTTP status arrived. The branches are tried in order: an
                // ongoing refresh just stops; a next-page load rolls the page back; a first load
                // shows the retry button; otherwise a retry dialog is offered.
                if (statusCode == 0) {
                    
                    Toast.makeText(activity, "Отсутствует подключение к сети", Toast.LENGTH_SHORT).show();
                    
                    if (refreshing) {
                        refreshing = false;
                        refreshLayout.setRefreshing(false);
                    } else if (loadingMore) {
                        loadingMore = false;
                        // Qualified with MyMsgFragment.this because the method parameter page
                        // hides the field.
                        MyMsgFragment.this.page--;
                        footerProgress.setVisibility(View.GONE);
                    } else if (firstLoad) {
                        requestClient.cancelRequests();
                        firstLoadButton.setVisibility(View.VISIBLE);
                    } else if (resumed) {
                        new MessageDialog.DialogBuilder(activity)
                        .title("Отсутствует связь")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss(); }
                            
                            @Override
                            public void onPositive(MessageDialog dialog) {
                                // The retry uses the current page field, not the page this request
                                // was made for.
                                loadMessages(MyMsgFragment.this.page, what, 0); }
                        }).show();
                    }
                } else if (statusCode == 401) {
                    
                    AppUtils.log("onFailure: ", String.valueOf(errorResponse));
                    
                    try {
                        // A missing or null "error" counts as 0, so it takes the retry path.
                        int error = 0; if (errorResponse != null && !errorResponse.isNull("error")) { error = errorResponse.getInt("error"); }
                        if (error == 2) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();
                            Intent userIntent = new Intent(activity, LoginActivity.class);
                            startActivity(userIntent);
                            activity.finish();
                        } else {
                            if (!retryingAuth) {
                                // The flag is set after the call; the repeat's reply arrives
                                // asynchronously and reads it then.
                                loadMessages(MyMsgFragment.this.page, what, 1);
                                retryingAuth = true;
                            } else {
                                retryingAuth = false;
                                Toast.makeText(activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                    
                } else {
                    // For other statuses only a refresh is stopped; paging flags stay as they are.
                    Toast.makeText(activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
                    if (refreshing) {
                        refreshing = false;
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
            
            @Override
            public void onFinish() {
                // Closes the progress dialog of actions 1 to 3, or hides the central bar of a
                // first load that is not a refresh.
                if ((what == 1 || what == 2 || what == 3) && loadingDialog != null && resumed) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                } else if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.GONE);
                }
                if (loadingMore) {
                    footerProgress.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onStart() {
                // Mirror of onFinish: actions 1 to 3 get a progress dialog whose cancel button
                // cancels requests, and a first load shows the central bar and hides the retry
                // button.
                if (what == 1 || what == 2 || what == 3) {
                    if (resumed) {
                        loadingDialog = new MessageDialog.DialogBuilder(activity)
                        .content("Запрос")
                        .progress(true, 100, false)
                        .negativeText("Отменить").cancelable(false)
                        .callback(new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                requestClient.cancelRequests();
                            }
                        })
                        .show();
                    }
                } else if (firstLoad && !refreshing) {
                    progressBar.setVisibility(View.VISIBLE);
                    firstLoadButton.setVisibility(View.GONE);
                }
                if (loadingMore) {
                    footerProgress.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                
                requesting = false;
                
                // A response with a fresh auth token is not written to the log
                AppUtils.log("answer json", response.isNull("token") ? response.toString() : "response with token");
                
                // Other 2xx statuses are ignored apart from clearing requesting.
                if (statusCode == 200) {
                    // Clearing this after a success lets a later 401 be repeated once again.
                    retryingAuth = false;
                    boolean hashOk = false;
                    try {
                        // A fresh token is stored and the preferences reloaded before any further
                        // request reads them.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();
                            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        }
                        
                        // Error 3 or 4 ends paging. A reply without "error" throws here and skips
                        // handleResponse and the hash check; hashOk stays false, so the reply is
                        // still parsed.
                        if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                            endReached = true;
                            if (response.isNull("vernost_on")) {
                                // Without a special page the whole footer goes; with one, only its
                                // spinner is hidden.
                                listView.removeFooterView(footerProgress);
                            } else {
                                footerProgressBar.setVisibility(View.GONE);
                            }
                        }
                        
                        AppUtils.handleResponse(activity, response, resumed);
                        
                        // A true "hash_ok" ends the refresh state here, because it skips
                        // parseResponse, which would otherwise reset the refresh state and the
                        // spinner.
                        if (!response.isNull("hash_ok")) {
                            hashOk = response.getBoolean("hash_ok");
                            if (hashOk && refreshing) {
                                refreshing = false;
                                firstLoad = false;
                                refreshLayout.setRefreshing(false);
                            }
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    // An unchanged hash means the shown list is still current
                    if (!hashOk) {
                        
                        MyMsgFragment.this.parseResponse(response);
                        
                        // Only a plain page-1 load with an empty session is cached; any action
                        // clears the cache so onViewCreated will not show an outdated list.
                        if (MyMsgFragment.this.page == 1 && what == 0 && session.equals("")) {
                            AppUtils.saveCache(activity, "fragment_my_msg", response.toString());
                        } else if (what > 0) {
                            AppUtils.clearCache(activity, "fragment_my_msg");
                        }
                        
                        // Clearing history also drops the cached conversation of that user.
                        if (what == 2) {
                            AppUtils.clearCache(activity, "im_"+selectedUserId);
                        }
                        
                    }
                    
                }
                
            }
            
        });
        
    }
    
    /**
     * Has to run before any loadMessages call, since it creates the preferences, the ApiClient and
     * the views the callbacks use.
     */
    public void bindViews(View view) {
        
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        requestClient = new ApiClient(activity, preferences);
        userId = preferences.getInt("user_id", 0);
        
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        emptyText = (TextView) view.findViewById(R.id.content_empty);
        firstLoadButton = (Button) view.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the load with the current page after a first load failed.
                loadMessages(page, 0, 0);
            }
        });
        
        listView = (ListView) view.findViewById(R.id.list_dialogs);
        
        LayoutInflater inflater = LayoutInflater.from(activity);
        footerProgress = inflater.inflate(R.layout.progress_view, null);
        footerProgress.setVisibility(View.GONE);
        footerProgressBar = (ProgressBar) footerProgress.findViewById(R.id.progressBar2);
        // The footer is attached from the start so that onStart can reveal it while paging.
        listView.addFooterView(footerProgress);
        
        filterHeader = inflater.inflate(R.layout.header_my_msg_filter, null);
        
        // filterText is kept for updateFilterStatus; the same view also gets the click that opens
        // the filter screen with request code 6.
        filterText = (TextView) filterHeader.findViewById(R.id.txt_msg_filter);
        
        TextView headerFilter = (TextView) filterHeader.findViewById(R.id.txt_msg_filter);
        
        headerFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(activity, FilterMsgActivity.class), 6);
            }
        });
        
        // The filter header is always the first header, which is where the 1 in the
        // position-to-index mapping comes from.
        listView.addHeaderView(filterHeader);
        
        firstStepHeader = inflater.inflate(R.layout.header_my_msg, null);
        firstStepText = (TextView) firstStepHeader.findViewById(R.id.header_firststep_text);
        
        firstStepHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the parent to tab 1 through the static listener.
                MyMsgFragment.listener.selectTab(1);
            }
        });
        
        // Inflated here but attached only by parseResponse during a first load.
        powerHeader = inflater.inflate(R.layout.header_powers, null);
        
        powerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // openedSettings makes onResume set firstLoad again, so the next parsed reply
                // rebuilds the headers.
                openedSettings = true;
                getFragmentManager().beginTransaction().replace(R.id.container, SettingsFragment.newInstance(0))
                .addToBackStack(null)
                .commit();
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                toolbar.setTitle("Настройки");
            }
        });
        
        // The adapter gets this fragment as its action listener.
        adapter = new DialogListAdapter(activity, 0, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                
                // Skip the filter header and the optional first-step and power headers
                int i = position - 1 - firstStepOffset - powerHeaderOffset;
                // Taps above the first dialog are clamped to it. Example: with both optional
                // headers shown, position 3 gives 3 - 1 - 1 - 1 = 0.
                if (i < 0) {
                    i = 0;
                }
                // A footer row (progress or page) has no dialog behind it.
                if (i >= adapter.getCount()) {
                    return;
                }
                DialogItem item = (DialogItem) adapter.getItem(i);

                Intent intent = new Intent(activity, MessengerActivity.class);
                if (item != null) {
                    v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbprofile_click));
                    intent.putExtra("profile_id", item.profileId);
                    intent.putExtra("profile_age", item.age);
                    intent.putExtra("profile_username", item.username);
                    intent.putExtra("profile_pol", item.gender);
                    intent.putExtra("profile_photo", item.photoUrl);
                    intent.putExtra("from_activity", "dialog_list");
                    // newCount is set only for dialogs with unread messages, so only those tell
                    // the messenger not to use its cache.
                    if (item.newCount != null) {
                        intent.putExtra("from_cache", false);
                    }
                    // Request code 5 is read in onActivityResult to reload, update or remove this
                    // row.
                    startActivityForResult(intent, 5);
                } else {
                    // A row with no item behind it starts a full reload.
                    reload();
                }
                
            }
        });
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (resumed) {
                    
                    new MessageDialog.DialogBuilder(activity)
                    .cancelable(true)
                    .items(new String[]{"Архивировать диалог", "Очистить историю переписки", "Запретить писать", "Полностью удалить диалог"})
                    .itemsCallback(new MessageDialog.DialogListCallback() {
                        @Override
                        public void onSelection(MessageDialog dialog, View itemView, int value, CharSequence string) {
                            // The choice is matched by its label text, so the labels here must
                            // match the array above.
                            if (string.equals("Архивировать диалог")) {
                                
                                selectedUserId = adapter.getIdAt(position - 1 - firstStepOffset - powerHeaderOffset);
                                loadMessages(0, 1, 0);
                            } else if (string.equals("Очистить историю переписки")) {
                                
                                selectedUserId = adapter.getIdAt(position - 1 - firstStepOffset - powerHeaderOffset);
                                loadMessages(0, 2, 0);
                            } else if (string.equals("Запретить писать")) {
                                
                                selectedUserId = adapter.getIdAt(position - 1 - firstStepOffset - powerHeaderOffset);
                                loadMessages(0, 3, 0);
                            } else if (string.equals("Полностью удалить диалог")) {
                                
                                selectedUserId = adapter.getIdAt(position - 1 - firstStepOffset - powerHeaderOffset);
                                // A full delete goes through a confirmation dialog; the other
                                // three are sent at once.
                                confirmFullDelete();
                            }
                        }
                        
                    })
                    .show();
                }
                return true;
            }
            
        });
        
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a refresh is running is ignored.
                if (!refreshing) {
                    reload();
                }
            }
        });
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
        
    }
    
    /**
     * Applies one reply: it reads the status fields, reports an action result, builds the dialogs,
     * may build a special footer page, then replaces or extends the adapter and, on a first load,
     * rebuilds the headers. It is also called with the cached reply from onViewCreated.
     */
    public void parseResponse(JSONObject response) {
        int filter_active = 0;
        int read_noshow = 0;
        int msg_visible = 0;
        try {
            
            // Cleared first so that onScroll can ask for the next page once this reply is applied.
            loadingMore = false;
            firstStepCount = 0;
            
            // A reply without "hash" keeps the earlier one.
            if (!response.isNull("hash")) {
                hash = response.getString("hash");
            }
            if (!response.isNull("first_step")) {
                firstStepCount = response.getInt("first_step");
            }
            if  (!response.isNull("filter_active")) {
                filter_active = response.getInt("filter_active");
            }
            
            if  (!response.isNull("read_noshow")) {
                read_noshow = response.getInt("read_noshow");
            }
            
            if  (!response.isNull("msg_visible")) {
                msg_visible = response.getInt("msg_visible");
            }
            
            // Only the first action key present is reported. Archive and full delete remove the
            // row locally; blocking and clearing history leave it in the list.
            if (!response.isNull("hide_dialog")) {
                showToast("Диалог архивирован", Toast.LENGTH_LONG);
                removeDialog(selectedUserId);
            } else if (!response.isNull("delete_dialog_full")) {
                showToast("Диалог полностью удален", Toast.LENGTH_LONG);
                removeDialog(selectedUserId);
            } else if (!response.isNull("list_added")) {
                showToast("Данный пользователь больше не будет Вам писать", Toast.LENGTH_LONG);
            } else if (!response.isNull("clear_history")) {
                showToast("История переписки очищена", Toast.LENGTH_LONG);
            }
            
            // Dialogs of this page
            if (!response.isNull("pms")) {
                JSONArray pms = (JSONArray) response.get("pms");
                
                // A new list sized to the page replaces the buffer.
                items = new ArrayList<>(pms.length());
                
                for (int i = 0; i < pms.length(); i++) {
                    
                    JSONObject user = pms.getJSONObject(i);
                    JSONObject author = user.getJSONObject("author");
                    
                    DialogItem item = new DialogItem();
                    item.profileId = author.getInt("profile_id");
                    // The photo path is made absolute with the site URL.
                    item.photoUrl = ApiClient.siteUrl()+author.getString("profile_photo");
                    item.age = author.getInt("profile_age");
                    item.gender = author.getInt("profile_pol");
                    item.username = author.getString("profile_username");
                    item.online = author.getInt("profile_online");
                    item.inList = author.getInt("in_list");
                    
                    int newPmCount = user.getInt("new_pm");
                    
                    // Type 2 marks unread dialogs, for example new_pm 3 gives newCount "3";
                    // otherwise type 0 means the other user wrote last and type 1 means this user
                    // did.
                    if (newPmCount > 0) {
                        item.type = 2;
                        item.newCount = Integer.toString(newPmCount);
                    } else {
                        int dialog_last_author = user.getInt("dialog_last_author");
                        if (dialog_last_author != userId) {
                            item.type = 0;
                        } else {
                            item.type = 1;
                        }
                    }
                    
                    item.lastMessage = user.getString("dialog_last_body");
                    item.readStatus = user.getInt("readed");
                    item.date = user.getString("dialog_last_date");
                    item.readTime = user.getString("dialog_last_read");
                    item.highlighted = author.getInt("msg_visible");
                    
                    items.add(item);
                    
                }
            }
            
            // Built once per list load: the progress footer is swapped for a page about the first
            // dialog of this reply. The yes button opens the messenger; the no button opens
            // VernostActivity with request code 2, which reloads on RESULT_OK.
            if (!response.isNull("vernost_on") && !vernostShown) {
                vernostShown = true;
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.removeFooterView(footerProgress);
                pageLayout = (LinearLayout) View.inflate(activity, R.layout.page_vernost_accept, null);
                listView.addFooterView(pageLayout);
                GenderHelper genderHelper = new GenderHelper();
                final DialogItem first = items.get(0);
                Button yesButton = (Button) pageLayout.findViewById(R.id.btn_vernost_goim);
                Button noButton = (Button) pageLayout.findViewById(R.id.btn_vernost_cancel);
                String textlabel = String.format(getResources().getString(R.string.activity_vernost_accept_text1), first.username);
                ((TextView) pageLayout.findViewById(R.id.txt_vernost_accept_text1)).setText(textlabel);
                textlabel = String.format(getResources().getString(R.string.activity_vernost_accept_text2), first.username, genderHelper.byGender(first.gender, "Намерена", "Намерен"));
                ((TextView) pageLayout.findViewById(R.id.txt_vernost_accept_text2)).setText(textlabel);
                ImageView imageView = (ImageView) pageLayout.findViewById(R.id.img_vernost_profile);
                Glide.with(activity).load(first.photoUrl).placeholder(R.drawable.profile_thumb_empty).error(R.drawable.profile_thumb_empty).transform(new RoundedCornersTransform(6)).into(imageView);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, MessengerActivity.class);
                        intent.putExtra("profile_id", first.profileId);
                        intent.putExtra("profile_age", first.age);
                        intent.putExtra("profile_pol", first.gender);
                        intent.putExtra("profile_username", first.username);
                        intent.putExtra("profile_photo", first.photoUrl);
                        intent.putExtra("from_activity", "my_msg");
                        startActivity(intent);
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, VernostActivity.class);
                        intent.putExtra("profile_id", first.profileId);
                        intent.putExtra("profile_username", first.username);
                        intent.putExtra("profile_photo", first.photoUrl);
                        intent.putExtra("profile_pol", first.gender);
                        intent.putExtra("from_activity", "my_msg");
                        startActivityForResult(intent, 2);
                    }
                });
            }
            
            // Same swap for the reply-request page, with a single button that opens the messenger
            // for the first dialog.
            if (!response.isNull("answer_on") && !answerShown) {
                answerShown = true;
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.removeFooterView(footerProgress);
                pageLayout = (LinearLayout) View.inflate(activity, R.layout.page_dialog_answer, null);
                listView.addFooterView(pageLayout);
                GenderHelper genderHelper = new GenderHelper();
                final DialogItem first = items.get(0);
                Button yesButton = (Button) pageLayout.findViewById(R.id.btn_answer_goim);
                String textlabel = String.format(getResources().getString(R.string.activity_dialog_answer_text1), first.username, genderHelper.byGender(first.gender, "ей", "ему"));
                ((TextView) pageLayout.findViewById(R.id.txt_answer_text1)).setText(textlabel);
                ImageView imageView = (ImageView) pageLayout.findViewById(R.id.img_vernost_profile);
                Glide.with(activity).load(first.photoUrl).placeholder(R.drawable.profile_thumb_empty).error(R.drawable.profile_thumb_empty).transform(new RoundedCornersTransform(6)).into(imageView);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, MessengerActivity.class);
                        intent.putExtra("profile_id", first.profileId);
                        intent.putExtra("profile_age", first.age);
                        intent.putExtra("profile_pol", first.gender);
                        intent.putExtra("profile_username", first.username);
                        intent.putExtra("profile_photo", first.photoUrl);
                        intent.putExtra("from_activity", "my_msg");
                        startActivity(intent);
                    }
                });
            }
            
        } catch (JSONException e) {
            // After a parse error the steps below still run, using whatever was read before the
            // failure.
            AppUtils.log("JSON Parser", "Error parsing data "+e.toString());
        }
        
        // A refresh replaces the list: the adapter is cleared and the page set back to 1.
        // notifyDataSetChanged is called here only when there is nothing to add.
        if (refreshing) {
            refreshing = false;
            page = 1;
            adapter.clear();
            if (items.size() == 0) {
                adapter.notifyDataSetChanged();
            }
            refreshLayout.setRefreshing(false);
        }
        
        // The buffer is emptied after the hand-over so the next reply starts empty.
        if (items.size() > 0) {
            adapter.addItems(items);
            items.clear();
        }
        
        // Runs on the initial load, after reload and after returning from settings, since each of
        // these sets firstLoad.
        if (firstLoad) {
            
            TextView powerText = (TextView) powerHeader.findViewById(R.id.txt_header_power);
            // The text is blanked first so that the msg_visible line does not append to text from
            // an earlier load.
            powerText.setText("");
            if (read_noshow == 5) {
                powerHeaderOffset = 1;
                String power_span = "- Вы скрыли статус прочтения сообщений полностью";
                powerText.setText(power_span);
                listView.removeHeaderView(powerHeader);
                listView.addHeaderView(powerHeader);
            } else if (read_noshow == 4) {
                powerHeaderOffset = 1;
                String power_span = "- Вы скрыли статус прочтения сообщений, но при переписке собеседник видит";
                powerText.setText(power_span);
                listView.removeHeaderView(powerHeader);
                listView.addHeaderView(powerHeader);
            }
            
            if (msg_visible == 7) {
                String power_span = powerText.getText().toString();
                powerHeaderOffset = 1;
                // Appends on a new line when a read_noshow line is already there. Example:
                // read_noshow 4 with msg_visible 7 shows two lines.
                powerText.setText((!power_span.equals("") ? power_span+"\n" : "") + "- Ваши сообщения у пользователей показываются с заметным выделением");
                listView.removeHeaderView(powerHeader);
                listView.addHeaderView(powerHeader);
            }
            
            // With none of the three values the header goes and the offset drops to 0.
            if (read_noshow != 5 && read_noshow != 4 && msg_visible != 7) {
                powerHeaderOffset = 0;
                listView.removeHeaderView(powerHeader);
            }
            
            updateFilterStatus(filter_active);
            
            // Passes the parsed count, so the header follows the server's figure.
            updateFirstStep(firstStepCount);
            
            contentLayout.setVisibility(View.VISIBLE);
            
            firstLoad = false;
            
            // After a first load with no dialogs, dividers are hidden and the empty-list text is
            // shown.
            if (adapter.getCount() == 0) {
                listView.setDividerHeight(0);
                emptyText.setText("Список диалогов пуст");
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        
    }
    
    /**
     * Brings the list back to a saved position after rows change.
     */
    public void restoreScrollPosition(final int position) {
        
        if (adapter.getCount() > position && position > savedOffset && listView.getLastVisiblePosition() < position) {
            
            // Hold drawing until the list has reached the saved position
            listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (listView.getFirstVisiblePosition() == position) {
                        listView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                    return false;
                }
            });
            
            // Posted so the selection is applied after the pending layout pass.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(position, savedOffset);
                }
            });
            
        }
        
    }
    
    /**
     * Requests are cancelled when the fragment pauses. A cancelled request gets no onFinish, so a
     * page in progress is rolled back and its footer hidden here, and requesting is cleared so
     * scrolling can load again later.
     */
    @Override
    public void onPause() {
        super.onPause();
        requestClient.cancelRequests();
        requesting = false;
        if (loadingMore) {
            loadingMore = false;
            page--;
            footerProgress.setVisibility(View.GONE);
        }
        resumed = false;
    }
    
    /**
     * Returning from settings sets firstLoad, so the next parsed reply rebuilds the headers, and
     * the list title comes back. No load starts here, and firstLoad keeps onScroll quiet until a
     * reply is parsed.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        resumed = true;
        if (openedSettings) {
            firstLoad = true;
            openedSettings = false;
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            toolbar.setTitle("Переписки");
        }
        
    }
    
    /**
     * The cached reply is shown at once. refreshing is set after it, so the network reply replaces
     * the cached rows. A cached hash is sent with page 1, and a "hash_ok" reply then keeps the
     * cached list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        
        bindViews(view);
        
        JSONObject response = AppUtils.loadCache(activity, "fragment_my_msg");
        if (response != null) {
            parseResponse(response);
            // firstLoad is already false after the cached parse, so the central progress bar stays
            // hidden and the headers come from the cached data.
            refreshing = true;
        }

        loadMessages(page, 0, 0);
        
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads more when the last visible row is within three of the end, the list overflows the
        // screen and nothing else is loading. Example: first 10 plus 10 visible against 23 total
        // gives 20 >= 20. The counts include header and footer rows.
        if (firstVisibleItem+visibleItemCount >= totalItemCount-3 && totalItemCount != visibleItemCount && visibleItemCount != 0 && !loadingMore && !endReached && !firstLoad && !requesting) {
            loadingMore = true;
            // The page is incremented before the request, so the request asks for the new number.
            loadMessages(++page, 0, 0);
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    /**
     * Lets other components ask for the same full reload as a pull-to-refresh.
     */
    @Override
    public void onReload() {
        reload();
    }
    
    /**
     * A count of -1 lowers the stored first-step count by one.
     */
    @Override
    public void onCounterUpdated(int count) {
        updateFirstStep(count);
    }
    
    /**
     * Codes 2 (VernostActivity) and 6 (the filter screen) reload on RESULT_OK. Code 5 (the
     * messenger) reloads after a sent message, or updates the row and clears the cache after
     * reading, or removes the row after a delete.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 2 || requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                reload();
            }
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("sended_pm", false)) {
                reload();
            } else if (data.getIntExtra("read_newpm", 0) == 1) {
                adapter.updateItem(data.getIntExtra("profile_id", 0), data.getStringExtra("last_bodypm"), 1);
                AppUtils.clearCache(activity, "fragment_my_msg");
            } else if (data.getIntExtra("delete_dialog", 0) == 1) {
                removeDialog(data.getIntExtra("profile_id", 0));
            }
        }
        
    }
    
}
