/*
 * Shows the signed-in user's own profile. loadProfile posts a request through ApiClient, either
 * for the stored user_id or for one of three other tasks. onProfileLoaded takes a server JSON
 * object and either reacts to a special key or fills the name, status, photo strip, avatar, goals,
 * questionnaire, interest, program, event, place and like/dislike views. Edit links, tags and the
 * avatar start other screens with request codes 61, 22 or 25, and onActivityResult turns a
 * successful return into reloadProfile, which resets the flags and fetches again. The fields
 * needsReload, isRefreshing and uploadPending decide whether a response is rendered and whether
 * old tag views are removed first. On API 23 to 32, adding a photo first asks for
 * WRITE_EXTERNAL_STORAGE, with a retry dialog or an app settings dialog when it is refused.
 */
package app.likes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.PhotoGridAdapter;
import api.ApiClient;
import listener.ClickListener;
import model.Interest;
import model.ProfilePhoto;
import model.ProgramItem;
import ru.obrivik.web.ErrorActivity;
import ru.obrivik.web.EventActivity;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.NotifyActivity;
import ru.obrivik.web.PlaceActivity;
import ru.obrivik.web.ProfEditActivity;
import ru.obrivik.web.ProfEditDislikeActivity;
import ru.obrivik.web.ProfEditInteresActivity;
import ru.obrivik.web.ProfEditIshActivity;
import ru.obrivik.web.ProfEditLikeActivity;
import ru.obrivik.web.ProfilePhotoViewEditActivity;
import ru.obrivik.web.ProgramActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.UploadPhotoActivity;
import app.util.AppUtils;
import app.util.GenderHelper;
import app.util.PhraseTable;
import dialog.MessageDialog;

/**
 * Implements ClickListener so the photo strip adapter can report taps to onItemClick. The host
 * must be MainActivity, because the menu, badge and photo sync code cast activity to it.
 */
public class ProfileFragment extends Fragment implements ClickListener {

    private TextView nameView;
    private TextView cityView;
    private TextView lastActiveView;
    private TextView powerView;
    private TextView seekingView;
    private TextView ishuView;
    private TextView ishtextView;
    private TextView aboutTextView;
    private FlowLayout interestsFlow;
    private FlowLayout likeFlow;
    private FlowLayout dislikeFlow;
    private FlowLayout programsFlow;
    private FlowLayout eventsFlow;
    private FlowLayout placesFlow;
    private LinearLayout anketaLayout;
    private ImageView avatarView;
    private MenuItem settingsMenuItem;

    private RecyclerView photoList;
    private RecyclerView.LayoutManager photoLayoutManager;

    /**
     * Read from the user_id preference in bindViews, and 0 when that preference is absent. It is
     * sent as user_id with the default profile request, used to build photo URLs, and passed to
     * the error and photo viewer screens.
     */
    private int profileId;

    /**
     * Static, so this reference, powerLayout and progressBar are held at class level and are
     * overwritten by every bindViews call. onProfileLoaded makes this layout visible when a render
     * finishes.
     */
    private static LinearLayout profileContent;

    private String profileName = "";
    /**
     * Stays null until a response carries a non-empty profile_photo or no profile_photo at all.
     * While it is null, onProfileLoaded skips both the Glide load and the avatar click handler.
     */
    private String avatarUrl;

    /**
     * gender holds profile_pol from the last rendered response and is passed to the viewer.
     * selectedPhotoIndex is the index of the last photo marked as avatar, and it keeps its earlier
     * value when no photo in a response carries that mark.
     */
    private int gender = 0, selectedPhotoIndex = 0;
    private static LinearLayout powerLayout;
    private View rootView;
    private GenderHelper genderHelper = new GenderHelper();
    /**
     * Request codes checked in onActivityResult: 25 for a return from the photo viewer and 22 for
     * a return from the upload screen. The edit, program, event and place screens use the literal
     * 61 instead.
     */
    private static int requestViewPhoto = 25;
    private static int requestUploadPhoto = 22;

    boolean needsReload = true;         // были ли произведены действия, требующие перезагрузки анкеты
    /**
     * Starts true, is set again by onResume and cleared by onPause. The unread notification prompt
     * and the like/dislike dialogs are shown only while it is true.
     */
    boolean isResumed = true;
    /**
     * Set by reloadProfile. While it is true, onProfileLoaded empties each tag container before
     * refilling it, so a reload does not append a second copy of the tags. It also skips
     * showPowerStatus, which adds a new button every time it runs.
     */
    private boolean isRefreshing = false;

    PhotoGridAdapter photoAdapter;
    SharedPreferences preferences;
    MessageDialog dialog;
    ApiClient apiClient;
    private RequestParams requestParams;

    static ProgressBar progressBar;

    Activity activity;
    Button firstLoadButton;
    /**
     * Rebuilt from list_photo in each rendered response, emptied by reloadProfile, and refilled in
     * place from the viewer's result. The viewer intents serialize this list.
     */
    ArrayList<ProfilePhoto> photos = new ArrayList<ProfilePhoto>();

    /**
     * When true, an upload_photo response does not trigger a reload. reloadProfile sets it back to
     * false.
     */
    boolean uploadPending = false;

    boolean permissionRequested = false;

    // флаг возврата из экрана настроек
    private boolean returningFromSettings = false;

    /**
     * Used both as the permission request code and as the request code for the system app settings
     * screen. As a result, onRequestPermissionsResult and onActivityResult each react to it.
     */
    private static final int SETTINGS_REQUEST_CODE = 10003;

    /**
     * Uses the attached activity as the context, so it needs onAttach to have run first.
     */
    private boolean hasStoragePermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stores the given number under section_number in the arguments bundle, which the framework
     * keeps when the fragment is recreated.
     */
    public static ProfileFragment newInstance(int sectionNumber) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The instanceof check leaves activity unchanged when the context is not an Activity. Later
     * code dereferences activity without checking it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first removes items that other fragments left in the shared toolbar menu.
        // Inflating menu_to_setting then gives exactly one set of this screen's items.
        menu.clear();

        // очищаем старый пункт меню, если он есть
        clearSettingsMenuItem();

        menuInflater.inflate(R.menu.menu_to_setting, menu);

        // The settings item replaces the container with SettingsFragment. It does not add the
        // transaction to the back stack and does not set returningFromSettings, unlike the power
        // block's handler. Returning false leaves the click unconsumed, so other menu handlers
        // still receive it.
        settingsMenuItem = menu.findItem(R.id.action_setting);
        settingsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Toolbar mToolBar = (Toolbar) activity.findViewById(R.id.toolbar);
                mToolBar.setTitle("Настройки");
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.replace(R.id.container, SettingsFragment.newInstance(0), "fragment_settings");
                ft.commit();
                return false;
            }
        });

        // The list item gets a custom action view, so MainActivity can keep its badge image and
        // refresh it. Both casts require the host to be MainActivity.
        MenuItem item = menu.findItem(R.id.action_listwhite);
        MenuItemCompat.setActionView(item, R.layout.menu_list_badge);
        View view = MenuItemCompat.getActionView(item);

        ((MainActivity) this.activity).badgeView = (ImageView)view.findViewById(R.id.actionbar_whitelist);
        ((MainActivity) this.activity).updateBadgeView(false);

        // Clicks on an action view are not routed through the menu item's callbacks. The listener
        // is therefore set on the view itself, and it calls openList on the host.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) activity).openList();
            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    // отвязываем обработчик от пункта меню "Настройки"
    private void clearSettingsMenuItem() {
        if (settingsMenuItem != null) {
            settingsMenuItem.setOnMenuItemClickListener(null);
        }
        settingsMenuItem = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setHasOptionsMenu makes the framework call onCreateOptionsMenu for this fragment.
        rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);

        // включаем меню в фрагменте
        setHasOptionsMenu(true);

        // bindViews must run before the first loadProfile, because it creates apiClient and reads
        // profileId, and the response handling writes to the views it looks up.
        bindViews(rootView);

        // загрузить данные профиля
        loadProfile(0, 0, null, 0);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Preferences are read again on every resume. Having no user_id only starts LoginActivity;
        // the rest of the method still runs.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!preferences.contains("user_id")) {
            Intent intent = new Intent(activity, LoginActivity.class);
            startActivity(intent);
        }

        // returningFromSettings is set only by the power block click. Here it marks needsReload
        // and restores the toolbar title "Я", and the next plain profile response that arrives is
        // then rendered.
        if (returningFromSettings) {
            needsReload = true;
            returningFromSettings = false;
            Toolbar mToolBar = (Toolbar) activity.findViewById(R.id.toolbar);
            mToolBar.setTitle("Я");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels requests still in flight, so no response is handled while the fragment is
        // paused. apiClient is created in bindViews, so this needs onCreateView to have run.
        apiClient.cancelRequests();
        isResumed = false;
    }

    public void bindViews(View rootView)
    {
        // Creates the ApiClient and reads user_id, then looks up every view that onProfileLoaded
        // writes to without null checks.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        apiClient = new ApiClient(activity, preferences);

        profileId = preferences.getInt("user_id", 0);

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        profileContent = (LinearLayout)rootView.findViewById(R.id.profile_content);

        powerLayout = (LinearLayout)rootView.findViewById(R.id.profile_power);
        // Tapping the power block opens SettingsFragment on the back stack and sets
        // returningFromSettings. The next onResume then marks the profile for re-render and
        // restores the title.
        powerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returningFromSettings = true;
                FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, SettingsFragment.newInstance(0)).addToBackStack(null).commit();
                Toolbar mToolBar = (Toolbar) activity.findViewById(R.id.toolbar);
                mToolBar.setTitle("Настройки");
            }
        });

        nameView = (TextView)rootView.findViewById(R.id.txt_profile_name);
        cityView = (TextView)rootView.findViewById(R.id.txt_profile_nacver);
        lastActiveView = (TextView)rootView.findViewById(R.id.txt_profile_lastactive);
        powerView = (TextView)rootView.findViewById(R.id.txt_profile_power);

        seekingView = (TextView)rootView.findViewById(R.id.txt_anketa_ishcel);
        ishuView = (TextView)rootView.findViewById(R.id.txt_anketa_ishu);
        ishtextView = (TextView)rootView.findViewById(R.id.txt_anketa_ishtext);
        anketaLayout = (LinearLayout)rootView.findViewById(R.id.txt_anketa_obomne);

        aboutTextView = (TextView)rootView.findViewById(R.id.txt_anketa_obomne_text);
        interestsFlow = (FlowLayout)rootView.findViewById(R.id.flow_profile_itneres);

        programsFlow = (FlowLayout)rootView.findViewById(R.id.flow_profile_programs);
        eventsFlow = (FlowLayout)rootView.findViewById(R.id.flow_profile_events);
        placesFlow = (FlowLayout)rootView.findViewById(R.id.flow_profile_places);

        likeFlow = (FlowLayout)rootView.findViewById(R.id.flow_likedislike_like);
        dislikeFlow = (FlowLayout)rootView.findViewById(R.id.flow_likedislike_dislike);

        photoList = (RecyclerView)rootView.findViewById(R.id.grid_photo_list);
        // Photos scroll horizontally in a single row.
        photoLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        photoList.setLayoutManager(photoLayoutManager);

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        avatarView = (ImageView)rootView.findViewById(R.id.profile_avatar);
        // The integer division runs before the multiplication. For example, a screen 1920 pixels
        // high gives 1920/3 = 640, then 640*2 = 1280. A screen 1000 pixels high gives 333*2 = 666.
        int avatarHeight = displaymetrics.heightPixels/3*2;
        avatarView.setMaxHeight(avatarHeight);

        // Sends the same default profile request that onCreateView sends.
        firstLoadButton = (Button)rootView.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadProfile(0, 0, null, 0);
            }
        });

        // Every edit screen below is started with request code 61, and a RESULT_OK return reloads
        // the whole profile in onActivityResult.
        TextView ishcel_edit = (TextView)rootView.findViewById(R.id.btn_edit_ishcel);
        ishcel_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfEditIshActivity.class);
                startActivityForResult(intent, 61);
            }
        });
        TextView obomne_edit = (TextView)rootView.findViewById(R.id.btn_edit_obomne);
        obomne_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfEditActivity.class);
                startActivityForResult(intent, 61);
            }
        });

        TextView like_edit = (TextView)rootView.findViewById(R.id.btn_edit_like);
        like_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfEditLikeActivity.class);
                startActivityForResult(intent, 61);
            }
        });
        TextView dislike_edit = (TextView)rootView.findViewById(R.id.btn_edit_dislike);
        dislike_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfEditDislikeActivity.class);
                startActivityForResult(intent, 61);
            }
        });
        TextView interes_edit = (TextView)rootView.findViewById(R.id.btn_edit_interes);
        interes_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfEditInteresActivity.class);
                startActivityForResult(intent, 61);
            }
        });

        // This local RelativeLayout shadows the profileName String field inside bindViews only.
        // The name header opens the same ProfEditActivity as the about-me edit link.
        RelativeLayout profileName = (RelativeLayout)rootView.findViewById(R.id.layout_profilename);
        profileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ProfEditActivity.class);
                startActivityForResult(intent, 61);
            }
        });

        Button addphotoButton = (Button)rootView.findViewById(R.id.btn_add_photo);
        addphotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Storage permission is checked only on API 23 through 32. Below 23, permissions
                // are granted at install time. Outside that range, the upload screen opens
                // directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU)
                {
                    if(hasStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        startActivityForResult(new Intent(activity, UploadPhotoActivity.class), requestUploadPhoto);
                    else requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SETTINGS_REQUEST_CODE);
                }else
                {
                    startActivityForResult(new Intent(activity, UploadPhotoActivity.class), requestUploadPhoto);
                }
            }
        });


    }

    /**
     * Uses the fragment's own requestPermissions, so the result comes back to this fragment's
     * onRequestPermissionsResult.
     */
    private void requestPermission(String permission, int requestCode) {
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant opens the upload screen. An empty or denied result shows the retry dialog when
        // the system says a rationale should be shown, and shows the settings dialog otherwise.
        // Other request codes go to the superclass.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startActivityForResult(new Intent(activity, UploadPhotoActivity.class), requestUploadPhoto);
            else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationaleDialog();
            } else {
                showPermissionSettingsDialog();
            }
        }
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showPermissionSettingsDialog() {
        String appName = getResources().getString(R.string.app_name);
        // The dialog cannot be cancelled: the user picks Отмена to dismiss it or Настройки to open
        // this app's system details page.
        new MessageDialog.DialogBuilder(activity)
                .title("Разрешение")
                .content(appName
                        + " требуется разрешение на доступ к фотографиям на устройстве")
                .cancelable(false)
                .negativeText("Отмена")
                .positiveText("Настройки")
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MessageDialog dialog) {
                        openAppSettings();
                    }
                })
                .show();
    }

    private void showPermissionRationaleDialog() {
        String appName = getResources().getString(R.string.app_name);
        // Has the same text as the settings dialog, but its positive button asks for the
        // permission again. That answer returns through onRequestPermissionsResult with
        // SETTINGS_REQUEST_CODE.
        new MessageDialog.DialogBuilder(activity)
                .title("Разрешение")
                .content(appName
                        + " требуется разрешение на доступ к фотографям на устройстве")
                .cancelable(false)
                .negativeText("Отмена")
                .positiveText("Повторить")
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MessageDialog dialog) {
                        // снова запрашиваем разрешение
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SETTINGS_REQUEST_CODE);
                    }
                })
                .show();
    }

    /**
     * Opens this app's system details page. Because it is started with SETTINGS_REQUEST_CODE,
     * onActivityResult opens the upload screen on return, whatever the permission state.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    /**
     * Does nothing when the fragment is not resumed. The count is followed by the noun phrase that
     * AppUtils.plural picks for that count from the three forms given.
     */
    public void showUnreadNotifications(int unreadCount)
    {
        if(isResumed)
            new MessageDialog.DialogBuilder(activity)
                .title("Уведомления")
                .content("У вас есть " + unreadCount + AppUtils.plural(unreadCount, " непросмотренное уведомление", " непросмотренных уведомления", " непросмотренных уведомления"))
                .positiveText("Посмотреть")
                .negativeText("Позже")
                .cancelable(true)
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MessageDialog dialog) {
                        FragmentActivity parentActivity = ProfileFragment.this.getActivity();
                        // The button can be pressed well after the dialog was built, so isAdded() and
                        // the host returned by getActivity() are checked again before starting
                        // NotifyActivity.
                        if(ProfileFragment.this.isAdded() && parentActivity != null) {
                            Intent intent = new Intent(parentActivity, NotifyActivity.class);
                            ProfileFragment.this.startActivity(intent);
                        }
                    }
                })
                .show();
    }

    /**
     * Handles one server response. Only the default branch reads the profile data and rebuilds the
     * views, and it does so only while needsReload is true.
     */
    public void onProfileLoaded(JSONObject jObj)
    {
        // The collections start empty, so a response without one of the arrays renders that
        // section as empty.
        int profileNotify = 0;

        ArrayList<Interest> interes_pull = new ArrayList<Interest>();
        ArrayList<ProgramItem> proglist = new ArrayList<ProgramItem>();
        ArrayList<ProgramItem> evenlist = new ArrayList<ProgramItem>();
        ArrayList<ProgramItem> placelist = new ArrayList<ProgramItem>();

        String profilPowerBtnStr = "";
        // Picks the first special key present, in the priority order error_page, upload_photo,
        // online_update. A response with none of these keys goes to the default branch. For
        // example, a response with both upload_photo and online_update takes the upload_photo
        // branch.
        switch(jObj.isNull("error_page") ? (jObj.isNull("upload_photo") ? (jObj.isNull("online_update") ? "" : "online_update") : "upload_photo")  : "error_page") {

            // Marks the user as online now without re-rendering anything else. online_update is
            // also the type value that loadProfile task 3 sends.
            case "online_update":
                Toast.makeText(activity, "Время посещения обновлено", Toast.LENGTH_LONG).show();
                lastActiveView.setBackgroundResource(R.drawable.profile_lastacrive_on);
                lastActiveView.setTextColor(Color.parseColor("#ffffffff"));
                lastActiveView.setText("Сейчас на сайте");
                break;
            case "error_page":
                // The two button labels default to empty strings. A missing header or message text
                // throws JSONException, which is only printed, so ErrorActivity is not started in
                // that case.
                try {
                    String sbtn = jObj.isNull("error_submit_btn") ? "" : jObj.getString("error_submit_btn");
                    String s2btn = jObj.isNull("error_submit_btn2") ? "" : jObj.getString("error_submit_btn2");
                    Intent intent = new Intent(activity, ErrorActivity.class);
                    intent.putExtra("profile_id", profileId);
                    intent.putExtra("error_header_text", jObj.getString("error_header_text"));
                    intent.putExtra("error_message_text", jObj.getString("error_message_text"));
                    intent.putExtra("error_submit_btn", sbtn);
                    intent.putExtra("error_submit_btn2", s2btn);

                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "upload_photo":
                // перезагружаем анкету, если загрузка фото не ожидается
                if(!uploadPending)
                {
                    reloadProfile();
                }
                break;
            default:
                // The end of this branch clears needsReload, so a later plain response is ignored
                // until reloadProfile or onResume sets the flag again.
                if (!needsReload)
                    break;

                ///// если в ответе нет других данных, анкета может быть загружена.
                //// загружаем данные анкеты
                String photoBase = genderHelper.getPhotoBaseUrl(profileId);
                // Every field starts empty. If a JSONException occurs part way through parsing,
                // the later values stay empty strings, and the views below render whatever was
                // parsed before the failure.
                String online = "";
                String nacver = "";
                String seeking = "";
                String ishu = "";
                String ishtext = "";
                String obomne = "";
                String vnesh = "";
                String zdorovie = "";
                String rabota = "";
                String edu = "";
                String semja = "";
                String projiv = "";
                String etnic = "";
                String vera = "";
                String XARAKTER = "";
                String likeStr = "";
                String dislikeStr = "";
                boolean nophoto = false;
                try {
                    // profile_power_btn and notify are optional. The profile and anketa objects
                    // are required, and a missing one ends parsing at that point.
                    if (!jObj.isNull("profile_power_btn"))
                        profilPowerBtnStr = jObj.getString("profile_power_btn");

                    if (!jObj.isNull("notify"))
                        profileNotify = jObj.getInt("notify");

                    JSONObject profile = (JSONObject) jObj.get("profile");
                    JSONObject profileanketa = (JSONObject) jObj.get("anketa");
                    online = profile.getString("profile_online");
                    gender = profile.getInt("profile_pol");

                    // Gender, photo name and user name are copied into preferences only when they
                    // differ from the stored values, so an unchanged response writes nothing.
                    if(preferences.getInt("user_pol", 0) != profile.getInt("profile_pol")) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("user_pol", profile.getInt("profile_pol"));
                        editor.apply();
                    }

                    // A non-empty photo name gives photoBase + name + "_toto.jpg", while an empty
                    // name leaves avatarUrl unchanged. A null profile_photo selects the gender
                    // default and sets nophoto, which later makes a tap on the avatar open the
                    // upload flow. refreshUserPhoto runs whenever the stored photo name changes.
                    if (!profile.isNull("profile_photo")) {
                        if (!profile.getString("profile_photo").equals(""))
                            avatarUrl = photoBase + profile.getString("profile_photo") + "_toto.jpg";

                        if(!preferences.getString("user_photo", "").equals(profile.getString("profile_photo")))
                        {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("user_photo", profile.getString("profile_photo"));
                            editor.apply();
                            ((MainActivity)activity).refreshUserPhoto();
                        }
                    } else {
                        avatarUrl = genderHelper.getDefaultPhoto(gender);
                        if(!preferences.getString("user_photo", "").equals(""))
                        {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("user_photo", "");
                            editor.apply();
                            ((MainActivity)activity).refreshUserPhoto();
                        }
                        nophoto = true;
                    }

                    profileName = profile.getString("profile_name");

                    if(!preferences.getString("user_username", "").equals(profile.getString("profile_name")))
                    {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("user_username", profile.getString("profile_name"));
                        editor.apply();
                    }

                    // An age of "0" is treated as unknown. For example, name "N" with age "25"
                    // shows "N, 25", and with age "0" it shows just "N".
                    if (!profile.getString("profile_age").equals("0"))
                        profileName += ", " + profile.getString("profile_age");

                    // The header line joins city, nacia, otnoshenkrel and professia with ", " and
                    // skips empty parts. For example, city "C", empty nacia, otnoshenkrel "R" and
                    // professia "P" give "C, R, P". With an empty city, the result is "R, P".
                    nacver = profile.getString("profile_city");
                    if (!profileanketa.getString("nacia").equals("")) {
                        if (!nacver.equals("")) nacver += ", " + profileanketa.getString("nacia");
                        else nacver = profileanketa.getString("nacia");
                    }

                    if (!profileanketa.getString("otnoshenkrel").equals("")) {
                        if (!nacver.equals(""))
                            nacver += ", " + profileanketa.getString("otnoshenkrel");
                        else nacver = profileanketa.getString("otnoshenkrel");
                    }

                    if (!profileanketa.getString("professia").equals("")) {
                        if (!nacver.equals("")) nacver += ", " + profileanketa.getString("professia");
                        else nacver = profileanketa.getString("professia");
                    }

                    ishu = profileanketa.getString("ishu");
                    // cel is added only when ishu_to is the string "12", after a blank line if
                    // ishu already has text. seeking maps "1" and "2" to fixed labels. "12" and
                    // any other value give "Познакомлюсь", or an empty string when ishu, including
                    // any added cel, and ishtext are both empty.
                    if (!profileanketa.getString("cel").equals("") && profileanketa.getString("ishu_to").equals("12")) {
                        if (!ishu.equals("")) ishu += "\n\nДля " + profileanketa.getString("cel"); else ishu = "Для " + profileanketa.getString("cel");
                    }
                    ishtext = profileanketa.getString("ish_text");
                    if (profileanketa.getString("ishu_to").equals("1")) seeking = "Общение и дружба";
                    else if (profileanketa.getString("ishu_to").equals("2")) seeking = "Серьезные отношения";
                    else if (ishu.equals("") && ishtext.equals("")) seeking = "";
                    else seeking = "Познакомлюсь";

                    obomne = profileanketa.getString("obomne_text");
                    vnesh = profileanketa.getString("vneshnost");
                    zdorovie = profileanketa.getString("zdorovie");

                    // Only rabota is trimmed. A value made only of spaces therefore hides the work
                    // row, while such a value in any other field still produces a row.
                    rabota = profileanketa.getString("rabota").trim();
                    edu = profileanketa.getString("ucheba");
                    semja = profileanketa.getString("semja");
                    projiv = profileanketa.getString("projivanie");
                    etnic = profileanketa.getString("etnicheskoe");
                    vera = profileanketa.getString("vera");
                    XARAKTER = profileanketa.getString("harakter");

                    // Each list_photo entry becomes a ProfilePhoto with a "_thumb.jpg" URL. The
                    // list is replaced only when the key is present; otherwise photos keeps its
                    // current contents, which reloadProfile has emptied.
                    if (!jObj.isNull("list_photo")) {
                        JSONArray jPhotoArray = (JSONArray) jObj.get("list_photo");
                        photos = new ArrayList<ProfilePhoto>();
                        for (int i = 0; i < jPhotoArray.length(); i++) {
                            JSONObject zapis = jPhotoArray.getJSONObject(i);
                            ProfilePhoto photo = new ProfilePhoto();

                            photo.mediaId = zapis.getInt("media_id");
                            photo.thumbUrl = photoBase + zapis.getString("media_link")+ "_thumb.jpg";
                            photo.description = zapis.getString("media_desc");
                            photo.likes = zapis.getInt("media_likes");
                            photo.isAvatar = zapis.getInt("media_ava");
                            photo.userLiked = zapis.getInt("user_liked");

                            // If several entries have media_ava set to 1, the last one becomes the
                            // selected index.
                            if (photo.isAvatar == 1)  selectedPhotoIndex = i;
                            photos.add(photo);
                        }
                    }

                    // interes_id, interes_title and obshee fill an Interest. An obshee value of 1
                    // later selects the shared-interest highlight style.
                    if (!jObj.isNull("list_interes")) {
                        JSONArray jInteresArray = (JSONArray) jObj.get("list_interes");
                        interes_pull = new ArrayList<Interest>();
                        for (int i = 0; i < jInteresArray.length(); i++)
                        {
                            JSONObject interesitem = jInteresArray.getJSONObject(i);
                            Interest izbit = new Interest();

                            izbit.id = interesitem.getInt("interes_id");
                            izbit.title = interesitem.getString("interes_title");
                            izbit.common = interesitem.getInt("obshee");

                            interes_pull.add(izbit);
                        }
                    }

                    // The program, event and place arrays all use the keys program_id,
                    // program_title and program_simmilar, and each entry is parsed into a
                    // ProgramItem.
                    if (!jObj.isNull("program")) {
                        JSONArray jProgramArray = (JSONArray) jObj.get("program");
                        proglist = new ArrayList<ProgramItem>();
                        for (int i = 0; i < jProgramArray.length(); i++) {
                            JSONObject programitem = jProgramArray.getJSONObject(i);
                            ProgramItem progrm = new ProgramItem();

                            progrm.id = programitem.getInt("program_id");
                            progrm.title = programitem.getString("program_title");
                            progrm.similar = programitem.getInt("program_simmilar");

                            proglist.add(progrm);
                        }
                    }

                    if (!jObj.isNull("event")) {
                        JSONArray jProgramArray2 = (JSONArray) jObj.get("event");
                        evenlist = new ArrayList<ProgramItem>();
                        for (int i = 0; i < jProgramArray2.length(); i++) {
                            JSONObject programitem2 = jProgramArray2.getJSONObject(i);
                            ProgramItem progrm2 = new ProgramItem();

                            progrm2.id = programitem2.getInt("program_id");
                            progrm2.title = programitem2.getString("program_title");
                            progrm2.similar = programitem2.getInt("program_simmilar");

                            evenlist.add(progrm2);
                        }
                    }

                    if (!jObj.isNull("place")) {
                        JSONArray jProgramArray3 = (JSONArray) jObj.get("place");
                        placelist = new ArrayList<ProgramItem>();
                        for (int i = 0; i < jProgramArray3.length(); i++) {
                            JSONObject programitem3 = jProgramArray3.getJSONObject(i);
                            ProgramItem progrm3 = new ProgramItem();

                            progrm3.id = programitem3.getInt("program_id");
                            progrm3.title = programitem3.getString("program_title");
                            progrm3.similar = programitem3.getInt("program_simmilar");

                            placelist.add(progrm3);
                        }
                    }

                    // like and dislike arrive as comma-separated strings and are split only when
                    // they are rendered.
                    if (!jObj.isNull("likedislike")) {
                        JSONObject likedislike = (JSONObject) jObj.get("likedislike");
                        likeStr = likedislike.getString("like");
                        dislikeStr = likedislike.getString("dislike");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                nameView.setText(profileName);
                cityView.setText(nacver);

                // The online text is compared with the exact phrase for a user who is on the site
                // now. Any other text, such as a last-seen time, gets the grey style.
                if(online.equals("Сейчас на сайте"))
                {
                    lastActiveView.setBackgroundResource(R.drawable.profile_lastacrive_on);
                    lastActiveView.setTextColor(Color.parseColor("#ffffffff"));
                }
                else
                {
                    lastActiveView.setBackgroundResource(R.drawable.profile_lastacrive);
                    lastActiveView.setTextColor(Color.parseColor("#ff909090"));
                }
                lastActiveView.setText(online);

                // A positive notify count opens the unread prompt, which checks isResumed itself.
                if(profileNotify > 0)
                    showUnreadNotifications(profileNotify);

                // The power status block is built only on renders outside a refresh, because
                // showPowerStatus adds a new button to layout_btn_user_power on each call.
                if(!isRefreshing)
                    if(!profilPowerBtnStr.equals("")) showPowerStatus(profilPowerBtnStr, online);

                // The strip is shown for two or more photos, or for a single photo that is not the
                // avatar; a lone avatar photo is already shown by avatarView. A new adapter is
                // created for every render.
                if ((photos.size() == 1 && photos.get(0).isAvatar == 0) || (photos.size() > 1)) {
                    photoAdapter = new PhotoGridAdapter(activity);
                    photoAdapter.setListener(this);
                    photoList.setAdapter(photoAdapter);
                    photoList.setVisibility(View.VISIBLE);
                    photoAdapter.addItems(photos);
                } else {
                    photoList.setVisibility(View.GONE);
                }

                if (avatarUrl != null)
                {
                    // Loads the image as a Bitmap into a custom target, so it is set on avatarView
                    // directly. The placeholder and error images are the same empty thumbnail, and
                    // onLoadCleared leaves the current image in place.
                    Glide.with(activity)
                            .asBitmap()
                            .load(avatarUrl)
                            .placeholder(R.drawable.profile_thumb_empty)
                            .error(R.drawable.profile_thumb_empty)
                            .dontAnimate()
                            .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    // устанавливаем загруженное изображение в ImageView
                                    avatarView.setImageBitmap(resource);
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }
                            });

                    // Copied into final locals for the click handler, so the viewer receives the
                    // name and gender from this render.
                    final String profilename = profileName;
                    final int profilpol = gender;
                    // With a real photo and a non-empty list, a tap opens the viewer at the avatar
                    // photo. Otherwise a tap runs the same permission-gated upload flow as the
                    // add-photo button.
                    if (!nophoto && photos.size() > 0) {
                        avatarView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                Intent intent = new Intent(activity, ProfilePhotoViewEditActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ProfilePhotoData", photos);
                                intent.putExtras(bundle);
                                intent.putExtra("profile_id", profileId);
                                intent.putExtra("profile_name", profilename);
                                intent.putExtra("profile_pol", profilpol);

                                // selectedPhotoIndex may come from an earlier, longer list, so an
                                // index out of range falls back to the first photo's thumbnail.
                                String ppv = "";
                                if(photos != null && photos.size() > 0)
                                    ppv = photos.get(selectedPhotoIndex < photos.size() ? selectedPhotoIndex : 0).thumbUrl;
                                intent.putExtra("position_view", ppv);

                                startActivityForResult(intent, requestViewPhoto);
                                activity.overridePendingTransition(R.anim.profile_viewphoto, R.anim.profile_viewphoto2);
                            }
                        });
                    } else {
                        avatarView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU)
                                {
                                    if(hasStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                        startActivityForResult(new Intent(activity, UploadPhotoActivity.class), requestUploadPhoto);
                                    else requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SETTINGS_REQUEST_CODE);
                                }else {
                                    startActivityForResult(new Intent(activity, UploadPhotoActivity.class), requestUploadPhoto);
                                }
                            }
                        });
                    }
                }

                // With no goals at all, the header shows a prompt and the free text is hidden, and
                // ishuView's visibility is left as it was. Otherwise ishu and ishtext are each
                // shown only when non-empty.
                if (ishu.equals("") && ishtext.equals("") && seeking.equals("")) {
                    seekingView.setText("Цели не указаны");
                    ishuView.setText("С кем Вы хотели бы познакомиться, пообщаться?");
                    ishtextView.setVisibility(View.GONE);
                } else {
                    seekingView.setText(seeking);
                    if (!ishu.equals("")) {
                        ishuView.setVisibility(View.VISIBLE);
                        ishuView.setText(ishu);
                    } else {
                        ishuView.setVisibility(View.GONE);
                    }
                    if (!ishtext.equals("")) {
                        ishtextView.setVisibility(View.VISIBLE);
                        ishtextView.setText(ishtext);
                    } else {
                        ishtextView.setVisibility(View.GONE);
                    }
                }

                // Stays true only if the about text and all eight questionnaire fields below are
                // empty. In that case a placeholder line is added.
                boolean pustayaanketa = true;

                if (!obomne.equals("")) {
                    aboutTextView.setVisibility(View.VISIBLE);
                    aboutTextView.setText(obomne);
                    pustayaanketa = false;
                } else {
                    aboutTextView.setVisibility(View.GONE);
                }

                // Containers are emptied only during a refresh; on the first render they start
                // empty from the layout.
                if (isRefreshing) interestsFlow.removeAllViews();
                if (interes_pull.size() > 0) {
                    ((TextView) rootView.findViewById(R.id.txt_interes_empty)).setVisibility(View.GONE);
                    for (int i = 0; i < interes_pull.size(); i++) {
                        final int profilinterid = interes_pull.get(i).id;
                        final String profilinteristr = interes_pull.get(i).title;
                        LinearLayout razdelka = (LinearLayout) android.view.View.inflate(activity, R.layout.item_grid_profile_interes, null);
                        TextView interastr = (TextView) razdelka.findViewById(R.id.txt_profile_interes);
                        interastr.setText(profilinteristr);
                        if (interes_pull.get(i).common == 1)
                            interastr.setBackgroundResource(R.drawable.style_profile_interes_obshee);
                        // The listener receives this fragment together with the interest's title
                        // and id, so a tap can act on that specific interest.
                        interastr.setOnClickListener(new DeleteClickListener(ProfileFragment.this, profilinteristr, profilinterid));
                        interestsFlow.addView(razdelka);
                    }
                } else {
                    ((TextView) rootView.findViewById(R.id.txt_interes_empty)).setVisibility(View.VISIBLE);
                }

                if (isRefreshing) programsFlow.removeAllViews();
                if (proglist.size() > 0) {
                    // shown again when a reload brings items after an empty render hid it
                    rootView.findViewById(R.id.layout_profile_programs).setVisibility(View.VISIBLE);
                    // Each program tag opens ProgramActivity with program_id under request code
                    // 61, so a RESULT_OK return reloads the profile. A similar value of 1 selects
                    // the shared style.
                    for (int i = 0; i < proglist.size(); i++) {
                        LinearLayout progslayout = (LinearLayout) android.view.View.inflate(activity, R.layout.item_grid_profile_programs, null);
                        TextView progstx = (TextView) progslayout.findViewById(R.id.txt_profile_programs);
                        progstx.setText(proglist.get(i).title);
                        if (proglist.get(i).similar == 1)
                            progstx.setBackgroundResource(R.drawable.style_profile_program_obshee);
                        final int programijd = proglist.get(i).id;
                        progstx.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ProgramActivity.class);
                                intent.putExtra("program_id", programijd);
                                startActivityForResult(intent, 61);
                            }
                        });
                        programsFlow.addView(progslayout);
                    }
                } else {
                    LinearLayout block = (LinearLayout) rootView.findViewById(R.id.layout_profile_programs);
                    block.setVisibility(View.GONE);
                }

                if (isRefreshing) eventsFlow.removeAllViews();
                if (evenlist.size() > 0) {
                    // shown again when a reload brings items after an empty render hid it
                    rootView.findViewById(R.id.layout_profile_events).setVisibility(View.VISIBLE);
                    // Events follow the same pattern as programs, using EventActivity and the
                    // event layout and style.
                    for (int i = 0; i < evenlist.size(); i++) {
                        LinearLayout progslayout = (LinearLayout) android.view.View.inflate(activity, R.layout.item_grid_profile_events, null);
                        TextView progstx = (TextView) progslayout.findViewById(R.id.txt_profile_events);
                        progstx.setText(evenlist.get(i).title);
                        if (evenlist.get(i).similar == 1)
                            progstx.setBackgroundResource(R.drawable.style_profile_event_obshee);
                        final int programijd = evenlist.get(i).id;
                        progstx.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, EventActivity.class);
                                intent.putExtra("program_id", programijd);
                                startActivityForResult(intent, 61);
                            }
                        });
                        eventsFlow.addView(progslayout);
                    }
                } else {
                    LinearLayout block = (LinearLayout) rootView.findViewById(R.id.layout_profile_events);
                    block.setVisibility(View.GONE);
                }

                if (isRefreshing) placesFlow.removeAllViews();
                if (placelist.size() > 0) {
                    // shown again when a reload brings items after an empty render hid it
                    rootView.findViewById(R.id.layout_profile_places).setVisibility(View.VISIBLE);
                    // Places follow the same pattern, using PlaceActivity and the place layout and
                    // style, and still pass the id as program_id.
                    for (int i = 0; i < placelist.size(); i++) {
                        LinearLayout progslayout = (LinearLayout) android.view.View.inflate(activity, R.layout.item_grid_profile_places, null);
                        TextView progstx = (TextView) progslayout.findViewById(R.id.txt_profile_places);
                        progstx.setText(placelist.get(i).title);
                        if (placelist.get(i).similar == 1)
                            progstx.setBackgroundResource(R.drawable.style_profile_place_obshee);
                        final int programijd = placelist.get(i).id;
                        progstx.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, PlaceActivity.class);
                                intent.putExtra("program_id", programijd);
                                startActivityForResult(intent, 61);
                            }
                        });
                        placesFlow.addView(progslayout);
                    }
                } else {
                    LinearLayout block = (LinearLayout) rootView.findViewById(R.id.layout_profile_places);
                    block.setVisibility(View.GONE);
                }

                // Each non-empty field adds one label/value row, in a fixed order: appearance,
                // health, work, education, family, living, ethnicity, faith, character.
                if (isRefreshing) anketaLayout.removeAllViews();
                if (!vnesh.equals("")) {
                    LinearLayout lineinftype = (LinearLayout) android.view.View.inflate(activity, R.layout.profile_anketa_row, null);
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_left)).setText("Внешность:");
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_right)).setText(vnesh);
                    anketaLayout.addView(lineinftype);
                    pustayaanketa = false;
                }
                if (!zdorovie.equals("")) {
                    LinearLayout lineinftype = (LinearLayout) android.view.View.inflate(activity, R.layout.profile_anketa_row, null);
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_left)).setText("Здоровье:");
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_right)).setText(zdorovie);
                    anketaLayout.addView(lineinftype);
                    pustayaanketa = false;
                }
                if (!rabota.equals("")) {
                    LinearLayout lineinftype = (LinearLayout) android.view.View.inflate(activity, R.layout.profile_anketa_row, null);
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_left)).setText("Работа:");
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_right)).setText(rabota);
                    anketaLayout.addView(lineinftype);
                    pustayaanketa = false;
                }
                if (!edu.equals("")) {
                    LinearLayout lineinftype = (LinearLayout) android.view.View.inflate(activity, R.layout.profile_anketa_row, null);
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_left)).setText("Образование:");
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_right)).setText(edu);
                    anketaLayout.addView(lineinftype);
                    pustayaanketa = false;
                }
                if (!semja.equals("")) {
                    LinearLayout lineinftype = (LinearLayout) android.view.View.inflate(activity, R.layout.profile_anketa_row, null);
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_left)).setText("Семья:");
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_right)).setText(semja);
                    anketaLayout.addView(lineinftype);
                    pustayaanketa = false;
                }
                if (!projiv.equals("")) {
                    LinearLayout lineinftype = (LinearLayout) android.view.View.inflate(activity, R.layout.profile_anketa_row, null);
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_left)).setText("Проживание:");
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_right)).setText(projiv);
                    anketaLayout.addView(lineinftype);
                    pustayaanketa = false;
                }
                if (!etnic.equals("")) {
                    LinearLayout lineinftype = (LinearLayout) android.view.View.inflate(activity, R.layout.profile_anketa_row, null);
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_left)).setText("Этническое:");
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_right)).setText(etnic);
                    anketaLayout.addView(lineinftype);
                    pustayaanketa = false;
                }
                if (!vera.equals("")) {
                    LinearLayout lineinftype = (LinearLayout) android.view.View.inflate(activity, R.layout.profile_anketa_row, null);
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_left)).setText("Вера:");
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_right)).setText(vera);
                    anketaLayout.addView(lineinftype);
                    pustayaanketa = false;
                }
                if (!XARAKTER.equals("")) {
                    LinearLayout lineinftype = (LinearLayout) android.view.View.inflate(activity, R.layout.profile_anketa_row, null);
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_left)).setText("Характер:");
                    ((TextView) lineinftype.findViewById(R.id.txt_anketa_bomne_right)).setText(XARAKTER);
                    anketaLayout.addView(lineinftype);
                    pustayaanketa = false;
                }

                // The placeholder is added after the rows, and it appears only when neither the
                // about text nor any row was set.
                if (pustayaanketa) {
                    TextView pustaya = new TextView(activity);
                    pustaya.setTextColor(Color.parseColor("#FFD1D1D1"));
                    pustaya.setText("Анкета не заполнена, расскажите немного о себе");
                    pustaya.setTextSize(16);
                    anketaLayout.addView(pustaya);
                }

                // списки «нравится» и «не нравится»
                if (isRefreshing) likeFlow.removeAllViews();
                // Splitting "a,b" gives two tags, "a" and "b", and spaces next to commas are kept.
                // Tapping a tag shows a dialog, only while resumed, titled with the tag and filled
                // with its PhraseTable text.
                if (!likeStr.equals("")) {
                    ((TextView) rootView.findViewById(R.id.txt_like_empty)).setVisibility(View.GONE);
                    String[] likeim = likeStr.split(",");
                    for (int i = 0; i < likeim.length; i++) {
                        final String likename = likeim[i];
                        LinearLayout lnly = (LinearLayout) android.view.View.inflate(activity, R.layout.item_grid_profile_likedislike_like, null);
                        TextView likfltv = (TextView) lnly.findViewById(R.id.txt_likedislike_itemlike);
                        likfltv.setText(likename);
                        likfltv.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try
                                {
                                    // PhraseTable.phrases is looked up with the tag text exactly
                                    // as split. Only IndexOutOfBoundsException is caught and
                                    // logged.
                                    if (isResumed) new MessageDialog.DialogBuilder(activity)
                                            .title(likename)
                                            .content(PhraseTable.phrases.get(likename))
                                            .cancelable(true).show();
                                }
                                catch(IndexOutOfBoundsException ex)
                                {
                                    AppUtils.log("my_profile", "IndexOutOfBoundsException");
                                }
                            }
                        });
                        likeFlow.addView(lnly);
                    }
                } else {
                    ((TextView) rootView.findViewById(R.id.txt_like_empty)).setVisibility(View.VISIBLE);
                }

                if (isRefreshing) dislikeFlow.removeAllViews();
                // Dislikes mirror the likes block, with their own item layout and empty-text view.
                if (!dislikeStr.equals("")) {
                    ((TextView) rootView.findViewById(R.id.txt_dislike_empty)).setVisibility(View.GONE);
                    String[] dislike = dislikeStr.split(",");
                    for (int i = 0; i < dislike.length; i++) {
                        final String dislikeName = dislike[i];
                        LinearLayout linldile = (LinearLayout) android.view.View.inflate(activity, R.layout.item_grid_profile_likedislike_dislike, null);
                        TextView dilkdilltv = (TextView) linldile.findViewById(R.id.txt_likedislike_itemdislike);
                        dilkdilltv.setText(dislikeName);
                        dilkdilltv.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try
                                {
                                    if (isResumed) new MessageDialog.DialogBuilder(activity)
                                            .title(dislikeName)
                                            .content(PhraseTable.phrases.get(dislikeName))
                                            .cancelable(true).show();
                                }
                                catch(IndexOutOfBoundsException ex)
                                {
                                    AppUtils.log("my_profile", "IndexOutOfBoundsException");
                                }
                            }
                        });
                        dislikeFlow.addView(linldile);
                    }
                } else {
                    ((TextView) rootView.findViewById(R.id.txt_dislike_empty)).setVisibility(View.VISIBLE);
                }

                // Rendering ends by hiding the spinner, showing the content and clearing
                // needsReload.
                progressBar.setVisibility(View.GONE);
                profileContent.setVisibility(View.VISIBLE);

                needsReload = false;
                break;
        }
    }

    /**
     * Reads a flags string. A "1" or "6" anywhere adds an update-visit button and a not-recorded
     * note, with "1" deciding the wording; otherwise a "2" notes that the visit time is fully
     * hidden. The first comma-separated token is then checked: "q" or "w" adds a search-hiding
     * line, and only in that case can e, r, t or y add one viewing restriction, in that priority
     * order.
     */
    public void showPowerStatus(String profilPowerBtnStr, String laststamp)
    {
        if(profilPowerBtnStr.contains("1") || profilPowerBtnStr.contains("6"))
        {
            LinearLayout buttonslt = (LinearLayout)rootView.findViewById(R.id.layout_btn_user_power);
            buttonslt.setVisibility(View.VISIBLE);

            final Button btn = (Button) View.inflate(activity, R.layout.profile_btn_power, null);
            // Disabled when the user already shows as on the site. A tap sends the task 3 request
            // and disables the button.
            if(laststamp.equals("Сейчас на сайте"))
                btn.setEnabled(false);
            btn.setText( "ОБНОВИТЬ ВРЕМЯ ПОСЕЩЕНИЯ\n" + laststamp);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadProfile(3, 0, null, 0);
                    btn.setText("Время посещения отправлено");
                    btn.setEnabled(false);
                }
            });

            // Each call adds another button to the container, which is why onProfileLoaded skips
            // this method during refreshes.
            buttonslt.addView(btn);

            powerLayout.setVisibility(View.VISIBLE);
            if (profilPowerBtnStr.contains("1"))
                powerView.setText("-Время вашего посещения сайта не записывается");
            else powerView.setText("-Время посещения сайта не записывается, но обновляется когда вы с кем-то переписываетесь");
        }
        else if(profilPowerBtnStr.contains("2"))
        {
            powerLayout.setVisibility(View.VISIBLE);
            powerView.setText("-Время вашего посещения сайта скрыто полностью");
        }

        // ovtStr holds the note written so far, so each new line goes after a newline, or stands
        // alone when the note is empty. For example, "1,x" gives only the not-recorded note,
        // because its first token "1" has no q or w. Starting from an empty note, "qe" gives the
        // search line and then the no-viewing line.
        String ovtStr = powerView.getText().toString();
        if (!profilPowerBtnStr.equals(""))
        {
            String[] power = profilPowerBtnStr.split(",");
            // Splitting "," returns an empty array, so the length check keeps power[0] from being
            // read when there are no tokens.
            if (power.length !=0 && power[0] != null && (power[0].contains("q") || power[0].contains("w")))
            {
                powerLayout.setVisibility(View.VISIBLE);
                if(power[0].contains("q"))
                    powerView.setText((ovtStr.equals("") ? "" : ovtStr + "\n") + "- Ваш профиль скрыт из разделов «Ручной поиск» и «Выбор пары», но показывается когда вы онлайн");
                else if(power[0].contains("w"))
                    powerView.setText((ovtStr.equals("") ? "" : ovtStr + "\n") + "- Ваш профиль скрыт из разделов «Ручной поиск» и «Выбор пары»");

                // Read again so the restriction line is appended after the search line.
                ovtStr = powerView.getText().toString();
                if(power[0].contains("e"))
                    powerView.setText((ovtStr.equals("") ? "" : ovtStr + "\n") + "- Ваш профиль запрещено просматривать всем пользователям");
                else if(power[0].contains("r"))
                    powerView.setText((ovtStr.equals("") ? "" : ovtStr + "\n") + "- Ваш профиль запрещено просматривать пользователям без установленной главной фотографии");
                else if(power[0].contains("t"))
                    powerView.setText((ovtStr.equals("") ? "" : ovtStr + "\n") + "- Ваш профиль разрешено просматривать только пользователям из вашего списка «Возможных»");
                else if(power[0].contains("y"))
                    powerView.setText((ovtStr.equals("") ? "" : ovtStr + "\n") + "- Ваш профиль запрещено просматривать пользователям из вашего списка «Не в моем вкусе»");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 61 covers every edit screen and the program, event and place screens, and only
        // RESULT_OK triggers a reload.
        if(requestCode==61 && resultCode == Activity.RESULT_OK)
        {
            //// перезагружаем анкету сразу после изменения параметров анкеты
            reloadProfile();
        }
        else if(requestCode==requestUploadPhoto && resultCode == Activity.RESULT_OK)
        {
            // A successful upload triggers a reload only when result data is present.
            if(data != null)
            {
                //// перезагружаем анкету сразу после добавления фотографии
                reloadProfile();
            }
        }

        // When the viewer sets getReloadActivity or returns no data, the whole profile is reloaded.
        // Otherwise the viewer's returned photo list replaces the local one without a network call.
        if(requestCode==requestViewPhoto && resultCode == Activity.RESULT_OK) {
            // photos is cleared and refilled in place, so the field keeps the same list object
            // that the avatar click handler reads.
            if (data != null && !data.getBooleanExtra("getReloadActivity", false)) {
                photos.clear();
                photos.addAll((ArrayList<ProfilePhoto>)data.getSerializableExtra("ProfilePhotoData"));
                if(photoAdapter != null)
                    photoAdapter.setItems(photos);            }
            else {
                //// перезагружаем анкету после управления фотографиями
                reloadProfile();
            }
        }

        // Any return from the app settings page opens the upload screen, whatever resultCode is.
        // Permission answers for the same code arrive in onRequestPermissionsResult, not here.
        if(requestCode == SETTINGS_REQUEST_CODE)
        {
            startActivityForResult(new Intent(activity, UploadPhotoActivity.class), requestUploadPhoto);
        }
    }

    /**
     * Sets needsReload so the next plain response renders, clears uploadPending, and sets
     * isRefreshing so old tags are removed. Clearing photos means a response without list_photo
     * shows no strip. Then it sends the default profile request.
     */
    public void reloadProfile()
    {
        needsReload = true;
        uploadPending = false;
        isRefreshing = true;
        photos.clear();
        loadProfile(0, 0, null, 0);
    }

    @Override
    public void onItemClick(int position, ArrayList<ProfilePhoto> profilePhotoObjects) {
        Intent intent = new Intent(activity, ProfilePhotoViewEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ProfilePhotoData", photos);
        intent.putExtras(bundle);
        intent.putExtra("profile_id", profileId);
        intent.putExtra("profile_name", profileName);
        intent.putExtra("profile_pol", gender);
        intent.putExtra("position_view", profilePhotoObjects.get(position).thumbUrl);

        startActivityForResult(intent, requestViewPhoto);
        activity.overridePendingTransition(R.anim.profile_viewphoto, R.anim.profile_viewphoto2);
    }

    /**
     * taskid picks the endpoint: 1 sends params as interes_id to js/ajax/interes_delete.php, 2
     * uploads the file at path[0], 3 saves an online_update power setting, and any other value
     * fetches profile.php for profileId. params and path are read only by tasks 1 and 2.
     */
    public void loadProfile(int taskid, int params, String[] path, int requestid)
    {
        String reqtask = "";
        // Creates a new RequestParams on every call and stores it in the field, so each call's
        // parameters replace those of the previous call.
        requestParams = new RequestParams();
        if(taskid == 1)
        {
            requestParams.put("interes_id", params);
            reqtask = "js/ajax/interes_delete.php";
        }
        else if(taskid == 2)
        {
            requestParams.put("task", "upload");
            // For task 2, path must hold at least one element. A missing file is only logged, and
            // the request is still sent without the photo part.
            File photo_fp = new File(path[0]);

            try {
                requestParams.put("photo", photo_fp);
            } catch (FileNotFoundException e) {
                AppUtils.log("FileNotFoundException", e.toString());
            }
            reqtask = "my_photo_upload2.php";
        }
        else if(taskid == 3)
        {
            requestParams.put("task", "save_power");
            requestParams.put("type", "online_update");
            reqtask = "my_account.php";
        }
        else{
            requestParams.put("user_id", profileId);
            reqtask = "profile.php";
        }

        // Sent with the given requestid. The handler receives this fragment along with the
        // original taskid, params and path.
        apiClient.request(requestid, reqtask, requestParams, new ProgressResponseHandler(this, taskid, params, path));
    }
}
