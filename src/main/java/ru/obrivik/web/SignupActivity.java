/*
 * Shows a registration form, checks it locally, and posts it to the site's signup endpoint.
 * GoSignup validates every field, highlights the bad ones and stacks their messages; only a fully
 * valid form reaches sendSignup. The request goes through ApiClient with a SignupResponseHandler,
 * which calls back into handleSignupResponse. On success the returned account is stored in shared
 * preferences and the app restarts at FirstLoadActivity. Two helpers run beside this: a city
 * autocomplete that queries the site over HTTP, and the terms text, whose links open pages inside
 * the app.
 */
package ru.obrivik.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import api.ApiClient;
import app.util.StatusBarHelper;
import app.util.AppUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.view.DelayAutoCompleteTextView;

import dialog.MessageDialog;

/**
 * Also serves as the date picker's callback, so a chosen date lands in onDateSet and fills the
 * birthday field.
 */
public class SignupActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    SharedPreferences prefs;
    /**
     * Read by SignupResponseHandler before it shows any dialog, so no progress or retry dialog is
     * opened while the activity is paused.
     */
    boolean resumed = true;
    /**
     * Created by the response handler in onStart and cleared by it in onFinish or onCancel; it
     * lives here so those separate callbacks share one dialog.
     */
    MessageDialog progressDialog;
    ApiClient apiClient;
    private RequestParams requestParams;
    private TextView errorText, birthdayInput;
    private EditText nameInput, emailInput, passwordInput;
    private DelayAutoCompleteTextView cityInput;
    private RadioGroup genderGroup;
    private CheckBox agreeCheckBox;
    private TextView termsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Создание профиля");

        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        initViews();
    }

    @SuppressWarnings("deprecation")
    public void initViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The client is built here, so onPause and the signup calls depend on initViews having run
        // from onCreate.
        apiClient = new ApiClient(this, prefs);

        errorText = (TextView) findViewById(R.id.txt_signup_error);
        nameInput = (EditText) findViewById(R.id.txt_name);
        emailInput = (EditText) findViewById(R.id.txt_email);
        passwordInput = (EditText) findViewById(R.id.txt_password);
        birthdayInput = (TextView) findViewById(R.id.txt_birzhday);
        birthdayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Opens the picker when the field gains focus; losing focus is ignored. The click
                // listener below covers taps while the field already has focus.
                if (!hasFocus) {
                    return;
                }
                // Months are zero-based here, so (1990, 0, 1) means January 1. The latest
                // selectable date is January 1 of the year sixteen years before the current one,
                // and the earliest is January 1, 1940.
                new SpinnerDatePickerDialogBuilder()
                        .context(SignupActivity.this)
                        .callback(SignupActivity.this)
                        .spinnerTheme(R.style.NumberPickerStyle)
                        .showTitle(true)
                        .showDaySpinner(true)
                        .defaultDate(1990, 0, 1)
                        .maxDate((Calendar.getInstance().get(Calendar.YEAR) - 16), 0, 1)
                        .minDate(1940, 0, 1)
                        .build()
                        .show();
            }
        });

        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SpinnerDatePickerDialogBuilder()
                        .context(SignupActivity.this)
                        .callback(SignupActivity.this)
                        .spinnerTheme(R.style.NumberPickerStyle)
                        .showTitle(true)
                        .showDaySpinner(true)
                        .defaultDate(1990, 0, 1)
                        .maxDate((Calendar.getInstance().get(Calendar.YEAR) - 16), 0, 1)
                        .minDate(1940, 0, 1)
                        .build()
                        .show();
            }
        });
        genderGroup = (RadioGroup) findViewById(R.id.radio_signup_pol);

        cityInput = (DelayAutoCompleteTextView) findViewById(R.id.autoCompleteCity);
        // The autocomplete asks the adapter's filter for suggestions only after at least two
        // characters are typed.
        cityInput.setThreshold(2);
        cityInput.setAdapter(new CityAdapter(this, R.layout.item_autocompletecity));
        cityInput.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_autocomp));

        agreeCheckBox = (CheckBox) findViewById(R.id.checkBox_signup_agrees);

        termsText = (TextView) findViewById(R.id.txt_signup_terms);
        // Without a link movement method the ClickableSpans set below would not receive taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // Each href is built from the same site URL that the click handler in replaceLinkSpan
        // compares against, so the two must stay in step or the link does nothing.
        String htmlText = "Регистрируясь, Вы принимаете <a href=\"" + ApiClient.siteUrl() + "terms.php\">Условия использования</a>" +
                " и <a href=\"" + ApiClient.siteUrl() + "policy.php\">Конфиденциальность</a>" +
                ", а так же даете свое согласие на обработку персональных данных.<br><br>" +
                " Вы ознакомились с " +
                "<a href=\"" + ApiClient.siteUrl() + "rules.php\">Памяткой поведения</a>" +
                " и <a href=\"" + ApiClient.siteUrl() + "mission.php\">Миссией ВЕРЕСК</a>";

        setClickableHtml(termsText, htmlText);
    }

    /**
     * Parses the HTML into spans, then swaps every URLSpan for a ClickableSpan, so a tap opens an
     * in-app page instead of the span's default URL handling.
     */
    protected void setClickableHtml(TextView textView, String htmlText) {
        CharSequence sequence = Html.fromHtml(htmlText);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects all link spans over the whole text before any is replaced, so the loop works on
        // a fixed array while the builder changes.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            replaceLinkSpan(strBuilder, span);
        }
        textView.setText(strBuilder);
    }

    /**
     * The replacement reuses the original span's start, end and flags, so the same characters stay
     * linked with the same span behaviour.
     */
    protected void replaceLinkSpan(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                String title = "";
                String url = "";
                Intent newIntent = null;
                // Only the four known pages are handled. Each sets the toolbar title and URL
                // passed to WebViewActivity, and any other link returns without opening anything.
                if (span.getURL().equals(ApiClient.siteUrl() + "terms.php")) {
                    newIntent = new Intent(SignupActivity.this, WebViewActivity.class);
                    title = "Условия использования";
                    url = ApiClient.siteUrl() + "terms.php";
                } else if (span.getURL().equals(ApiClient.siteUrl() + "policy.php")) {
                    newIntent = new Intent(SignupActivity.this, WebViewActivity.class);
                    title = "Конфиденциальность";
                    url = ApiClient.siteUrl() + "policy.php";
                } else if (span.getURL().equals(ApiClient.siteUrl() + "rules.php")) {
                    newIntent = new Intent(SignupActivity.this, WebViewActivity.class);
                    title = "Памятка поведения";
                    url = ApiClient.siteUrl() + "rules.php";
                } else if (span.getURL().equals(ApiClient.siteUrl() + "mission.php")) {
                    newIntent = new Intent(SignupActivity.this, WebViewActivity.class);
                    title = "Миссия ВЕРЕСК";
                    url = ApiClient.siteUrl() + "mission.php";
                } else {
                    return;
                }
                newIntent.putExtra("toolbar_title", title);
                newIntent.putExtra("toolbar_url", url);
                startActivity(newIntent);
            }
        };
        // The URLSpan is removed after the ClickableSpan is set, so the ClickableSpan is the one
        // that handles a tap on that range.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen. With no break, control then falls to the superclass call,
                // as it does for every other item.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause drops a signup in flight. The handler's onCancel then removes the
        // progress dialog, and the flag keeps later callbacks from showing new dialogs.
        apiClient.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Validates the form top to bottom. Each failed check marks its field and appends its message
     * on a new line. For example, an empty name and an unchecked box give the two messages
     * "Введите свое имя" and "Необходимо подтвердить условие" separated by a newline. Passing
     * fields get their normal background back.
     */
    public void GoSignup(View v) {

        String name = nameInput.getText().toString();
        // Only the email is trimmed. A name or password made of spaces is not empty, so it passes
        // the checks below.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String birzhday = birthdayInput.getText().toString();
        String city = cityInput.getText().toString();
        boolean agree = agreeCheckBox.isChecked();
        // A return of -1 means no radio button in the group is checked.
        int selectedGenderId = genderGroup.getCheckedRadioButtonId();
        // convert gender value to server format (0 - male, 1 - female)
        int genderId;
        boolean noErrors = true;
        String message = "";
        if (name.equals("")) {
            nameInput.setBackgroundResource(R.drawable.style_form_alert);
            message = "Введите свое имя";
            noErrors = false;
        } else {
            nameInput.setBackgroundResource(R.drawable.style_form_line);
        }

        // A null email makes the matcher throw; isValidEmail turns that into false, so the field
        // is rejected rather than crashing.
        if (!isValidEmail(email)) {
            if (message.equals("")) {
                message = "Введен некорректный e-mail";
            } else {
                message += "\n" + "Введен некорректный e-mail";
            }
            emailInput.setBackgroundResource(R.drawable.style_form_alert);
            noErrors = false;
        } else {
            emailInput.setBackgroundResource(R.drawable.style_form_line);
        }

        if (password.equals("")) {
            if (message.equals("")) {
                message = "Введите свой пароль";
            } else {
                message += "\n" + "Введите свой пароль";
            }
            passwordInput.setBackgroundResource(R.drawable.style_form_alert);
            noErrors = false;
        } else {
            passwordInput.setBackgroundResource(R.drawable.style_form_line);
        }

        if (birzhday.equals("")) {
            if (message.equals("")) {
                message = "Введите дату рождения";
            } else {
                message += "\n" + "Введите дату рождения";
            }
            birthdayInput.setBackgroundResource(R.drawable.style_form_alert);
            noErrors = false;
        } else {
            birthdayInput.setBackgroundResource(R.drawable.style_form_line);
        }


        if (selectedGenderId == -1) {
            if (message.equals("")) {
                message = "Укажите свой пол";
            } else {
                message += "\n" + "Укажите свой пол";
            }
            genderGroup.setBackgroundResource(R.drawable.style_form_alert);
            noErrors = false;
        } else {
            // Any checked button other than the male one maps to 1.
            genderId = selectedGenderId == R.id.radio_pol_m ? 0 : 1;
            genderGroup.setBackgroundResource(0);
        }

        if (city.equals("")) {
            if (message.equals("")) {
                message = "Введите город проживания";
            } else {
                message += "\n" + "Введите город проживания";
            }
            cityInput.setBackgroundResource(R.drawable.style_form_alert);
            noErrors = false;
        } else {
            cityInput.setBackgroundResource(R.drawable.style_form_line);
        }

        if (!agree) {
            if (message.equals("")) {
                message = "Необходимо подтвердить условие";
            } else {
                message += "\n" + "Необходимо подтвердить условие";
            }
            agreeCheckBox.setBackgroundResource(R.drawable.style_form_alert);
            noErrors = false;
        } else {
            agreeCheckBox.setBackgroundResource(0);
        }


        final ScrollView view = (ScrollView) findViewById(R.id.scrollview);

        if (noErrors) {
            nameInput.setBackgroundResource(R.drawable.style_form_line);
            emailInput.setBackgroundResource(R.drawable.style_form_line);
            passwordInput.setBackgroundResource(R.drawable.style_form_line);
            birthdayInput.setBackgroundResource(R.drawable.style_form_line);
            cityInput.setBackgroundResource(R.drawable.style_form_line);
            agreeCheckBox.setBackgroundResource(0);
            genderGroup.setBackgroundResource(0);
            // Assigned again because Java cannot prove that the assignment in the gender check ran
            // on this path, and genderId must be definitely assigned before use.
            genderId = selectedGenderId == R.id.radio_pol_m ? 0 : 1;
            errorText.setVisibility(View.GONE);

            // The last argument, tatar, is always 1 from this form.
            sendSignup(name, email, password, birzhday, genderId, city, 1);
        } else {
            // Scrolls to the top so the error text, which sits above the fields, is visible.
            view.scrollTo(0, 0);
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Also called by RetryListener with the values kept in the handler, so a retry sends the same
     * data. A new RequestParams replaces the previous one on each call.
     */
    public void sendSignup(String nam, String mail, String passwod, String birzhda, int pol, String city, int tatar) {
        requestParams = new RequestParams();
        requestParams.put("OS", "Android");
        requestParams.put("task", "step2do");
        requestParams.put("step", "1");
        requestParams.put("signup_timezone", "3");
        requestParams.put("signup_username", nam);
        requestParams.put("signup_email", mail);
        requestParams.put("signup_password", passwod);
        requestParams.put("signup_city", city);
        requestParams.put("signup_pol", pol);
        requestParams.put("birzday", birzhda);
        requestParams.put("tatar", tatar);
        // The handler receives copies of every input, because a retry after a network failure
        // rebuilds the request from them.
        apiClient
                .request(0, "signup.php", requestParams,
                        new SignupResponseHandler(
                                this,
                                nam,
                                mail,
                                passwod,
                                birzhda,
                                pol,
                                city,
                                tatar));
    }

    /**
     * The server reports the outcome in "error": 0 means the account was created, anything else
     * carries a message. A missing key throws JSONException, which is only logged, so the user
     * then sees no change.
     */
    public void handleSignupResponse(JSONObject json) {
        try {
            int error = json.getInt("error");

            if(error == 0) {
                int userId = json.getInt("user_id");
                int userPol = json.getInt("user_pol");
                String userMail = json.getString("email");
                String userPsswd = json.getString("password");
                String userPhotoUrl = json.getString("user_photo");
                String userUsername = json.getString("user_username");
                String userToken = json.getString("token");

                saveUserAndStart(userId, userMail, userPsswd, userPol, userPhotoUrl, userUsername, userToken);
            } else {
                final ScrollView view = (ScrollView) findViewById(R.id.scrollview);
                view.scrollTo(0, 0);
                errorText.setText(json.getString("error_message"));
                errorText.setVisibility(View.VISIBLE);

                // error_type picks the field to highlight; a missing or JSON-null value, or an
                // unknown one, leaves only the message shown.
                if (!json.isNull("error_type")) {
                    if(json.getString("error_type").equals("signup_username")){
                        nameInput.setBackgroundResource(R.drawable.style_form_alert);
                    } else if(json.getString("error_type").equals("signup_city")) {
                        cityInput.setBackgroundResource(R.drawable.style_form_alert);
                    } else if(json.getString("error_type").equals("signup_password")) {
                        passwordInput.setBackgroundResource(R.drawable.style_form_alert);
                    } else if(json.getString("error_type").equals("signup_email")) {
                        emailInput.setBackgroundResource(R.drawable.style_form_alert);
                    }
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
    }

    /**
     * apply() writes the preferences in the background. The new-task and clear-task flags empty
     * the back stack, so Back from FirstLoadActivity cannot return to the signup form.
     */
    public void saveUserAndStart(int id, String email, String password, int pol, String photo, String username, String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("user_id", id);
        editor.putString("user_email", email);
        editor.putString("user_password", password);
        editor.putString("user_username", username);
        editor.putInt("user_pol", pol);
        editor.putString("user_photo", photo);
        editor.putString("token", token);
        editor.apply();

        Intent intent = new Intent(this, FirstLoadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Uses Android's built-in email pattern; the catch covers a null argument, which the matcher
     * cannot handle.
     */
    public static boolean isValidEmail(CharSequence target) {
        try {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        } catch (NullPointerException exception) {
            return false;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (birthdayInput != null) {
            birthdayInput.setText(Integer.toString(year) + "." + Integer.toString(monthOfYear + 1) + "." + Integer.toString(dayOfMonth));
        }
    }

    /**
     * Keeps its own list of suggestions and overrides getItem and getCount, so the ArrayAdapter's
     * built-in list stays unused.
     */
    private class CityAdapter extends ArrayAdapter<String> {
        private ArrayList<String> items = new ArrayList<>();
        private LayoutInflater inflater;

        public CityAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public String getItem(int i) {
            return items.get(i);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            // Filtering runs on a worker thread, which lets searchCities make a blocking HTTP
            // call. publishResults runs back on the UI thread.
            Filter dictionaryFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    synchronized (filterResults) {
                        // A null constraint leaves the results empty with a count of 0, so
                        // publishResults takes the no-match branch.
                        if (constraint != null) {
                            ArrayList<String> results = searchCities(constraint.toString());
                            filterResults.values = results;
                            // searchCities gives null when the site could not be reached
                            filterResults.count = results == null ? 0 : results.size();
                        }
                        return filterResults;
                    }
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // When the count is 0 the current items are kept and the adapter is only
                    // invalidated, which closes the suggestion dropdown.
                    if (results != null && results.count > 0) {
                        // we have filtered results
                        items.clear();
                        // Replaces the list reference with the new results after clearing the old
                        // list.
                        items = (ArrayList<String>) results.values;
                        notifyDataSetChanged();
                    } else {
                        // no filter matches
                        notifyDataSetInvalidated();
                    }
                }
            };
            return dictionaryFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows keep their ViewHolder in the tag, so the label is looked up only once
            // per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_autocompleteinteres, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) convertView.findViewById(R.id.txt_item_autocomplete);
                viewHolder.label.setTextColor(getResources().getColor(R.color.black));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.label.setText(items.get(position));

            return convertView;

        }

        class ViewHolder {
            TextView label;
        }
    }

    /**
     * Fetches city suggestions for the typed text. It returns null when the URL is bad or the
     * connection fails, an empty list when the body is empty, and otherwise the strings from the
     * "city_list" array.
     */
    private ArrayList<String> searchCities(String search) {
        StringBuilder jsonResults = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            // The text is URL-encoded as UTF-8, so "New York" is sent as "New+York".
            String query = "?city_title=" + URLEncoder.encode(search, "utf8");

            URL url = new URL(ApiClient.siteUrl() + "js/ajax/search_city.php" + query);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            // Reads the body in chunks of up to 1024 characters and appends only the number
            // actually read.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }

        } catch (MalformedURLException e) {
            AppUtils.log("city_search", "Error processing Places API URL");
            return null;
        } catch (IOException e) {
            AppUtils.log("city_search", "Error connecting to Places API");
            return null;
        } finally {
            // The connection is released on every path, including the early null returns above.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // stays null if parsing fails before the list is created, otherwise holds what was read
        ArrayList<String> resultList = null;
        try {
            // An empty body is treated as no matches instead of being passed to the JSON parser,
            // which would throw.
            if (jsonResults.toString().equals("")) {
                return new ArrayList<String>();
            }
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A missing key or a value that is not an array throws, which lands in the catch and
            // leaves the list null.
            JSONArray predsJsonArray = (JSONArray) jsonObj.get("city_list");

            // Extract the city names from the results
            resultList = new ArrayList<String>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(predsJsonArray.getString(i));
            }
            return resultList;
        } catch (JSONException e) {
            AppUtils.log("city_search", "Cannot process JSON results");
        }

        return resultList;
    }
}
