/*
 * Shows another member's profile screen: it renders a profile JSON object, first from a local
 * cache when one exists and then from the network, and lets the viewer act on that profile by
 * first step, like, list membership, blocking, complaint, messaging and photo viewing. Every
 * request this class makes goes through sendProfileRequest, which picks an endpoint and parameters
 * by task number and hands the reply to a ProfileResponseHandler. applyProfileData renders a reply
 * object and branches on which keys it carries. Three shared flags order the rendering: firstLoad
 * lets the first full render through and then reveals the content, refreshing lets a later full
 * render through and makes the row builders clear old views first, and resumed gates dialogs and
 * avatar loading. bindViews must run before any request, and the toolbar fades in with scrolling
 * only after the first render.
 */
package ru.obrivik.web;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.loopj.android.http.RequestParams;

import app.util.AppUtils;
import app.util.GenderHelper;
import app.util.StatusBarHelper;

import app.adapter.PhotoGridAdapter;

import model.Interest;
import model.ProfilePhoto;
import model.ProgramItem;

import java.util.ArrayList;
import java.util.Objects;

import listener.ClickListener;
import views.ObservableScrollView;
import views.OnScrollChangedListener;

import api.ApiClient;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class ProfileActivity extends AppCompatActivity implements ClickListener, OnScrollChangedListener {
    /**
     * Id of the displayed profile from the profile_id extra, 0 when the extra is missing; tasks 0
     * to 5 send it as user_id or id, and the profile-related screens launched from here receive it
     * as an extra.
     */
    int profileId;
    /**
     * Set from profile_pol on each full render and 0 before the first one; it chooses the wording
     * passed through genderHelper.byGender and the default avatar when profile_photo is null.
     */
    private int profileGender;
    /**
     * Comes only from the profile_age extra and is forwarded unchanged to the error, complaint and
     * messenger screens.
     */
    private int profileAge;
    private int initialScrollY;
    private int toolbarColor;
    /**
     * URL of the avatar last rendered: either the gender default or the photo base plus the stored
     * name plus _toto.jpg. It is null until the first full render, and comparing against it lets a
     * refresh skip reloading an unchanged image.
     */
    private String profilePhotoUrl;
    /**
     * Value of the reply's hash key; it is echoed back as the hash parameter on task 0 requests
     * only, and refreshProfile clears it so a pull-to-refresh request goes without it.
     */
    private String pageHash;
    /**
     * Taken from the profile_username extra and never updated from the reply, so the toolbar title
     * and the extras sent to other screens use the caller's copy of the name.
     */
    private String profileName;
    /**
     * Server text for the photo restriction dialog from photo_view_block_body;
     * showPhotoBlockDialog fills in a built-in message while it is still null.
     */
    private String photoBlockMessage;
    // true until the first profile data has been shown
    boolean firstLoad = true;
    // false while the activity is paused; dialogs are shown only when true
    boolean resumed = true;
    // set after a 401 has been re-sent once; a 200 clears it
    boolean authRetried = false;
    /**
     * Set when the viewer adds the profile to a list from this screen and reset when removal
     * through the list badge is confirmed; while true, back and home return RESULT_OK with listadd
     * through finishWithResult.
     */
    private boolean listChanged = false;
    /**
     * From photo_view_block; while true, tapping the avatar or a grid photo shows the restriction
     * dialog instead of opening the photo viewer.
     */
    private boolean photoViewBlocked = false;
    /**
     * True while a full re-render is expected: refreshProfile and onCreate (after a cached render)
     * set it, and the end of the full-profile branch of applyProfileData clears it together with
     * the swipe spinner. While it is set, the row builders empty their containers before adding
     * views, so rows are not duplicated.
     */
    boolean refreshing = false;
    SwipeRefreshLayout swipeRefresh;
    private TextView nameText, detailsText, sendMessageButton, toolbarTitle;
    private TextView lookingForLabel, lookingForText, lookingForDetailText;
    private TextView aboutText, powerText;
    private GenderHelper genderHelper = new GenderHelper();

    private RecyclerView photoList;
    PhotoGridAdapter photoAdapter;
    private RecyclerView.LayoutManager photoLayoutManager;
    /**
     * Photo list parsed from list_photo; applyProfileData swaps in a new list, onActivityResult
     * refills the same list object in place, and both the grid adapter and the photo viewer
     * receive it.
     */
    ArrayList<ProfilePhoto> photos = new ArrayList<>();
    private Toolbar toolbar;
    /**
     * Background drawable captured once in setupToolbarViews; its alpha follows the scroll
     * position.
     */
    private Drawable toolbarBackground;
    /**
     * Same view as avatarImage (both are found by profile_avatar); its height bounds the toolbar
     * fade.
     */
    private View avatarView;

    private ImageView avatarImage;
    private ImageButton firstStepButton, likesButton, addWhiteListButton, addBlackListButton;
    private Button complaintButton, blockButton;
    Button retryButton;
    private LinearLayout infoUserLayout, anketaLayout;

    /**
     * Swapped on the first full render: the progressBar is hidden and this content layout is
     * shown.
     */
    private static LinearLayout profileContent;

    static ProgressBar progressBar;
    /**
     * Request codes that onActivityResult uses to tell the photo viewer's result (25) from the
     * complaint screen's (26).
     */
    private static int photoViewRequestCode = 25, complaintRequestCode = 26;

    /**
     * Chip containers filled from list_interes, program, event, place and the comma-separated like
     * and dislike strings; each is emptied before a refresh render refills it.
     */
    private FlowLayout interestsFlow, programsFlow, eventsFlow, placesFlow, likeFlow, dislikeFlow;
    private LinearLayout powerLayout;
    MessageDialog dialog;
    boolean isLoading = false;

    /**
     * Builds one extra action button per token found in powerBtn (profile_power_btn), each
     * inflated from profile_btn_power into layout_btn_user_power2, and makes the outer block
     * visible. Tokens are matched with String.contains, so their order inside the string does not
     * matter and one string can enable several buttons; for example "trust,answer" yields both,
     * with the answer button on top because it is inserted at index 0 while the trust button is
     * appended.
     */
    public void addPowerButtons(String powerBtn) {
        LinearLayout.LayoutParams layoutButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin is a raw pixel value, as LayoutParams margins are; it applies to the buttons
        // added with these params, and the answer button is added without them.
        layoutButtonParams.topMargin = 10;
        LinearLayout Layout1 = (LinearLayout) findViewById(R.id.layout_btn_user_power);
        ViewGroup Layout2 = (LinearLayout) findViewById(R.id.layout_btn_user_power2);
        Layout1.setVisibility(View.VISIBLE);

        // A refresh render calls this again, so the old buttons are removed first; on a first
        // render nothing is cleared and the container keeps its layout contents.
        if (refreshing)
            Layout2.removeAllViews();

        // The trust button opens TrustCheckActivity with the profile's id, gender, name and avatar
        // URL.
        if (powerBtn.contains("trust")) {
            Button trustCheckButton = (Button) View.inflate(this, R.layout.profile_btn_power, null);
            trustCheckButton.setText("ПРОВЕРИТЬ НА ЧЕСТНОСТЬ");
            trustCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ProfileActivity.this, TrustCheckActivity.class);
                    i.putExtra("profile_id", profileId);
                    i.putExtra("profile_pol", profileGender);
                    i.putExtra("profile_username", profileName);
                    i.putExtra("profile_photo", profilePhotoUrl);
                    startActivity(i);
                }});
            Layout2.addView(trustCheckButton, layoutButtonParams);
        }

        // Any power string containing the character 3 enables this button and also reveals
        // powerLayout with the anonymous-viewing note.
        if (powerBtn.contains("3")) {
            Button trustCheckButton = (Button) View.inflate(this, R.layout.profile_btn_power, null);
            trustCheckButton.setText("СООБЩИТЬ ЧТО ЗАХОДИЛИ");
            trustCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Task 4 posts guest_write to my_account.php; the button relabels and disables
                    // itself at once, so a second tap cannot resend, while a reply carrying
                    // guest_write only shows a toast in applyProfileData.
                    sendProfileRequest(4, 0, "", 0);
                    trustCheckButton.setText("Просмотр отправлен");
                    trustCheckButton.setEnabled(false);
                }});
            Layout2.addView(trustCheckButton, layoutButtonParams);
            powerLayout.setVisibility(View.VISIBLE);
            powerText.setText("Расширенные возможности\nВы анонимно просматриваете данный профиль");
        }

        // The lock button opens VernostActivity with the profile's details and from_activity set
        // to profile.
        if (powerBtn.contains("lock")) {
            Button trustCheckButton = (Button) View.inflate(this, R.layout.profile_btn_power, null);
            trustCheckButton.setText("ПЕРЕЙТИ В РЕЖИМ ВЕРНОСТЬ");
            trustCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ProfileActivity.this, VernostActivity.class);
                    i.putExtra("profile_id", profileId);
                    i.putExtra("profile_username", profileName);
                    i.putExtra("profile_photo", profilePhotoUrl);
                    i.putExtra("profile_pol", profileGender);
                    i.putExtra("from_activity", "profile");
                    startActivity(i);
                }});
            Layout2.addView(trustCheckButton, layoutButtonParams);
        }

        if (powerBtn.contains("answer")) {
            Button answerButton = (Button) View.inflate(this, R.layout.profile_btn_power, null);
            answerButton.setText("ПРИЗВАТЬ К ОТВЕТУ");
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ProfileActivity.this, AnswerActivity.class);
                    i.putExtra("profile_id", profileId);
                    i.putExtra("profile_username", profileName);
                    i.putExtra("profile_photo", profilePhotoUrl);
                    i.putExtra("profile_pol", profileGender);
                    i.putExtra("from_activity", "profile");
                    startActivity(i);
                }});
            // Inserting at index 0 places this button above every button added earlier in this
            // call.
            Layout2.addView(answerButton, 0);
        }
    }

    /**
     * Shows the viewer's own past actions on this profile as text rows in layout_btn_user_act2 in
     * place of the matching icon buttons. firstStep uses 1 for a positive answer, 2 for a negative
     * one and -1 for no answer yet, while 0 adds no row; isLiked adds the like row for any
     * non-zero value. applyProfileData passes the user_act values, the first_step reply passes (0,
     * -1) and the likes button passes (-1, 0).
     */
    public void addActivityButtons(int isLiked, int firstStep) {
        LinearLayout Layout1 = (LinearLayout) findViewById(R.id.layout_btn_user_act);
        ViewGroup Layout2 = (LinearLayout) findViewById(R.id.layout_btn_user_act2);
        Layout1.setVisibility(View.VISIBLE);

        // Only a refresh render clears the rows; the likes and first-step paths call this with
        // refreshing false, so their row is appended to whatever is already there.
        if (refreshing)
            Layout2.removeAllViews();

        String btnText = null;
        if (firstStep != 0) {
            if (firstStep == 1) {
                btnText = "Вы сделали первый шаг \n" + profileName + genderHelper.byGender(profileGender, " ответила", " ответил") + " положительно";
            } else if (firstStep == 2) {
                btnText = "Вы сделали первый шаг \n" + profileName + genderHelper.byGender(profileGender, " ответила", " ответил") + " отрицательно";
            } else if (firstStep == -1) {
                btnText = "Вы сделали первый шаг \n" + profileName + genderHelper.byGender(profileGender, " еще не ответила", " еще не ответил");
            }

            // The first-step icon stays hidden while the row stands for it; deleting the pending
            // step below shows it again.
            firstStepButton.setVisibility(View.GONE);
            final TextView firstStepText = (TextView) View.inflate(this, R.layout.profile_btn_row, null);
            firstStepText.setText(btnText);
            firstStepText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.first_step, 0, 0, 0);
            // Copied into a final local so the click listener can read the value.
            final int v2FirstStep = firstStep;
            firstStepText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String infoMsg = "";
                    if (v2FirstStep == 1) {
                        infoMsg = profileName + genderHelper.byGender(profileGender, " ответила", " ответил") +
                                " положительно. Это значит, что " + genderHelper.byGender(profileGender, "она", "он") +
                                " не против с Вами познакомиться";
                    } else if (v2FirstStep == 2) {
                        infoMsg = profileName + genderHelper.byGender(profileGender, " ответила", " ответил") +
                                " отрицательно. Возможно, Вы не подходите этому человеку, поэтому продолжайте поиски!";
                    } else if (v2FirstStep == -1) {
                        infoMsg = profileName + genderHelper.byGender(profileGender, " еще не ответила", " еще не ответил") +
                                ". Нужно подождать...В случае положительного ответа, Вам придет сообщение.";
                    }

                    MessageDialog.DialogBuilder dialogBuilder;
                    // Only a still-unanswered step (-1) gets a delete action; answered steps open
                    // an information dialog with no buttons set here.
                    if (v2FirstStep == -1)
                        dialogBuilder = new MessageDialog.DialogBuilder(ProfileActivity.this)
                                .title("Первый шаг").content(infoMsg).cancelable(true).negativeText("Отмена")
                                .positiveText("Удалить").callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                    }
                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        Toast.makeText(getApplicationContext(), "Первый шаг удален", Toast.LENGTH_SHORT).show();
                                        firstStepButton.setVisibility(View.VISIBLE);
                                        // Task 5 sends take=delete_my_single to my_first_step.php;
                                        // the row is hidden locally without waiting for the reply.
                                        sendProfileRequest(5, 1, "", 0);
                                        firstStepText.setVisibility(View.GONE);
                                    }
                                });
                    else
                        dialogBuilder = new MessageDialog.DialogBuilder(ProfileActivity.this)
                                .title("Первый шаг").content(infoMsg).cancelable(true);

                    dialogBuilder.show();
                }});
            Layout2.addView(firstStepText);
        }

        if (isLiked != 0) {
            likesButton.setVisibility(View.GONE);
            final TextView likesText = (TextView) View.inflate(this, R.layout.profile_btn_row, null);
            likesText.setText("Вы сообщили " + genderHelper.byGender(profileGender, "ей, что она", "ему, что он") + " Вам нравится");
            likesText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.likes, 0, 0, 0);
            likesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dialogs open only while the activity is in the foreground, per the resumed
                    // flag that onPause clears.
                    if (resumed) {
                        MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(ProfileActivity.this)
                                .title(genderHelper.byGender(profileGender, "Разонравилась", "Разонравился"))
                                .content("Вы точно хотите удалить отметку? Этот пользователь не будет видеть Вас в своем списке кому нравится")
                                .cancelable(true).negativeText("Отмена")
                                .positiveText("Удалить").callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        Toast.makeText(getApplicationContext(), "Пометка удалена", Toast.LENGTH_SHORT).show();
                                        likesButton.setVisibility(View.VISIBLE);
                                        // Task 2 with variant 1 posts del=1 to likes.php, the
                                        // removal counterpart of the likes button's del=0 call;
                                        // the icon button returns and the row hides right away.
                                        sendProfileRequest(2, 1, "", 0);
                                        likesText.setVisibility(View.GONE);

                                    }});
                        dialogBuilder.show();
                    }}});
            Layout2.addView(likesText);
        }
    }

    /**
     * Swaps the add-to-list buttons for one badge that shows which list the profile is in: type 1
     * shows the whitelist image and any other value the blacklist image. Tapping the badge asks
     * for confirmation and then removes the profile from the list. It is called with in_list from
     * the reply, and with 1 or 2 from the add buttons.
     */
    public void updateListButton(int type) {
        FrameLayout linearLayout = (FrameLayout) findViewById(R.id.layout_add_in_list);
        linearLayout.setVisibility(View.GONE);
        final ImageView image = (ImageView) findViewById(R.id.img_profile_in_list);
        image.setVisibility(View.VISIBLE);

        View.OnClickListener clickListener;
        // The two branches differ only in image and dialog text; a confirmed removal sends the
        // same request in both.
        if (type == 1) {
            image.setImageResource(R.drawable.in_whitelist);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resumed) {
                        MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(ProfileActivity.this)
                                .title("Удаление из списка")
                                .content("Вы точно хотите этого человека из своего списка «возможных»?")
                                .cancelable(true).negativeText("Отмена")
                                .positiveText("Удалить").callback(new MessageDialog.DialogCallback() {
                                                @Override
                                                public void onNegative(MessageDialog dialog) {
                                                    dialog.dismiss();
                                                }

                                                @Override
                                                public void onPositive(MessageDialog dialog) {
                                                    Toast.makeText(getApplicationContext(), "Пользователь удален из вашего списка", Toast.LENGTH_SHORT).show();
                                                    // Confirmed removal restores the add buttons, hides
                                                    // the badge and resets listChanged, so leaving the
                                                    // screen afterwards no longer reports a list
                                                    // addition; task 3 with variant -1 sends taskdel=1
                                                    // instead of a list type.
                                                    linearLayout.setVisibility(View.VISIBLE);
                                                    image.setVisibility(View.GONE);
                                                    listChanged = false;
                                                    sendProfileRequest(3, -1, "", 0);

                                                }});
                        dialogBuilder.show();
                    }}};
        } else {
            image.setImageResource(R.drawable.in_blacklist);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resumed) {
                        MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(ProfileActivity.this)
                                .title("Удаление из списка")
                                .content("Вы точно хотите этого человека из своего списка «не в моем вкусе»?")
                                .cancelable(true).negativeText("Отмена")
                                .positiveText("Удалить").callback(new MessageDialog.DialogCallback() {
                                                @Override
                                                public void onNegative(MessageDialog dialog) {
                                                    dialog.dismiss();
                                                }

                                                @Override
                                                public void onPositive(MessageDialog dialog) {
                                                    Toast.makeText(getApplicationContext(), "Пользователь удален из вашего списка", Toast.LENGTH_SHORT).show();
                                                    linearLayout.setVisibility(View.VISIBLE);
                                                    image.setVisibility(View.GONE);
                                                    listChanged = false;
                                                    sendProfileRequest(3, -1, "", 0);
                                                }});
                        dialogBuilder.show();
                    }}};
        } image.setOnClickListener(clickListener);
    }

    /**
     * Pull-to-refresh path: shows the spinner, marks the next full render as a refresh and
     * re-requests the profile. Clearing pageHash first means this task 0 request carries no hash
     * parameter.
     */
    public void refreshProfile() {
        swipeRefresh.setRefreshing(true);
        refreshing = true;
        pageHash = null;
        sendProfileRequest(0,0, "", 0);
    }

    // task: 0 - load data, 1 - first step, 2 - likes, 3 - list, 4 - guest, 5 - delete first step, 6 - add interes, 7 - add like/dislike tag
    private RequestParams requestParams;
    /**
     * Entry point for every server call on this screen. It chooses the endpoint and parameters
     * from task, uses variant as a list type, delete flag or interest id depending on the task,
     * and uses variable only as the tag title of task 7; method is handed straight to
     * ApiClient.request, and every call in this class passes 0. The reply goes to a new
     * ProfileResponseHandler built with the same task, variant and variable.
     */
    public void sendProfileRequest(int task, int variant, final String variable, final int method) {
        String taskUrl = "profile.php";
        // The field is replaced on each call, so it holds the parameters of the latest request
        // only.
        requestParams = new RequestParams();

        if (task == 1) { // первый шаг
            taskUrl = "my_first_step.php";
            requestParams.put("user_id", profileId);
            requestParams.put("task", "add");
            // Tasks that touch another screen's list call AppUtils.clearCache with that screen's
            // key: fragment_my_first_step_me for tasks 1 and 5, fragment_my_guests_me for tasks 0
            // and 4, and so on.
            AppUtils.clearCache(getApplicationContext(), "fragment_my_first_step_me");
        } else if (task == 2) { // удалить "нравлюсь"
            taskUrl = "/js/ajax/likes.php";
            requestParams.put("id", profileId);
            requestParams.put("del", variant);
            AppUtils.clearCache(getApplicationContext(), "fragment_my_likes_me");
        } else if (task == 3) { // список
            taskUrl = "/js/ajax/list.php";
            requestParams.put("id", profileId);
            // Variant -1 asks for removal via taskdel=1; any other variant is sent as the list
            // type: 0 from the whitelist button, 1 from the blacklist button and 2 from blocking.
            // All of them clear the fragment_my_list_white key.
            if (variant == -1) {
                requestParams.put("taskdel", 1);
            } else {
                requestParams.put("type", variant);
            }
            AppUtils.clearCache(getApplicationContext(), "fragment_my_list_white");
        } else if (task == 4) { // записать просмотр
            taskUrl = "my_account.php";
            requestParams.put("task", "save_power");
            requestParams.put("type", "guest_write");
            requestParams.put("user_id", profileId);
            AppUtils.clearCache(getApplicationContext(), "fragment_my_guests_me");
        } else if (task == 5) { // удалить первый шаг
            taskUrl = "my_first_step.php";
            requestParams.put("user_id", profileId);
            requestParams.put("take", "delete_my_single");
            AppUtils.clearCache(getApplicationContext(), "fragment_my_first_step_me");
        } else if (task == 6) { // добавить область интересов
            taskUrl = "/js/ajax/interes_add.php";
            // Sent under the array-style name id[], carrying the interest id passed in as variant.
            requestParams.put("id[]", variant);
        } else if (task == 7) { // Add tag
            taskUrl = "/js/ajax/lidedislike_add.php";
            requestParams.put("title", variable);
        } else {    // зашли в профиль
            requestParams.put("user_id", profileId);
            AppUtils.clearCache(getApplicationContext(), "fragment_my_guests_me");
        }

        // The hash goes only with profile loads and only when an earlier reply supplied a
        // non-empty one.
        if (task == 0 && pageHash != null && !pageHash.equals(""))
            requestParams.put("hash", pageHash);

        apiClient.request(method, taskUrl, requestParams, new ProfileResponseHandler(this, task, variant, variable));
    }


    SharedPreferences prefs;
    ApiClient apiClient;
    /**
     * Finds the screen's views and wires their click handlers. It also creates prefs and
     * apiClient, so onCreate calls it before the cached render and the first sendProfileRequest; a
     * request made earlier would have no apiClient to use.
     */
    public void bindViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        profileContent = (LinearLayout) findViewById(R.id.profile_content);
        powerLayout = (LinearLayout) findViewById(R.id.profile_power);
        addWhiteListButton = (ImageButton) findViewById(R.id.btn_list_add_white);
        addBlackListButton = (ImageButton) findViewById(R.id.btn_list_add_black);
        nameText = (TextView) findViewById(R.id.txt_profile_name);
        detailsText = (TextView) findViewById(R.id.txt_profile_nacver);
        lastActiveText = (TextView) findViewById(R.id.txt_profile_lastactive);
        powerText = (TextView) findViewById(R.id.txt_profile_power);
        lookingForLabel = (TextView) findViewById(R.id.txt_anketa_ishcel);
        lookingForText = (TextView) findViewById(R.id.txt_anketa_ishu);
        lookingForDetailText = (TextView) findViewById(R.id.txt_anketa_ishtext);
        anketaLayout = (LinearLayout) findViewById(R.id.txt_anketa_obomne2);
        aboutText = (TextView) findViewById(R.id.txt_anketa_obomne_text);
        interestsFlow = (FlowLayout) findViewById(R.id.flow_profile_itneres);
        programsFlow = (FlowLayout) findViewById(R.id.flow_profile_programs);
        eventsFlow = (FlowLayout) findViewById(R.id.flow_profile_events);
        placesFlow = (FlowLayout) findViewById(R.id.flow_profile_places);
        likeFlow = (FlowLayout) findViewById(R.id.flow_likedislike_like);
        dislikeFlow = (FlowLayout) findViewById(R.id.flow_likedislike_dislike);
        infoUserLayout = (LinearLayout) findViewById(R.id.layout_profile_infouser);
        photoList = (RecyclerView) findViewById(R.id.grid_photo_list);
        photoLayoutManager = new LinearLayoutManager(ProfileActivity.this, LinearLayoutManager.HORIZONTAL, false);
        photoList.setLayoutManager(photoLayoutManager);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // A pull while a refresh is already running is ignored; refreshing stays true until the
        // full render finishes.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!refreshing) {
                    refreshProfile();
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        avatarImage = (ImageView) findViewById(R.id.profile_avatar);
        // Caps the avatar at two thirds of the screen height using integer math: 1920 px gives
        // 1920/3 = 640, times 2 = 1280 px, and 1000 px gives 333 × 2 = 666 px.
        avatarImage.setMaxHeight(metrics.heightPixels / 3 * 2);

        blockButton = (Button) findViewById(R.id.btn_block);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resumed) {
                    MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(ProfileActivity.this)
                        .title("Заблокировать")
                        .content("Вы точно хотите заблокировать данного пользователя? Он не сможет заходить к вам и писать сообщения")
                        .cancelable(true).negativeText("Отмена")
                        .positiveText("Заблокировать").callback(new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositive(MessageDialog dialog) {
                                Toast.makeText(getApplicationContext(), "Пользователь заблокирован", Toast.LENGTH_SHORT).show();
                                // Task 3 with variant 2 sends list type 2; ErrorActivity is then
                                // started with the fixed blocked texts and this screen closes at
                                // once, leaving the request to run (see onPause).
                                sendProfileRequest(3, 2, "", 0);
                                Intent i = new Intent(ProfileActivity.this, ErrorActivity.class);
                                i.putExtra("profile_id", profileId);
                                i.putExtra("profile_age", profileAge);
                                i.putExtra("profile_username", profileName);
                                i.putExtra("error_header_text", "Вы заблокировали");
                                i.putExtra("error_message_text", "Данный пользователь не может с Вами контактировать. Чтобы открыть доступ нажмите на кнопку разблокировки");
                                i.putExtra("error_submit_btn", "Разблокировать");
                                startActivity(i); finish();
                        }});
                    dialogBuilder.show();
                }
            }});

        complaintButton = (Button) findViewById(R.id.btn_complaint);
        complaintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, ComplaintActivity.class);
                i.putExtra("profile_id", profileId);
                i.putExtra("profile_username", profileName);
                i.putExtra("profile_age", profileAge);
                startActivityForResult(i, complaintRequestCode);
            }});

        retryButton = (Button) findViewById(R.id.btn_first_load);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-sends a plain profile load with the current pageHash, without touching
                // refreshing or the spinner.
                sendProfileRequest(0, 0, "", 0);
            }});

        sendMessageButton = (TextView) findViewById(R.id.btn_profile_send_msg);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, MessengerActivity.class);
                i.putExtra("profile_id", profileId);
                i.putExtra("profile_age", profileAge);
                i.putExtra("profile_pol", profileGender);
                i.putExtra("profile_username", profileName);
                // The avatar URL built in applyProfileData ends in _toto.jpg, so replacing toto
                // with thumb hands the messenger the _thumb.jpg variant, e.g. base/abc_toto.jpg
                // becomes base/abc_thumb.jpg. Every occurrence of toto is replaced, and a gender
                // default URL passes through unchanged unless it contains toto.
                i.putExtra("profile_photo", profilePhotoUrl.replace("toto", "thumb"));
                i.putExtra("from_activity", "profile");
                // CLEAR_TOP with SINGLE_TOP reuses a messenger already in the task and drops the
                // screens above it, instead of stacking a second copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }});

        firstStepButton = (ImageButton) findViewById(R.id.btn_profile_first_step);
        firstStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Task 1 only posts task=add; the first-step row appears when a reply with
                // first_step reaches applyProfileData.
                sendProfileRequest(1, 0, "", 0);
            }});

        likesButton = (ImageButton) findViewById(R.id.btn_profile_likes);
        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the first step, the like row is shown at once; (-1, 0) is only a non-zero
                // like marker with no first-step row.
                sendProfileRequest(2, 0, "", 0);
                addActivityButtons(-1, 0);
                Toast.makeText(getApplicationContext(), genderHelper.byGender(profileGender, "Она", "Он") + " теперь будет знать, что нравится Вам", Toast.LENGTH_SHORT).show();
            }});

        addWhiteListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listChanged is set before the request so back and home report the change. The
                // request's list type is one less than the badge type: whitelist sends 0 and shows
                // badge 1, blacklist below sends 1 and shows badge 2.
                listChanged = true;
                sendProfileRequest(3, 0, "", 0);
                updateListButton(1);
                Toast.makeText(getApplicationContext(), genderHelper.byGender(profileGender, "Она добавлена", "Он добавлен") + " в ваш список «Возможных»", Toast.LENGTH_SHORT).show();
            }});

        addBlackListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listChanged = true;
                sendProfileRequest(3, 1, "", 0);
                updateListButton(2);
                Toast.makeText(getApplicationContext(), genderHelper.byGender(profileGender, "Она добавлена", "Он добавлен") + " в ваш список «Не в моем вкусе»", Toast.LENGTH_SHORT).show();
            }});

    }

    private TextView lastActiveText;
    /**
     * Renders one server or cached JSON object. The reply is handled by the first key it carries:
     * error_page opens ErrorActivity and closes this screen, guest_write and first_step only
     * confirm an action, and anything else is a full profile. The full branch parses everything
     * into locals first and then rebuilds the views; isLoadingCache marks a render from the local
     * cache.
     */
    public void applyProfileData(JSONObject profileJsonObj, boolean isLoadingCache) {
        // error_header_text and error_message_text are required: if either is missing, getString
        // throws, the error is logged and this screen stays open. The two button labels default to
        // empty strings.
        if (!profileJsonObj.isNull("error_page")) {
            String errorSubmitBtn = "", errorSubmitBtn2 = "";
            try {
                if (!profileJsonObj.isNull("error_submit_btn"))
                    errorSubmitBtn = profileJsonObj.getString("error_submit_btn");
                if (!profileJsonObj.isNull("error_submit_btn2"))
                    errorSubmitBtn2 = profileJsonObj.getString("error_submit_btn2");
                Intent i = new Intent(this, ErrorActivity.class);
                i.putExtra("profile_id", profileId);
                i.putExtra("profile_age", profileAge);
                i.putExtra("profile_username", profileName);
                i.putExtra("error_header_text", profileJsonObj.getString("error_header_text"));
                i.putExtra("error_message_text", profileJsonObj.getString("error_message_text"));
                i.putExtra("error_submit_btn", errorSubmitBtn);
                i.putExtra("error_submit_btn2", errorSubmitBtn2);
                // CLEAR_TOP removes the screens above an existing ErrorActivity in the task before
                // this one finishes.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } catch (JSONException e) { AppUtils.log("JSON Parser", "Error parsing data " + e.toString());}
        } else if (!profileJsonObj.isNull("guest_write")) {
            Toast.makeText(getApplicationContext(), "Просмотр профиля записан", Toast.LENGTH_LONG).show();
        } else if (!profileJsonObj.isNull("first_step")) {
            // (0, -1) adds only the pending first-step row.
            addActivityButtons(0, -1);
            Toast.makeText(getApplicationContext(), "Первый шаг сделан, остается дождаться ответа", Toast.LENGTH_LONG).show();
        } else {
            // After the first render, a full profile is applied only while refreshing is set; a
            // reply to the retry button after content is shown is therefore dropped, while a
            // pull-to-refresh reply is rendered.
            if (!firstLoad && !refreshing) return;
            String profileNameText = "", profileDetails2 = "", profileLastActive = "",
                    lookingForText1 = "", lookingForText2 = "", lookingForText3 = "", aboutText1 = "",
                    profileAppearance = "", profileHealth = "", profileJob = "", profileStudy = "",
                    profileFamily = "", profileLiving = "", profileEthnic = "", profileFaith = "",
                    profileCharacter = "", imageUrl = "", profilePowerBtn = "";

            // Base URL for this profile's photos; the avatar and grid URLs append a stored name
            // plus a size suffix to it.
            String photoThumbUrl = genderHelper.getPhotoBaseUrl(profileId);
            // isAvatarEmpty: the profile has no own photo; imageUrlUnchanged: the avatar URL is the one already shown
            boolean isAvatarEmpty = false, imageUrlUnchanged = false, hasInfoUser = false;
            int infoTime = 0, infoWriteMessage = 0, infoFirstStep = 0, infoPhoto = 0, infoLike = 0, infoViewPhoto = 0, infoViewProfile = 0, infoViewProfileTime = 0;
            // Device clock in seconds, used only as a fallback; srv_time from infouser replaces
            // it, so relative times then use the server's clock.
            int currentTime = (int)(System.currentTimeMillis()/1000);
            int avaMediaId = 0, userInList = 0, userLikeProfile = 0, userFirstStep = 0;
            ArrayList<Interest> interestArray = new ArrayList<Interest>();
            ArrayList<ProgramItem> programArray = new ArrayList<ProgramItem>();
            ArrayList<ProgramItem> eventArray = new ArrayList<ProgramItem>();
            ArrayList<ProgramItem> placesArray = new ArrayList<ProgramItem>();
            String likes = "", dislikes = "";
            JSONObject jsonObjectChild;
            // Any JSONException ends parsing at the failing key; the catch only logs, and
            // rendering below still runs with whatever was parsed plus the empty defaults for the
            // rest.
            try {
                if (!profileJsonObj.isNull("hash"))
                    pageHash = profileJsonObj.getString("hash");

                profilePowerBtn = !profileJsonObj.isNull("profile_power_btn") ? profileJsonObj.getString("profile_power_btn") : "";

                if (!profileJsonObj.isNull("photo_view_block"))
                    photoViewBlocked = profileJsonObj.getBoolean("photo_view_block");
                if (!profileJsonObj.isNull("photo_view_block_body"))
                    photoBlockMessage = profileJsonObj.getString("photo_view_block_body");

                // profile and anketa are required: get throws when a key is absent, which skips
                // all later parsing but not the rendering.
                jsonObjectChild = (JSONObject) profileJsonObj.get("profile");
                JSONObject profileObjectAnketa = (JSONObject) profileJsonObj.get("anketa");

                profileGender = jsonObjectChild.getInt("profile_pol");
                profileLastActive = jsonObjectChild.getString("profile_online");

                // With no photo, the gender default URL is shown and the avatar opens no viewer.
                // In both cases imageUrlUnchanged is computed against the previous URL before it
                // is overwritten, so a refresh with the same URL skips reloading the image.
                if (jsonObjectChild.isNull("profile_photo")) {
                    imageUrl = genderHelper.getDefaultPhoto(profileGender);
                    if (profilePhotoUrl != null)
                        imageUrlUnchanged = profilePhotoUrl.equals(imageUrl);

                    profilePhotoUrl = imageUrl;
                    isAvatarEmpty = true;
                } else {
                    imageUrl = photoThumbUrl + jsonObjectChild.getString("profile_photo") + "_toto.jpg";
                    if (profilePhotoUrl != null)
                        imageUrlUnchanged = profilePhotoUrl.equals(imageUrl);
                    profilePhotoUrl = imageUrl;
                }

                profileNameText = jsonObjectChild.getString("profile_name");
                // An age of "0" is left out; name N with age 25 becomes "N, 25".
                if (!jsonObjectChild.getString("profile_age").equals("0"))
                    profileNameText = profileNameText + ", " + jsonObjectChild.getString("profile_age");

                // Joins the city with nacia, otnoshenkrel and professia, skipping empty parts and
                // putting ", " only between non-empty ones: city "", nacia "A", otnoshenkrel "",
                // professia "B" gives "A, B".
                profileDetails2 = jsonObjectChild.getString("profile_city");
                if (!profileObjectAnketa.getString("nacia").equals(""))
                    if (!profileDetails2.equals(""))
                        profileDetails2 = profileDetails2 + ", " + profileObjectAnketa.getString("nacia");
                    else
                        profileDetails2 = profileObjectAnketa.getString("nacia");

                if (!profileObjectAnketa.getString("otnoshenkrel").equals(""))
                    if (!profileDetails2.equals(""))
                        profileDetails2 = profileDetails2 + ", " + profileObjectAnketa.getString("otnoshenkrel");
                    else
                        profileDetails2 = profileObjectAnketa.getString("otnoshenkrel");

                if (!profileObjectAnketa.getString("professia").equals(""))
                    if (!profileDetails2.equals(""))
                        profileDetails2 = profileDetails2 + ", " + profileObjectAnketa.getString("professia");
                    else
                        profileDetails2 = profileObjectAnketa.getString("professia");

                // The viewer's own actions on this profile; absent keys stay 0, which adds no
                // action row and no list badge.
                if (!profileJsonObj.isNull("user_act")) {
                    JSONObject userActObj = (JSONObject) profileJsonObj.get("user_act");
                    if (!userActObj.isNull("liked"))
                        userLikeProfile = userActObj.getInt("liked");
                    if (!userActObj.isNull("first_step"))
                        userFirstStep = userActObj.getInt("first_step");
                    if (!userActObj.isNull("in_list"))
                        userInList = userActObj.getInt("in_list");
                }

                lookingForText1 = profileObjectAnketa.getString("ishu");
                // cel is appended only when ishu_to is "12", after a blank line when ishu already
                // has text.
                if (!profileObjectAnketa.getString("cel").equals("") && profileObjectAnketa.getString("ishu_to").equals("12"))
                    lookingForText1 = (!lookingForText1.equals("")) ? lookingForText1 + "\n\n" + "Для " + profileObjectAnketa.getString("cel") : "Для " + profileObjectAnketa.getString("cel");

                lookingForText2 = profileObjectAnketa.getString("ish_text");
                // Picks the heading: ishu_to "1" and "2" each get a fixed label ("1" also swaps
                // the icon), an otherwise empty section gets none, and anything else gets a
                // generic label. An ishu_to of "12" with a cel therefore falls to the generic
                // label, because lookingForText1 is no longer empty.
                if (profileObjectAnketa.getString("ishu_to").equals("1")) {
                    lookingForText3 = "Общение и дружба";
                    ImageView lookingForIcon = (ImageView) findViewById(R.id.img_anketa_ish);
                    lookingForIcon.setImageResource(R.drawable.ish_drug);
                } else if (profileObjectAnketa.getString("ishu_to").equals("2")) {
                    lookingForText3 = "Серьезные отношения";
                } else if (lookingForText1.equals("") && lookingForText2.equals("")) {
                    lookingForText3 = "";
                } else {
                    lookingForText3 = "Познакомлюсь";
                }

                aboutText1 = profileObjectAnketa.getString("obomne_text");


                profileAppearance = profileObjectAnketa.getString("vneshnost");
                profileHealth = profileObjectAnketa.getString("zdorovie");
                // Only the job value is trimmed, so a whitespace-only job counts as empty and adds
                // no row.
                profileJob = profileObjectAnketa.getString("rabota").trim();
                profileStudy = profileObjectAnketa.getString("ucheba");
                profileFamily = profileObjectAnketa.getString("semja");
                profileLiving = profileObjectAnketa.getString("projivanie");
                profileEthnic = profileObjectAnketa.getString("etnicheskoe");
                profileFaith = profileObjectAnketa.getString("vera");
                profileCharacter = profileObjectAnketa.getString("harakter");

                // A present list_photo replaces photos with a new list, so a reference handed out
                // earlier keeps the old items; without the key the previous list stays.
                if (!profileJsonObj.isNull("list_photo")) {
                    JSONArray jsonArray = (JSONArray) profileJsonObj.get("list_photo");
                    photos = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject innerObj = jsonArray.getJSONObject(i);
                        ProfilePhoto photoItem = new ProfilePhoto();
                        photoItem.mediaId = innerObj.getInt("media_id");
                        photoItem.thumbUrl = photoThumbUrl + innerObj.getString("media_link") + "_thumb.jpg";
                        photoItem.description = innerObj.getString("media_desc");
                        photoItem.likes = innerObj.getInt("media_likes");
                        photoItem.isAvatar = innerObj.getInt("media_ava");
                        photoItem.userLiked = innerObj.getInt("user_liked");
                        // avaMediaId is the index of the last photo flagged media_ava = 1, not its
                        // media id; it stays 0 when none is flagged and selects the viewer's start
                        // photo on an avatar tap.
                        if (photoItem.isAvatar == 1)
                            avaMediaId = i;
                        photos.add(photoItem);
                    }
                }

                if (!profileJsonObj.isNull("list_interes")) {
                    JSONArray jsonArray = (JSONArray) profileJsonObj.get("list_interes");
                    interestArray = new ArrayList<Interest>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject innerObj = jsonArray.getJSONObject(i);
                        Interest interestItem = new Interest();
                        interestItem.id = innerObj.getInt("interes_id");
                        interestItem.title = innerObj.getString("interes_title");
                        interestItem.common = innerObj.getInt("obshee");
                        interestArray.add(interestItem);
                    }
                }

                if (!profileJsonObj.isNull("program")) {
                    JSONArray jsonArray = (JSONArray) profileJsonObj.get("program");
                    programArray = new ArrayList<ProgramItem>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject innerObj = jsonArray.getJSONObject(i);
                        ProgramItem programItem = new ProgramItem();
                        programItem.id = innerObj.getInt("program_id");
                        programItem.title = innerObj.getString("program_title");
                        programItem.similar = innerObj.getInt("program_simmilar");
                        programArray.add(programItem);
                    }
                }

                if (!profileJsonObj.isNull("event")) {
                    JSONArray jsonArray = (JSONArray) profileJsonObj.get("event");
                    eventArray = new ArrayList<ProgramItem>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject innerObj = jsonArray.getJSONObject(i);
                        ProgramItem programItem = new ProgramItem();
                        programItem.id = innerObj.getInt("program_id");
                        programItem.title = innerObj.getString("program_title");
                        programItem.similar = innerObj.getInt("program_simmilar");
                        eventArray.add(programItem);
                    }
                }

                if (!profileJsonObj.isNull("place")) {
                    JSONArray jsonArray = (JSONArray) profileJsonObj.get("place");
                    placesArray = new ArrayList<ProgramItem>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject innerObj = jsonArray.getJSONObject(i);
                        ProgramItem programItem = new ProgramItem();
                        programItem.id = innerObj.getInt("program_id");
                        programItem.title = innerObj.getString("program_title");
                        programItem.similar = innerObj.getInt("program_simmilar");
                        placesArray.add(programItem);
                    }
                }

                // like and dislike arrive as comma-separated strings and are split into chips
                // during rendering.
                if (!profileJsonObj.isNull("likedislike")) {
                    jsonObjectChild = (JSONObject) profileJsonObj.get("likedislike");
                    likes = jsonObjectChild.getString("like");
                    dislikes = jsonObjectChild.getString("dislike");
                }

                if (!profileJsonObj.isNull("infouser")) {
                    JSONObject infoUserObj = (JSONObject) profileJsonObj.get("infouser");
                    currentTime = infoUserObj.getInt("srv_time");

                    // hasInfoUser becomes true when any info_* object is present, even if its
                    // numbers are 0, so the block can stay visible with no rows.
                    if (!infoUserObj.isNull("info_pm")) {
                        hasInfoUser = true;
                        jsonObjectChild = (JSONObject) infoUserObj.get("info_pm");
                        infoTime = jsonObjectChild.getInt("time");
                        infoWriteMessage = jsonObjectChild.getInt("num");
                    }

                    if (!infoUserObj.isNull("info_first_step")) {
                        hasInfoUser = true;
                        jsonObjectChild = (JSONObject) infoUserObj.get("info_first_step");
                        infoFirstStep = jsonObjectChild.getInt("do");
                    }


                    if (!infoUserObj.isNull("info_like")) {
                        hasInfoUser = true;
                        jsonObjectChild = (JSONObject) infoUserObj.get("info_like");
                        infoLike = jsonObjectChild.getInt("do");
                    }

                    if (!infoUserObj.isNull("info_viewphoto")) {
                        hasInfoUser = true;
                        jsonObjectChild = (JSONObject) infoUserObj.get("info_viewphoto");
                        infoViewPhoto = jsonObjectChild.getInt("time");
                    }

                    if (!infoUserObj.isNull("info_likephoto_num")) {
                        hasInfoUser = true;
                        jsonObjectChild = (JSONObject) infoUserObj.get("info_likephoto_num");
                        infoPhoto = jsonObjectChild.getInt("num");
                    }

                    if (!infoUserObj.isNull("info_viewprofile")) {
                        hasInfoUser = true;
                        jsonObjectChild = (JSONObject) infoUserObj.get("info_viewprofile");
                        infoViewProfile = jsonObjectChild.getInt("num");
                        infoViewProfileTime = jsonObjectChild.getInt("time");
                    }
                }
            } catch (JSONException e) { AppUtils.log("JSON Parser", "Error parsing data " + e.toString());}

            nameText.setText(profileNameText);
            detailsText.setText(profileDetails2);
            // A cache render shows a loading text rather than the stored online status; the
            // network render then sets the current one.
            setLastActiveText(isLoadingCache ? "Загрузка..." : profileLastActive);
            // Rows are added only when the viewer has liked or made a first step; a refresh that
            // returns 0 for both leaves the earlier rows, since clearing happens inside
            // addActivityButtons.
            if (userLikeProfile != 0 || userFirstStep != 0)
                addActivityButtons(userLikeProfile, userFirstStep);

            if (userInList != 0)
                updateListButton(userInList);

            if (!profilePowerBtn.equals(""))
                addPowerButtons(profilePowerBtn);

            if (refreshing && photoAdapter != null) {
                photoAdapter.clear();
            }

            // && binds tighter than ||: the strip shows for two or more photos, or for a single
            // photo that is not the avatar; with no photos or only the avatar it is hidden, since
            // the avatar is already shown above. A new adapter is created on every render that
            // shows the strip.
            if (photos.size() == 1 && photos.get(0).isAvatar == 0 || photos.size() > 1) {
                photoAdapter = new PhotoGridAdapter(this);
                photoAdapter.setListener(this);
                photoList.setAdapter(photoAdapter);
                photoAdapter.addItems(photos);
            } else {
                photoList.setVisibility(View.GONE);
            }

            if (profilePhotoUrl != null) {
                // Loads only when the URL changed and the activity is in the foreground; the
                // bitmap goes straight into avatarImage through a CustomTarget, and onLoadCleared
                // does nothing, so the last bitmap stays in place.
                if (!imageUrlUnchanged && resumed)
                    Glide.with(ProfileActivity.this)
                            .asBitmap()
                            .load(profilePhotoUrl)
                            .placeholder(R.drawable.profile_thumb_empty)
                            .error(R.drawable.profile_thumb_empty)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    avatarImage.setImageBitmap(resource);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });

                if (!isAvatarEmpty) {
                    // Copied to a final local for the listener; it indexes photos, which a later
                    // render or viewer result may replace or refill.
                    final int finalAvaMediaId = avaMediaId;
                    avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!photoViewBlocked) {
                                Intent i = new Intent(ProfileActivity.this, ProfilePhotoViewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ProfilePhotoData", photos);
                                i.putExtras(bundle);
                                i.putExtra("profile_id", profileId);
                                i.putExtra("profile_name", profileName);
                                i.putExtra("profile_pol", profileGender);
                                // The viewer starts at the avatar's thumbUrl, or at an empty
                                // string when there are no photos.
                                i.putExtra("position_view", photos != null && photos.size() > 0 ? photos.get(finalAvaMediaId).thumbUrl : "");
                                startActivityForResult(i, photoViewRequestCode);
                                overridePendingTransition(R.anim.profile_viewphoto, R.anim.profile_viewphoto2);
                            } else {
                                showPhotoBlockDialog();

                            }
                        }});
                } else {
                    // A no-op listener replaces any viewer listener set by an earlier render, so a
                    // default avatar opens nothing.
                    avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }});
                }

                avatarImage.requestLayout();
            }

            // With all three texts empty the whole looking-for section is hidden; otherwise each
            // empty text view is hidden on its own.
            if (lookingForText1.equals("") && lookingForText2.equals("") && lookingForText3.equals("")) {
                RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.layout_anketa_ishu);
                relativeLayout.setVisibility(View.GONE);
            } else {
                lookingForLabel.setText(lookingForText3);
                if (!lookingForText1.equals(""))
                    lookingForText.setText(lookingForText1);
                else
                    lookingForText.setVisibility(View.GONE);

                if (!lookingForText2.equals(""))
                    lookingForDetailText.setText(lookingForText2);
                else
                    lookingForDetailText.setVisibility(View.GONE);
            }

            // noAbout starts true only when the about text is empty, and each questionnaire row
            // added below sets it back to false; if no row is added, the section title turns into
            // a grey, centred placeholder.
            boolean noAbout = false;
            if (!aboutText1.equals("")) {
                aboutText.setText(aboutText1);
            } else {
                aboutText.setVisibility(View.GONE);
                noAbout = true;
            }

            // Containers are emptied only on a refresh render after the first one, since the first
            // render has nothing to remove.
            if (refreshing && !firstLoad)
                interestsFlow.removeAllViews();

            // Each interest becomes a chip; common == 1 gets the shared-interest style, and the
            // click goes to an InterestClickListener holding that interest.
            if (interestArray.size()>0)
                for (int i = 0; i < interestArray.size(); i++ ) {
                    LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.item_grid_profile_interes, null);
                    TextView interesText = (TextView) ll.findViewById(R.id.txt_profile_interes);
                    interesText.setText(interestArray.get(i).title);
                    if (interestArray.get(i).common == 1) interesText.setBackgroundResource(R.drawable.style_profile_interes_obshee);
                    interesText.setOnClickListener(new InterestClickListener(this, interestArray.get(i)));
                    interestsFlow.addView(ll);
            } else{
                LinearLayout ll = (LinearLayout) findViewById(R.id.layout_profile_interes);
                ll.setVisibility(View.GONE);
            }

            if (refreshing && !firstLoad)
                programsFlow.removeAllViews();

            if (programArray.size()>0)
                for (int i = 0; i < programArray.size(); i++ ) {
                    LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.item_grid_profile_programs, null);
                    TextView programText = (TextView) ll.findViewById(R.id.txt_profile_programs);
                    programText.setText(programArray.get(i).title);
                    if (programArray.get(i).similar == 1) programText.setBackgroundResource(R.drawable.style_profile_program_obshee);
                    // The id is captured per chip, so each chip opens ProgramActivity for its own
                    // item.
                    final int finalProgramId = programArray.get(i).id;
                    programText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(ProfileActivity.this, ProgramActivity.class);
                            i.putExtra("program_id", finalProgramId);
                            startActivity(i);
                        }});
                    programsFlow.addView(ll);
                } else{
                LinearLayout ll = (LinearLayout) findViewById(R.id.layout_profile_programs);
                ll.setVisibility(View.GONE);
            }

            if (refreshing && !firstLoad)
                eventsFlow.removeAllViews();

            if (eventArray.size()>0)
                for (int i = 0; i < eventArray.size(); i++) {
                    LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.item_grid_profile_events, null);
                    TextView eventText = (TextView) ll.findViewById(R.id.txt_profile_events);
                    eventText.setText(eventArray.get(i).title);
                    if (eventArray.get(i).similar == 1) eventText.setBackgroundResource(R.drawable.style_profile_event_obshee);
                    final int finalEventId = eventArray.get(i).id;
                    eventText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(ProfileActivity.this, EventActivity.class);
                            // Events, like places below, pass their id under the program_id key.
                            i.putExtra("program_id", finalEventId);
                            startActivity(i);
                        }});
                    eventsFlow.addView(ll);
                } else{
                LinearLayout ll = (LinearLayout) findViewById(R.id.layout_profile_events);
                ll.setVisibility(View.GONE);
            }

            if (refreshing && !firstLoad)
                placesFlow.removeAllViews();

            if (placesArray.size()>0)
                for (int i = 0; i < placesArray.size(); i++) {
                    LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.item_grid_profile_places, null);
                    TextView placeText = (TextView) ll.findViewById(R.id.txt_profile_places);
                    placeText.setText(placesArray.get(i).title);
                    if (placesArray.get(i).similar == 1) placeText.setBackgroundResource(R.drawable.style_profile_place_obshee);
                    final int finalPlaceId = placesArray.get(i).id;
                    placeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(ProfileActivity.this, PlaceActivity.class);
                            i.putExtra("program_id", finalPlaceId);
                            startActivity(i);
                        }});
                    placesFlow.addView(ll);
                } else{
                LinearLayout ll = (LinearLayout) findViewById(R.id.layout_profile_places);
                ll.setVisibility(View.GONE);
            }

            if (refreshing && !firstLoad)
                anketaLayout.removeAllViews();

            // Анкета
            if (!profileAppearance.equals("")) {
                // Each non-empty questionnaire field adds one label and value row from
                // profile_anketa_row, in this fixed order.
                final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_anketa_row, null);
                TextView leftText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_left);
                leftText.setText("Внешность:");
                TextView rightText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_right);
                rightText.setText(profileAppearance);
                anketaLayout.addView(ll);
                noAbout = false;
            }
            if (!profileHealth.equals("")) {
                final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_anketa_row, null);
                TextView leftText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_left);
                leftText.setText("Здоровье:");
                TextView rightText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_right);
                rightText.setText(profileHealth);
                anketaLayout.addView(ll);
                noAbout = false;
            }
            if (!profileJob.equals("")) {
                final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_anketa_row, null);
                TextView leftText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_left);
                leftText.setText("Работа:");
                TextView rightText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_right);
                rightText.setText(profileJob);
                anketaLayout.addView(ll);
                noAbout = false;
            }
            if (!profileStudy.equals("")) {
                final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_anketa_row, null);
                TextView leftText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_left);
                leftText.setText("Образование:");
                TextView rightText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_right);
                rightText.setText(profileStudy);
                anketaLayout.addView(ll);
                noAbout = false;
            }

            if (!profileFamily.equals("")) {
                final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_anketa_row, null);
                TextView leftText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_left);
                leftText.setText("Семья:");
                TextView rightText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_right);
                rightText.setText(profileFamily);
                anketaLayout.addView(ll);
                noAbout = false;
            }

            if (!profileLiving.equals("")) {
                final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_anketa_row, null);
                TextView leftText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_left);
                leftText.setText("Проживание:");
                TextView rightText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_right);
                rightText.setText(profileLiving);
                anketaLayout.addView(ll);
                noAbout = false;
            }

            if (!profileEthnic.equals("")) {
                final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_anketa_row, null);
                TextView leftText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_left);
                leftText.setText("Этническое:");
                TextView rightText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_right);
                rightText.setText(profileEthnic);
                anketaLayout.addView(ll);
                noAbout = false;
            }

            if (!profileFaith.equals("")) {
                final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_anketa_row, null);
                TextView leftText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_left);
                leftText.setText("Вера:");
                TextView rightText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_right);
                rightText.setText(profileFaith);
                anketaLayout.addView(ll);
                noAbout = false;
            }

            if (!profileCharacter.equals("")) {
                final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_anketa_row, null);
                TextView leftText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_left);
                leftText.setText("Характер:");
                TextView rightText = (TextView) ll.findViewById(R.id.txt_anketa_bomne_right);
                rightText.setText(profileCharacter);
                anketaLayout.addView(ll);
                noAbout = false;
            }

            if (noAbout) {
                TextView title = (TextView) findViewById(R.id.txt_anketa_title);
                title.setTextColor(Color.parseColor("#ffdddddd"));
                title.setText("Анкета не заполнена");
                title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }

            if (refreshing && !firstLoad)
                likeFlow.removeAllViews();

            if (!likes.equals("")) {
                // split(",") drops trailing empty pieces, so "a,b," gives two chips; pieces are
                // not trimmed, so "a, b" gives "a" and " b".
                String[] likeArray = likes.split(",");
                for (int i = 0; i < likeArray.length; i ++) {
                    final String likeString = likeArray[i];
                    LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.item_grid_profile_likedislike_like, null);
                    TextView likeText = (TextView) ll.findViewById(R.id.txt_likedislike_itemlike);
                    likeText.setText(likeString);
                    // Like chips use AddInterestClickListener and dislike chips
                    // AddTagClickListener, each holding the chip's text.
                    likeText.setOnClickListener(new AddInterestClickListener(this, likeString));
                    likeFlow.addView(ll);
                }
            } else {
                LinearLayout ll = (LinearLayout) findViewById(R.id.layout_likedislike_like);
                ll.setVisibility(View.GONE);
            }

            if (refreshing && !firstLoad)
                dislikeFlow.removeAllViews();

            if (!dislikes.equals("")) {
                String[] dislikeArray = dislikes.split(",");
                for (int i = 0; i < dislikeArray.length; i ++) {
                    final String dislikeString = dislikeArray[i];
                    LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.item_grid_profile_likedislike_dislike, null);
                    TextView dislikeText = (TextView) ll.findViewById(R.id.txt_likedislike_itemdislike);
                    dislikeText.setText(dislikeString);
                    dislikeText.setOnClickListener(new AddTagClickListener(this, dislikeString));
                    dislikeFlow.addView(ll);
                }
            } else {
                LinearLayout ll = (LinearLayout) findViewById(R.id.layout_likedislike_dislike);
                ll.setVisibility(View.GONE);
            }

            if (refreshing && !firstLoad)
                infoUserLayout.removeAllViews();

            // Each row needs a non-zero value: the message row and the profile-view row key on
            // their time, the others on their flag or count.
            if (hasInfoUser) {
                if (infoTime != 0) {
                    final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_infouser_row, null);
                    TextView infoText = (TextView) ll.findViewById(R.id.txt_infouser_text);
                    // Relative times come from getTimeAgo with currentTime, which is srv_time
                    // whenever infouser was present.
                    infoText.setText(genderHelper.byGender(profileGender, "Писала", "Писал") + " Вам сообщения: " + infoWriteMessage + " шт., последнее " + new AppUtils(this).getTimeAgo(currentTime, infoTime));
                    infoUserLayout.addView(ll);
                }
                if (infoFirstStep != 0) {
                    final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_infouser_row, null);
                    TextView infoText = (TextView) ll.findViewById(R.id.txt_infouser_text);
                    infoText.setText(genderHelper.byGender(profileGender, "Делала", "Делал") + " к Вам первый шаг");
                    infoUserLayout.addView(ll);
                }
                if (infoLike != 0) {
                    final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_infouser_row, null);
                    TextView infoText = (TextView) ll.findViewById(R.id.txt_infouser_text);
                    infoText.setText(genderHelper.byGender(profileGender, "Она сказала, что Вы ей нравитесь", "Он сказал, что Вы ему нравитесь"));
                    infoUserLayout.addView(ll);
                }
                if (infoViewPhoto != 0) {
                    final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_infouser_row, null);
                    TextView infoText = (TextView) ll.findViewById(R.id.txt_infouser_text);
                    infoText.setText(genderHelper.byGender(profileGender, "Смотрела", "Смотрел") + " Ваши фотографии " + new AppUtils(this).getTimeAgo(currentTime, infoViewPhoto));
                    infoUserLayout.addView(ll);
                }
                if (infoPhoto != 0) {
                    final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_infouser_row, null);
                    TextView infoText = (TextView) ll.findViewById(R.id.txt_infouser_text);
                    infoText.setText("Понравились Ваши фотографии (" + infoPhoto + " шт.) ");
                    infoUserLayout.addView(ll);
                }
                if (infoViewProfileTime != 0) {
                    final LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.profile_infouser_row, null);
                    TextView infoText = (TextView) ll.findViewById(R.id.txt_infouser_text);
                    infoText.setText(genderHelper.byGender(profileGender, "Просматривала", "Просматривал") + " Ваш профиль: " + infoViewProfile + " раз., последний " + new AppUtils(this).getTimeAgo(currentTime, infoViewProfileTime));
                    infoUserLayout.addView(ll);
                }
            } else {
                infoUserLayout.setVisibility(View.GONE);
            }

            // Clearing refreshing here closes the window opened by refreshProfile or the cached
            // render, so later full replies are dropped by the guard above until the next refresh.
            if (refreshing) {
                refreshing = false;
                swipeRefresh.setRefreshing(false);
            }

            // Runs only once because firstLoad is cleared here, so the toolbar fade is set up
            // once, after the content is visible.
            if (firstLoad) {
                progressBar.setVisibility(View.GONE);
                profileContent.setVisibility(View.VISIBLE);
                firstLoad = false;
                setupToolbarViews();
            }
        }
    }

    /**
     * Explains why photos cannot be opened. The positive button stores goMyProfile = true in the
     * default preferences and closes this screen; the negative one only dismisses.
     */
    private void showPhotoBlockDialog() {
        if (photoBlockMessage == null) {
            photoBlockMessage = "Для просмотра фотографий пользователей у вас должны быть загруженные и проверенные администрацией свои фотографии в профиле.";
        }

        if (resumed) {
            new MessageDialog.DialogBuilder(this)
                .title("Ограничение").content(photoBlockMessage).cancelable(true).positiveText("Перейти в свой профиль").negativeText("Закрыть").callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MessageDialog dialog) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("goMyProfile", true);
                        editor.apply();
                        finish();
                    }})
            .show();
        }
    }

    /**
     * Closes with RESULT_OK and listadd = true, so the caller learns that a list was changed from
     * this screen.
     */
    public void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("listadd", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


    /**
     * Only an exact match with the fixed online text gets the highlighted background and white
     * text; any other status, the loading placeholder included, gets the grey style.
     */
    public void setLastActiveText(String data) {
        if (data.equals("Сейчас на сайте")) {
            lastActiveText.setBackgroundResource(R.drawable.profile_lastacrive_on);
            lastActiveText.setTextColor(Color.parseColor("#ffffffff"));
        } else {
            lastActiveText.setBackgroundResource(R.drawable.profile_lastacrive);
            lastActiveText.setTextColor(Color.parseColor("#ff909090"));
        }

        lastActiveText.setText(data);
    }

    /**
     * Grid tap from PhotoGridAdapter. The viewer always receives the whole photos list, and the
     * tapped item's thumbUrl, taken from the adapter's list, marks where to start.
     */
    @Override
    public void onItemClick(int position, ArrayList<ProfilePhoto> profileMessageItemArrayList) {
        if (!photoViewBlocked) {
            Intent i = new Intent(this, ProfilePhotoViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("ProfilePhotoData", photos);
            i.putExtras(bundle);
            i.putExtra("profile_id", profileId);
            i.putExtra("profile_name", profileName);
            i.putExtra("profile_pol", profileGender);
            i.putExtra("position_view", profileMessageItemArrayList.get(position).thumbUrl);
            startActivityForResult(i, photoViewRequestCode);
            overridePendingTransition(R.anim.profile_viewphoto, R.anim.profile_viewphoto2);
        } else {
            showPhotoBlockDialog();
        }
    }

    /**
     * The photo viewer may hand back an edited photo list, which replaces the contents of photos
     * and is pushed to the adapter. A complaint result with add_inblack = 1 triggers a full
     * refresh so the new list state is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == photoViewRequestCode && resultCode == RESULT_OK) {
            // clear followed by addAll keeps the same list object that the adapter and listeners
            // already hold.
            photos.clear();
            photos.addAll(Objects.requireNonNull((ArrayList<ProfilePhoto>) data.getSerializableExtra("ProfilePhotoData")));
            if (photoAdapter != null) photoAdapter.setItems(photos);
        } else if (requestCode == complaintRequestCode && resultCode == RESULT_OK) {
            if (data != null && data.getIntExtra("add_inblack", 0) == 1)
                refreshProfile();
        }
    }

    /**
     * Back behaves like the toolbar's home button: after a list change it finishes with the list
     * result, otherwise normally.
     */
    @Override
    public void onBackPressed() {
        if (listChanged) {
            finishWithResult();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the profile extras, sets up the toolbar with a custom title view showing profileName,
     * tints the system bars and wires the views, then renders a cached copy of this profile if one
     * exists before requesting fresh data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Missing extras leave the id and age at 0 and the name null.
        profileId = getIntent().getIntExtra("profile_id", 0);
        profileAge = getIntent().getIntExtra("profile_age", 0);
        profileName = getIntent().getStringExtra("profile_username");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.profile_toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbarTitle = (TextView) findViewById(R.id.profile_toolbar_title);
        toolbarTitle.setText(profileName);
        LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.profile_toolbar_layout);
        // Tapping the title area makes the toolbar opaque by setting a new colour; the next scroll
        // event puts back the fading drawable saved by setupToolbarViews.
        toolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorToolbar));
            }});
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorToolbar));

        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        bindViews();

        // The cache key is profile_ followed by the profile id.
        JSONObject profileData = AppUtils.loadCache(getApplicationContext(), "profile_" + profileId);
        if (profileData != null) {
            applyProfileData(profileData, true);
            // refreshing is set only after the cached render, so that render counts as the first
            // one and the network reply re-renders as a refresh, clearing the rows the cache
            // added.
            refreshing = true;
        }

        // The profile is always requested, cached or not; with no cache this reply becomes the
        // first render.
        sendProfileRequest(0, 0, "", 0);
    }

    /**
     * Runs once after the first render. It keeps the toolbar's current background drawable so its
     * alpha can change, blanks the title until the avatar scrolls away, and registers for scroll
     * events.
     */
    private void setupToolbarViews() {
        toolbarBackground = toolbar.getBackground();
        initialScrollY = 0;
        toolbarColor = getResources().getColor(R.color.colorToolbar);

        avatarView = findViewById(R.id.profile_avatar);
        toolbarTitle.setText("");

        ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.scrollview);
        scrollView.setOnScrollChangedCallback(this);

        // Applies the starting state: y = 0 gives alpha 0, a transparent toolbar with no title.
        onScrollChanged(-1, 0);
    }

    /**
     * Maps the vertical scroll to toolbar opacity over the distance the avatar needs to pass under
     * the toolbar. With an avatar 800 px and a toolbar 160 px tall, scrollMax is 640; y = 320
     * gives 0.5, y = 1000 is clamped to 1.0, and y ≤ 0 or a non-positive scrollMax gives 0.
     */
    @Override
    public void onScrollChanged(int x, int y) {
        int scrollMax = avatarView.getHeight() - toolbar.getHeight();
        float toolbarAlpha = y > 0 && scrollMax > 0 ? (float) Math.min(Math.max(y, 0), scrollMax) / scrollMax : 0;

        updateToolbarAlpha(toolbarAlpha);
    }

    private void updateToolbarAlpha(float alpha) {
        // Alpha 0.5 gives 127 and 1.0 gives 255; the drawable is set back each time, so it
        // replaces any colour set by the title tap.
        int alphaInt = (int) (alpha * 0xFF);
        toolbarBackground.setAlpha(alphaInt);
        toolbar.setBackground(toolbarBackground);

        // 200 (0xC8) is the switch point: above it the name appears, below it the title is
        // cleared, and exactly 200 keeps the current text. For example 0.8 gives 204 and shows the
        // name, while 0.78 gives 198 and hides it.
        if (alphaInt > 0xC8) {
            if (toolbarTitle.getText() != profileName) {
                toolbarTitle.setText(profileName);
            }
        } else if (alphaInt < 0xC8 && toolbarTitle.getText() != "") {
            toolbarTitle.setText("");
        }
    }

    /**
     * Inflates the profile menu, whose complaint and block items are handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home finishes with or without the list result just as back does; the complaint item opens
     * the same screen as the complaint button, and the block item blocks at once, without the
     * confirmation dialog that the block button shows.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (listChanged) {
                finishWithResult();
            } else {
                finish();
            }
        } else if (id == R.id.action_profile_complaint) {
            Intent i = new Intent(ProfileActivity.this, ComplaintActivity.class);
            i.putExtra("profile_id", profileId);
            i.putExtra("profile_username", profileName);
            i.putExtra("profile_age", profileAge);
            startActivityForResult(i, complaintRequestCode);
        } else if (id == R.id.action_profile_block) {
            Toast.makeText(getApplicationContext(), "Пользователь заблокирован", Toast.LENGTH_SHORT).show();
            sendProfileRequest(3, 2, "", 0);
            Intent i = new Intent(this, ErrorActivity.class);
            i.putExtra("profile_id", profileId);
            i.putExtra("profile_age", profileAge);
            i.putExtra("profile_username", profileName);
            i.putExtra("error_header_text", "Вы заблокировали");
            i.putExtra("error_message_text", "Данный пользователь не может с Вами контактировать. Чтобы открыть доступ нажмите на кнопку разблокировки");
            i.putExtra("error_submit_btn", "Разблокировать");
            startActivity(i); finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are cancelled when the screen pauses, but not when it is closing, so a
        // block or list change sent just before finish() still reaches the site. resumed = false
        // keeps dialogs and avatar loads from starting.
        if (!isFinishing()) apiClient.cancelRequests();
        resumed = false;
    }

    /**
     * Marks the screen as foreground again and re-reads preferences; with no user_id stored, the
     * viewer is sent to LoginActivity and this screen closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains("user_id")) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    }
}
