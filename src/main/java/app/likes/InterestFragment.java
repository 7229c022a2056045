/*
 * Lets the user add interests in two ways: typing into a delayed autocomplete field whose adapter
 * fetches suggestions with a blocking HTTP GET, or tapping one of fourteen fixed categories, which
 * swaps the container for an InterestsFragment of that category. Picking a suggestion posts it
 * through ApiClient. The response handler stores any refreshed token in shared preferences,
 * retries once on a 401, and on error code 2 clears stored credentials and opens the login screen.
 * setupViews, called from onCreateView, creates the prefs and ApiClient that both the add path and
 * onPause rely on. The resumed flag, set in onResume and cleared in onPause, keeps the progress
 * dialog from being shown or dismissed while paused.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import api.ApiClient;
import dialog.MessageDialog;
import app.util.AppUtils;
import app.util.DensityUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.ProfEditInteresActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.view.DelayAutoCompleteTextView;

public class InterestFragment extends Fragment {

    /**
     * Default shared preferences holding the token and user credentials; reloaded after a new
     * token is written.
     */
    private SharedPreferences prefs;
    private RequestParams requestParams;
    private Activity hostActivity;
    private DelayAutoCompleteTextView searchInput;
    private Toolbar toolbar;
    /**
     * Created in the request's onStart and dismissed and cleared in onFinish.
     */
    MessageDialog progressDialog;
    private ApiClient interestsApi;
    private View rootView;
    /**
     * Being a field, the flag is shared by every add request: it is reset to false on a 200 and
     * after the second failed attempt, so each run of 401s gets one retry.
     */
    private boolean retried = false; // helper to try handle access token expired behavior
    private boolean resumed = true; // dialogs are shown only while resumed

    // Loads interest suggestions for the given text
    private ArrayList<String> InterestSearch(String input) {

        // Returns null on a malformed URL or any I/O failure, an empty list for an empty body, and
        // otherwise the strings of the interes_list array; performFiltering treats null as no
        // results.
        HttpURLConnection conn = null;
        InputStreamReader in = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // For input "hip hop" the URL becomes siteUrl +
            // "js/ajax/interes_search.php?interes_title=hip+hop", since URLEncoder turns spaces
            // into '+'.
            StringBuilder sb = new StringBuilder(ApiClient.siteUrl() + "js/ajax/");
            sb.append("interes_search.php?"); // API METHOD
            sb.append("interes_title=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            // Only the count actually read is appended, so a short last chunk adds no leftover
            // chars from the previous read.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            AppUtils.log("interes_search", "Error processing Places API URL");
            return null;
        } catch (IOException e) {
            AppUtils.log("interes_search", "Error connecting to Places API");
            return null;
        } finally {
            // Runs on both the success path and the early null returns, so the reader and
            // connection are always released.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppUtils.log("interes_search", "Error closing stream");
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Stays null if parsing fails before the list is created, which the caller treats like a
        // failed request.
        ArrayList<String> interests = null;
        try {
            // Create a JSON object hierarchy from the results
            AppUtils.log("jsonResults", jsonResults.toString());

            // Empty response means no results
            if (jsonResults.toString().equals("")) {
                return new ArrayList<String>();
            }

            // A body that is not a JSON object or lacks interes_list throws JSONException, which
            // is logged below.
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray itemsJsonArray = (JSONArray) jsonObj.get("interes_list");

            // Extract the items from the JSON
            interests = new ArrayList<String>(itemsJsonArray.length());
            for (int i = 0; i < itemsJsonArray.length(); i++) {
                String name = itemsJsonArray.getString(i);
                interests.add(name);
            }
            return interests;
        } catch (JSONException e) {
            AppUtils.log("interes_search", "Cannot process JSON results");
        }
        // items read before a parse error are still returned
        return interests;
    }
    // AutoCompleteTextView adapter
    private class InterestAdapter extends ArrayAdapter<String> {
        /**
         * getCount and getItem read this list, not the ArrayAdapter's own storage, which stays
         * empty; each successful publish replaces it.
         */
        private ArrayList<String> items = new ArrayList<String>();

        public InterestAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // performFiltering runs on the Filter's worker thread, so the blocking
                    // InterestSearch call stays off the UI thread.
                    FilterResults filterResults = new FilterResults();
                    synchronized (filterResults) {
                        // A null constraint or a null search result leaves count at 0 and values
                        // at null.
                        if (constraint != null) {
                            // Retrieve the autocomplete results.
                            ArrayList<String> interesults =
                                    InterestSearch(constraint.toString());
                            // Assign the data to the FilterResults
                            if (interesults != null) {
                                filterResults.values = interesults;
                                filterResults.count = interesults.size();
                            }
                        }
                        return filterResults;
                    }
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                    // Runs on the UI thread; when nothing was found the previous items are kept
                    // and the data set is only invalidated.
                    if (filterResults != null && filterResults.count > 0) {
                        items.clear();
                        // values is always the ArrayList<String> built in performFiltering, which
                        // makes this cast hold.
                        items = (ArrayList<String>) filterResults.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }

    public static InterestFragment newInstance(int sectionNumber) {
        InterestFragment fragment = new InterestFragment();
        Bundle args = new Bundle();
        // Stores sectionNumber in the arguments under "section_number".
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Save reference to hosting activity
        if (context instanceof Activity) {
            // Used later for the login redirect, finishing the host, the dp conversion and the
            // returnResultOnBack flag.
            hostActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Setup view and listeners
        rootView = inflater.inflate(R.layout.fragment_interes_cats, container, false);
        // setupViews must run here because it creates prefs and interestsApi, which onPause and
        // addInterest use.
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancel connections when the fragment is in pause
        interestsApi.cancelRequests();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // dialogs may be shown again
        resumed = true;
    }

    // Returns the response text with the access token left out
    private static String withoutToken(JSONObject response) {
        try {
            // Works on a reparsed copy so the response passed to onSuccess keeps its token for
            // storing afterwards.
            JSONObject copy = new JSONObject(response.toString());
            copy.remove("token");
            return copy.toString();
        } catch (JSONException e) {
            // Logging gets an empty string if the copy cannot be reparsed.
            return "";
        }
    }

    // Sends a new interest to the server
    public void addInterest(final String interestName, int accessAttempts) {
        // accessAttempts goes straight to ApiClient.request; the item click passes 0 and the 401
        // retry passes 1.
        String method = "interes_add.php"; // API METHOD
        requestParams = new RequestParams();
        requestParams.put("interes_text", interestName);
        // Posts interes_text to /js/ajax/interes_add.php; the handler below covers success,
        // failure and the dialog lifecycle.
        interestsApi.request((accessAttempts), "/js/ajax/" + method, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.log("answer json", withoutToken(response));
                // process response
                if (statusCode == 200) {
                    // Success - reset retry for the next time
                    retried = false;

                    // Store the refreshed access token
                    try {
                        // The token is saved only when present and non-null, before
                        // handleAddResponse runs.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor prefEditor = prefs.edit();
                            prefEditor.putString("token", response.getString("token"));
                            prefEditor.apply();
                            // Reloads the preference object after the asynchronous apply.
                            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Show the result
                    handleAddResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Toast toast;
                // Status 0 means no HTTP response was received.
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // No network connection
                if (statusCode == 0) {
                    toast = Toast.makeText(getActivity(), "Отсутствует подключение к сети", Toast.LENGTH_SHORT);
                } else if (statusCode == 401) {
                    // Access token expired, retry once
                    AppUtils.log("onFailure: ", String.valueOf(errorResponse));

                    // Handle possible error responses from server
                    int errorCode = 0;
                    try {
                        if (errorResponse != null && !errorResponse.isNull("error")) {
                            errorCode = errorResponse.getInt("error");
                            // Code 2 clears the four stored keys, opens LoginActivity and finishes
                            // the host, with no retry.
                            if (errorCode == 2) {
                                // Unknown user: clear stored credentials and go to login
                                SharedPreferences.Editor prefEditor = prefs.edit();
                                prefEditor.remove("token");
                                prefEditor.remove("user_id");
                                prefEditor.remove("user_email");
                                prefEditor.remove("user_password");
                                prefEditor.apply();

                                Intent intent = new Intent(hostActivity, LoginActivity.class);
                                startActivity(intent);

                                hostActivity.finish();
                                return;
                            }
                        }
                    } catch (JSONException e1) {
                        // A malformed error body ends handling with neither a retry nor a message.
                        e1.printStackTrace();
                        return;
                    }

                    // Example: first 401 calls addInterest(name, 1) and sets retried; a second 401
                    // resets it and shows the long authorization message, while a 200 in between
                    // also resets it.
                    if (!retried) {
                        addInterest(interestName, 1);
                        retried = true;
                    } else {
                        // Token refresh method failed for the second time
                        retried = false;
                        Toast.makeText(hostActivity,
                                "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже",
                                Toast.LENGTH_LONG).show();
                    }
                    // The return is needed because toast is never assigned in this branch, so
                    // toast.show() below must not be reached.
                    return;
                } else {
                    // Any other status shows a long toast with the numeric code appended.
                    toast = Toast.makeText(getActivity(), "Произошла ошибка " + Integer.toString(statusCode),
                            Toast.LENGTH_LONG);
                }
                toast.show();
            }

            // Start and stop the progress dialog
            @Override
            public void onStart() {
                // The dialog appears only while resumed; its cancel button cancels every pending
                // request of interestsApi.
                if (resumed) {
                    progressDialog = new MessageDialog.DialogBuilder(getActivity())
                            .title("Добавление")
                            .progress(true, 100, false)
                            .negativeText("Отменить")
                            .cancelable(false)
                            .callback(new MessageDialog.DialogCallback() {
                                @Override
                                public void onNegative(MessageDialog dialog) {
                                    interestsApi.cancelRequests();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onFinish() {
                // While paused the dialog is left as is, matching onStart, which only shows it
                // while resumed.
                if (progressDialog != null && resumed) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }
    // JSON response handlers
    public void handleAddResponse(JSONObject addResponse) {
        // Acts only when the response has a non-null "error" field; without it nothing is shown
        // and no result is flagged.
        Toast toast;
        int errorCode;
        String errorMessage;

        try {
            if (!addResponse.isNull("error")) {
                errorCode = addResponse.getInt("error");
                // Example: {"error":5,"error_message":"text"} shows that text centered; code 5
                // without a message, or any other code such as 0, counts as added.
                if (errorCode == 5 && !addResponse.isNull("error_message")) {
                    // show the server's error message
                    errorMessage = addResponse.getString("error_message");
                    toast = Toast.makeText(getActivity().getApplicationContext(),
                            errorMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The success branch also sets returnResultOnBack on the host, so the host
                    // must be a ProfEditInteresActivity or the cast throws.
                    toast = Toast.makeText(getActivity().getApplicationContext(),
                                "Интерес добавлен", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // mark that the activity has a result to return
                    ((ProfEditInteresActivity) hostActivity).returnResultOnBack=true;
                }
            }

        } catch (JSONException e) {
            // Parse errors are only logged; the user sees no message.
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
    }
    // Sets up the views
    public void setupViews(View rootView) {

        // Initiate Shared Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // API client
        interestsApi = new ApiClient (getActivity(), prefs);
        // Setup subtitle
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the host activity's layout, not this fragment's view.
        toolbar.setSubtitle("Поиск");

        // Setup autocomplete TextView
        searchInput = (DelayAutoCompleteTextView) rootView.findViewById(R.id.autoCompleteinteres);
        // Suggestions are requested only once at least two characters are typed.
        searchInput.setThreshold(2);
        InterestAdapter interesAdapter = new InterestAdapter(getActivity().getApplicationContext(), R.layout.item_autocompleteinteres);
        searchInput.setAdapter(interesAdapter);
        // The loading indicator comes from this fragment's layout.
        searchInput.setLoadingIndicator(
                (android.widget.ProgressBar) rootView.findViewById(R.id.progress_autocomp));
        // Text field listener
        searchInput.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The string comes from InterestAdapter.getItem, i.e. the last published
                    // suggestion list.
                    String str = (String) adapterView.getItemAtPosition(position);
                    // Add the selected interest
                    addInterest(str, 0);
                    // Clear the input
                    searchInput.setText("");
                }
            }
        );

        ListView interesList = (ListView) rootView.findViewById(R.id.listview_interes_cats);
        // Divider height of 1dp
        interesList.setDividerHeight(DensityUtils.dpToPx(hostActivity, 1));
        // Order matters: the tapped position plus one is passed as the category number, so the
        // first entry is category 1 and the last is 14.
        String[] category = {
            "Всякое",
            "Музыка",
            "Фильмы, сериалы, шоу",
            "Спорт",
            "Отдых и путешествия",
            "Книги",
            "Животные",
            "Игры",
            "Хобби",
            "Религия и мировоззрение",
            "Мода и красота",
            "Еда и напитки",
            "Природа",
            "Мир"
        };
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.item_list_interes_cats,
                category
        );
        interesList.setAdapter(categoryAdapter);
        interesList.setOnItemClickListener(

            new AdapterView.OnItemClickListener() {

                // Replaces the container with that category's list and adds it to the back stack,
                // so Back returns here.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // open the interests of the selected category
                    getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, InterestsFragment.newInstance(position + 1))
                        .addToBackStack("fragment_interes_list")
                        .commit();
                }
            }
        );

    }

}
