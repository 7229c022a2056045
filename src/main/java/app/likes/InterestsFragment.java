/*
 * Shows one category's interests as a checkbox list loaded page by page from the server, and posts
 * the ticked ids back. onCreateView sets up the views and the API client in initViews, then
 * requests the first page. onScroll asks for later pages, and bindInterests appends each answer to
 * the adapter. Checkbox toggles in InterestAdapter update selectedIds and hasChanges, which the
 * save menu item and handleBack read to decide between posting the selection, asking the user, or
 * popping the fragment. The response handler shared by all requests stores refreshed tokens,
 * detects the end of the list and handles network and authorization failures.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DensityUtils;
import model.Interest;
import api.ApiClient;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.ProfEditInteresActivity;
import ru.obrivik.web.R;
import dialog.MessageDialog;

/**
 * Acts as both the list's scroll listener, to page in more interests, and the host activity's back
 * handler, so leaving with unsaved ticks goes through handleBack.
 */
public class InterestsFragment extends Fragment implements AbsListView.OnScrollListener,
        ProfEditInteresActivity.BackPressHandler {

    /**
     * Save-progress dialog, built in onStart of a save request and dismissed and nulled in
     * onFinish; null when no save dialog is showing.
     */
    MessageDialog progressDialog;

    private View rootView;
    private ProgressBar progressBar;
    private ListView listView;
    private View progressFooter;
    private Button retryButton;

    private SharedPreferences prefs;
    private ApiClient apiClient;
    private Activity activity;
    private RequestParams requestParams;
    private Toolbar toolbar;
    /**
     * True until the first response is bound; while true, the full-screen progress bar and retry
     * button are used instead of the list footer.
     */
    private boolean firstLoad = true;
    /**
     * Set by any checkbox toggle and cleared only when the user chooses not to save; it decides
     * whether save and back send the selection or just leave.
     */
    private boolean hasChanges = false;
    /**
     * Follows onResume and onPause, and guards dialogs, toasts and navigation so they are not
     * started while the fragment is paused.
     */
    private boolean isResumed = true;
    /**
     * True while a scroll-triggered page is in flight, so onScroll does not send a second one;
     * reset in bindInterests and on a network failure during scrolling.
     */
    private boolean loadingMore = false;
    /**
     * Set once the server answers with error 3 or 4, after which onScroll requests no further
     * pages.
     */
    private boolean endReached = false;

    private static int sectionNumber;

    /**
     * Last page requested by scrolling; the initial load sends 0 without touching it, while the
     * retry button and the 401 resend use this value.
     */
    private int page = 1;
    private InterestAdapter adapter = null;
    List<Interest> interests = new ArrayList<>();
    /**
     * Ids of ticked interests, kept free of duplicates by the checkbox listener and sent as the id
     * parameter when saving.
     */
    List<Integer> selectedIds = new ArrayList<>();
    /**
     * Whether a 401 resend has already gone out, so a second 401 in a row shows a message instead
     * of resending again.
     */
    private boolean retrying = false;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static InterestsFragment newInstance(int sectionNumber) {
        InterestsFragment fragment = new InterestsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        // The number is also kept in a static field, which requestInterests reads as cat_id, so
        // every instance uses the value from the latest newInstance call.
        InterestsFragment.sectionNumber = sectionNumber;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Kept for the casts to ProfEditInteresActivity and for the toasts and navigation in
            // the response callbacks.
            activity = (Activity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profedit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_interes_list, container, false);
        setHasOptionsMenu(true);
        initViews(rootView);
        // requestInterests needs apiClient and the views, so it can only run after initViews has
        // set them up.
        requestInterests(0, 0, null, 0);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == (R.id.save)) {
            // With changes the selection is posted as action 1; without changes, save behaves like
            // back and just leaves.
            if (hasChanges) {
                requestInterests(0, 1, selectedIds, 0);
            } else {
                handleBack();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels in-flight requests so their callbacks do not update this fragment's views while
        // it is out of the foreground.
        apiClient.cancelRequests();
        this.isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isResumed = true;
    }

    @Override
    public void handleBack() {
        // With no unsaved ticks, the fragment is popped if the back stack has any entry; with
        // ticks and the fragment resumed, the user is asked first; while paused, nothing happens.
        if (!hasChanges) {
            if (getParentFragmentManager().getBackStackEntryCount() != 0) {
                getParentFragmentManager().popBackStack();
            }
        } else if (this.isResumed) {
            new MessageDialog.DialogBuilder(getActivity())
                    .title("Не сохранены изменения")
                    .content("Вы уверены что не хотите сохранить внесенные изменения?")
                    .positiveText("Сохранить")
                    .negativeText("Не сохранять")
                    .cancelable(true)
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss();
                            // Clearing hasChanges first makes the recursive handleBack take the
                            // plain pop branch instead of showing this dialog again.
                            hasChanges = false;
                            ((ProfEditInteresActivity) activity).returnResultOnBack = false;
                            handleBack();
                        }

                        @Override
                        public void onPositive(MessageDialog dialog) {
                            // The pop is not done here; onSuccess does it once the server has
                            // confirmed the save.
                            requestInterests(0, 1, selectedIds, 0);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Loads the next page when the last visible row is within three of the end. Example: first
        // 10, visible 8, total 20 gives 18 >= 17, so a page is requested. The count check skips
        // lists that fit on screen, and the zero check skips layout passes before any row is
        // shown.
        if ((firstVisibleItem + visibleItemCount >= totalItemCount - 3)
                && (totalItemCount != visibleItemCount)
                && (visibleItemCount != 0)
                && !loadingMore
                && !endReached
                ) {
            loadingMore = true;
            progressFooter.setVisibility(View.VISIBLE);
            // Because ++page increments before the call, the first scroll-triggered request asks
            // for page 2.
            requestInterests(++page, 0, null, 0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    // Copy of the response for logging, without the session token
    private static String withoutToken(JSONObject response) {
        try {
            // Works on a reparsed copy so the token is removed only from the logged text, not from
            // the response the caller goes on to read; if parsing fails, an empty string is
            // logged.
            JSONObject copy = new JSONObject(response.toString());
            copy.remove("token");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Action 1 saves selectedIds through interes_add.php; any other value fetches page pageNumber
     * of the sectionNumber category through interes_pages.php. retry is passed to
     * apiClient.request unchanged and is 1 only for the single resend after a 401.
     */
    public void requestInterests(int pageNumber, int action, List<Integer> selectedIds, final int retry) {
        String method = "interes_pages.php";
        requestParams = new RequestParams();
        if (action == 1) {
            requestParams.put("id", selectedIds);
            method = "interes_add.php";
        } else {
            requestParams.put("p", pageNumber);
            requestParams.put("cat_id", sectionNumber);
        }

        apiClient.request(retry, "/js/ajax/" + method, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // A save shows a modal, non-cancelable progress dialog whose cancel button aborts
                // the request; page loads show only the full-screen spinner, and only on the first
                // load.
                if (action == 1) {
                    if (isResumed) {
                        progressDialog = new MessageDialog.DialogBuilder(getActivity())
                                .title("Сохранение")
                                .progress(true, 100, false)
                                .negativeText("Отменить")
                                .cancelable(false)
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                        apiClient.cancelRequests();
                                    }
                                })
                                .show();
                    }
                } else {
                    if (firstLoad) {
                        progressBar.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.log("answer json", withoutToken(response));
                if (statusCode == 200) {
                    retrying = false;
                    // The save is confirmed here: the progress dialog is closed in onFinish,
                    // which runs before the answer is read.
                    if (action == 1 && isResumed) {
                        Toast.makeText(getActivity(), "Интересы добавлены", Toast.LENGTH_LONG).show();
                        if (getParentFragmentManager().getBackStackEntryCount() != 0) {
                            getParentFragmentManager().popBackStack();
                        }
                    }
                    try {
                        // сохраняем токен если передан
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        }
                        // Error codes 3 and 4 are treated as the end of the list: scroll loading
                        // stops and the footer spinner is hidden.
                        if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                            endReached = true;
                            progressFooter.setVisibility(View.GONE);
                        }
                        AppUtils.handleResponse(activity, response, isResumed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs for every 200 answer, saves included, and appends whatever list the
                    // answer carries.
                    bindInterests(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 is treated as no connection. During scrolling, loadingMore is released
                // so scrolling can request again; on the first load the retry button is shown
                // instead.
                if (statusCode == 0) {
                    Toast.makeText(getActivity(), "Отсутствует подключение к сети", Toast.LENGTH_SHORT).show();
                    if (loadingMore) {
                        loadingMore = false;
                    } else if (firstLoad) {
                        apiClient.cancelRequests();
                        retryButton.setVisibility(View.VISIBLE);
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(errorResponse));
                    int errorCode = 0;
                    try {
                        // A missing body or a missing error field counts as code 0, which takes
                        // the resend path.
                        errorCode = errorResponse == null || errorResponse.isNull("error") ? 0 : errorResponse.getInt("error");
                        // Error 2 clears the stored credentials and replaces this activity with
                        // the login screen.
                        if (errorCode == 2) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();
                            // переходим на окно логина
                            startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();

                        } else {
                            // Any other 401 resends the same request once with retry 1; a second
                            // 401 in a row resets the flag and shows a message, so at most one
                            // resend happens per run of failures.
                            if (!retrying){
                                requestInterests(page, action, selectedIds, 1);
                                retrying = true;
                            } else {
                                retrying = false;
                                Toast.makeText(activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFinish() {
                // Save requests close their progress dialog here; for page loads, and for a save
                // finishing while paused, only the first-load spinner is hidden.
                if (action == 1 && progressDialog != null && isResumed) {
                    progressDialog.dismiss();
                    progressDialog = null;
                } else {
                    if (firstLoad) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void initViews(View rootView) {
        // Creates prefs and apiClient, which the request and pause code use, so this must run
        // before any request.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        apiClient = new ApiClient(getActivity(), prefs);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        listView = (ListView) rootView.findViewById(R.id.listview_interes_list);
        listView.setDividerHeight(DensityUtils.dpToPx(activity, 1));
        retryButton = (Button) rootView.findViewById(R.id.btn_first_load);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends the current page value; on the first load that is 1, not the 0 sent
                // initially.
                requestInterests(page, 0, null, 0);
            }
        });
        // Footer spinner for scroll loading; older Android versions require addFooterView before
        // setAdapter, so this order matters. Since the footer is a list row, onScroll's
        // totalItemCount counts it as well.
        progressFooter = LayoutInflater.from(getActivity()).inflate(R.layout.progress_view, null);
        listView.addFooterView(progressFooter);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setSubtitle("Добавление");
        adapter = new InterestAdapter(getActivity(), 0);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
    }

    /**
     * Clears loadingMore, parses the list array into Interest objects and appends them to the
     * adapter, so pages accumulate. If parsing fails partway, items read before the bad one are
     * still added. A missing list adds nothing but still ends the first-load state.
     */
    public void bindInterests(JSONObject responce) {
        loadingMore = false;
        interests = new ArrayList<Interest>();
        try {
            if (!responce.isNull("list")) {
                JSONArray array = (JSONArray) responce.get("list");
                interests = new ArrayList<Interest>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tempItem = array.getJSONObject(i);

                    Interest interestsData = new Interest();
                    interestsData.id = tempItem.getInt("interes_id");
                    interestsData.title = tempItem.getString("interes_title");
                    interestsData.num = tempItem.getInt("interes_num");

                    interests.add(interestsData);
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
        adapter.addAll(interests);
        adapter.notifyDataSetChanged();
        // Only the first bind reveals the list, which stays hidden while the spinner or retry
        // button is shown.
        if (firstLoad) {
            firstLoad = false;
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows are reused through ViewHolder, and each row's checkbox both shows and edits membership
     * in selectedIds.
     */
    public class InterestAdapter extends ArrayAdapter<Interest> {
        private LayoutInflater inflater;

        public InterestAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Interest interest = getItem(position);
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_interes_list, parent, false);
                holder = new ViewHolder();
                holder.titleCheck = (CheckBox) convertView.findViewById(R.id.interes_list_title);
                holder.numText = (TextView) convertView.findViewById(R.id.interes_list_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleCheck.setText(interest.title);
            // The listener is replaced before setChecked, so a recycled row's old listener, bound
            // to a different interest, does not receive the new checked state.
            holder.titleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Any toggle marks unsaved changes and sets the host activity's
                    // returnResultOnBack.
                    hasChanges = true;
                    ((ProfEditInteresActivity) activity).returnResultOnBack = true;
                    if (isChecked && !selectedIds.contains(interest.id)) {
                        selectedIds.add(interest.id);
                    } else if (!isChecked && selectedIds.contains(interest.id)) {
                        // Removes only the first matching entry; the add branch never inserts a
                        // duplicate, so one removal is enough.
                        for (int i = 0; i < selectedIds.size(); i++) {
                            if (selectedIds.get(i) == interest.id) {
                                selectedIds.remove(i);
                                break;
                            }
                        }
                    }
                }
            });
            // The checked state comes from selectedIds, not from the row, so ticks survive
            // scrolling and view recycling.
            holder.titleCheck.setChecked(selectedIds.contains(interest.id));
            holder.numText.setText("У " + String.valueOf(interest.num) + " чел.");
            return convertView;
        }
    }

    static class ViewHolder {
        CheckBox titleCheck;
        TextView numText;
    }
}
