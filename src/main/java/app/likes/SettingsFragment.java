/*
 * Builds and drives an account settings screen. It loads the account state from my_account.php,
 * turns the JSON reply into a typed list of SettingItem rows, and turns row taps into dialogs,
 * local preference toggles, screen launches or further server requests. sendSettingsRequest
 * encodes each change as a numbered action. applySettingsResponse either rebuilds the whole list,
 * while needsLoad is true, or only handles save results. The session token, the notification flags
 * and the refresh flags are shared fields: each reply updates them and the next request reads
 * them. SettingsAdapter renders rows by type, and click handlers patch single rows by id.
 */
package app.likes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import dialog.MessageDialog;
import model.SettingItem;
import ru.obrivik.web.AboutActivity;
import ru.obrivik.web.DeleteAccountActivity;
import ru.obrivik.web.EmailVerifyActivity;
import ru.obrivik.web.FilterSearchActivity;
import ru.obrivik.web.FilterTotoActivity;
import ru.obrivik.web.FirstActivity;
import ru.obrivik.web.ListActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.PowerActivity;
import ru.obrivik.web.ProfEditActivity;
import ru.obrivik.web.ProfEditIshActivity;
import ru.obrivik.web.R;
import app.util.AppUtils;
import app.util.GenderHelper;

/**
 * Keeps all screen state in instance fields. Views, prefs and apiClient can only be used after
 * onAttach has set activity and initViews has run from onCreateView.
 */
public class SettingsFragment extends Fragment {

    /**
     * Inflated layout root that initViews searches for every child view; it is replaced each time
     * onCreateView runs.
     */
    View rootView;
    /**
     * Set by reloadSettings. When the next reply arrives it makes applySettingsResponse empty the
     * adapter before rebuilding, and while it is true a second swipe does not start another
     * reload.
     */
    boolean refreshing = false;
    /**
     * Set by sendRequestWithRefresh for single-setting saves. The reply then only stops the
     * spinner and leaves the rows as they were already patched.
     */
    private boolean refreshRequested = false;
    /**
     * False from onPause until onResume. Several click branches return early while it is false, so
     * those dialogs are not shown on a paused fragment.
     */
    boolean resumed = true;
    /**
     * Chooses how applySettingsResponse reads a reply. True means a full load that parses account
     * fields and builds the list, after which it turns false. False means the reply is only
     * checked for the save_email and save_pass results.
     */
    boolean needsLoad = true;
    private RequestParams requestParams;
    /**
     * Replaced whenever a reply carries save_token and emptied by reloadSettings, so a reload goes
     * out with an empty sv_tkn and picks up a fresh value from its reply.
     */
    private String token = ""; // save token sent with each request
    /**
     * Address typed into the email dialog. Action 1 sends it, and the successful save reply passes
     * it on to EmailVerifyActivity.
     */
    private String newEmail = "";
    /**
     * Last time value from a reply, used as the base for the clock previews in the timezone list.
     */
    private int serverTime = 0;
    /**
     * Read from the user_pol preference in initViews and passed to genderHelper when the delete
     * reasons are built.
     */
    private int userGender = 0;
    /**
     * Taken from emailvirified in a full load. Values 0 and 2 produce warning subtitles on the
     * email row, and any other value shows the address alone. It also becomes that row's state,
     * which picks the edit dialog or the verify screen.
     */
    private int emailVerified = 0;
    /**
     * Each flag is 0 or 1. They are loaded from the nm_ keys, rewritten by the email notification
     * dialog and sent together by action 8.
     */
    private int emailNotifyMessage = 0, emailNotifyLike = 0, emailNotifyLikePhoto = 0, emailNotifyFirstStep = 0, emailNotifyToto = 0;
    /**
     * Decides the power row subtitle, and the extended-feature block is built only when it is 1.
     */
    private int powerEnabled = 0; /* 0 not enabled, 1 enabled, 2 ended/disabled */
    /**
     * Each flag is 0 or 1. They are loaded from the na_ keys, rewritten by the device notification
     * dialog and sent together by action 7. The toto and sound flags are also copied into
     * preferences after every reply.
     */
    private int appNotifyMessage = 0, appNotifyLike = 0, appNotifyLikePhoto = 0, appNotifyFirstStep = 0, appNotifyToto = 0, appNotifySound = 0;
    private GenderHelper genderHelper = new GenderHelper();
    /**
     * dialog holds the most recently shown dialog, so setSelectedIndex and setSelectedIndices can
     * be called on it right after show(). melodyDialog is read inside its own positive callback.
     * passwordDialog stays set until a successful password reply dismisses it.
     */
    MessageDialog dialog, melodyDialog, passwordDialog;
    LinearLayout contentLayout;
    ProgressBar progressBar;
    Button loadButton;
    ListView listView;
    SettingsAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Recreated by initSoundPool each time the melody dialog opens, and used by playSoundPreview.
     */
    SoundPool soundPool;
    /**
     * Static, so every instance shares it. It is set before a sub-screen fragment replaces this
     * one, and onResume consumes it to restore the toolbar title and force a full rebuild.
     */
    private static boolean inSubScreen = false;
    SharedPreferences prefs;
    ApiClient apiClient;
    boolean busy = false;
    /**
     * Host set in onAttach. Most methods use it without a null check, so they assume the fragment
     * is attached to an Activity.
     */
    Activity activity;

    /** Check if this email is valid */
    public static boolean isValidEmail(CharSequence email)
    {
        // Patterns.EMAIL_ADDRESS.matcher throws NullPointerException for a null input. Catching it
        // makes null count as an invalid address instead of reaching the caller.
        try
        {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
        catch (NullPointerException exception)
        {
            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is stored. For any other context, activity keeps its previous
        // value.
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    /** Helper method to check permission status */
    private boolean hasPermission(String permission) {
        // Compares the host's current grant with PERMISSION_GRANTED, so any denied state returns
        // false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Method to request runtime permission */
    private void requestPermission(String permission, int requestCode) {
        // Fragment.requestPermissions sends the answer to this fragment's
        // onRequestPermissionsResult, where code 10002 is handled.
        requestPermissions(new String[]{permission}, requestCode);
    }

    public static SettingsFragment newInstance(int sectionNumber) {
        // Factory that stores the given number under section_number in the argument bundle before
        // the fragment is attached.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /** Method to reset location setting off */
    private void resetLocationPreference(){
        // Writes location_off 0, which the geolocation row reads as enabled, then fetches the
        // default SharedPreferences into prefs again.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("location_off", 0);//value int
        edit.apply();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity); // reload preference cache
    }

    /** Return app notification state */
    public int getAppNotifyState(){
        // Returns 1 when any of the five event flags is 1. appNotifySound is not counted, so
        // message 0, like 1 and the rest 0 gives 1, while only sound on gives 0. The result is the
        // on or off state of the device-notification switch.
        if (appNotifyMessage == 1 || appNotifyLike == 1 || appNotifyLikePhoto == 1 || appNotifyFirstStep == 1 || appNotifyToto == 1){
            return 1;
        } else {
            return 0;
        }
    }

    /** Return email notification state */
    public int getEmailNotifyState(){
        // Same rule for the five email flags: one flag at 1 is enough for 1, and all zero gives 0.
        // The result drives the email-notification switch.
        if (emailNotifyMessage == 1 || emailNotifyLike == 1 || emailNotifyLikePhoto == 1 || emailNotifyFirstStep == 1 || emailNotifyToto == 1){
            return 1;
        } else {
            return 0;
        }
    }

    /** Perform settings reload */
    public void reloadSettings(){
        // Prepares a full reload. refreshing makes the reply clear the old rows and needsLoad
        // makes it rebuild them. token and newEmail are emptied, so the action 0 request goes out
        // with an empty sv_tkn and no pending address.
        swipeRefresh.setRefreshing(true);
        refreshing = true;
        needsLoad = true;
        refreshRequested = false;
        token = "";
        newEmail = "";
        sendSettingsRequest(0, 0,null, 0);
    }

    /** Preparation for SoundPool */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void initSoundPool() {
        // AudioAttributes and SoundPool.Builder need API 21, which the TargetApi annotation
        // records. The previews play with game usage and sonification content type.
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // The previous pool is released before it is replaced, so reopening the melody dialog does
        // not keep the old pool and its loaded samples alive.
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttrib)
                .build();
    }

    /** Clear the options menu */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every menu item before calling super, so items added by the host or other
        // fragments do not show while settings are visible.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** Send a settings request to the server */
    public void sendSettingsRequest(final int action, final int state, final String[] pass, int delayStart) {
        // Builds a new RequestParams on each call, always with sv_tkn. The action picks the
        // endpoint and the extra fields. Action 0, or any number not listed, leaves a bare
        // my_account.php load that returns the full account state.
        requestParams = new RequestParams();
        requestParams.put("sv_tkn", token);
        String url = "my_account.php";

        // Reads the newEmail field rather than an argument, so callers must set newEmail before
        // sending action 1.
        if (action == 1){ // update email
            requestParams.put("task", "dosave");
            requestParams.put("type", "email");
            requestParams.put("user_newemail", newEmail);
        } else if (action == 2){ // update gmt
            requestParams.put("task", "dosave");
            requestParams.put("type", "gmt");
            requestParams.put("user_timezone", state);
        } else if (action == 3){ // update password
            requestParams.put("task", "dosave");
            requestParams.put("type", "password");
            requestParams.put("password_old", pass[0]);
            requestParams.put("password_new", pass[1]);
        } else if (action == 4){ // hide login time
            requestParams.put("task", "save_power");
            requestParams.put("type", "online");
            requestParams.put("do", state);
        } else if (action == 5){ // anonymous profile viewing
            requestParams.put("task", "save_power");
            requestParams.put("type", "guest");
            requestParams.put("do", state);
        } else if (action == 6){ // hide read status
            requestParams.put("task", "save_power");
            requestParams.put("type", "read");
            requestParams.put("do", state);
        } else if (action == 7){ // update app notification
            requestParams.put("task", "dosave");
            requestParams.put("type", "notify_app");
            requestParams.put("pm_app_notify", appNotifyMessage);
            requestParams.put("like_app_notify", appNotifyLike);
            requestParams.put("likephoto_app_notify", appNotifyLikePhoto);
            requestParams.put("firststep_app_notify", appNotifyFirstStep);
            requestParams.put("toto_app_notify", appNotifyToto);
            requestParams.put("sound_app_notify", appNotifySound);
        } else if (action == 8){ // update e-mail notification
            requestParams.put("task", "dosave");
            requestParams.put("type", "notify_email");
            requestParams.put("pm_notify", emailNotifyMessage);
            requestParams.put("like_notify", emailNotifyLike);
            requestParams.put("likephoto_notify", emailNotifyLikePhoto);
            requestParams.put("firststep_notify", emailNotifyFirstStep);
            requestParams.put("toto_notify", emailNotifyToto);
        } else if (action == 9){ // reset skipped candidates
            requestParams.put("task", "flush_toto");
        } else if (action == 10){ // logout
            url = "my_logout.php";
        } else if (action == 11) {// send geo location
            requestParams.put("task", "dosave");
            requestParams.put("type", "location");
            requestParams.put("la", pass[0]);
            requestParams.put("lo", pass[1]);
        } else if (action == 12) {// set find hide
            requestParams.put("task", "save_power");
            requestParams.put("type", "find_hide");
            requestParams.put("do", pass[0]);
        } else if (action == 13) {// set profile view ban
            requestParams.put("task", "save_power");
            requestParams.put("type", "profile_hide");
            requestParams.put("do", pass[0]);
        } else if (action == 14) {// set my messages highlight
            requestParams.put("task", "save_power");
            requestParams.put("type", "msg_visible");
            requestParams.put("do", state);
        }

        // apiClient.request receives delayStart, the endpoint and the params, together with a new
        // ApiResponseHandler built from this fragment and the same action, state and pass.
        apiClient.request(delayStart, url, requestParams, new ApiResponseHandler(this, action, state, pass));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs again each time the view is recreated, for example when returning from a back-stack
        // sub-screen. Every time it inflates fresh views and sends a new load.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        setHasOptionsMenu(true);
        initViews();
        // initViews must run first, because the load needs apiClient and the reply needs the
        // adapter. needsLoad is true at creation, so the first reply builds the list.
        sendSettingsRequest(0, 0, null, 0);
        return rootView;
    }

    /** Initialize views */
    public void initViews(){
        // prefs is loaded first because apiClient is built from it and the user_pol lookup below
        // reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        apiClient = new ApiClient(activity, prefs);
        userGender = prefs.getInt("user_pol", 0); // the key the profile and sign-up store
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        loadButton = (Button) rootView.findViewById(R.id.btn_first_load);
        loadButton.setOnClickListener(new View.OnClickListener() { // retry on failed to load
            @Override
            public void onClick(View v) {
                sendSettingsRequest(0, 0, null, 0);
            }
        });
        listView = (ListView) rootView.findViewById(R.id.list_settings);
        // Resource 0 is passed because getView inflates its own layout for each row type and never
        // uses the ArrayAdapter default.
        adapter = new SettingsAdapter(activity, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped row is handed on as the SettingItem itself, so branches that change
                // item.state change the very object the adapter draws.
                SettingItem item = adapter.getItem(i);
                onSettingClicked(item);
            }
        });
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is ignored while a reload is pending, so a second reload is not started
                // before the first reply arrives.
                if (!refreshing) {
                    reloadSettings();
                }
            }
        });
        // Sets the colors the swipe spinner cycles through while a load or save is pending.
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);
    }

    /** Parse settings response */
    public void applySettingsResponse(JSONObject json){
        // Every key is read only when it is present and not null. A missing key keeps the field's
        // previous value, or the local's empty string or 0, which then shows up as empty text in
        // the rows built below.
        String email = "", newemail = "", DateLog = "", AvailableSettings = "", app_version = "";
        int PowerReadEnabled = 0;
        try {
            // Once the list is loaded, a reply is treated as a save result. error is read only
            // when save_email or save_pass is present, and only error 0 counts as success.
            if (!needsLoad) {
                if (!json.isNull("save_email") && json.getInt("error") == 0){
                    // A successful email save opens the verify screen with request code 14. Its
                    // RESULT_OK makes onActivityResult call reloadSettings, so the row picks up
                    // the new verification state.
                    Intent intent = new Intent(activity, EmailVerifyActivity.class);
                    intent.putExtra("changed", 1);
                    intent.putExtra("newemail", newEmail);
                    intent.putExtra("save_token", token);
                    startActivityForResult(intent, 14);
                }
                if (!json.isNull("save_pass") && json.getInt("error") == 0) {
                    // Stores new_pass from the reply under user_password, then closes the password
                    // dialog that autoDismiss(false) had kept open.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("user_password", json.getString("new_pass"));
                    edit.apply();
                    if (passwordDialog != null) {
                        passwordDialog.dismiss();
                        passwordDialog = null;
                    }
                    Toast.makeText(activity, "Установлен новый пароль", Toast.LENGTH_LONG).show();
                }
            } else {
                // The full-load branch copies account fields into locals for the row texts, and
                // into fields where click handlers need them later.
                if (!json.isNull("email")) {
                    email = json.getString("email");
                }
                if (!json.isNull("newemail")) {
                    newemail = json.getString("newemail");
                }
                if (!json.isNull("emailvirified")) {
                    emailVerified = json.getInt("emailvirified"); //"0" - not confirmed, "2" - invalid
                }
                if (!json.isNull("gmt")) {
                    json.getString("gmt");
                }
                if (!json.isNull("power_show")) {
                    // power_show decides whether the power row is added at all.
                    PowerReadEnabled = json.getInt("power_show");
                }
                if (!json.isNull("power_enabled")) {
                    // power_until and power_list are only used while building the power row and
                    // the extended block.
                    powerEnabled = json.getInt("power_enabled"); // enabled or ended
                }
                if (!json.isNull("power_until")) {
                    DateLog = json.getString("power_until");
                }
                if (!json.isNull("power_list")) {
                    AvailableSettings = json.getString("power_list");
                }

                // The email flags are read one by one from their nm_ keys. Each one not sent keeps
                // its value from an earlier load or dialog.
                if (!json.isNull("nm_message")) {
                    emailNotifyMessage = json.getInt("nm_message");
                }
                if (!json.isNull("nm_likes")) {
                    emailNotifyLike = json.getInt("nm_likes");
                }
                if (!json.isNull("nm_likephoto")) {
                    emailNotifyLikePhoto = json.getInt("nm_likephoto");
                }
                if (!json.isNull("nm_fstep")) {
                    emailNotifyFirstStep = json.getInt("nm_fstep");
                }
                if (!json.isNull("nm_toto")) {
                    emailNotifyToto = json.getInt("nm_toto");
                }

                // The device flags come from the na_ keys, including the sound flag that
                // getAppNotifyState leaves out.
                if (!json.isNull("na_message")) {
                    appNotifyMessage = json.getInt("na_message");
                }
                if (!json.isNull("na_likes")) {
                    appNotifyLike = json.getInt("na_likes");
                }
                if (!json.isNull("na_likephoto")) {
                    appNotifyLikePhoto = json.getInt("na_likephoto");
                }
                if (!json.isNull("na_fstep")) {
                    appNotifyFirstStep = json.getInt("na_fstep");
                }
                if (!json.isNull("na_toto")) {
                    appNotifyToto = json.getInt("na_toto");
                }
                if (!json.isNull("na_sound")) {
                    appNotifySound = json.getInt("na_sound");
                }
            }
            // Token, app_version and time are read on both branches, so every reply, including a
            // save reply, renews the token that the next request sends.
            if (!json.isNull("save_token")) {
                token = json.getString("save_token");
            }
            if (!json.isNull("app_version")) {
                app_version = json.getString("app_version");
            }
            if (!json.isNull("time")) {
                serverTime = json.getInt("time");
            }
        } catch (JSONException e) {
            // A parsing error is only logged. The steps below still run with whatever was read
            // before the failing key.
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // A pull-to-refresh reload empties the adapter here, so the rebuild below does not append
        // to the old rows.
        if (refreshing){
            refreshing = false;
            adapter.clear();
            adapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
        }if (refreshRequested){
            refreshRequested = false;
            swipeRefresh.setRefreshing(false);
        }
        // Both branches copy the toto and sound device flags into preferences under toto_notify
        // and sound_inapp on every reply.
        SharedPreferences.Editor edit1 = prefs.edit();
        edit1.putInt("toto_notify", appNotifyToto);
        edit1.putInt("sound_inapp", appNotifySound);
        edit1.apply();

        // Rows are built in display order. type picks the layout in SettingsAdapter: 0 is a
        // header, 1 a title with subtitle, 2 a title only, 3 a switch and 4 a switch with
        // subtitle. id picks the branch in onSettingClicked.
        if (needsLoad) {
            List<SettingItem> items = new ArrayList<SettingItem>();
            /* Profile settings */
            SettingItem item1 = new SettingItem();
            item1.type = 0;
            item1.title = "Профиль";
            items.add(item1);

            SettingItem item2 = new SettingItem();
            item2.id = 29;
            item2.type = 2;
            item2.title = "Моя страница";
            items.add(item2);

            SettingItem item3 = new SettingItem();
            item3.id = 1;
            item3.type = 1;
            item3.title = "Электронная почта";
            // For an unconfirmed address, the pending newemail is shown with a bold marker, and
            // the current email is listed first only when the two differ. For example, email a@x
            // and newemail b@x give two entries, while equal addresses give only the newemail
            // entry.
            if (emailVerified == 0){
                item3.subtitle = new StringBuilder()
                        .append(!email.equals(newemail) ? email+" - установлен сейчас\n " : "")
                        .append(newemail)
                        .append(" - <b>не подтверждено</b>")
                        .toString();
            } else if (emailVerified == 2){
                // Code 2 builds the same two-part text, but the current address carries red and
                // green font tags, which the adapter renders because id 1 goes through
                // Html.fromHtml.
                item3.subtitle = new StringBuilder()
                        .append(!email.equals(newemail) ? email+" - <font color=\"red\">ошибочный, вы не сможете восстановить пароль и доступ будет ограничен</font>. <font color=\"#199807\">Нажмите чтобы изменить</font>\n " : "")
                        .append(newemail)
                        .append(" - <b>не подтверждено</b>")
                        .toString();
            } else {
                item3.subtitle = email;
            }
            // state keeps the verification code that onSettingClicked reads: 1 opens the edit
            // dialog and anything else opens EmailVerifyActivity. extra keeps the current address
            // to prefill the input and to compare against.
            item3.state = emailVerified;
            item3.extra = email;
            items.add(item3);

            SettingItem item4 = new SettingItem();
            item4.id = 3;
            item4.type = 2;
            item4.title = "Изменить пароль";
            items.add(item4);

            // The power row appears only when power_show is 1. Its subtitle reads enabled until
            // power_until for powerEnabled 1, expired for 2, and off for any other value.
            if (PowerReadEnabled == 1) {
                SettingItem item5 = new SettingItem();
                item5.id = 4;
                item5.type = 1;
                item5.title = "Расширенный профиль";
                item5.subtitle = powerEnabled == 1 ?
                        "<font color=\"#199807\">Включен до " + DateLog + "</font>" :
                        powerEnabled == 2 ?
                                "<font color=\"red\">Срок истек, выключен</font>" :
                                "Выключен";
                items.add(item5);
            }

            SettingItem item14 = new SettingItem();
            item14.id = 15;
            item14.type = 2;
            item14.title = "Выйти из профиля";
            items.add(item14);

            // The extended block is built only while the power feature is active, so its rows and
            // their ids 5, 6, 7, 8, 17, 30 to 35 exist only then.
            if (powerEnabled == 1) { /* Available functions */
                String[] partLog;
                // power_list is split on a literal pipe. Part 0 is a string of flag characters and
                // part 1 is a count. For example, "13q|5" gives "13q" and "5".
                partLog = AvailableSettings.split("\\|"); // parse power string into list array

                SettingItem item20 = new SettingItem();
                item20.type = 0;
                item20.title = "Расширенные возможности";
                items.add(item20);

                SettingItem item8 = new SettingItem();
                item8.id = 5;
                item8.type = 1;
                item8.title = "Кто добавил Вас в «Возможные»";
                item8.subtitle = "Пользователи, которые добавили Вас в свой список «Возможных» кандидатов.";
                items.add(item8);

                SettingItem item83 = new SettingItem();
                item83.id = 17;
                item83.type = 1;
                item83.title = "Проверка на честность";
                // partLog[1] must exist and parse as an int, so this block relies on power_list
                // holding a pipe followed by a number. With "5", the subtitle shows 5 followed by
                // the plural form that AppUtils.plural picks for that count.
                item83.subtitle = "Осталось " + partLog[1] + AppUtils.plural(Integer.parseInt(partLog[1]), " проверка", " проверки", " проверок");
                items.add(item83);

                SettingItem item9 = new SettingItem();
                item9.id = 6;
                item9.type = 4;
                item9.title = "Скрывать время входа на сайт";
                // Flag characters are tested with contains in a fixed order, and the first match
                // wins. "13q" gives state 1 here. States 0 to 3 equal the option indices of the id
                // 6 dialog, which preselects from them.
                if (partLog[0].contains("1")){
                    item9.state = 1; // manual time
                    item9.subtitle = "<font color=\"#199807\">Включено</font> - установка времени вручную";
                } else if (partLog[0].contains("2")){ // hide completely
                    item9.state = 2;
                    item9.subtitle = "<font color=\"#199807\">Включено</font> - скрывать полностью";
                } else if (partLog[0].contains("6")){ // auto update when messaging
                    item9.state = 3;
                    item9.subtitle = "<font color=\"#199807\">Включено</font> - автообновление при переписке";
                } else {
                    item9.subtitle = "Выключено";
                }
                items.add(item9);

                SettingItem item10 = new SettingItem();
                item10.id = 7;
                item10.type = 4;
                item10.title = "Анонимный просмотр профилей";
                // The character "3" turns anonymous viewing on. It is the same code that the id 7
                // toggle sends through action 5.
                if (partLog[0].contains("3")){
                    item10.state = 1; //on
                    item10.subtitle = "<font color=\"#199807\">Включено</font>";
                } else {
                    item10.subtitle = "Выключено";
                }
                items.add(item10);

                SettingItem item11 = new SettingItem();
                item11.id = 8;
                item11.type = 4;
                item11.title = "Скрыть статус прочтения сообщений";
                // "4" and "5" give states 1 and 2. Action 6 sends the same codes from the id 8
                // dialog, whose option order matches these states.
                if (partLog[0].contains("4")){
                    item11.state = 1;
                    item11.subtitle = "<font color=\"#199807\">Включено</font> - показывать при переписке</font>";
                } else if (partLog[0].contains("5")){
                    item11.state = 2;
                    item11.subtitle = "<font color=\"#199807\">Включено</font> - скрывать полностью";
                } else {
                    item11.subtitle = "Выключено";
                }
                items.add(item11);

                SettingItem item110 = new SettingItem();
                item110.id = 32;
                item110.type = 4;
                item110.title = "Заметное выделение сообщений от меня";
                // "7" marks message highlighting as on, matching the state 7 that the id 32 toggle
                // sends through action 14.
                if (partLog[0].contains("7")){
                    item110.state = 1; //on
                    item110.subtitle = "<font color=\"#199807\">Включено</font>";
                } else {
                    item110.subtitle = "Выключено";
                }
                items.add(item110);

                SettingItem item12 = new SettingItem();
                item12.id = 30;
                item12.type = 4;
                item12.title = "Скрыть профиль из «Ручного поиска» и «Выбора пары»";
                // The letters q and w match the do values that action 12 sends from the id 30
                // dialog, and states 1 and 2 equal that dialog's option indices.
                if (partLog[0].contains("q")){
                    item12.state = 1;
                    item12.subtitle = "<font color=\"#199807\">Включено</font> - скрыто, но показывается при онлайне</font>";
                } else if (partLog[0].contains("w")){
                    item12.state = 2;
                    item12.subtitle = "<font color=\"#199807\">Включено</font> - скрыто всегда";
                } else {
                    item12.subtitle = "Выключено";
                }
                items.add(item12);

                SettingItem item13 = new SettingItem();
                item13.id = 31;
                item13.type = 4;
                item13.title = "Запрет просмотра профиля";
                // The letters e, r, t and y map to states 1 to 4 in that order. These are the do
                // letters that action 13 sends from the id 31 dialog and the option indices it
                // preselects.
                if (partLog[0].contains("e")){
                    item13.state = 1;
                    item13.subtitle = "<font color=\"#199807\">Включено</font> - запрещено всем</font>";
                } else if (partLog[0].contains("r")){
                    item13.state = 2;
                    item13.subtitle = "<font color=\"#199807\">Включено</font> - запрещено без фотографий";
                } else if (partLog[0].contains("t")){
                    item13.state = 3;
                    item13.subtitle = "<font color=\"#199807\">Включено</font> - разрешено из списка «Возможные»";
                } else if (partLog[0].contains("y")){
                    item13.state = 4;
                    item13.subtitle = "<font color=\"#199807\">Включено</font> - запрещено из списка «Не в моем вкусе»";
                } else {
                    item13.subtitle = "Выключено";
                }
                items.add(item13);

                // These three rows are informational. Each has a fixed subtitle and opens a
                // text-only dialog on tap.
                SettingItem item33 = new SettingItem();
                item33.id = 33;
                item33.type = 1;
                item33.title = "Режим верности";
                item33.subtitle = "Неограниченно";
                items.add(item33);

                SettingItem item37 = new SettingItem();
                item37.id = 34;
                item37.type = 1;
                item37.title = "Призыв к ответу";
                item37.subtitle = "Неограниченно";
                items.add(item37);

                SettingItem item38 = new SettingItem();
                item38.id = 35;
                item38.type = 1;
                item38.title = "В блок активного поиска";
                item38.subtitle = "Неограниченно";
                items.add(item38);
            }
            /* Анкета */
            SettingItem item30 = new SettingItem();
            item30.type = 0;
            item30.title = "Анкета";
            items.add(item30);

            SettingItem item40 = new SettingItem();
            item40.id = 25;
            item40.type = 1;
            item40.title = "Обо мне";
            item40.subtitle = "Немного о вас";
            items.add(item40);

            SettingItem item41 = new SettingItem();
            item41.id = 26;
            item41.type = 1;
            item41.title = "Познакомлюсь";
            item41.subtitle = "Ваши цели";
            items.add(item41);

            /* Параметры поиска* */
                SettingItem item50 = new SettingItem();
                item50.type = 0;
                item50.title = "Поиск";
                items.add(item50);
                SettingItem item51 = new SettingItem();
                item51.id = 27;
                item51.type = 1;
                item51.title = "Фильтр «Ручной поиск»";
                item51.subtitle = "Настройка фильтра раздела";
                items.add(item51);
                SettingItem item52 = new SettingItem();
                item52.id = 28;
                item52.type = 1;
                item52.title = "Фильтр «Выбор пары»";
                item52.subtitle = "Настройка фильтра раздела";
                items.add(item52);

            /* Уведомления* */
                SettingItem item140 = new SettingItem();
                item140.type = 0;
                item140.title = "Уведомления";
                items.add(item140);

                SettingItem item142= new SettingItem();
                item142.id = 19;
                item142.type = 1;
                item142.title = "Мелодия уведомлений";
                item142.subtitle = "Выберите звук уведомления при закрытом приложении";
                // state holds the saved choice index from melody_notify, which the melody dialog
                // preselects and its Save button writes back.
                item142.state = prefs.getInt("melody_notify", 0) == 0 ? 0 : prefs.getInt("melody_notify", 0); // for melody type
                items.add(item142);

                SettingItem item143 = new SettingItem();
                item143.id = 21;
                item143.type = 3;
                item143.title = "Вибрация";
                // The preference stores an off flag, so the switch state is its inverse:
                // device_vibro_off 1 shows off, and 0 or a missing key shows on.
                item143.state = prefs.getInt("device_vibro_off", 0) == 1 ? 0 : 1; // if off status
                items.add(item143);

                SettingItem item135 = new SettingItem();
                item135.id = 9;
                item135.type = 3;
                item135.title = "Уведомления на устройство";
                // The device switch is on when any event flag is on, as computed by
                // getAppNotifyState.
                item135.state = getAppNotifyState();
                items.add(item135);

                SettingItem item136 = new SettingItem();
                item136.id = 10;
                item136.type = 3;
                item136.title = "Уведомления на почту";
                // The email switch follows getEmailNotifyState over the five nm_ flags.
                item136.state = getEmailNotifyState();
                items.add(item136);

            /* Списки* */
            SettingItem item80 = new SettingItem();
            item80.type = 0;
            item80.title = "Списки";
            items.add(item80);

            SettingItem item89 = new SettingItem();
            item89.id = 11;
            item89.type = 1;
            item89.title = "Черный список";
            item89.subtitle = "Пользователи, которым вы запретили контактировать с Вами, они не имеют доступа к вашему профилю.";
            items.add(item89);

            SettingItem item90 = new SettingItem();
            item90.id = 12;
            item90.type = 1;
            item90.title = "Список «не в моем вкусе»";
            item90.subtitle = "Пользователи, которых Вы занесли в этот список для удобства фильтрации неподходящих Вам людей.";
            items.add(item90);

            SettingItem item130 = new SettingItem();
            item130.id = 16;
            item130.type = 1;
            item130.title = "Пропущенные в «Выборе пары»";
            item130.subtitle = "Список кандидатов, по которым вы не определились в «Выборе пары» и нажали кнопку пропустить.";
            items.add(item130);

            /* Дополнительно* */
                SettingItem item110 = new SettingItem();
                item110.type = 0;
                item110.title = "Другое";
                items.add(item110);

                SettingItem item113 = new SettingItem();
                item113.id = 18;
                item113.type = 3;
                item113.title = "Подсказки в разделах";
                // helpless 1 stores hints as hidden, so the switch shows 0. A missing key defaults
                // to 0, so hints show as on.
                item113.state = prefs.getInt("helpless", 0) == 1 ? 0 : 1; // if off status
                items.add(item113);

                SettingItem item1073= new SettingItem();
                item1073.id = 20;
                item1073.type = 3;
                item1073.title = "Звуки в чате";
                // im_sounds_off uses the same inverted rule: 1 shows off, and 0 or missing shows
                // on.
                item1073.state = prefs.getInt("im_sounds_off", 0) == 1 ? 0 : 1; // if off status
                items.add(item1073);

                SettingItem item1072 = new SettingItem();
                item1072.id = 24;
                item1072.type = 3;
                item1072.title = "Геолокация для \"Кто рядом\"";
                // location_off 1 shows off. The id 24 branch, the permission result and
                // resetLocationPreference all write this key.
                item1072.state = prefs.getInt("location_off", 0) == 1 ? 0 : 1; // if off status
                items.add(item1072);

                SettingItem item108 = new SettingItem();
                item108.id = 23;
                item108.type = 3;
                item108.title = "Татарская клавиатура в чате";
                // im_keyb_on is stored directly: 0 or missing shows off, and any other value shows
                // on.
                if (prefs.getInt("im_keyb_on", 0) == 0){
                    item108.state = 0;
                } else {
                    item108.state = 1;
                }
                items.add(item108);

                SettingItem item109 = new SettingItem();
                item109.id = 36;
                item109.type = 3;
                item109.title = "Темная тема (Ночной режим)";
                // app_night_theme 2, which is also the default when unset, means follow the
                // system, so the switch mirrors the current uiMode night bit. 0 and 1 are the
                // explicit off and on values written by the id 36 branch.
                if (prefs.getInt("app_night_theme", 2) == 2){
                    if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                        item109.state = 0;
                    } else {
                        item109.state = 1;
                    }
                } else {
                    if (prefs.getInt("app_night_theme", 2) == 0) { // off
                        item109.state = 0;
                    } else { // on
                        item109.state = 1;
                    }
                }
                items.add(item109);

                SettingItem item11 = new SettingItem();
                item11.id = 13;
                item11.type = 1;
                item11.title = "О приложении";
                // The subtitle marks a newer version whenever app_version from the reply differs
                // from the installed version. The adapter renders the font tag because id 13 goes
                // through Html.fromHtml.
                item11.subtitle = (!app_version.equals(AppUtils.getAppVersion(activity)))
                        ? "Версия " + AppUtils.getAppVersion(activity) + ". <font color=\"#199807\">Доступна новая</font>"
                        : "Версия " + AppUtils.getAppVersion(activity);
                items.add(item11);

            SettingItem item12 = new SettingItem();
            item12.id = 14;
            item12.type = 2;
            item12.title = "Удалить профиль";
            items.add(item12);

            // Rows are added once per full load. needsLoad then turns false, so later replies go
            // to the save branch, and the content layout becomes visible.
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
            needsLoad = false;
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /** Play selected notification sound preview */
    public void playSoundPreview(int soundId){
        // Loads the raw resource into the current pool and plays it from the load-complete
        // listener: volume 1 on both channels, priority 1, loop count 0 so it plays once, and rate
        // 1.
        soundPool.load(activity, soundId, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
            }
        });
    }

    /**
     * Overrides the locale in the Resources configuration, then starts FirstActivity with
     * CLEAR_TOP and finishes the host, so screens are rebuilt under the new locale.
     */
    public void changeLanguage(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        Toast.makeText(activity, "Язык сменен", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(activity, FirstActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

    /** Check available item=>action and perform server request */
    public void sendRequestWithRefresh(int requestId, int state, final String[] pass){
        // Shows the spinner and marks refreshRequested, so the reply only stops it. The request
        // goes out with no delay.
        swipeRefresh.setRefreshing(true);
        refreshRequested = true;
        sendSettingsRequest(requestId, state,  pass,0);
    }

    /** Initialize call by item click */
    public void onSettingClicked(final SettingItem item){
        // Dispatches on item.id as assigned in applySettingsResponse. Branches change preferences
        // locally and redraw, open a dialog whose choice patches the row and sends a save, start
        // another screen, or swap in a fragment.
        if (item.id == 1){
            /* Update email */
            if (item.state == 1){
                // Skipped while the fragment is paused, so no dialog is built for a host that is
                // not resumed.
                if (!resumed) {
                    return;
                }
                dialog = new MessageDialog.DialogBuilder(activity)
                        .title("Изменение e-mail")
                        .input("Введите новый e-mail", item.extra, true, new MessageDialog.DialogInputCallback() {
                            @Override
                            public void onInput(MessageDialog dialog, CharSequence input) {
                                // The input must be a valid address and must differ from the
                                // current one in extra before action 1 is sent. The reply then
                                // opens the verify screen through the save_email path.
                                if (isValidEmail(input.toString())){
                                    if (!item.extra.equals(input.toString())){
                                        newEmail = input.toString();
                                        sendSettingsRequest(1, 0, null, 0);
                                    } else {
                                        Toast.makeText(activity, "e-mail не изменен", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(activity, "Введен некорректный e-mail", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).positiveText("Сохранить").negativeText("Отменить").autoDismiss(true).show();
            } else {
                // An unverified row opens the verify screen with request code 14, so a RESULT_OK
                // return reloads the list.
                Intent intent = new Intent(activity, EmailVerifyActivity.class);
                startActivityForResult(intent, 14);
            }
        } else if (item.id == 2){
            /* Update gmt timezone */
            final String[] pairArr = {"сейчас " + AppUtils.timeAtOffset(-8, serverTime) + " (GMT -8)",
                    "сейчас " + AppUtils.timeAtOffset(-7, serverTime) + " (GMT -7)",
                    "сейчас " + AppUtils.timeAtOffset(-6, serverTime) + " (GMT -6)",
                    "сейчас " + AppUtils.timeAtOffset(-5, serverTime) + " (GMT -5)",
                    "сейчас " + AppUtils.timeAtOffset(-4, serverTime) + " (GMT -4)",
                    "сейчас " + AppUtils.timeAtOffset(-3, serverTime) + " (GMT -3)",
                    "сейчас " + AppUtils.timeAtOffset(-2, serverTime) + " (GMT -2)",
                    "сейчас " + AppUtils.timeAtOffset(-1, serverTime) + " (GMT -1)",
                    "сейчас " + AppUtils.timeAtOffset(0, serverTime) + " (GMT 0)",
                    "сейчас " + AppUtils.timeAtOffset(1, serverTime) + " (GMT +1)",
                    "сейчас " + AppUtils.timeAtOffset(2, serverTime) + " (GMT +2)",
                    "сейчас " + AppUtils.timeAtOffset(3, serverTime) + " (GMT +3)",
                    "сейчас " + AppUtils.timeAtOffset(4, serverTime) + " (GMT +4)",
                    "сейчас " + AppUtils.timeAtOffset(5, serverTime) + " (GMT +5)",
                    "сейчас " + AppUtils.timeAtOffset(6, serverTime) + " (GMT +6)",
                    "сейчас " + AppUtils.timeAtOffset(7, serverTime) + " (GMT +7)",
                    "сейчас " + AppUtils.timeAtOffset(8, serverTime) + " (GMT +8)",
                    "сейчас " + AppUtils.timeAtOffset(9, serverTime) + " (GMT +9)",
                    "сейчас " + AppUtils.timeAtOffset(10, serverTime) + " (GMT +10)",
                    "сейчас " + AppUtils.timeAtOffset(11, serverTime) + " (GMT +11)",
                    "сейчас " + AppUtils.timeAtOffset(12, serverTime) + " (GMT +12)"};
            // The 21 labels above cover offsets -8 to +12, each previewing the current time at
            // that offset from serverTime. The resumed check comes after they are built, so
            // nothing is shown while paused.
            if (!resumed) {
                return;
            }
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Часовой пояс")
                    .items(pairArr)
                    .negativeText("Закрыть")
                    .itemsCallback(new MessageDialog.DialogListCallback() {
                        @Override
                        public void onSelection(MessageDialog dialog, View itemView, int position, CharSequence text) {
                            // The chosen text is matched against the labels, so label i sends
                            // offset i - 8. For example, the label at index 11 sends 3. The row
                            // with id 2 then gets that label as its subtitle through updateItem.
                            if (text.equals(pairArr[0])){
                                sendRequestWithRefresh(2, -8, null);
                                adapter.updateItem(2, pairArr[0], 0, "");
                            } else if (text.equals(pairArr[1])){
                                sendRequestWithRefresh(2, -7, null);
                                adapter.updateItem(2, pairArr[1], 0, "");
                            } else if (text.equals(pairArr[2])){
                                sendRequestWithRefresh(2, -6, null);
                                adapter.updateItem(2, pairArr[2], 0, "");
                            } else if (text.equals(pairArr[3])){
                                sendRequestWithRefresh(2, -5, null);
                                adapter.updateItem(2, pairArr[3], 0, "");
                            } else if (text.equals(pairArr[4])){
                                sendRequestWithRefresh(2, -4, null);
                                adapter.updateItem(2, pairArr[4], 0, "");
                            } else if (text.equals(pairArr[5])){
                                sendRequestWithRefresh(2, -3, null);
                                adapter.updateItem(2, pairArr[5], 0, "");
                            } else if (text.equals(pairArr[6])){
                                sendRequestWithRefresh(2, -2, null);
                                adapter.updateItem(2, pairArr[6], 0, "");
                            } else if (text.equals(pairArr[7])){
                                sendRequestWithRefresh(2, -1, null);
                                adapter.updateItem(2, pairArr[7], 0, "");
                            } else if (text.equals(pairArr[8])){
                                sendRequestWithRefresh(2, 0, null);
                                adapter.updateItem(2, pairArr[8], 0, "");
                            } else if (text.equals(pairArr[9])){
                                sendRequestWithRefresh(2, 1, null);
                                adapter.updateItem(2, pairArr[9], 0, "");
                            } else if (text.equals(pairArr[10])){
                                sendRequestWithRefresh(2, 2, null);
                                adapter.updateItem(2, pairArr[10], 0, "");
                            } else if (text.equals(pairArr[11])){
                                sendRequestWithRefresh(2, 3, null);
                                adapter.updateItem(2, pairArr[11], 0, "");
                            } else if (text.equals(pairArr[12])){
                                sendRequestWithRefresh(2, 4, null);
                                adapter.updateItem(2, pairArr[12], 0, "");
                            } else if (text.equals(pairArr[13])){
                                sendRequestWithRefresh(2, 5, null);
                                adapter.updateItem(2, pairArr[13], 0, "");
                            } else if (text.equals(pairArr[14])){
                                sendRequestWithRefresh(2, 6, null);
                                adapter.updateItem(2, pairArr[14], 0, "");
                            } else if (text.equals(pairArr[15])){
                                sendRequestWithRefresh(2, 7, null);
                                adapter.updateItem(2, pairArr[15], 0, "");
                            } else if (text.equals(pairArr[16])){
                                sendRequestWithRefresh(2, 8, null);
                                adapter.updateItem(2, pairArr[16], 0, "");
                            } else if (text.equals(pairArr[17])){
                                sendRequestWithRefresh(2, 9, null);
                                adapter.updateItem(2, pairArr[17], 0, "");
                            } else if (text.equals(pairArr[18])){
                                sendRequestWithRefresh(2, 10, null);
                                adapter.updateItem(2, pairArr[18], 0, "");
                            } else if (text.equals(pairArr[19])){
                                sendRequestWithRefresh(2, 11, null);
                                adapter.updateItem(2, pairArr[19], 0, "");
                            } else if (text.equals(pairArr[20])){
                                sendRequestWithRefresh(2, 12, null);
                                adapter.updateItem(2, pairArr[20], 0, "");
                            }
                        }
                    })
                    .show();
        } else if (item.id == 3){
            /* Update password */
            View customView = View.inflate(activity, R.layout.custom_password_change, null);
            // The three inputs come from the custom layout and are read only when Save is pressed.
            final EditText editTextOldPass = (EditText) customView.findViewById(R.id.edit_pass_old);
            final EditText editTextNewPass = (EditText) customView.findViewById(R.id.edit_pass_new);
            final EditText editTextNewPass2 = (EditText) customView.findViewById(R.id.edit_pass_new2);
            if (!resumed) {
                return;
            }
            // autoDismiss(false) keeps the dialog open after a validation error, so the negative
            // button dismisses it explicitly.
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Изменить пароль")
                    .positiveText("Сохранить")
                    .negativeText("Отменить")
                    .customView(customView, true)
                    .autoDismiss(false)
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MessageDialog dialog) {
                            String errorMessage = "";
                            // All three fields must be non-empty and the two new entries must be
                            // equal. Otherwise a toast is shown and nothing is sent.
                            if (editTextOldPass.getText().toString().equals("") || editTextNewPass.getText().toString().equals("") || editTextNewPass2.getText().toString().equals("")) {
                                errorMessage = "Пароль не изменен. Необходимо заполнить все поля";
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                                return;
                            } else if (!editTextNewPass.getText().toString().equals(editTextNewPass2.getText().toString())) {
                                errorMessage = "Пароль не изменен. Вы ошибочно ввели разные новые пароли";
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Sends the old and new passwords as action 3. The dialog is stored so
                            // that a successful save_pass reply can close it.
                            sendSettingsRequest(3, 0, new String[]{editTextOldPass.getText().toString(), editTextNewPass.getText().toString()}, 0);
                            passwordDialog = dialog;
                        }
                    })
                    .show();
        } else if (item.id == 4){
            /* Power */
            Intent intent = new Intent(activity, PowerActivity.class);
            // Request code 15 makes a RESULT_OK return reload the list, so power changes show up
            // in the rows.
            startActivityForResult(intent, 15);

        } else if (item.id == 5){
            /* Who added me to the list */
            Intent intent = new Intent(activity, ListActivity.class);
            // The cast requires the host to be MainActivity. Its addedShow flag is passed as 1 or
            // 0 along with a fixed position of 3.
            intent.putExtra("added_show", ((MainActivity) activity).addedShow ? 1 : 0);
            intent.putExtra("position", 3);
            startActivityForResult(intent, 699);
        } else if (item.id == 6){
            /* Time close */
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Скрытие времени входа")
                    .content("Скрытие и заморозка времени влияет на позиции вашего профиля в поиске," +
                            " просмотров будет меньше так как первыми идут те кто \"сейчас на сайте\".")
                    .items(new String[]{
                            "Выключить",
                            "Включить и устанавливать время вручную",
                            "Включить и скрывать полностью",
                            "Включить и автобновление при переписке"
                    })
                    .itemsCallbackSingleChoice(-1, new MessageDialog.DialogSingleChoiceCallback() {
                        @Override
                        public boolean onSelection(MessageDialog dialog, View view, int which, CharSequence text) {
                            // Each option sends action 4 with the code stored in power_list (6, 2,
                            // 1 or 0) and patches row 6 at once with the matching state 3, 2, 1 or
                            // 0.
                            if (text.equals("Включить и автобновление при переписке")){
                                sendRequestWithRefresh(4, 6, null);
                                adapter.updateItem(6, "<font color=\"#199807\">Включено</font> - автобновление при переписке", 3, "");
                            } else if (text.equals("Включить и скрывать полностью")){
                                sendRequestWithRefresh(4, 2, null);
                                adapter.updateItem(6, "<font color=\"#199807\">Включено</font> - скрывать полностью", 2, "");
                            } else if (text.equals("Включить и устанавливать время вручную")){
                                sendRequestWithRefresh(4, 1, null);
                                adapter.updateItem(6, "<font color=\"#199807\">Включено</font> - установка времени вручную", 1, "");
                            } else if (text.equals("Выключить")){
                                sendRequestWithRefresh(4, 0, null);
                                adapter.updateItem(6, "Выключено", 0, "");
                            }
                            return true;
                        }
                    })
                    .positiveText("Сохранить")
                    .negativeText("Отменить")
                    .autoDismiss(true)
                    .show();
            // State values 0 to 3 line up with the option order, so the current mode is
            // preselected after show().
            dialog.setSelectedIndex(item.state);
        } else if (item.id == 7){
            /* Online close */
            if (item.state == 0){
                // Turning the toggle on sends code 3 and turning it off sends 0, and the row is
                // patched at once. clearCache is then called with the fragment_my_guests_me key
                // after either change.
                sendRequestWithRefresh(5, 3, null);
                adapter.updateItem(7, "<font color=\"#199807\">Включено</font>", 1, "");
            } else {
                sendRequestWithRefresh(5, 0, null);
                adapter.updateItem(7, "Выключено", 0, "");
            }
            AppUtils.clearCache(activity, "fragment_my_guests_me");
        } else if (item.id == 8){
            /* Read close */
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Скрыть статус прочтения сообщений")
                    .items(new String[]{
                            "Выключить",
                            "Включить и показывать при переписке",
                            "Включить и скрывать полностью",
                    })
                    .itemsCallbackSingleChoice(-1, new MessageDialog.DialogSingleChoiceCallback() {
                        @Override
                        public boolean onSelection(MessageDialog dialog, View view, int which, CharSequence text) {
                            // Codes 4, 5 and 0 go out through action 6, and row 8 gets states 1, 2
                            // and 0, which match the option order used for preselection.
                            if (text.equals("Включить и показывать при переписке")){
                                sendRequestWithRefresh(6, 4, null);
                                adapter.updateItem(8, "<font color=\"#199807\">Включено</font> - показывать при переписке", 1, "");
                            } else if (text.equals("Включить и скрывать полностью")){
                                sendRequestWithRefresh(6, 5, null);
                                adapter.updateItem(8, "<font color=\"#199807\">Включено</font> - скрывать полностью", 2, "");
                            } else if (text.equals("Выключить")){
                                sendRequestWithRefresh(6, 0, null);
                                adapter.updateItem(8, "Выключено", 0, "");
                            }
                            return true;
                        }
                    })
                    .positiveText("Сохранить")
                    .negativeText("Отменить")
                    .autoDismiss(true)
                    .show();
            // Preselects the current read-status mode by index, since states 0 to 2 follow the
            // option order.
            dialog.setSelectedIndex(item.state);
        } else if (item.id == 9){
            /* Push notifications */
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Уведомления на устройство")
                    .items(new String[]{
                            "Со звуком",
                            "О новых сообщениях",
                            "Если кому-то нравлюсь",
                            "Если кому-то нравятся фото",
                            "Если кто-то сделал первый шаг",
                            "Если появились новые кандидаты в \"Выборе пары\""
                    })
                    .itemsCallbackMultiChoice(null, new MessageDialog.DialogMultiChoiceCallback() {
                        @Override
                        public boolean onSelection(MessageDialog dialog, Integer[] which, CharSequence[] text) {
                            // All six flags are zeroed first, so unchecked options end up as 0,
                            // and then the checked texts set theirs. Checking only sound and
                            // messages gives sound 1, message 1 and the rest 0, and the switch
                            // state from getAppNotifyState becomes 1.
                            appNotifySound = 0;
                            appNotifyMessage = 0;
                            appNotifyLike = 0;
                            appNotifyLikePhoto = 0;
                            appNotifyFirstStep = 0;
                            appNotifyToto = 0;
                            for (int i = 0; i < text.length; i++){
                                if (text[i].toString().equals("Со звуком")){
                                    appNotifySound = 1;
                                }
                                if (text[i].toString().equals("О новых сообщениях")){
                                    appNotifyMessage = 1;
                                }
                                if (text[i].toString().equals("Если кому-то нравлюсь")){
                                    appNotifyLike = 1;
                                }
                                if (text[i].toString().equals("Если кому-то нравятся фото")){
                                    appNotifyLikePhoto = 1;
                                }
                                if (text[i].toString().equals("Если кто-то сделал первый шаг")){
                                    appNotifyFirstStep = 1;
                                }
                                if (text[i].toString().equals("Если появились новые кандидаты в \"Выборе пары\"")){
                                    appNotifyToto = 1;
                                }
                            }
                            sendRequestWithRefresh(7, 0, null);
                            item.state = getAppNotifyState(); // update setting state
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    })
                    .positiveText("Сохранить")
                    .negativeText("Отменить").autoDismiss(true).show();

            // Indices follow the option order: 0 sound, 1 messages, 2 likes, 3 photo likes, 4
            // first step, 5 new candidates. They are built from the current fields to pre-check
            // the boxes.
            List<Integer> indices = new ArrayList<>();
            if (appNotifySound == 1){
                indices.add(0);
            }
            if (appNotifyMessage == 1){
                indices.add(1);
            }
            if (appNotifyLike == 1){
                indices.add(2);
            }
            if (appNotifyLikePhoto == 1){
                indices.add(3);
            }
            if (appNotifyFirstStep == 1){
                indices.add(4);
            }
            if (appNotifyToto == 1){
                indices.add(5);
            }
            dialog.setSelectedIndices(indices.toArray(new Integer[indices.size()]));
        } else if (item.id == 10){
            /* Mail notifications */
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Уведомления на почту")
                    .items(new String[]{
                            "О новых сообщениях",
                            "Если кому-то нравлюсь",
                            "Если кому-то нравятся фото",
                            "Если кто-то сделал первый шаг",
                            "Если появились новые кандидаты в \"Выборе пары\""
                    })
                    .itemsCallbackMultiChoice(null, new MessageDialog.DialogMultiChoiceCallback() {
                        @Override
                        public boolean onSelection(MessageDialog dialog, Integer[] which, CharSequence[] text) {
                            // Same reset-then-set pattern over the five email flags, followed by
                            // action 8 and a switch state from getEmailNotifyState.
                            emailNotifyMessage = 0;
                            emailNotifyLike = 0;
                            emailNotifyLikePhoto = 0;
                            emailNotifyFirstStep = 0;
                            emailNotifyToto = 0;
                            for (int i = 0; i < text.length; i++){
                                if (text[i].toString().equals("О новых сообщениях")){
                                    emailNotifyMessage = 1;
                                }
                                if (text[i].toString().equals("Если кому-то нравлюсь")){
                                    emailNotifyLike = 1;
                                }
                                if (text[i].toString().equals("Если кому-то нравятся фото")){
                                    emailNotifyLikePhoto = 1;
                                }
                                if (text[i].toString().equals("Если кто-то сделал первый шаг")){
                                    emailNotifyFirstStep = 1;
                                }
                                if (text[i].toString().equals("Если появились новые кандидаты в \"Выборе пары\"")){
                                    emailNotifyToto = 1;
                                }
                            }
                            sendRequestWithRefresh(8, 0, null);
                            item.state = getEmailNotifyState(); // update setting state
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    })
                    .positiveText("Сохранить")
                    .negativeText("Отменить").autoDismiss(true).show();

            // Email option indices run 0 messages, 1 likes, 2 photo likes, 3 first step, 4 new
            // candidates, one lower than the device list because there is no sound option.
            List<Integer> indicesEmail = new ArrayList<>();
            if (emailNotifyMessage == 1){
                indicesEmail.add(0);
            }
            if (emailNotifyLike == 1){
                indicesEmail.add(1);
            }
            if (emailNotifyLikePhoto == 1){
                indicesEmail.add(2);
            }
            if (emailNotifyFirstStep == 1){
                indicesEmail.add(3);
            }
            if (emailNotifyToto == 1){
                indicesEmail.add(4);
            }
            dialog.setSelectedIndices(indicesEmail.toArray(new Integer[indicesEmail.size()]));
        } else if (item.id == 11){
            /* Black list */
            inSubScreen = true;
            // inSubScreen is set first, so that onResume, when this fragment comes back from the
            // back stack, restores the title and forces a full rebuild.
            getParentFragmentManager().beginTransaction().replace(R.id.container, MyListFragment2.newInstance(0)).addToBackStack(null).commit();
            ((Toolbar) activity.findViewById(R.id.toolbar)).setTitle("Черный список");
        } else if (item.id == 12){
            /* Not my taste list */
            inSubScreen = true;
            // Same back-stack swap, with the other list fragment and its own toolbar title.
            getParentFragmentManager().beginTransaction().replace(R.id.container, MyListFragment.newInstance(0)).addToBackStack(null).commit();
            ((Toolbar) activity.findViewById(R.id.toolbar)).setTitle("Не в моем вкусе");
        } else if (item.id == 13){
            /* About app & updates */
            Intent intent = new Intent(activity, AboutActivity.class);
            startActivity(intent);
        } else if (item.id == 14){
            /* Delete profile */
            final String[] deleteReasons = {
                    "Успешно " + genderHelper.byGender(userGender, "познакомилась", "познакомился") +
                            ", спасибо проекту ВСТРЕЧА!",
                    genderHelper.byGender(userGender, "Выхожу замуж", "Женюсь") +
                            " благодаря проекту ВСТРЕЧА!",
                    "Меня обидели",
                    "Никого не " + genderHelper.byGender(userGender, "нашла", "нашел"),
                    "Не нравится проект",
                    "Другая причина"
            };
            // The six reason labels above are built with genderHelper.byGender from userGender,
            // and the check below skips the dialog while paused.
            if (!resumed) {
                return;
            }
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Выберите причину удаления")
                    .items(deleteReasons)
                    .itemsCallback(new MessageDialog.DialogListCallback() {
                        @Override
                        public void onSelection(MessageDialog dialog, View itemView, int position, CharSequence text) {
                            Intent intent = new Intent(activity, DeleteAccountActivity.class);
                            // Each label is matched by text, and its array index 0 to 5 is sent as
                            // the reason extra to DeleteAccountActivity.
                            if (text.equals(deleteReasons[0])){
                                intent.putExtra("reason", 0);
                            } else if (text.equals(deleteReasons[1])){
                                intent.putExtra("reason", 1);
                            } else if (text.equals(deleteReasons[2])){
                                intent.putExtra("reason", 2);
                            } else if (text.equals(deleteReasons[3])){
                                intent.putExtra("reason", 3);
                            } else if (text.equals(deleteReasons[4])){
                                intent.putExtra("reason", 4);
                            } else if (text.equals(deleteReasons[5])){
                                intent.putExtra("reason", 5);
                            }
                            startActivity(intent);
                        }
                    })
                    .negativeText("Отменить").autoDismiss(true).show();
        } else if (item.id == 15){
            /* Logout */
            if (!resumed) {
                return;
            }
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Выход из профиля")
                    .content("Вы точно хотите выйти из профиля? Данные для входа придется вводить заново.")
                    .positiveText("Выйти")
                    .negativeText("Отменить")
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MessageDialog dialog) {
                            // Sends action 10, clears the stored credentials and finishes the
                            // host. finish() marks the host as finishing, so onPause skips
                            // cancelRequests for this request.
                            sendSettingsRequest(10, 0, null, 0);
                            AppUtils.clearSession(activity);
                            // clean SharedPreference details
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.remove("token");
                            edit.remove("user_id");
                            edit.remove("user_email");
                            edit.remove("user_password");
                            edit.apply();
                            startActivity(new Intent(activity, FirstActivity.class));
                            activity.finish();
                        }
                    }).show();
        } else if (item.id == 16){
            /* Return skipped */
            if (!resumed) {
                return;
            }
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Возврат пропущенных")
                    .content("Вы хотели бы сбросить список пропущенных в \"Выборе пары\"? Все пропущенные вернутся обратно в выбор.")
                    .positiveText("Очистить")
                    .negativeText("Отменить")
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MessageDialog dialog) {
                            // Action 9 asks the server to flush the skipped list. Rows are not
                            // patched, since this row has no state.
                            sendSettingsRequest(9, 0, null, 0);
                        }
                    }).show();
        } else if (item.id == 17){
            /* Test honesty */
            if (!resumed) {
                return;
            }
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Проверка на честность")
                    .content("Кнопка проверки находится в профиле пользователя.\n\nПроверка на честность может потребоваться тогда," +
                            " когда вы уже познакомились с человеком и продолжаете узнавать друг друга, укрепляя отношения," +
                            " в какой то момент, вы захотите знать, не знакомился ли этот человек еще с кем-то," +
                            " после знакомства с вами.")
                    .negativeText("Закрыть")
                    .autoDismiss(true)
                    .show();
        } else if (item.id == 18){
            /* Hints */
            if (item.state != 0){
                // helpless 1 hides hints, so the switch state is the inverse of the stored value.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("helpless", 1);
                editor.apply(); // hides hints
                item.state = 0;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("helpless", 0);
                editor.apply();
                item.state = 1; // show hints
            }
            adapter.notifyDataSetChanged();
        } else if (item.id == 19){
            /* Melody notification */
            initSoundPool();
            // initSoundPool runs first, so every preview in this dialog plays through a fresh
            // pool.
            melodyDialog = new MessageDialog.DialogBuilder(activity)
                    .title("Мелодия уведомления")
                    .items(new String[]{
                            "Мелодия №1",
                            "Мелодия №2",
                            "Мелодия №3",
                            "Мелодия №4",
                            "Мелодия №5",
                            "Мелодия №6",
                            "Мелодия №7",
                            "Мелодия №8",
                            "Мелодия №9",
                            "Мелодия телефона"
                    })
                    .alwaysCallSingleChoiceCallback()
                    .itemsCallbackSingleChoice(-1, new MessageDialog.DialogSingleChoiceCallback() {
                        @Override
                        public boolean onSelection(MessageDialog dialog, View view, int which, CharSequence text) {
                            int soundId;
                            // which maps to sounds: 0 and any unlisted index use notify_tat2, 1 to
                            // 8 use notify_tat3 to notify_tat10, and 9 plays the device default
                            // notification tone instead of a raw sound.
                            switch (which) {
                                case 1:
                                    soundId = R.raw.notify_tat3;
                                    break;
                                case 2:
                                    soundId = R.raw.notify_tat4;
                                    break;
                                case 3:
                                    soundId = R.raw.notify_tat5;
                                    break;
                                case 4:
                                    soundId = R.raw.notify_tat6;
                                    break;
                                case 5:
                                    soundId = R.raw.notify_tat7;
                                    break;
                                case 6:
                                    soundId = R.raw.notify_tat8;
                                    break;
                                case 7:
                                    soundId = R.raw.notify_tat9;
                                    break;
                                case 8:
                                    soundId = R.raw.notify_tat10;
                                    break;
                                case 9: // device ringtone
                                    playDefaultRingtone();
                                    return true;
                                default:
                                    soundId = R.raw.notify_tat2;
                                    break;
                            }
                            playSoundPreview(soundId);
                            return true;
                        }
                    })
                    .positiveText("Сохранить")
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive(MessageDialog dialog) {
                            // Stores the selected index under melody_notify and keeps it in
                            // item.state, so reopening the dialog preselects it.
                            item.state = melodyDialog.getSelectedIndex();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("melody_notify", item.state);
                            editor.apply();
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .negativeText("Отменить")
                    .autoDismiss(true)
                    .show();
            // Preselects the saved melody index after show().
            melodyDialog.setSelectedIndex(item.state);
        } else if (item.id == 20){
            /* Melody in Chat*/
            if (item.state != 0){
                // im_sounds_off follows the inverted rule: switching off writes 1 and switching on
                // writes 0.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("im_sounds_off", 1);
                editor.apply(); // off status
                item.state = 0;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("im_sounds_off", 0);
                editor.apply();
                item.state = 1; //on status
            }
            adapter.notifyDataSetChanged();
        } else if (item.id == 21){
            /* Vibro */
            if (item.state != 0){
                // device_vibro_off uses the same inverted rule as chat sounds.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("device_vibro_off", 1);
                editor.apply(); // off status
                item.state = 0;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("device_vibro_off", 0);
                editor.apply();
                item.state = 1; //on status
            }
            adapter.notifyDataSetChanged();
        } else if (item.id == 22){
            /* App language */
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Язык в приложении")
                    .items(new String[]{
                            "Русский",
                            "Татарча"
                    })
                    .itemsCallbackSingleChoice(-1, new MessageDialog.DialogSingleChoiceCallback() {
                        @Override
                        public boolean onSelection(MessageDialog dialog, View view, int which, CharSequence text) {
                            // changeLanguage runs first. finish() does not stop this method, so
                            // the preference write and the row patch still happen. Russian removes
                            // app_language, and Tatar stores 1.
                            if (text.equals("Русский")){
                                changeLanguage("ru");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("app_language"); // 0 for ru, 1 for tt
                                editor.apply();
                                adapter.updateItem(22, "Русский", 0, "");
                            } else if (text.equals("Татарча")){
                                changeLanguage("tt");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("app_language", 1); // 0 for ru, 1 for tt
                                editor.apply();
                                adapter.updateItem(22, "Татарча", 1, "");
                            }
                            return true;
                        }
                    })
                    .positiveText("Сохранить")
                    .negativeText("Отменить")
                    .autoDismiss(true)
                    .show();
            // Preselects by item.state, where 0 is Russian and 1 is Tatar.
            dialog.setSelectedIndex(item.state);
        } else if (item.id == 23){
            /* Tartar keyboard enabled */
            if (item.state == 0) {
                // im_keyb_on is stored directly: switching on writes 1 and switching off writes 0.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("im_keyb_on", 1);
                edit.apply();
                item.state = 1;
            } else {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("im_keyb_on", 0);
                edit.apply();
                item.state = 0;
            }
            adapter.notifyDataSetChanged();
        } else if (item.id == 24){
                /* Geo-location enabled */
                if (item.state == 0) {
                    // Enabling writes location_off 0, then on API 23 and later requests coarse
                    // location if it is missing. A denial is handled in
                    // onRequestPermissionsResult, which turns the row off again.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("location_off", 0);//enable
                    edit.apply();
                    item.state = 1;
                    adapter.notifyDataSetChanged();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 10002);
                        }
                    }
                } else {
                    // Disabling clears the saved coordinates. apply() updates the in-memory values
                    // at once, so the getString calls right after return empty strings and action
                    // 11 sends empty la and lo.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("location_off", 1);//off
                    edit.putString("Latitude", "");
                    edit.putString("Longtitude", "");
                    edit.apply();
                    sendSettingsRequest(11, 0, new String[]{prefs.getString("Latitude", ""), prefs.getString("Longtitude", "")},0);// send location to server
                    item.state = 0;
                    adapter.notifyDataSetChanged();
                }
         } else if (item.id == 25){
                /* Edit About Me */
                Intent intent = new Intent(activity, ProfEditActivity.class);
                // These four rows open editing or filter screens without a result code, so
                // returning from them does not reload the list.
                startActivity(intent);
        } else if (item.id == 26){
                /* Edit Intrest in Me */
                Intent intent = new Intent(activity, ProfEditIshActivity.class);
                startActivity(intent);
        } else if (item.id == 27){
                /* Search Filter */
                Intent intent = new Intent(activity, FilterSearchActivity.class);
                startActivity(intent);
		} else if (item.id == 28){
                /* Pair Filter */
                Intent intent = new Intent(activity, FilterTotoActivity.class);
                startActivity(intent);
		} else if (item.id == 29){
                /* My Page */
                inSubScreen = true;
                // Same sub-screen swap as the list rows: a profile fragment replaces this one, and
                // inSubScreen makes onResume restore the title.
                getParentFragmentManager().beginTransaction().replace(R.id.container, ProfileFragment.newInstance(0)).addToBackStack(null).commit();
                ((Toolbar) activity.findViewById(R.id.toolbar)).setTitle("Я");
        } else if (item.id == 30){
            /* Profile find close */
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Скрыть профиль из «Ручного поиска» и «Выбора пары»")
                    .content("При скрытии профиля из поиска просмотров будет меньше.")
                    .items(new String[]{
                            "Выключить",
                            "Включить и показывать при онлайне",
                            "Включить и скрывать всегда",
                    })
                    .itemsCallbackSingleChoice(-1, new MessageDialog.DialogSingleChoiceCallback() {
                        @Override
                        public boolean onSelection(MessageDialog dialog, View view, int which, CharSequence text) {
                            // Sends action 12 with q, w or "0" as the do letter. The 7, 8 or 0
                            // state only reaches the response handler, and row 30 gets states 1, 2
                            // or 0.
                            if (text.equals("Включить и показывать при онлайне")){
                                String[] args = {"q"};
                                sendRequestWithRefresh(12, 7, args);
                                adapter.updateItem(30, "<font color=\"#199807\">Включено</font> - скрыто, но показывается при онлайне", 1, "");
                            } else if (text.equals("Включить и скрывать всегда")){
                                String[] args = {"w"};
                                sendRequestWithRefresh(12, 8, args);
                                adapter.updateItem(30, "<font color=\"#199807\">Включено</font> - скрывать всегда", 2, "");
                            } else if (text.equals("Выключить")){
                                String[] args = {"0"};
                                sendRequestWithRefresh(12, 0, args);
                                adapter.updateItem(30, "Выключено", 0, "");
                            }
                            return true;
                        }
                    })
                    .positiveText("Сохранить")
                    .negativeText("Отменить")
                    .autoDismiss(true)
                    .show();
            dialog.setSelectedIndex(item.state);
        } else if (item.id == 31){
            /* View ban */
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Запрет просмотра профиля")
                    .content("При включении опции просмотров профиля будет меньше.")
                    .items(new String[]{
                            "Выключить",
                            "Запретить всем",
                            "Запретить без фотографии",
                            "Разрешить из списка «Возможные»",
                            "Запретить из списка «Не в моем вкусе»"
                    })
                    .itemsCallbackSingleChoice(-1, new MessageDialog.DialogSingleChoiceCallback() {
                        @Override
                        public boolean onSelection(MessageDialog dialog, View view, int which, CharSequence text) {
                            // Sends action 13 with e, r, t, y or "0" as the do letter. Row 31 gets
                            // states 1 to 4 or 0, which match the option order used for
                            // preselection.
                            if (text.equals("Запретить всем")){
                                String[] args = {"e"};
                                sendRequestWithRefresh(13, 7, args);
                                adapter.updateItem(31, "<font color=\"#199807\">Включено</font> - запрещено всем", 1, "");
                            } else if (text.equals("Запретить без фотографии")){
                                String[] args = {"r"};
                                sendRequestWithRefresh(13, 8, args);
                                adapter.updateItem(31, "<font color=\"#199807\">Включено</font> - запрещено без фотографий", 2, "");
                            } else if (text.equals("Разрешить из списка «Возможные»")){
                                String[] args = {"t"};
                                sendRequestWithRefresh(13, 8, args);
                                adapter.updateItem(31, "<font color=\"#199807\">Включено</font> - разрешено из списка «Возможные»", 3, "");
                            } else if (text.equals("Запретить из списка «Не в моем вкусе»")){
                                String[] args = {"y"};
                                sendRequestWithRefresh(13, 8, args);
                                adapter.updateItem(31, "<font color=\"#199807\">Включено</font> - запрещено из списка «Не в моем вкусе»", 4, "");
                            } else if (text.equals("Выключить")){
                                String[] args = {"0"};
                                sendRequestWithRefresh(13, 0, args);
                                adapter.updateItem(31, "Выключено", 0, "");
                            }
                            return true;
                        }
                    })
                    .positiveText("Сохранить")
                    .negativeText("Отменить")
                    .autoDismiss(true)
                    .show();
            dialog.setSelectedIndex(item.state);
        } else if (item.id == 32){
            /* Highlight my messages */
            if (item.state == 0){
                // Toggle: off sends code 7 through action 14 and patches the row on, and on sends
                // 0 and patches it off.
                sendRequestWithRefresh(14, 7, null);
                adapter.updateItem(32, "<font color=\"#199807\">Включено</font>", 1, "");
            } else {
                sendRequestWithRefresh(14, 0, null);
                adapter.updateItem(32, "Выключено", 0, "");
            }
        } else if (item.id == 33){
            /* Faithfulness mode */
            if (!resumed) {
                return;
            }
            // The three rows for ids 33, 34 and 35 only show explanatory text, and each is skipped
            // while paused.
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Режим верности")
                    .content("Кнопка включения режима верности находится в профиле пользователя и в диалоге.\n\n" +
                            "Режим \"Верность\" нужен тогда, когда вы нашли подходящего человека и хотите " +
                            "общаться на сайте только с ним. Согласие избранника перейти в режим \"Верности\" " +
                            "будет говорить о взаимном желании построить серьезные отношения. В режиме \"Верности\"" +
                            " Вы можете быть уверены в своем избраннике. Вы будете точно знать," +
                            " что этот человек посещает сайт для того чтобы общаться с Вами и ни с кем больше не знакомится.")
                    .negativeText("Закрыть")
                    .autoDismiss(true)
                    .show();
        } else if (item.id == 34){
            /* Respond Nudge */
            if (!resumed) {
                return;
            }
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Призыв к ответу")
                    .content("Кнопка призыва к ответу находится в профиле пользователя.\n\n" +
                            "Данная функция нужна тогда, когда кто-то вас игнорирует, не сообщая напрямую о нежелании дальнейшего общения и знакомства." +
                            " Каждый имеет право призвать собеседника к ответу." +
                            " Вы можете отправить запрос данному пользователю в случае если он игнорирует вас в течении 12 часов после отправленного ему сообщения." +
                            " Потребовав ответа, у данного пользователя будут временно заблокированы другие диалоги и ему придется вам ответить.")
                    .negativeText("Закрыть")
                    .autoDismiss(true)
                    .show();
        } else if (item.id == 35){
            /* Active search */
            if (!resumed) {
                return;
            }
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("В блок активного поиска")
                    .content("Данный раздел находится на Главной и в Ручном поиске.\n\n" +
                            "Профили размещенные в данном блоке показываются тем, кто подходит под указанные вами параметры при размещении." +
                            " Данный блок дает возможность показать профиль большему количеству пользователей.")
                    .negativeText("Закрыть")
                    .autoDismiss(true)
                    .show();
        } else if (item.id == 36){
                /* Night theme */
                if (item.state == 0){
                    // Writes an explicit 1 or 0 in place of the follow-system value 2, applies the
                    // matching AppCompatDelegate mode and recreates the host through
                    // MainActivity.recreateActivity, so the host must be MainActivity.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("app_night_theme", 1); // night mode on
                    editor.apply();
                    item.state = 1;
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("app_night_theme", 0); // night mode off
                    editor.apply();
                    item.state = 0;
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                ((MainActivity) activity).recreateActivity();
         }
    }

    /** Play the default notification sound */
    private void playDefaultRingtone() {
        // Plays the device's default notification tone, used for the last option of the melody
        // dialog.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(activity, notification);
        r.play();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests are cancelled unless the host is finishing, which lets a logout request
        // go out. resumed turns false so dialog branches stay inactive.
        if (!activity.isFinishing()) apiClient.cancelRequests();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /* Check response for location permission request */
        if (requestCode == 10002) {
            // an empty result means the request was cancelled
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // A denial, or an empty result, stores location_off 1, reloads prefs and patches
                // row 24 to state 0 with an empty subtitle, so the switch shows off.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("location_off", 1);// off status
                edit.apply();
                prefs = PreferenceManager.getDefaultSharedPreferences(activity); // reload preference cache
                adapter.updateItem(24,"", 0, ""); // near me disable update
            }
        } else {
            // Any other request code is passed to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment resumed, so dialog branches work again.
        resumed = true;
        if (inSubScreen) {
            // needsLoad set to true makes the next reply take the full-load branch and rebuild the
            // list. The static flag is cleared, so only one return is handled.
            needsLoad = true;
            inSubScreen = false;
            ((Toolbar) activity.findViewById(R.id.toolbar)).setTitle("Настройки");
        }
    }

    /** Reload settings after email/power screens, reset location after permission screen */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 14 and 15, the email and power screens, reload the list only on RESULT_OK. Code
        // 10002 resets the location preference to enabled whatever the result.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 14 || requestCode == 15) { // email/power change or verification etc
            if (resultCode == Activity.RESULT_OK) {
                reloadSettings();
            }
        }
        if (requestCode == 10002) {
            resetLocationPreference();
        }
    }

    /** Custom Adapter for settings */
    public class SettingsAdapter extends ArrayAdapter<SettingItem> {

        /**
         * Created from the fragment's own context and used to inflate the five row layouts.
         */
        private LayoutInflater inflater;

        public SettingsAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(SettingsFragment.this.getContext());
        }

        /**
         * Patches the first row whose id matches and redraws. With no match the rows stay the
         * same, but the list is still notified. For example, updateItem(7, subtitle, 1, "") sets
         * row 7 to state 1, which getView shows as checked.
         */
        public void updateItem(int newId, String newSub, int newState, String newExtra){
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).id == newId) {
                    getItem(i).subtitle = newSub;
                    getItem(i).state = newState;
                    getItem(i).extra = newExtra;
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // The five view types 0 to 4 match SettingItem.type, so every row type must stay in
            // that range for getItemViewType.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            // The row's own type is returned, so ListView recycles views only between rows of the
            // same layout.
            return getItem(position).type;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SettingItem item = getItem(position);
            int type = getItemViewType(position);
            final SettingsViewHolder holder;

            // A reused view always belongs to the same type, so its holder already has the fields
            // this row needs.
            if (view == null) {
                int resource = 0;
                switch (type) {
                    case 0:
                        resource = R.layout.item_list_setting_divider;
                        break;

                    case 1:
                        resource = R.layout.item_list_setting_textsub;
                        break;

                    case 2:
                        resource = R.layout.item_list_setting_text;
                        break;

                    case 3:
                        resource = R.layout.item_list_setting_switch;
                        break;

                    case 4:
                        resource = R.layout.item_list_setting_switchsub;
                        break;
                }

                view = inflater.inflate(resource, parent, false);
                holder = new SettingsViewHolder();

                // Holder fields are filled by type: the title for types 0 to 2, the subtitle for 1
                // and 4, the switch for 3 and 4, and the row layout for every type but the header.
                if (item.type == 0 || item.type == 1 || item.type == 2) {
                    holder.titleView = (TextView) view.findViewById(R.id.setting_title);
                }
                if (item.type == 1 || item.type == 4){
                    holder.subtitleView = (TextView) view.findViewById(R.id.setting_subtitle);
                }
                if (item.type == 3 || item.type == 4){
                    holder.switchView = (Switch) view.findViewById(R.id.setting_switch);
                }
                if (item.type != 0){ // not divider
                    holder.layoutView = (LinearLayout) view.findViewById(R.id.layout_setting_item);
                }

                view.setTag(holder);
            } else {
                holder = (SettingsViewHolder) view.getTag();
            }

            // Headers and plain rows only need the title, so types 0 and 2 share one case.
            switch (type) {
                case 0:
                case 2:
                    holder.titleView.setText(item.title);
                    break;
                case 1:
                    holder.titleView.setText(item.title);
                    // Only the subtitles of ids 1, 4 and 13 go through Html.fromHtml, because
                    // those are built with font or b tags. Other subtitles are shown as plain
                    // text.
                    if (item.id == 1 || item.id == 4 || item.id == 13){
                        holder.subtitleView.setText(Html.fromHtml(item.subtitle));
                    } else {
                        holder.subtitleView.setText(item.subtitle);
                    }
                    // Rows tied to the power feature get the setting_bg_pw background, and all
                    // other text rows get white, reset on every bind because views are reused.
                    if (item.id == 5 || item.id == 17 || item.id == 33 || item.id == 34 || item.id == 35){
                        holder.layoutView.setBackgroundColor(activity.getResources().getColor(R.color.setting_bg_pw));
                    } else { // white bg
                        holder.layoutView.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    }
                    break;
                case 3:
                    holder.switchView.setText(item.title);
                    // A plain switch is checked only at state 1, which is the value every type 3
                    // toggle writes for on.
                    if (item.state == 1){
                        holder.switchView.setChecked(true);
                    } else {
                        holder.switchView.setChecked(false);
                    }
                    break;
                case 4:
                    holder.switchView.setText(item.title);
                    // The multi-mode rows 6, 7, 8, 30, 31 and 32 carry font tags in their
                    // subtitles, so they are rendered as HTML.
                    if (item.id == 6 || item.id == 7 || item.id == 8 || item.id == 30 || item.id == 31 || item.id == 32){
                        holder.subtitleView.setText(Html.fromHtml(item.subtitle));
                    } else {
                        holder.subtitleView.setText(item.subtitle);
                    }
                    // Any state from 1 to 4 counts as on, because multi-mode rows use 2, 3 and 4
                    // for variants of on. State 0 or any other value shows off.
                    if (item.state == 1 || item.state == 2 || item.state == 3 || item.state == 4){
                        holder.switchView.setChecked(true);
                    } else {
                        holder.switchView.setChecked(false);
                    }
                    // The same power rows get the setting_bg_pw background, and every other switch
                    // row is reset to white.
                    if (item.id == 6 || item.id == 7 || item.id == 8 || item.id == 30 || item.id == 31 || item.id == 32){
                        holder.layoutView.setBackgroundColor(activity.getResources().getColor(R.color.setting_bg_pw));
                    } else { // white bg
                        holder.layoutView.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    }
                    break;
            }

            return view;
        }
    }

    /**
     * Caches the row's child views in the view tag so that rebinding skips findViewById. Fields
     * not used by a row type stay null.
     */
    static class SettingsViewHolder {
        TextView titleView;
        @SuppressLint("UseSwitchCompatOrMaterialCode")
        Switch switchView;
        TextView subtitleView;
        LinearLayout layoutView;
    }
}
