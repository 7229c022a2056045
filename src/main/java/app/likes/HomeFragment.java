/*
 * Builds the app's home screen. It requests one JSON payload from my_main.php, caches it, and
 * spreads it over nine profile grids, a notification list, an interest strip, program/event/place
 * cards, profile-gap warnings, a promo block, a power banner and an update dialog. onViewCreated
 * calls bindViews first, which creates the preferences, the ApiClient and every adapter. It then
 * renders any cached payload through showData, and only then calls loadData; each full response
 * goes through showData again unless the server answers hash_ok for the hash it was sent. The
 * fields firstLoad, pullRefreshing and visible are shared by the request callbacks and showData:
 * they choose between the full-screen spinner, the swipe indicator, a retry button and dialogs,
 * and decide whether adapters are cleared before refilling. The static navigatedAway flag is set
 * by the handlers that open settings, search or the pair-choice screen, and is consumed by the
 * next onResume.
 */
package app.likes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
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
import app.adapter.InterestAdapter;
import app.adapter.NotifyMainAdapter;
import api.ApiClient;
import listener.InterestSelectListener;
import model.Interest;
import model.NotifyItem;
import model.ProgramItem;
import model.UserItem2;
import app.util.AppUtils;
import app.util.DensityUtils;

import ru.obrivik.web.AddInActiveActivity;
import ru.obrivik.web.EventActivity;
import ru.obrivik.web.FilterTotoActivity;
import ru.obrivik.web.InActiveActivity;
import ru.obrivik.web.ListActivity;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.NotifyActivity;
import ru.obrivik.web.PlaceActivity;
import ru.obrivik.web.PowerActivity;
import ru.obrivik.web.ProfEditActivity;
import ru.obrivik.web.ProfEditInteresActivity;
import ru.obrivik.web.ProfEditIshActivity;
import ru.obrivik.web.ProgramActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.WebViewActivity;
import ru.obrivik.web.view.GridViewWrapCont;
import ru.obrivik.web.view.RecyclerLinearLayoutManager;
import dialog.MessageDialog;

/**
 * Implements InterestSelectListener because showData registers this fragment on every new
 * InterestAdapter, so a tap in the interest strip arrives in onInterestSelected. Views and
 * adapters are fields because showData runs several times per view, once from cache and again
 * after each full response. It refills the same grid adapters each time; only the interest adapter
 * is recreated.
 */
public class HomeFragment extends Fragment implements InterestSelectListener {

    /**
     * Inflated in onCreateView. showData looks up many section views through it on every call
     * instead of keeping them in fields.
     */
    View rootView;
    /**
     * Nine grids, one per user section. Each is paired with the ImageGridAdapter of the same
     * section below; bindViews gives all of them the column width from AppUtils.getColumnWidth.
     */
    GridViewWrapCont inactiveGrid;
    GridViewWrapCont inListOnlineGrid;
    GridViewWrapCont newProfilesGrid;
    GridViewWrapCont luckyGrid;
    GridViewWrapCont interestsGrid;
    GridViewWrapCont professiaGrid;
    GridViewWrapCont programUsersGrid;
    GridViewWrapCont eventUsersGrid;
    GridViewWrapCont placeUsersGrid;

    /**
     * These adapters live as long as the fragment's view. showData clears them only while
     * pullRefreshing is true, so a render without that flag appends to the items already shown.
     */
    private ImageGridAdapter luckyAdapter;
    private ImageGridAdapter inactiveAdapter;
    private ImageGridAdapter inListOnlineAdapter;
    private ImageGridAdapter newProfilesAdapter;
    private ImageGridAdapter interestUsersAdapter;
    private ImageGridAdapter professiaUsersAdapter;
    private ImageGridAdapter programUsersAdapter;
    private ImageGridAdapter eventUsersAdapter;
    private ImageGridAdapter placeUsersAdapter;
    /**
     * Filled from the payload's notify array; the list is shown only when at least one
     * notification arrived.
     */
    private NotifyMainAdapter notifyAdapter;
    private ListView notifyList;

    /**
     * Last hash taken from a payload, cached or fresh. loadData sends it back so the server can
     * reply hash_ok instead of a full payload. refresh sets it to null to force a full response,
     * and loadData treats an empty string the same way as null.
     */
    private String hash;
    /**
     * firstLoad stays true until showData completes once, and selects the spinner and retry-button
     * handling in the request callbacks. visible follows onResume and onPause and gates every
     * dialog. pullRefreshing marks a load whose swipe indicator is showing; it also tells showData
     * to clear adapters before adding items.
     */
    private boolean firstLoad = true, visible = true, pullRefreshing = false;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Replaced on every loadData call, so a hash from an earlier request is never sent twice by
     * accident.
     */
    private RequestParams requestParams;
    /**
     * Created in bindViews with the shared preferences. onPause cancels its running requests.
     */
    private ApiClient apiClient;
    /**
     * Holds the auth token, the update_version_app decline time, and one program_hide flag per
     * program, event or place id.
     */
    private SharedPreferences prefs;

    private TextView powerText;
    private LinearLayout contentLayout, powerLayout;
    LinearLayout attentionLayout, promoLayout, notifyLayout, programLayout, eventLayout, placeLayout;
    /**
     * Full-screen progress bar. The request's onStart shows it, and onFinish or the end of
     * showData hides it.
     */
    private static ProgressBar loadingBar;
    /**
     * Shown only when a first load fails with status 0; a click on it calls loadData(0) and keeps
     * the current hash.
     */
    private Button retryButton;

    /**
     * Holds the "added me" dialog while it is open, so the buttons inside its custom view can
     * dismiss it before navigating.
     */
    MessageDialog currentDialog;

    private List<NotifyItem> notifyItems = new ArrayList<>();

    /**
     * Set after one re-request following a 401. If another 401 arrives without error 2, the flag
     * is reset and a toast is shown instead of requesting again. Any 200 response resets it.
     */
    private boolean authRetried = false;
    /**
     * Taken from upgrade_other. The value 1 makes the update dialog's download button open the
     * site's download page rather than the store or the in-app update flow.
     */
    private int upgradeOther = 0;

    /**
     * Set in onAttach. The menu setup, showData and onResume cast it to MainActivity, so those
     * casts throw if the host is any other activity.
     */
    private Activity hostActivity;
    /**
     * Kept so its click listener can be detached when the menu is rebuilt.
     */
    private MenuItem profileMenuItem;

    /**
     * Interest strip; showData gives it a new adapter whenever a payload lists interests.
     */
    private RecyclerView interestsRecycler;
    private RecyclerView.LayoutManager interestsLayoutManager;
    private InterestAdapter interestsAdapter;

    /**
     * Static, so every HomeFragment instance shares it. A click handler sets it before replacing
     * this fragment in the container. The next onResume reads it, resets the toolbar title, clears
     * the menu's refreshing state and sets firstLoad back to true.
     */
    private static boolean navigatedAway;

    /**
     * Opens the app's store listing. It tries the store app's URI first. If no activity handles
     * that, it opens the store web page when AppUtils reports a store installed, and otherwise the
     * site's download page. It is the fallback when the in-app update flow can't start or ends
     * with a non-OK result.
     */
    private void openMarketPage() {
        String appPackageName;
        try {
            // If the package lookup throws NullPointerException, the fixed package name below is
            // used instead.
            appPackageName = hostActivity.getPackageName();
        } catch (NullPointerException npe) {
            AppUtils.log("fragment_my_main", "appPackageName NullPointerException");
            appPackageName = "ru.obrivik.web";
        }
        // An ActivityNotFoundException here means no installed app handles the store URI, which
        // triggers the two web fallbacks.
        try {
            hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            if (AppUtils.isPlayStoreInstalled(hostActivity)) {
                hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } else {
                hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.siteUrl() + "mobile.php?task=android")));
            }
        }
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; arguments
     * go through newInstance instead.
     */
    public HomeFragment() {

    }

    /**
     * Puts section_number into the fragment's arguments bundle before returning it, so the value
     * survives recreation with the fragment.
     */
    public static HomeFragment newInstance(int sectionNumber) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes the listener from the previous profile item before onCreateOptionsMenu inflates a
     * new one, so the old item stops calling into this fragment.
     */
    private void clearProfileMenuItem() {
        if (profileMenuItem != null) {
            profileMenuItem.setOnMenuItemClickListener(null);
        }
        profileMenuItem = null;
    }

    /**
     * Appends one clickable warning row to attentionLayout for a profile gap, numbered as showData
     * calls it: 1 city, 2 profile_photo, 3 photo, 4 anketa, 5 interesses, 6 works, 7 ish_cel. Rows
     * 1, 4 and 6 open ProfEditActivity; 5 opens ProfEditInteresActivity and 7 opens
     * ProfEditIshActivity. All of them use request code 61, so onActivityResult refreshes on
     * RESULT_OK. Rows 2 and 3 swap ProfileFragment into the container instead.
     */
    private void addAttentionItem(int from) {
        LinearLayout.MarginLayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // Only the top margin is density-scaled (3 dp through DensityUtils); the padding and
        // drawable padding below are raw pixels, so they look smaller on dense screens.
        layoutParams.setMargins(0, DensityUtils.dpToPx(hostActivity, 3), 0, 0);
        TextView loginErrorText = new TextView(hostActivity);
        loginErrorText.setLayoutParams(layoutParams);
        loginErrorText.setTextSize(15);
        loginErrorText.setTextColor(hostActivity.getResources().getColor(R.color.black));
        loginErrorText.setPadding(16, 16, 16, 16);
        loginErrorText.setBackgroundResource(R.drawable.style_click_attention_block);
        loginErrorText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.convo_error, 0, 0, 0);
        loginErrorText.setCompoundDrawablePadding(20);
        View.OnClickListener itemMenuListener;
        if (from == 1) {
            loginErrorText.setText(Html.fromHtml("<b>Не указан город проживания</b>" +
                    "<br><font color=\"#808080\">Очень важно указать свой город в анкете, чтобы Вас могли " +
                    "найти по фильтрам в поиске.</font>"));
            itemMenuListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 61 comes back to onActivityResult, which calls refresh when the
                    // edit screen returns RESULT_OK.
                    startActivityForResult(new Intent(hostActivity, ProfEditActivity.class), 61);
                }
            };
        } else if (from == 2) {
            loginErrorText.setText(Html.fromHtml("<b>Нет главной фотографии профиля</b>" +
                    "<br><font color=\"#808080\">Без главной фотографии профиля к Вам будут меньше заходить и " +
                    "писать. Вы не участвуете в «Выборе пары».</font>"));
            itemMenuListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment swap is added to the back stack, so back returns here.
                    // navigatedAway is not set, so the title isn't reset on return.
                    // commitAllowingStateLoss lets the commit run even after the activity saved
                    // its state; if the state is later restored, the transaction may be lost.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.container, ProfileFragment.newInstance(0),
                            "fragment_my_profile");
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                    // The toolbar belongs to the host activity, so the title is changed by hand to
                    // match the profile screen.
                    Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                    toolbar.setTitle("Я");
                }
            };
        } else if (from == 3) {
            loginErrorText.setText(Html.fromHtml("<b>Не загружены фотографии</b>" +
                    "<br><font color=\"#808080\">Без фотографий Вам не будут писать. Загрузите хотябы одну, а " +
                    "лучше пять!</font>"));
            itemMenuListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.container, ProfileFragment.newInstance(0),
                            "fragment_my_profile");
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                    Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                    toolbar.setTitle("Я");
                }
            };
        } else if (from == 4) {
            loginErrorText.setText(Html.fromHtml("<b>Мало заполнена анкета</b>" +
                    "<br><font color=\"#808080\">Без информации в анкете Вас не смогут найти в поиске по " +
                    "определенным критериям.</font>"));
            itemMenuListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(hostActivity, ProfEditActivity.class), 61);
                }
            };
        } else if (from == 5) {
            loginErrorText.setText(Html.fromHtml("<b>Не указаны интересы</b>" +
                    "<br><font color=\"#808080\">У людей со схожими интересами больше шансов на совместимость." +
                    " Укажите свои интересы в профиле чтобы вас могли найти!</font>"));
            itemMenuListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(hostActivity, ProfEditInteresActivity.class), 61);
                }
            };
        } else if (from == 6) {
            loginErrorText.setText(Html.fromHtml("<b>Не указана профессия</b>" +
                    "<br><font color=\"#808080\">У людей со смежными профессиями больше шансов на совместимость." +
                    " Впишите свою профессию в анкете чтобы вас могли найти!</font>"));
            itemMenuListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(hostActivity, ProfEditActivity.class), 61);
                }
            };
        } else if (from == 7) {
            loginErrorText.setText(Html.fromHtml("<b>Не указана цель знакомства</b>" +
                    "<br><font color=\"#808080\">Укажите для каких целей вы знакомитесь: для серьезных " +
                    "отношений или для общения/переписки на сайте.</font>"));
            itemMenuListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(hostActivity, ProfEditIshActivity.class), 61);
                }
            };
        } else {
            // Any value outside 1 to 7 adds a row with no text and no listener. The early return
            // is required because itemMenuListener is unassigned on this path and could not be
            // passed to setOnClickListener.
            attentionLayout.addView(loginErrorText);
            return;
        }
        loginErrorText.setOnClickListener(itemMenuListener);
        attentionLayout.addView(loginErrorText);
    }

    /**
     * Keeps the host only when the context really is an Activity; otherwise hostActivity keeps its
     * previous value, null on a new instance.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
    }

    /**
     * Rebuilds the toolbar menu from scratch. clear drops items added by other fragments, and the
     * previous profile item is detached. The profile item then swaps in ProfileFragment. The badge
     * item's custom action view is given to MainActivity as its badgeView and refreshed through
     * updateBadgeView(false).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        clearProfileMenuItem();
        inflater.inflate(R.menu.menu_to_profile, menu);
        profileMenuItem = menu.findItem(R.id.action_profile);
        profileMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                toolbar.setTitle("Я");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, ProfileFragment.newInstance(0),
                        "fragment_my_profile");
                // There is no addToBackStack here, unlike the profile swaps in addAttentionItem,
                // so back does not return to this fragment from this path.
                ft.commit();
                // Returning false does not mark the click as consumed, so normal menu dispatch
                // still runs after the swap.
                return false;
            }
        });
        MenuItem badgeMenuItem = menu.findItem(R.id.action_listwhite);
        // Replaces the item's display with the badge layout so MainActivity can update the image
        // inside it.
        MenuItemCompat.setActionView(badgeMenuItem, R.layout.menu_list_badge);
        View bv = MenuItemCompat.getActionView(badgeMenuItem);
        ((MainActivity) hostActivity).badgeView = (ImageView) bv.findViewById(R.id.actionbar_whitelist);
        ((MainActivity) hostActivity).updateBadgeView(false);
        // A custom action view receives its own clicks, so the listener goes on the view rather
        // than the menu item and calls MainActivity.openList.
        bv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) hostActivity).openList();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_my_main, container, false);
        // Without this call the fragment manager would never call onCreateOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Cancels any request still running and clears visible. While paused, callbacks and showData
     * then show no dialogs, and cancelled requests deliver no further data to this screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        apiClient.cancelRequests();
        visible = false;
    }

    /**
     * visible is restored before the navigatedAway check, so dialogs from later callbacks can show
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // Only a return from a screen opened through a navigatedAway handler resets the title and
        // menu state. A return from an activity started with startActivity leaves them unchanged.
        if (navigatedAway) {
            firstLoad = true;
            navigatedAway = false;
            Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
            toolbar.setTitle("Главная");
            ((MainActivity) hostActivity).setMenuRefreshing(false);
        }
    }

    /**
     * Order matters. bindViews must run first because it creates prefs, apiClient, the adapters
     * and the views that showData and loadData use. The cached render also sets hash, so the
     * following request can be answered with hash_ok.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
        JSONObject jsonobject = AppUtils.loadCache(hostActivity, "fragment_my_main");
        if (jsonobject != null) {
            showData(jsonobject);
            // Treating the cached render as a pull refresh makes the fresh response clear each
            // adapter before refilling, so cached items are not listed twice. It also keeps
            // onStart from showing the full-screen spinner, and makes swipe gestures ignored until
            // the response arrives.
            pullRefreshing = true;
        }
        // Mode 0 is the normal request; mode 1 is used only for the single re-request after a 401.
        loadData(0);
    }

    /**
     * Builds the search parameters from the tapped interest's id and opens the search tabs on tab
     * 0. For example, an interest with id 15 gives "single=1&opt=1&interesses[]=15". position
     * indexes the list the adapter passed in, so both must come from the same adapter.
     */
    @Override
    public void onInterestSelected(int position, ArrayList<Interest> interesList) {
        String params = "single=1&opt=1&" + "interesses[]="
                + interesList.get(position).id;
        // Set before the swap so that returning to this fragment resets the toolbar title in
        // onResume.
        HomeFragment.navigatedAway = true;
        Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
        toolbar.setTitle("Ручной поиск");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, SearchTabsFragment.newInstanceWithData(0, params), "TabsFragment_search");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Forces a full reload. Clearing hash prevents a hash_ok reply, which would skip rendering.
     * pullRefreshing makes showData clear the adapters, and setRefreshing shows the swipe
     * indicator even when the call comes from code rather than a swipe.
     */
    public void refresh() {
        refreshLayout.setRefreshing(true);
        pullRefreshing = true;
        hash = null;
        loadData(0);
    }

    /**
     * Sends one request through ApiClient and handles the reply in an anonymous handler. onStart
     * and onFinish drive the full-screen spinner, onSuccess stores the token and renders, and
     * onFailure chooses between a retry button, a dialog, a re-login or a toast. mode is passed
     * straight to ApiClient.request.
     */
    public void loadData(int mode) {
        requestParams = new RequestParams();
        // The hash is sent only when it is non-empty; after refresh nulls it, the server has to
        // return a full payload.
        if (hash != null && !hash.equals("")) {
            requestParams.put("hash", hash);
        }
        apiClient.request(mode, "my_main.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject jsonobject) {
                // The whole body is logged only when it carries no token; otherwise only a marker
                // is logged.
                AppUtils.log("answer json", jsonobject.isNull("token") ? jsonobject.toString() : "token updated");
                // Only status 200 is processed; any other success code leaves the screen
                // unchanged, and onFinish still runs.
                if (statusCode == 200) {
                    authRetried = false;
                    boolean hashOk = false;
                    try {
                        // A new token replaces the stored one, and prefs is read again afterwards
                        // through PreferenceManager.
                        if (!jsonobject.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", jsonobject.getString("token"));
                            editor.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
                        }
                        // When hash_ok is present, the swipe indicator is stopped here. If the
                        // flag is true, showData is skipped below and would otherwise be the place
                        // that stops it.
                        if (!jsonobject.isNull("hash_ok")) {
                            hashOk = jsonobject.getBoolean("hash_ok");
                            if (pullRefreshing) {
                                pullRefreshing = false;
                                refreshLayout.setRefreshing(false);
                            }
                        }
                        // Receives visible, so whatever the helper does with the payload can take
                        // into account whether the screen is showing.
                        AppUtils.handleResponse(hostActivity, jsonobject, visible);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A full payload is rendered and then cached under the fragment's key. The
                    // next onViewCreated starts from this payload, and the hash it contains makes
                    // the next request eligible for hash_ok.
                    if (!hashOk) {
                        showData(jsonobject);
                        AppUtils.saveCache(hostActivity, "fragment_my_main", jsonobject.toString());
                    }
                }
            }

            @Override
            public void onStart() {
                if (firstLoad && !pullRefreshing) {
                    retryButton.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }

            // Status 0 means no HTTP response was received. On a pull refresh, only the indicator
            // is stopped. On a first load, pending requests are cancelled and the retry button
            // shown. Later loads get a retry dialog, and only while the fragment is visible. Every
            // case starts with a toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject jsonobject) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                if (statusCode == 0) {
                    Toast.makeText(hostActivity, "Отсутствует подключение к сети",
                            Toast.LENGTH_LONG).show();
                    if (pullRefreshing) {
                        pullRefreshing = false;
                        refreshLayout.setRefreshing(false);
                    } else {
                        if (firstLoad) {
                            apiClient.cancelRequests();
                            retryButton.setVisibility(View.VISIBLE);
                        } else {
                            if (visible) {
                                new MessageDialog.DialogBuilder(hostActivity)
                                        .title("Отсутствует сеть")
                                        .content("Проверьте наличие доступа в интернет")
                                        .positiveText("Повторить")
                                        .negativeText("Закрыть").cancelable(true)
                                        .callback(new MessageDialog.DialogCallback() {
                                            @Override
                                            public void onPositive(MessageDialog dialog) {
                                                // Retrying from the dialog keeps the current hash,
                                                // so an unchanged server state returns hash_ok and
                                                // nothing is redrawn.
                                                loadData(0);
                                            }

                                            @Override
                                            public void onNegative(MessageDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(jsonobject));
                    try {
                        // A missing body or a missing error key counts as 0, which leads to the
                        // re-request path instead of logout.
                        int error = (jsonobject != null && !jsonobject.isNull("error")) ?
                                jsonobject.getInt("error") : 0;
                        if (error == 2) {
                            // The token and stored credentials are removed before LoginActivity
                            // starts, so the login screen starts with no saved session.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();

                            startActivity(new Intent(hostActivity, LoginActivity.class));
                            // Finishing the host removes the logged-out main screen from the task,
                            // so back from login does not return to it.
                            hostActivity.finish();
                        } else if (!authRetried) {
                            // The single re-request uses mode 1. authRetried then makes a further
                            // 401 without error 2 end in the give-up branch instead of another
                            // request.
                            loadData(1);
                            authRetried = true;
                        } else {
                            // The flag is reset so that a later load gets its own re-request
                            // again.
                            authRetried = false;
                            if (pullRefreshing) {
                                pullRefreshing = false;
                                refreshLayout.setRefreshing(false);
                            }
                            Toast.makeText(hostActivity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other error statuses only stop the indicator and show a toast. The retry
                    // button is reserved for status 0 during a first load.
                    if (pullRefreshing) {
                        pullRefreshing = false;
                        refreshLayout.setRefreshing(false);
                    }
                    Toast.makeText(hostActivity, "Произошла ошибка",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFinish() {
                // Uses the same condition as onStart. A first load that was turned into a pull
                // refresh leaves the spinner alone, and showData hides it anyway.
                if (firstLoad && !pullRefreshing) {
                    loadingBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Wires everything that does not depend on a payload: the toolbar title, prefs, ApiClient,
     * fixed click targets, every grid adapter, the interest strip's layout manager and the swipe
     * listener. It runs once per view, from onViewCreated, before any showData or loadData.
     */
    public void bindViews(View view) {
        Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
        toolbar.setTitle("Главная");
        ((MainActivity) hostActivity).setMenuRefreshing(false);
        // prefs and apiClient are created here rather than in onAttach, so they exist only from
        // the first bindViews call.
        prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        apiClient = new ApiClient(hostActivity, prefs);

        loadingBar = view.findViewById(R.id.progressBar);
        contentLayout = view.findViewById(R.id.content);
        retryButton = view.findViewById(R.id.btn_first_load);
        // Retrying keeps the current hash, the same as the network dialog's retry.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData(0);
            }
        });

        powerLayout = view.findViewById(R.id.main_power);
        // The power banner opens SettingsFragment on the back stack. navigatedAway makes the
        // return reset the title.
        powerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatedAway = true;
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, SettingsFragment.newInstance(0)).addToBackStack(null);
                ft.commit();
                Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                toolbar.setTitle("Настройки");
            }
        });

        powerText = view.findViewById(R.id.txt_main_power);

        attentionLayout = view.findViewById(R.id.layout_attention);
        promoLayout = view.findViewById(R.id.layout_promo);
        programLayout = view.findViewById(R.id.layout_program);
        eventLayout = view.findViewById(R.id.layout_event);
        placeLayout = view.findViewById(R.id.layout_place);
        notifyLayout = view.findViewById(R.id.layout_notify);

        TextView btnFirst = view.findViewById(R.id.btn_main_rules);
        btnFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the rules page in the app's WebViewActivity. The title and page path go in
                // as extras; the path is relative to ApiClient.siteUrl().
                Intent intentWebActivity = new Intent(hostActivity,
                        WebViewActivity.class);
                intentWebActivity.putExtra("toolbar_title", "Памятка поведения");
                intentWebActivity.putExtra("toolbar_url", ApiClient.siteUrl() + "rules.php");
                startActivity(intentWebActivity);
            }
        });


        TextView btnSecond = view.findViewById(R.id.btn_main_mission);
        btnSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the rules button, pointing at the mission page.
                Intent intentWebActivity = new Intent(hostActivity,
                        WebViewActivity.class);
                intentWebActivity.putExtra("toolbar_title", "Миссия ЗНАКОМСТВ");
                intentWebActivity.putExtra("toolbar_url", ApiClient.siteUrl() + "mission.php");
                startActivity(intentWebActivity);
            }
        });


        notifyList = view.findViewById(R.id.listview_notify);
        // Created empty here; showData adds items. The second constructor argument is 0 for every
        // adapter in this method.
        notifyAdapter = new NotifyMainAdapter(getActivity(), 0);
        notifyList.setAdapter(notifyAdapter);

        // Each user grid gets the same column width from AppUtils, so all sections line up.
        // Adapters start empty and are filled by showData.
        inactiveGrid = view.findViewById(R.id.gridView_inactive);
        inactiveAdapter = new ImageGridAdapter(getActivity(), 0);
        inactiveGrid.setColumnWidth(AppUtils.getColumnWidth(hostActivity));
        inactiveGrid.setAdapter(inactiveAdapter);

        inListOnlineGrid = view.findViewById(R.id.gridView_inlist_online);
        inListOnlineAdapter = new ImageGridAdapter(getActivity(), 0);
        inListOnlineGrid.setColumnWidth(AppUtils.getColumnWidth(hostActivity));
        inListOnlineGrid.setAdapter(inListOnlineAdapter);

        newProfilesGrid = view.findViewById(R.id.gridView_new_profiles);
        newProfilesAdapter = new ImageGridAdapter(getActivity(), 0);
        newProfilesGrid.setColumnWidth(AppUtils.getColumnWidth(hostActivity));
        newProfilesGrid.setAdapter(newProfilesAdapter);

        luckyGrid = view.findViewById(R.id.gridView_lucky);
        luckyAdapter = new ImageGridAdapter(getActivity(), 0);
        luckyGrid.setColumnWidth(AppUtils.getColumnWidth(hostActivity));
        luckyGrid.setAdapter(luckyAdapter);

        interestsGrid = view.findViewById(R.id.gridView_interesses);
        interestUsersAdapter = new ImageGridAdapter(getActivity(), 0);
        interestsGrid.setColumnWidth(AppUtils.getColumnWidth(hostActivity));
        interestsGrid.setAdapter(interestUsersAdapter);

        professiaGrid = view.findViewById(R.id.gridView_professia);
        professiaUsersAdapter = new ImageGridAdapter(getActivity(), 0);
        professiaGrid.setColumnWidth(AppUtils.getColumnWidth(hostActivity));
        professiaGrid.setAdapter(professiaUsersAdapter);

        programUsersGrid = view.findViewById(R.id.gridView_programusers);
        programUsersAdapter = new ImageGridAdapter(getActivity(), 0);
        programUsersGrid.setColumnWidth(AppUtils.getColumnWidth(hostActivity));
        programUsersGrid.setAdapter(programUsersAdapter);

        eventUsersGrid = view.findViewById(R.id.gridView_eventusers);
        eventUsersAdapter = new ImageGridAdapter(getActivity(), 0);
        eventUsersGrid.setColumnWidth(AppUtils.getColumnWidth(hostActivity));
        eventUsersGrid.setAdapter(eventUsersAdapter);

        placeUsersGrid = view.findViewById(R.id.gridView_placeusers);
        placeUsersAdapter = new ImageGridAdapter(getActivity(), 0);
        placeUsersGrid.setColumnWidth(AppUtils.getColumnWidth(hostActivity));
        placeUsersGrid.setAdapter(placeUsersAdapter);

        interestsRecycler = view.findViewById(R.id.grid_interesses_list);
        // The interest strip's layout manager is set here once; its adapter changes in showData.
        interestsLayoutManager = new RecyclerLinearLayoutManager(hostActivity,
                0, false);
        interestsRecycler.setLayoutManager(interestsLayoutManager);

        refreshLayout = view.findViewById(R.id.refresh);
        // A swipe during an active pull refresh is ignored. That includes the time between the
        // cached render and the first response, because onViewCreated leaves pullRefreshing set
        // during that time.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!pullRefreshing) {
                    refresh();
                }
            }
        });
        // The indicator cycles through the two app colors.
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
    }

    /**
     * Renders one payload in two phases. First every known key is parsed into local lists and
     * scalars. Then each section is updated in a fixed order, and the method ends by clearing the
     * pull state, showing the content and setting firstLoad to false. The attention rows are the
     * exception: they are built during parsing. Click listeners are set again on every call,
     * replacing the previous ones.
     */
    public void showData(JSONObject jsonobject) {
        UserItem2 userItem;
        List<UserItem2> activeUsers = new ArrayList<>();
        List<UserItem2> inListOnline = new ArrayList<>();
        List<UserItem2> lucky = new ArrayList<>();
        List<UserItem2> interest = new ArrayList<>();
        List<UserItem2> professia = new ArrayList<>();
        List<UserItem2> programUsers = new ArrayList<>();
        List<UserItem2> eventUsers = new ArrayList<>();
        List<UserItem2> placeUsers = new ArrayList<>();
        List<UserItem2> newProfiles = new ArrayList<>();
        ArrayList<Interest> interestsItems = new ArrayList<>();
        List<ProgramItem> programItems = new ArrayList<>();
        List<ProgramItem> eventItems = new ArrayList<>();
        List<ProgramItem> placeItems = new ArrayList<>();
        List<NotifyItem> notifies = new ArrayList<>();
        // Current time in whole seconds, narrowed to int because it is stored in prefs with putInt
        // and compared with the stored decline time.
        long unix = System.currentTimeMillis() / 1000L;
        int unixTimestamp = (int) unix;

        // Empty strings and zeros mean "key absent" to the rendering checks below. For example,
        // promoId 0 skips the promo block and leaves it as it was, and an empty userInactive shows
        // the add image instead of the info block.
        String promoText = "", powerList = "", userInactive = "", profList = "", interestsUrl = "",
                promoImage = "", profUrl = "", filterCity = "", filterAgeFrom = "", filterAgeTo = "";
        int listAddedView = 0, listOk = 0, listOkNew = 0, listAddedShow = 0, listAdded = 0, userPowerOn = 0,
                promoId = 0, appVersionCode = 0, promoGravity = 0, totoNum = 0;

        // Rows from the previous render are removed first, so calling showData repeatedly does not
        // stack duplicate warnings.
        attentionLayout.removeAllViews();

        try {
            // Taken from cached payloads too, which lets the first network request after opening
            // the screen be answered with hash_ok.
            if (!jsonobject.isNull("hash")) {
                hash = jsonobject.getString("hash");
            }
            if (!jsonobject.isNull("active_search")) {
                // Each entry wraps its profile in an author object. The photo URL is built by
                // prefixing siteUrl to the relative path, so profile_photo must be relative.
                JSONArray active_search = (JSONArray) jsonobject.get("active_search");
                for (int i = 0; i < active_search.length(); i++) {
                    JSONObject jsonobject_author = active_search.getJSONObject(i)
                            .getJSONObject("author");
                    userItem = new UserItem2();
                    userItem.profileId = jsonobject_author.getInt("profile_id");
                    userItem.photoUrl = ApiClient.siteUrl() + jsonobject_author.getString("profile_photo");
                    userItem.age = jsonobject_author.getInt("profile_age");
                    userItem.username = jsonobject_author.getString("profile_username");
                    userItem.online = jsonobject_author.getInt("profile_online");
                    userItem.inList = jsonobject_author.getInt("in_list");
                    activeUsers.add(userItem);
                }
            }
            if (!jsonobject.isNull("inlist_online")) {
                JSONArray inlist_online = (JSONArray) jsonobject.get("inlist_online");
                for (int i = 0; i < inlist_online.length(); i++) {
                    JSONObject jsonobject_author = inlist_online.getJSONObject(i)
                            .getJSONObject("author");
                    userItem = new UserItem2();
                    userItem.profileId = jsonobject_author.getInt("profile_id");
                    userItem.photoUrl = ApiClient.siteUrl() + jsonobject_author.getString("profile_photo");
                    userItem.age = jsonobject_author.getInt("profile_age");
                    userItem.username = jsonobject_author.getString("profile_username");
                    userItem.online = jsonobject_author.getInt("profile_online");
                    userItem.inList = jsonobject_author.getInt("in_list");
                    inListOnline.add(userItem);
                }
            }
            if (!jsonobject.isNull("lucky_online")) {
                JSONArray lucky_online = (JSONArray) jsonobject.get("lucky_online");
                for (int i = 0; i < lucky_online.length(); i++) {
                    JSONObject jsonobject_author = lucky_online.getJSONObject(i)
                            .getJSONObject("author");
                    userItem = new UserItem2();
                    userItem.profileId = jsonobject_author.getInt("profile_id");
                    userItem.photoUrl = ApiClient.siteUrl() + jsonobject_author.getString("profile_photo");
                    userItem.age = jsonobject_author.getInt("profile_age");
                    userItem.username = jsonobject_author.getString("profile_username");
                    userItem.online = jsonobject_author.getInt("profile_online");
                    // lucky_online entries carry no in_list field, so inList is fixed at 0.
                    userItem.inList = 0;
                    lucky.add(userItem);
                }
            }

            if (!jsonobject.isNull("interesusers")) {
                JSONArray interesses = (JSONArray) jsonobject.get("interesusers");
                for (int i = 0; i < interesses.length(); i++) {
                    JSONObject jsonobject_author = interesses.getJSONObject(i)
                            .getJSONObject("author");
                    userItem = new UserItem2();
                    userItem.profileId = jsonobject_author.getInt("profile_id");
                    userItem.photoUrl = ApiClient.siteUrl() + jsonobject_author.getString("profile_photo");
                    userItem.age = jsonobject_author.getInt("profile_age");
                    userItem.username = jsonobject_author.getString("profile_username");
                    userItem.online = jsonobject_author.getInt("profile_online");
                    userItem.inList = jsonobject_author.getInt("in_list");
                    interest.add(userItem);
                }
            }

            if (!jsonobject.isNull("profusers")) {
                JSONArray profusers = (JSONArray) jsonobject.get("profusers");
                for (int i = 0; i < profusers.length(); i++) {
                    JSONObject jsonobject_author = profusers.getJSONObject(i)
                            .getJSONObject("author");
                    userItem = new UserItem2();
                    userItem.profileId = jsonobject_author.getInt("profile_id");
                    userItem.photoUrl = ApiClient.siteUrl() + jsonobject_author.getString("profile_photo");
                    userItem.age = jsonobject_author.getInt("profile_age");
                    userItem.username = jsonobject_author.getString("profile_username");
                    userItem.online = jsonobject_author.getInt("profile_online");
                    userItem.inList = jsonobject_author.getInt("in_list");
                    professia.add(userItem);
                }
            }

            // Every program is parsed, but the rendering below uses only the first one. hidden
            // comes from the program_hide prefix plus the id, for example "program_hide42" for id
            // 42, and defaults to 0 when never set.
            if (!jsonobject.isNull("program")) {
                JSONArray program_json = (JSONArray) jsonobject.get("program");
                for (int i = 0; i < program_json.length(); i++) {
                    JSONObject jsonobject_program = program_json.getJSONObject(i);

                    ProgramItem item = new ProgramItem();
                    item.id = jsonobject_program.getInt("program_id");
                    item.title = jsonobject_program.getString("program_title");
                    item.shortText = jsonobject_program.getString("program_short_text");
                    item.userMember = jsonobject_program.getInt("program_user_member");
                    item.hidden = prefs.getInt("program_hide" + jsonobject_program.getInt("program_id"), 0);

                    // A new list for each program, so items do not share one users list. users is
                    // set only when program_users is present.
                    programUsers = new ArrayList<>();
                    if (!jsonobject_program.isNull("program_users")) {
                        JSONArray program_users_json = (JSONArray) jsonobject_program.get("program_users");
                        for (int x2 = 0; x2 < program_users_json.length(); x2++) {
                            JSONObject jsonobject_author = program_users_json.getJSONObject(x2)
                                    .getJSONObject("author");
                            userItem = new UserItem2();
                            userItem.profileId = jsonobject_author.getInt("profile_id");
                            userItem.photoUrl = ApiClient.siteUrl() + jsonobject_author.getString("profile_photo");
                            userItem.age = jsonobject_author.getInt("profile_age");
                            userItem.username = jsonobject_author.getString("profile_username");
                            userItem.online = jsonobject_author.getInt("profile_online");
                            userItem.inList = jsonobject_author.getInt("in_list");
                            programUsers.add(userItem);
                        }
                        item.users = programUsers;
                    }
                    programItems.add(item);
                }
            }

            // Events have the same shape as programs, plus a start text and an ontime flag. They
            // read the same program_hide keys, so a program, event or place with the same id share
            // one hidden flag.
            if (!jsonobject.isNull("event")) {
                JSONArray event_json = (JSONArray) jsonobject.get("event");
                for (int i = 0; i < event_json.length(); i++) {
                    JSONObject jsonobject_event = event_json.getJSONObject(i);

                    ProgramItem item = new ProgramItem();
                    item.id = jsonobject_event.getInt("program_id");
                    item.title = jsonobject_event.getString("program_title");
                    item.start = jsonobject_event.getString("program_start");
                    item.shortText = jsonobject_event.getString("program_short_text");
                    item.userMember = jsonobject_event.getInt("program_user_member");
                    item.onTime = jsonobject_event.getInt("program_ontime");
                    item.hidden = prefs.getInt("program_hide" + jsonobject_event.getInt("program_id"), 0);

                    eventUsers = new ArrayList<>();
                    if (!jsonobject_event.isNull("program_users")) {
                        JSONArray program_users_json = (JSONArray) jsonobject_event.get("program_users");
                        for (int x2 = 0; x2 < program_users_json.length(); x2++) {
                            JSONObject jsonobject_author = program_users_json.getJSONObject(x2)
                                    .getJSONObject("author");
                            userItem = new UserItem2();
                            userItem.profileId = jsonobject_author.getInt("profile_id");
                            userItem.photoUrl = ApiClient.siteUrl() + jsonobject_author.getString("profile_photo");
                            userItem.age = jsonobject_author.getInt("profile_age");
                            userItem.username = jsonobject_author.getString("profile_username");
                            userItem.online = jsonobject_author.getInt("profile_online");
                            userItem.inList = jsonobject_author.getInt("in_list");
                            eventUsers.add(userItem);
                        }
                        item.users = eventUsers;
                    }
                    eventItems.add(item);
                }
            }

            // Places are parsed the same way as events, with the same program_ field names.
            if (!jsonobject.isNull("place")) {
                JSONArray place_json = (JSONArray) jsonobject.get("place");
                for (int i = 0; i < place_json.length(); i++) {
                    JSONObject jsonobject_place = place_json.getJSONObject(i);

                    ProgramItem item = new ProgramItem();
                    item.id = jsonobject_place.getInt("program_id");
                    item.title = jsonobject_place.getString("program_title");
                    item.start = jsonobject_place.getString("program_start");
                    item.shortText = jsonobject_place.getString("program_short_text");
                    item.userMember = jsonobject_place.getInt("program_user_member");
                    item.onTime = jsonobject_place.getInt("program_ontime");
                    item.hidden = prefs.getInt("program_hide" + jsonobject_place.getInt("program_id"), 0);

                    placeUsers = new ArrayList<>();
                    if (!jsonobject_place.isNull("program_users")) {
                        JSONArray program_users_json = (JSONArray) jsonobject_place.get("program_users");
                        for (int x2 = 0; x2 < program_users_json.length(); x2++) {
                            JSONObject jsonobject_author = program_users_json.getJSONObject(x2)
                                    .getJSONObject("author");
                            userItem = new UserItem2();
                            userItem.profileId = jsonobject_author.getInt("profile_id");
                            userItem.photoUrl = ApiClient.siteUrl() + jsonobject_author.getString("profile_photo");
                            userItem.age = jsonobject_author.getInt("profile_age");
                            userItem.username = jsonobject_author.getString("profile_username");
                            userItem.online = jsonobject_author.getInt("profile_online");
                            userItem.inList = jsonobject_author.getInt("in_list");
                            placeUsers.add(userItem);
                        }
                        item.users = placeUsers;
                    }
                    placeItems.add(item);
                }
            }

            if (!jsonobject.isNull("new_profile")) {
                JSONArray new_profile = (JSONArray) jsonobject.get("new_profile");
                for (int i = 0; i < new_profile.length(); i++) {
                    JSONObject jsonobject_author = new_profile.getJSONObject(i)
                            .getJSONObject("author");
                    userItem = new UserItem2();
                    userItem.profileId = jsonobject_author.getInt("profile_id");
                    userItem.photoUrl = ApiClient.siteUrl() + jsonobject_author.getString("profile_photo");
                    userItem.age = jsonobject_author.getInt("profile_age");
                    userItem.username = jsonobject_author.getString("profile_username");
                    userItem.online = jsonobject_author.getInt("profile_online");
                    userItem.inList = jsonobject_author.getInt("in_list");
                    newProfiles.add(userItem);
                }
            }

            // The icon URL is built from the icon name. For example, icon "msg" becomes siteUrl +
            // "images/new/msg.png".
            if (!jsonobject.isNull("notify")) {
                JSONArray notify_json = (JSONArray) jsonobject.get("notify");
                for (int i = 0; i < notify_json.length(); i++) {
                    JSONObject jsonobject_notify = notify_json.getJSONObject(i);
                    NotifyItem notifyItem = new NotifyItem();
                    notifyItem.date = jsonobject_notify.getString("notify_date");
                    notifyItem.iconUrl = ApiClient.siteUrl() + "images/new/"
                            + jsonobject_notify.getString("notify_icon") + ".png";
                    notifyItem.title = jsonobject_notify.getString("notify_title");
                    notifyItem.read = jsonobject_notify.getInt("notify_view");
                    notifies.add(notifyItem);
                }
            }

            // Interests for the strip start unselected; their ids feed onInterestSelected.
            if (!jsonobject.isNull("interesses")) {
                JSONArray interesses_json = (JSONArray) jsonobject.get("interesses");
                for (int i = 0; i < interesses_json.length(); i++) {
                    JSONObject jsonobject_interes = interesses_json.getJSONObject(i);
                    Interest interestItem = new Interest();
                    interestItem.id = jsonobject_interes.getInt("interes_id");
                    interestItem.title = jsonobject_interes.getString("interes_title");
                    interestItem.selected = 0;
                    interestsItems.add(interestItem);
                }
            }

            // An attention object makes the warning area visible and adds one row for each
            // non-null key, in the fixed order city, profile_photo, photo, anketa, interesses,
            // works, ish_cel. An empty object shows the area with no rows; its absence hides the
            // area.
            if (!jsonobject.isNull("attention")) {
                attentionLayout.setVisibility(View.VISIBLE);
                JSONObject attention = (JSONObject) jsonobject.get("attention");
                if (!attention.isNull("city")) {
                    addAttentionItem(1);
                }
                if (!attention.isNull("profile_photo")) {
                    addAttentionItem(2);
                }
                if (!attention.isNull("photo")) {
                    addAttentionItem(3);
                }
                if (!attention.isNull("anketa")) {
                    addAttentionItem(4);
                }
                if (!attention.isNull("interesses")) {
                    addAttentionItem(5);
                }
                if (!attention.isNull("works")) {
                    addAttentionItem(6);
                }
                if (!attention.isNull("ish_cel")) {
                    addAttentionItem(7);
                }
            } else {
                attentionLayout.setVisibility(View.GONE);
            }

            if (!jsonobject.isNull("interesses_url")) {
                interestsUrl = jsonobject.getString("interesses_url");
            }
            if (!jsonobject.isNull("prof_url")) {
                profUrl = jsonobject.getString("prof_url");
            }
            if (!jsonobject.isNull("prof_list")) {
                profList = jsonobject.getString("prof_list");
            }
            if (!jsonobject.isNull("user_inactive")) {
                userInactive = jsonobject.getString("user_inactive");
            }
            if (!jsonobject.isNull("toto_num")) {
                totoNum = jsonobject.getInt("toto_num");
            }
            if (!jsonobject.isNull("fltr_city")) {
                filterCity = jsonobject.getString("fltr_city");
            }
            if (!jsonobject.isNull("fltr_vozot")) {
                filterAgeFrom = jsonobject.getString("fltr_vozot");
            }
            if (!jsonobject.isNull("fltr_vozdo")) {
                filterAgeTo = jsonobject.getString("fltr_vozdo");
            }
            if (!jsonobject.isNull("rating_show")) {
                jsonobject.getInt("rating_show");
            }
            if (!jsonobject.isNull("app_version_code")) {
                appVersionCode = jsonobject.getInt("app_version_code");
            }
            if (!jsonobject.isNull("upgrade_other")) {
                upgradeOther = jsonobject.getInt("upgrade_other");
            }
            // list_added_show requires list_added and list_added_view. If one of them is missing,
            // getInt throws, and parsing of list_ok, user_power_on, the promo keys and power_list
            // is skipped too.
            if (!jsonobject.isNull("list_added_show")) {
                listAddedShow = jsonobject.getInt("list_added_show");
                listAdded = jsonobject.getInt("list_added");
                listAddedView = jsonobject.getInt("list_added_view");
            }
            // list_ok_new is required whenever list_ok is present, for the same reason.
            if (!jsonobject.isNull("list_ok")) {
                listOk = jsonobject.getInt("list_ok");
                listOkNew = jsonobject.getInt("list_ok_new");
            }
            if (!jsonobject.isNull("user_power_on")) {
                userPowerOn = jsonobject.getInt("user_power_on");
            }
            // promo_id gates the three promo fields; all of them must be present when it is.
            if (!jsonobject.isNull("promo_id")) {
                promoText = jsonobject.getString("promo_txt");
                promoGravity = jsonobject.getInt("promo_gravity");
                promoImage = jsonobject.getString("promo_img");
                promoId = jsonobject.getInt("promo_id");
            }
            if (!jsonobject.isNull("power_list")) {
                powerList = jsonobject.getString("power_list");
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // The lists screen shows its "added me" tab as the server says.
        ((MainActivity) hostActivity).addedShow = listAddedShow == 1;
        // Final copy of the power state for the "added me" click handler below.
        final int powerOn = userPowerOn;
        // The banner appears only when power is on and power_list contains q or w. q is checked
        // first, so "qw" shows the first text.
        if (userPowerOn != 0 && (powerList.contains("q") || powerList.contains("w"))) {
            powerLayout.setVisibility(View.VISIBLE);
            if (powerList.contains("q")) {
                powerText.setText("Ваш профиль скрыт из разделов «Ручной поиск» и «Выбор пары», но показывается когда вы онлайн");
            } else if (powerList.contains("w")) {
                powerText.setText("Ваш профиль скрыт из разделов «Ручной поиск» и «Выбор пары»");
            }
        } else {
            powerLayout.setVisibility(View.GONE);
        }

        // A nonzero promo id makes both the button and the whole block open the promo page for
        // that id. promoPageId is the final copy used by both listeners.
        if (promoId != 0) {
            final int promoPageId = promoId;
            ((Button) rootView.findViewById(R.id.btn_promo)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentWebActivity = new Intent(hostActivity, WebViewActivity.class);
                    intentWebActivity.putExtra("toolbar_title", "Рекомендации");
                    intentWebActivity.putExtra("toolbar_url", ApiClient.siteUrl() + "promo.php?id=" + promoPageId);
                    startActivity(intentWebActivity);
                }
            });
            promoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentWebActivity = new Intent(hostActivity, WebViewActivity.class);
                    intentWebActivity.putExtra("toolbar_title", "Рекомендации");
                    intentWebActivity.putExtra("toolbar_url", ApiClient.siteUrl() + "promo.php?id=" + promoPageId);
                    startActivity(intentWebActivity);
                }
            });
            // The image is loaded only when a URL came with the promo. When it loads, the view is
            // sized to the drawable's minimum size, centered and made visible. Returning false
            // lets the library still place the drawable into the view; a failed load leaves the
            // view unchanged.
            if (!promoImage.equals("")) {
                final ImageView promoImageView = rootView.findViewById(R.id.img_promo);
                com.bumptech.glide.Glide.with(hostActivity).load(promoImage).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException exception, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                                     boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                                     com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                resource.getMinimumWidth(), resource.getMinimumHeight());
                        params.gravity = Gravity.CENTER;
                        params.bottomMargin = 16;
                        promoImageView.setLayoutParams(params);
                        promoImageView.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(promoImageView);
            }
            TextView promoTextView = rootView.findViewById(R.id.txt_promo);
            promoTextView.setText(Html.fromHtml(promoText));
            // Only the value 1 changes the gravity. Other values keep the text view's current
            // gravity rather than resetting it.
            if (promoGravity == 1) {
                promoTextView.setGravity(Gravity.CENTER);
            }
            promoLayout.setVisibility(View.VISIBLE);
        }

        // Offer the update again no sooner than two days after it was declined
        if (appVersionCode > AppUtils.getVersionCode(hostActivity)
                && prefs.getInt("update_version_app", 0) < unixTimestamp - 172800) {
            // Example: a decline stored at 1,000,000 s brings the dialog back once the current
            // time passes 1,172,800. A download choice stores 0, which passes the check at once,
            // so the dialog can appear on the next render while the installed version is still
            // older.
            final int upgradeMode = upgradeOther;
            // The dialog is offered only while the fragment is visible; when not visible, nothing
            // is stored, so a later visible render can still offer it.
            if (visible) {
                new MessageDialog.DialogBuilder(hostActivity)
                        .title("Доступно обновление")
                        .content("Вышла новая версия приложения, которая содержит исправления и улучшения. ")
                        .positiveText("Скачать")
                        .negativeText("Не сегодня").cancelable(true)
                        .callback(new MessageDialog.DialogCallback() {
                            // If the update info passes both checks, it starts the library's
                            // update flow with request code 111. onActivityResult opens the store
                            // page when that flow returns anything other than RESULT_OK. If the
                            // checks fail, or the flow's intent can't be sent, the store page
                            // opens directly.
                            private void startUpdateFlow(com.google.android.play.core.appupdate.AppUpdateManager updateManager, com.google.android.play.core.appupdate.AppUpdateInfo updateInfo) {
                                if (updateInfo.updateAvailability() == 2 && updateInfo.isUpdateTypeAllowed(1)) {
                                    try {
                                        updateManager.startUpdateFlowForResult(updateInfo, 1, hostActivity, 111);
                                        return;
                                    } catch (IntentSender.SendIntentException e) {
                                        e.printStackTrace();
                                    }
                                }
                                openMarketPage();
                            }

                            @Override
                            public void onPositive(MessageDialog dialog) {
                                // upgradeMode 1 goes to the site's download page. Otherwise, when
                                // AppUtils reports in-app update support, the update library is
                                // asked for update info. If neither applies, the store URI is
                                // tried, with the site page as the fallback.
                                if (upgradeMode == 1) {
                                    hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(ApiClient.siteUrl() + "mobile.php?task=android")));
                                } else if (AppUtils.supportsInAppUpdate(hostActivity)) {
                                    final com.google.android.play.core.appupdate.AppUpdateManager updateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(hostActivity);
                                    // The update info is fetched asynchronously, and
                                    // startUpdateFlow runs only when the fetch succeeds.
                                    updateManager.getAppUpdateInfo().addOnSuccessListener(updateInfo -> startUpdateFlow(updateManager, updateInfo));
                                } else {
                                    try {
                                        hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=ru.obrivik.web")));
                                    } catch (ActivityNotFoundException anfe) {
                                        hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(ApiClient.siteUrl() + "mobile.php?task=android")));
                                    }
                                }
                                // After any download choice the decline time is set to 0, so the
                                // two-day wait no longer holds back the dialog.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("update_version_app", 0);
                                editor.apply();
                            }

                            @Override
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss();
                                SharedPreferences.Editor editor = prefs.edit();
                                // Stores the decline time, which the check before the dialog
                                // compares against.
                                editor.putInt("update_version_app", unixTimestamp);
                                editor.apply();
                            }
                        }).show();
            }
        }

        // Each section follows the same pattern: clear the adapter on a pull refresh, append the
        // parsed users, and show or hide the section's background layout depending on whether any
        // arrived.
        if (pullRefreshing) {
            inactiveAdapter.clear();
        }
        if (activeUsers.size() > 0) {
            inactiveAdapter.addItems(activeUsers);
            inactiveGrid.setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.layout_in_active_bg)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) rootView.findViewById(R.id.layout_in_active_bg)).setVisibility(View.GONE);
        }
        // Listeners are set again on every render; each call replaces the previous listener on the
        // same view.
        rootView.findViewById(R.id.btn_inactive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(hostActivity, InActiveActivity.class));
            }
        });
        // A user_inactive text shows the info block with that HTML, and its button starts
        // AddInActiveActivity with code 31, so RESULT_OK triggers refresh. Without it, the add
        // image starts the same activity without waiting for a result.
        if (!userInactive.equals("")) {
            ((ImageView) rootView.findViewById(R.id.img_inactive_add)).setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.layout_inactive_addinfo)).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.header_inactive_addinfo)).setText(Html.fromHtml(userInactive));
            ((Button) rootView.findViewById(R.id.btn_inactive_addnew)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(hostActivity, AddInActiveActivity.class), 31);
                }
            });
        } else {
            ((LinearLayout) rootView.findViewById(R.id.layout_inactive_addinfo)).setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(R.id.img_inactive_add)).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.img_inactive_add)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(hostActivity, AddInActiveActivity.class));
                }
            });
        }

        if (pullRefreshing) {
            inListOnlineAdapter.clear();
        }
        if (inListOnline.size() > 0) {
            inListOnlineAdapter.addItems(inListOnline);
            inListOnlineGrid.setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.layout_in_list_bg)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) rootView.findViewById(R.id.layout_in_list_bg)).setVisibility(View.GONE);
        }
        ((ImageView) rootView.findViewById(R.id.img_inlist_online)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, ListActivity.class);
                // added_show is the flag MainActivity received earlier in this same call. position
                // 1 is passed to ListActivity; the list-ok button passes 2 and the "added me"
                // button passes 3.
                intent.putExtra("added_show", ((MainActivity) hostActivity).addedShow ? 1 : 0);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        if (pullRefreshing) {
            luckyAdapter.clear();
        }
        if (lucky.size() > 0) {
            luckyAdapter.addItems(lucky);
            luckyGrid.setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.layout_lucky_bg)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) rootView.findViewById(R.id.layout_lucky_bg)).setVisibility(View.GONE);
        }

        if (pullRefreshing) {
            interestUsersAdapter.clear();
        }
        if (interest.size() > 0) {
            interestUsersAdapter.addItems(interest);
            interestsGrid.setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.layout_interesses_bg)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) rootView.findViewById(R.id.layout_interesses_bg)).setVisibility(View.GONE);
        }

        // The interest adapter is cleared on a pull refresh and replaced whenever the payload has
        // interests. On a non-refresh render without interests the previous adapter stays in
        // place.
        if (pullRefreshing) {
            if (interestsAdapter != null) {
                interestsAdapter.clearItems();
            }
        }
        if (interestsItems.size() > 0) {
            interestsAdapter = new InterestAdapter(hostActivity);
            interestsAdapter.setListener(this);
            interestsRecycler.setAdapter(interestsAdapter);
            interestsAdapter.addItems(interestsItems);
        }

        if (pullRefreshing) {
            professiaUsersAdapter.clear();
        }
        if (professia.size() > 0) {
            professiaUsersAdapter.addItems(professia);
            // The professions line shows the prof_list text after a fixed prefix, rendered as
            // HTML.
            professiaGrid.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.txt_professia))
                    .setText(Html.fromHtml("Подбор профилей по вашей профессии - " + profList));
            ((LinearLayout) rootView.findViewById(R.id.layout_professia_bg)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) rootView.findViewById(R.id.layout_professia_bg)).setVisibility(View.GONE);
        }

        if (pullRefreshing) {
            programUsersAdapter.clear();
        }
        // Only the first program is shown. hidden 0 shows the full card with its participants. Any
        // other value shows the compact hidden row, whose restore button sets the flag back and
        // reloads.
        if (programItems.size() > 0) {
            if (programItems.get(0).hidden == 0) {
                if (programItems.get(0).users.size() > 0) {
                    programUsersAdapter.addItems(programItems.get(0).users);
                    programUsersGrid.setVisibility(View.VISIBLE);
                }
                // userMember 1 shows the add-info row, which opens ProgramActivity with request
                // code 62; onActivityResult may then refresh or open a search for the program.
                if (programItems.get(0).userMember == 1) {
                    LinearLayout addInfo = rootView.findViewById(R.id.layout_program_addinfo);
                    addInfo.setVisibility(View.VISIBLE);
                    addInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(hostActivity, ProgramActivity.class);
                            intent.putExtra("program_id", programItems.get(0).id);
                            startActivityForResult(intent, 62);
                        }
                    });
                } else {
                    ((LinearLayout) rootView.findViewById(R.id.layout_program_addinfo)).setVisibility(View.GONE);
                }
                ((TextView) rootView.findViewById(R.id.txt_program_title)).setText(programItems.get(0).title);
                ((TextView) rootView.findViewById(R.id.txt_program_short))
                        .setText(Html.fromHtml(programItems.get(0).shortText));
                ((LinearLayout) rootView.findViewById(R.id.layout_program)).setVisibility(View.VISIBLE);
                ((LinearLayout) rootView.findViewById(R.id.layout_program_hide)).setVisibility(View.GONE);
                ((ImageView) rootView.findViewById(R.id.img_program_hide)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming stores program_hide plus the id as 1 and hides the card at
                        // once, without a reload. The compact row appears on the next render.
                        new MessageDialog.DialogBuilder(hostActivity)
                                .title("Скрыть программу?")
                                .content("Вы желаете скрыть программу " + programItems.get(0).title + "?")
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("program_hide" + programItems.get(0).id, 1);
                                        editor.apply();
                                        programItems.get(0).hidden = 1;
                                        ((LinearLayout) rootView.findViewById(R.id.layout_program))
                                                .setVisibility(View.GONE);
                                    }
                                }).positiveText("Скрыть")
                                .negativeText("Отменить").cancelable(true).show();
                    }
                });
                rootView.findViewById(R.id.btn_program).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(hostActivity, ProgramActivity.class);
                        intent.putExtra("program_id", programItems.get(0).id);
                        startActivityForResult(intent, 62);
                    }
                });
            } else {
                if (programItems.get(0).userMember == 1) {
                    LinearLayout addInfo = rootView.findViewById(R.id.layout_program_addinfo_hide);
                    addInfo.setVisibility(View.VISIBLE);
                    addInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(hostActivity, ProgramActivity.class);
                            intent.putExtra("program_id", programItems.get(0).id);
                            startActivityForResult(intent, 62);
                        }
                    });
                } else {
                    ((LinearLayout) rootView.findViewById(R.id.layout_program_addinfo_hide)).setVisibility(View.GONE);
                }
                ((TextView) rootView.findViewById(R.id.txt_program_title_hide)).setText(programItems.get(0).title);
                ((LinearLayout) rootView.findViewById(R.id.layout_program)).setVisibility(View.GONE);
                ((LinearLayout) rootView.findViewById(R.id.layout_program_hide)).setVisibility(View.VISIBLE);
                ((ImageView) rootView.findViewById(R.id.img_program_visible)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restoring stores 0 and calls refresh, so the full card is rebuilt from a
                        // new payload. The scroll to the top is posted 150 ms later, after refresh
                        // has started the request.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("program_hide" + programItems.get(0).id, 0);
                        editor.apply();
                        programItems.get(0).hidden = 0;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rootView.findViewById(R.id.scrollview_main).scrollTo(0, 0);
                            }
                        }, 150L);
                        refresh();
                    }
                });
            }
        } else {
            ((LinearLayout) rootView.findViewById(R.id.layout_program)).setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.layout_program_hide)).setVisibility(View.GONE);
        }

        if (pullRefreshing) {
            eventUsersAdapter.clear();
        }
        // The first event's ontime flag takes precedence over membership. When ontime is 1, the
        // location button opens search tab 1 filtered by the event; for example, id 7 gives
        // "single=1&opt=1&programs[]=7". On that path the add-info row's visibility is left as it
        // was.
        if (eventItems.size() > 0) {
            if (eventItems.get(0).hidden == 0) {
                if (eventItems.get(0).users.size() > 0) {
                    eventUsersAdapter.addItems(eventItems.get(0).users);
                    eventUsersGrid.setVisibility(View.VISIBLE);
                }
                if (eventItems.get(0).onTime == 1) {
                    ((LinearLayout) rootView.findViewById(R.id.layout_event_ontime)).setVisibility(View.VISIBLE);
                    ((Button) rootView.findViewById(R.id.event_btn_location)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String params = "single=1&opt=1&programs[]=" + eventItems.get(0).id;
                            navigatedAway = true;
                            Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                            toolbar.setTitle("Кто рядом");
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.container, SearchTabsFragment.newInstanceWithData(1, params), "TabsFragment_search");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    });
                } else if (eventItems.get(0).userMember == 1) {
                    LinearLayout addInfo = rootView.findViewById(R.id.layout_event_addinfo);
                    addInfo.setVisibility(View.VISIBLE);
                    addInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(hostActivity, EventActivity.class);
                            intent.putExtra("program_id", eventItems.get(0).id);
                            startActivityForResult(intent, 62);
                        }
                    });
                } else {
                    ((LinearLayout) rootView.findViewById(R.id.layout_event_addinfo)).setVisibility(View.GONE);
                    ((LinearLayout) rootView.findViewById(R.id.layout_event_ontime)).setVisibility(View.GONE);
                }
                ((TextView) rootView.findViewById(R.id.txt_event_title)).setText(eventItems.get(0).title);
                ((TextView) rootView.findViewById(R.id.txt_event_titledate)).setText(eventItems.get(0).start);
                ((TextView) rootView.findViewById(R.id.txt_event_short))
                        .setText(Html.fromHtml(eventItems.get(0).shortText));
                ((LinearLayout) rootView.findViewById(R.id.layout_event)).setVisibility(View.VISIBLE);
                ((LinearLayout) rootView.findViewById(R.id.layout_event_hide)).setVisibility(View.GONE);
                ((ImageView) rootView.findViewById(R.id.img_event_hide)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same hide flow as programs; it writes the same program_hide key space.
                        new MessageDialog.DialogBuilder(hostActivity)
                                .title("Скрыть мероприятие?")
                                .content("Вы желаете скрыть мероприятие " + eventItems.get(0).title + "?")
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("program_hide" + eventItems.get(0).id, 1);
                                        editor.apply();
                                        eventItems.get(0).hidden = 1;
                                        ((LinearLayout) rootView.findViewById(R.id.layout_event))
                                                .setVisibility(View.GONE);
                                    }
                                }).positiveText("Скрыть")
                                .negativeText("Отменить").cancelable(true).show();
                    }
                });
                rootView.findViewById(R.id.btn_event).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(hostActivity, EventActivity.class);
                        intent.putExtra("program_id", eventItems.get(0).id);
                        startActivityForResult(intent, 62);
                    }
                });
            } else {
                if (eventItems.get(0).userMember == 1) {
                    LinearLayout addInfo = rootView.findViewById(R.id.layout_event_addinfo_hide);
                    addInfo.setVisibility(View.VISIBLE);
                    addInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(hostActivity, EventActivity.class);
                            intent.putExtra("program_id", eventItems.get(0).id);
                            startActivityForResult(intent, 62);
                        }
                    });
                } else {
                    ((LinearLayout) rootView.findViewById(R.id.layout_event_addinfo_hide)).setVisibility(View.GONE);
                }
                ((TextView) rootView.findViewById(R.id.txt_event_title_hide)).setText(eventItems.get(0).title);
                ((LinearLayout) rootView.findViewById(R.id.layout_event)).setVisibility(View.GONE);
                // The hidden-row background is set in code on every render; the program's hidden
                // row does not get this step.
                LinearLayout hiddenLayout = rootView.findViewById(R.id.layout_event_hide);
                hiddenLayout.setBackground(AppUtils.getDrawable(hostActivity, R.drawable.style_event_fon));
                hiddenLayout.setVisibility(View.VISIBLE);
                ((ImageView) rootView.findViewById(R.id.img_event_visible)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("program_hide" + eventItems.get(0).id, 0);
                        editor.apply();
                        eventItems.get(0).hidden = 0;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rootView.findViewById(R.id.scrollview_main).scrollTo(0, 0);
                            }
                        }, 150L);
                        refresh();
                    }
                });
            }
        } else {
            ((LinearLayout) rootView.findViewById(R.id.layout_event)).setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.layout_event_hide)).setVisibility(View.GONE);
        }

        if (pullRefreshing) {
            placeUsersAdapter.clear();
        }
        // Places repeat the event logic with PlaceActivity and their own views, including the
        // ontime location search on tab 1.
        if (placeItems.size() > 0) {
            if (placeItems.get(0).hidden == 0) {
                if (placeItems.get(0).users.size() > 0) {
                    placeUsersAdapter.addItems(placeItems.get(0).users);
                    placeUsersGrid.setVisibility(View.VISIBLE);
                }
                if (placeItems.get(0).onTime == 1) {
                    ((LinearLayout) rootView.findViewById(R.id.layout_place_ontime)).setVisibility(View.VISIBLE);
                    ((Button) rootView.findViewById(R.id.place_btn_location)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String params = "single=1&opt=1&programs[]=" + placeItems.get(0).id;
                            navigatedAway = true;
                            Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                            toolbar.setTitle("Кто рядом");
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.container, SearchTabsFragment.newInstanceWithData(1, params), "TabsFragment_search");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    });
                } else if (placeItems.get(0).userMember == 1) {
                    LinearLayout addInfo = rootView.findViewById(R.id.layout_place_addinfo);
                    addInfo.setVisibility(View.VISIBLE);
                    addInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(hostActivity, PlaceActivity.class);
                            intent.putExtra("program_id", placeItems.get(0).id);
                            startActivityForResult(intent, 62);
                        }
                    });
                } else {
                    ((LinearLayout) rootView.findViewById(R.id.layout_place_addinfo)).setVisibility(View.GONE);
                    ((LinearLayout) rootView.findViewById(R.id.layout_place_ontime)).setVisibility(View.GONE);
                }
                ((TextView) rootView.findViewById(R.id.txt_place_title)).setText(placeItems.get(0).title);
                ((TextView) rootView.findViewById(R.id.txt_place_titledate)).setText(placeItems.get(0).start);
                ((TextView) rootView.findViewById(R.id.txt_place_short))
                        .setText(Html.fromHtml(placeItems.get(0).shortText));
                ((LinearLayout) rootView.findViewById(R.id.layout_place)).setVisibility(View.VISIBLE);
                ((LinearLayout) rootView.findViewById(R.id.layout_place_hide)).setVisibility(View.GONE);
                ((ImageView) rootView.findViewById(R.id.img_place_hide)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new MessageDialog.DialogBuilder(hostActivity)
                                .title("Скрыть место?")
                                .content("Вы желаете скрыть место " + placeItems.get(0).title + "?")
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("program_hide" + placeItems.get(0).id, 1);
                                        editor.apply();
                                        placeItems.get(0).hidden = 1;
                                        ((LinearLayout) rootView.findViewById(R.id.layout_place))
                                                .setVisibility(View.GONE);
                                    }
                                }).positiveText("Скрыть")
                                .negativeText("Отменить").cancelable(true).show();
                    }
                });
                rootView.findViewById(R.id.btn_place).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(hostActivity, PlaceActivity.class);
                        intent.putExtra("program_id", placeItems.get(0).id);
                        startActivityForResult(intent, 62);
                    }
                });
            } else {
                if (placeItems.get(0).userMember == 1) {
                    LinearLayout addInfo = rootView.findViewById(R.id.layout_place_addinfo_hide);
                    addInfo.setVisibility(View.VISIBLE);
                    addInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(hostActivity, PlaceActivity.class);
                            intent.putExtra("program_id", placeItems.get(0).id);
                            startActivityForResult(intent, 62);
                        }
                    });
                } else {
                    ((LinearLayout) rootView.findViewById(R.id.layout_place_addinfo_hide)).setVisibility(View.GONE);
                }
                ((TextView) rootView.findViewById(R.id.txt_place_title_hide)).setText(placeItems.get(0).title);
                ((LinearLayout) rootView.findViewById(R.id.layout_place)).setVisibility(View.GONE);
                LinearLayout hiddenLayout = rootView.findViewById(R.id.layout_place_hide);
                hiddenLayout.setBackground(AppUtils.getDrawable(hostActivity, R.drawable.style_place_fon));
                hiddenLayout.setVisibility(View.VISIBLE);
                ((ImageView) rootView.findViewById(R.id.img_place_visible)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("program_hide" + placeItems.get(0).id, 0);
                        editor.apply();
                        placeItems.get(0).hidden = 0;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rootView.findViewById(R.id.scrollview_main).scrollTo(0, 0);
                            }
                        }, 150L);
                        refresh();
                    }
                });
            }
        } else {
            ((LinearLayout) rootView.findViewById(R.id.layout_place)).setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.layout_place_hide)).setVisibility(View.GONE);
        }

        // interestsUrl is passed unchanged as the search parameters; when the key was absent it is
        // an empty string.
        final String interestsSearch = interestsUrl;
        rootView.findViewById(R.id.btn_search_interesses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatedAway = true;
                Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                toolbar.setTitle("Ручной поиск");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, SearchTabsFragment.newInstanceWithData(0, interestsSearch), "TabsFragment_search");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        final String professiaSearch = profUrl;
        rootView.findViewById(R.id.btn_search_professia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatedAway = true;
                Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                toolbar.setTitle("Ручной поиск");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, SearchTabsFragment.newInstanceWithData(0, professiaSearch), "TabsFragment_search");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        // The general search button opens tab 0 with no preset parameters.
        rootView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatedAway = true;
                Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                toolbar.setTitle("Ручной поиск");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, SearchTabsFragment.newInstance(0), "TabsFragment_search");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Notifications follow the same clear-on-refresh pattern; the list area is hidden when the
        // payload has none.
        if (pullRefreshing) {
            notifyAdapter.clear();
        }
        if (notifies.size() > 0) {
            notifyAdapter.addItems(notifies);
            notifyLayout.setVisibility(View.VISIBLE);
        } else {
            notifyLayout.setVisibility(View.GONE);
        }
        ((Button) rootView.findViewById(R.id.btn_notify)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(hostActivity, NotifyActivity.class));
            }
        });

        ((TextView) rootView.findViewById(R.id.txt_filter_newreg))
                .setText("НОВЕНЬКИЕ " + filterCity + (filterAgeFrom.equals("") ? "" : " " + filterAgeFrom)
                        + (!filterAgeTo.equals("") ? " " + filterAgeTo : ""));

        // The header set above joins the city and the two age bounds with single spaces and skips
        // empty bounds. For example, city X with bounds 18 and empty gives the prefix followed by
        // "X 18".
        if (pullRefreshing) {
            newProfilesAdapter.clear();
        }
        // With no new profiles, the grid is hidden and the empty-state text shown in its place.
        if (newProfiles.size() > 0) {
            newProfilesAdapter.addItems(newProfiles);
            ((TextView) rootView.findViewById(R.id.txt_new_profiles_empty)).setVisibility(View.GONE);
            newProfilesGrid.setVisibility(View.VISIBLE);
        } else {
            newProfilesGrid.setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.txt_new_profiles_empty)).setVisibility(View.VISIBLE);
        }
        ((ImageView) rootView.findViewById(R.id.img_filter_setting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 32 refreshes the screen when the filter screen returns RESULT_OK;
                // the second filter icon below does the same.
                startActivityForResult(new Intent(hostActivity, FilterTotoActivity.class), 32);
            }
        });

        TextView totoNumText = rootView.findViewById(R.id.txt_totonum);
        // Counts above 299 are shown as "300+", but AppUtils.plural receives the real count. For
        // example, 450 shows "300+" with the word form chosen for 450.
        if (totoNum > 0) {
            totoNumText.setText(Html.fromHtml("В «Выборе пары» <b>"
                    + (totoNum > 299 ? Integer.toString(300) + "+" : Integer.toString(totoNum)) + "</b> "
                    + AppUtils.plural(totoNum, "возможный кандидат по которому",
                    "возможных кандидата по которым", "возможных кандидатов  по которым")
                    + " Вы еще не определились: кто из них Вам возможно подходит, а кто точно нет. Сделайте выбор!"));
            Button totoButton = rootView.findViewById(R.id.btn_toto_go);
            totoButton.setVisibility(View.VISIBLE);
            totoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigatedAway = true;
                    // The pair-choice screen goes on the back stack; navigatedAway resets the
                    // title when the user comes back.
                    getFragmentManager().beginTransaction().replace(R.id.container, TotoFragment.newInstance(0), "my_toto").addToBackStack(null).commit();
                    Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                    toolbar.setTitle("Выбор пары");
                }
            });
        } else {
            totoNumText.setText("В «Выборе пары» пока нет подходящих кандидатов, ожидайте появление новых. Попробуйте изменить настройки фильтра.");
            rootView.findViewById(R.id.btn_toto_go).setVisibility(View.GONE);
        }
        ((ImageView) rootView.findViewById(R.id.img_filter_setting2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(hostActivity, FilterTotoActivity.class), 32);
            }
        });

        // The counters are written only when positive, so a zero leaves whatever text the view
        // already had.
        if (listOkNew > 0) {
            ((TextView) rootView.findViewById(R.id.txt_list_ok_new)).setText("+" + String.valueOf(listOkNew));
        }
        if (listOk > 0) {
            ((TextView) rootView.findViewById(R.id.txt_list_ok_num)).setText(String.valueOf(listOk));
        }
        rootView.findViewById(R.id.btn_list_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, ListActivity.class);
                intent.putExtra("added_show", ((MainActivity) hostActivity).addedShow ? 1 : 0);
                intent.putExtra("position", 2);
                startActivity(intent);
            }
        });

        // The "added me" button appears only when the server enables it. Its click depends on
        // powerOn: with power off it shows a dialog offering the pair-choice screen or
        // PowerActivity; with power on it opens ListActivity at position 3.
        if (listAddedShow == 1) {
            if (listAddedView > 0) {
                ((TextView) rootView.findViewById(R.id.txt_list_added_new)).setText("+" + String.valueOf(listAddedView));
            }
            final int addedCount = listAdded;
            if (addedCount > 0) {
                ((TextView) rootView.findViewById(R.id.txt_list_added_num)).setText(String.valueOf(addedCount));
            }
            LinearLayout listAddedButton = rootView.findViewById(R.id.btn_list_added);
            listAddedButton.setVisibility(View.VISIBLE);
            listAddedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (powerOn == 0) {
                        // The dialog's custom view is inflated without a parent; the dialog
                        // builder receives it through customView.
                        View dialogView = LayoutInflater.from(hostActivity)
                                .inflate(R.layout.page_listadded_power, null);
                        ((TextView) dialogView.findViewById(R.id.txt_listadded_power))
                                .setText(getString(R.string.txt_listadded_power,
                                        addedCount + AppUtils.plural(addedCount, " человек",
                                                " человека", " человек")));
                        dialogView.findViewById(R.id.btn_listok_power).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed only while the fragment is visible, and
                                // the field is cleared so a later click builds a new dialog.
                                if (currentDialog != null && visible) {
                                    currentDialog.dismiss();
                                    currentDialog = null;
                                }
                                navigatedAway = true;
                                getFragmentManager().beginTransaction().replace(R.id.container, TotoFragment.newInstance(0)).addToBackStack(null).commitAllowingStateLoss();
                                Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                                toolbar.setTitle("Выбор пары");
                            }
                        });
                        dialogView.findViewById(R.id.btn_listadded_power).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (currentDialog != null && visible) {
                                    currentDialog.dismiss();
                                    currentDialog = null;
                                }
                                // Request code 15 triggers refresh on RESULT_OK, so turning power
                                // on redraws the screen.
                                startActivityForResult(new Intent(hostActivity, PowerActivity.class), 15);
                            }
                        });
                        if (visible) {
                            // Stored in currentDialog so the two buttons inside the custom view
                            // can close it.
                            currentDialog = new MessageDialog.DialogBuilder(hostActivity)
                                    .title("Добавили меня")
                                    .negativeText("Закрыть").customView(dialogView, true).cancelable(true)
                                    .callback(new MessageDialog.DialogCallback() {
                                        @Override
                                        public void onNegative(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    } else {
                        Intent intent = new Intent(hostActivity, ListActivity.class);
                        intent.putExtra("added_show", ((MainActivity) hostActivity).addedShow ? 1 : 0);
                        intent.putExtra("position", 3);
                        startActivity(intent);
                    }
                }
            });
        }

        // The pull state is cleared only now, after every section above has used it to decide
        // whether to clear its adapter.
        if (pullRefreshing) {
            pullRefreshing = false;
            refreshLayout.setRefreshing(false);
        }
        contentLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        // From here on, failed loads show a dialog rather than the retry button, until onResume
        // sets the flag back.
        firstLoad = false;
    }

    /**
     * Routes activity results. Codes 31, 32, 61 and 15 with RESULT_OK reload the screen. Code 62
     * with data either reloads (info_updated 1) or opens search tab 0 filtered by the returned
     * program id; for example, 5 gives "single=1&programs[]=5", without the opt=1 that the event
     * location search adds. Code 111 with any other result opens the store page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 32 || requestCode == 31 || requestCode == 61 || requestCode == 15)
                && resultCode == Activity.RESULT_OK) {
            refresh();
        }
        if (requestCode == 62 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getIntExtra("info_updated", 0) == 1) {
                refresh();
            } else if (data.getIntExtra("program_id", 0) != 0) {
                String params = "single=1&programs[]=" + data.getIntExtra("program_id", 0);
                navigatedAway = true;
                Toolbar toolbar = hostActivity.findViewById(R.id.toolbar);
                toolbar.setTitle("Ручной поиск");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, SearchTabsFragment.newInstanceWithData(0, params), "TabsFragment_search");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
        if (requestCode == 111 && resultCode != Activity.RESULT_OK) {
            openMarketPage();
        }
    }
}
