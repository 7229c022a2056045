/*
 * Shows one candidate profile at a time in a photo pager and lets the user mark it, step back,
 * open the filter or toggle notifications. Each action goes through sendRequest, which hands fresh
 * parameters to ApiClient with a new TotoResponseHandler; on success that handler passes the JSON
 * to applyProfileResponse, which refills the shared photos list read by PhotoPagerAdapter and
 * rebuilds the profile views. The awaitingFirstLoad flag ties the steps together: resetAndReload
 * sets it, the action buttons ignore taps while it is set, and applyProfileResponse clears it and
 * chooses between the content and empty layouts.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Interest;
import model.Photo;
import model.ProgramItem;
import api.ApiClient;
import app.util.AppUtils;
import app.util.DensityUtils;

import ru.obrivik.web.FilterTotoActivity;
import ru.obrivik.web.ListActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.view.ExtendedViewPager;
import ru.obrivik.web.view.TouchImageView;
import dialog.MessageDialog;

public class TotoFragment extends Fragment {

    ProgressBar progressBar;
    private MenuItem filterMenuItem;
    TextView emptyText;
    TextView photoCountText;
    ScrollView emptyScrollView;
    Button firstLoadButton;
    Button settingsButton;
    LinearLayout backLayout;
    Switch notifySwitch;
    TextView notifyText;
    private ExtendedViewPager photoPager;
    private PhotoPagerAdapter photoAdapter;
    private LinearLayout viewProfileLayout;
    TextView profileUsernameText;
    TextView profileAnketaText;
    FlowLayout programsLayout;
    FlowLayout interestsLayout;
    /**
     * Static, so one flag is shared by every instance; onResume consumes it once, forcing the next
     * response to be treated as a first load and resetting the toolbar title.
     */
    private static boolean titleChangePending;
    private RelativeLayout contentLayout;

    /**
     * The adapter reads this field on each call, so replacing the list here and calling
     * notifyDataSetChanged is enough to change what the pager shows.
     */
    List<Photo> photos = new ArrayList<>();
    Activity activity;
    MessageDialog errorDialog;
    ApiClient apiClient;
    SharedPreferences prefs;
    /**
     * True from a reset until applyProfileResponse handles the next response. While it is set, the
     * mark and back buttons do nothing, onStart hides the first-load button, and a network failure
     * shows that button again instead of the retry dialog.
     */
    boolean awaitingFirstLoad = true;
    /**
     * Cleared in onPause and set in onResume; the response handler uses it to decide whether a
     * retry dialog may be shown and passes it on to AppUtils.handleResponse.
     */
    boolean resumed = true;
    private RequestParams requestParams;
    /**
     * Id of the candidate currently shown, taken from the response author and sent as user_id with
     * a mark; resetAndReload sets it back to 0.
     */
    private int profileId = 0;
    /**
     * Set once in onViewCreated; on a small screen only the first two interests are drawn and the
     * remainder is folded into the "+N" tile.
     */
    private boolean smallScreen;
    /**
     * Lets a 401 be retried once: the handler sets it after resending, clears it on the next 200,
     * and a second 401 while it is set shows an error instead of resending.
     */
    boolean authRetried = false;
    /**
     * Set by the response handler after a successful mark; onStop clears the cached data for the
     * matching list screen so it reloads.
     */
    boolean whiteListRefreshNeeded = false;
    boolean mainRefreshNeeded = false;
    View rootView;

    /**
     * Stores the section number in the fragment arguments so it survives the fragment being
     * recreated by the system.
     */
    public static TotoFragment newInstance(int sectionNumber) {
        TotoFragment fragment = new TotoFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Detaches the listener from the previous filter item before the menu is inflated again, so
     * the old item no longer holds a reference to this fragment.
     */
    private void clearFilterMenuItem() {
        if (this.filterMenuItem != null) {
            this.filterMenuItem.setOnMenuItemClickListener((MenuItem.OnMenuItemClickListener) null);
        }
        this.filterMenuItem = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null if the host context is not an Activity, and most later calls
        // dereference it.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears the menu first so that inflating again after an invalidation does not duplicate
        // the items.
        menu.clear();
        clearFilterMenuItem();
        inflater.inflate(R.menu.menu_to_filtertoto, menu);
        filterMenuItem = menu.findItem(R.id.action_filtertoto);
        filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Request code 77 is matched in onActivityResult, where RESULT_OK reloads the
                // candidate with the new filter.
                TotoFragment.this.startActivityForResult(new Intent(TotoFragment.this.activity, FilterTotoActivity.class), 77);
                return false;
            }
        });
        MenuItem listItem = menu.findItem(R.id.action_listwhite);
        // The list item shows a custom badge view. Both the badge field and the click handler cast
        // the host to MainActivity, so this fragment only works inside that activity.
        androidx.core.view.MenuItemCompat.setActionView(listItem, R.layout.menu_list_badge);
        View actionView = androidx.core.view.MenuItemCompat.getActionView(listItem);
        ((MainActivity) this.activity).badgeView = actionView.findViewById(R.id.actionbar_whitelist);
        ((MainActivity) this.activity).updateBadgeView(false);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) TotoFragment.this.activity).openList();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_toto, container, false);
        // Without this call onCreateOptionsMenu is never invoked for the fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels in-flight requests so no handler touches the views while the fragment is paused;
        // apiClient exists only after bindViews has run.
        apiClient.cancelRequests();
        this.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
        // The flag is reset here so that the reset happens once per setting rather than on every
        // resume.
        if (titleChangePending) {
            this.awaitingFirstLoad = true;
            titleChangePending = false;
            ((Toolbar) this.activity.findViewById(R.id.toolbar)).setTitle("Выбор пары");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing cache on stop makes the list screens fetch fresh data the next time they open
        // after a mark was sent from here.
        if (this.whiteListRefreshNeeded) {
            AppUtils.clearCache(activity, "fragment_my_list_white");
        }
        if (this.mainRefreshNeeded) {
            AppUtils.clearCache(activity, "fragment_my_main");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = DensityUtils.pxToDp(this.activity, metrics.widthPixels);
        int screenHeight = DensityUtils.pxToDp(this.activity, metrics.heightPixels);
        // Both dimensions must be small. A 320×640 dp screen, for example, does not count because
        // its height is not under 600.
        if (screenWidth < 350 && screenHeight < 600) {
            this.smallScreen = true;
        }
        // bindViews creates apiClient and the adapter, so it must run before the first sendRequest
        // or the request would dereference null.
        bindViews(view);
        sendRequest(0, 0, 0);
    }

    /**
     * Empties the pager and arms awaitingFirstLoad. An action of 1 skips the reload because the
     * caller has already sent a mark whose response will fill the pager.
     */
    public void resetAndReload(int action) {
        awaitingFirstLoad = true;
        profileId = 0;
        photos.clear();
        // Without this notification the pager would keep showing pages for photos that are no
        // longer in the list.
        photoAdapter.notifyDataSetChanged();
        if (action != 1) {
            sendRequest(0, 0, 0);
        }
    }

    // action 1 marks the shown profile, -1 goes back, 2 saves the notify setting,
    // anything else loads the next candidate
    public void sendRequest(int action, int toListType, int retryCount) {
        // A new params object is built per call, so a retry created from the handler's stored
        // action and value rebuilds the same request from scratch.
        this.requestParams = new RequestParams();
        // An action of 0 (or any unlisted value) sends toto.php with no parameters, which is how
        // the next candidate is fetched.
        String endpoint = "toto.php";
        if (action == -1) {
            this.requestParams.put("task", "back");
            this.requestParams.put("to", toListType);
        } else if (action == 1) {
            this.requestParams.put("task", "mark");
            this.requestParams.put("user_id", this.profileId);
            this.requestParams.put("to", toListType);
        } else if (action == 2) {
            this.requestParams.put("task", "save_notify");
            this.requestParams.put("toto_notify", toListType);
            endpoint = "my_filter.php";
        }
        // The handler keeps the action and value so that it can resend the same request after a
        // 401 or from the retry dialog.
        apiClient.request(retryCount, endpoint, this.requestParams, new TotoResponseHandler(this, action, toListType));
    }

    public void bindViews(View view) {
        // Also creates prefs and apiClient, which the rest of the fragment and the response
        // handler read later.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        apiClient = new ApiClient(activity, prefs);
        progressBar = view.findViewById(R.id.progressBar);
        contentLayout = view.findViewById(R.id.content);
        emptyText = view.findViewById(R.id.content_empty);
        emptyScrollView = view.findViewById(R.id.lay_content_empty);
        settingsButton = view.findViewById(R.id.btn_toto_setting);
        notifySwitch = view.findViewById(R.id.switch_toto_notify);
        notifyText = view.findViewById(R.id.txt_toto_notify);
        backLayout = view.findViewById(R.id.layout_toto_back);
        firstLoadButton = view.findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TotoFragment.this.sendRequest(0, 0, 0);
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TotoFragment.this.startActivityForResult(new Intent(TotoFragment.this.activity, FilterTotoActivity.class), 77);
            }
        });
        view.findViewById(R.id.btn_golist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TotoFragment.this.activity, ListActivity.class);
                intent.putExtra("added_show", ((MainActivity) TotoFragment.this.activity).addedShow ? 1 : 0);
                intent.putExtra("position", 0);
                TotoFragment.this.startActivityForResult(intent, 699);
            }
        });
        // The switch is restored from preferences before its listener is attached, so restoring it
        // does not send a save_notify request.
        if (prefs.getInt("toto_notify", 0) == 1) {
            notifySwitch.setChecked(true);
            notifyText.setText(Html.fromHtml("<font color=\"#199807\">Включено</font>"));
        }
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Each branch stores the local preference first and then sends action 2 with 1 or
                // 0 as the value, so the setting on the device changes even if the request fails.
                if (isChecked) {
                    SharedPreferences.Editor editor = TotoFragment.this.prefs.edit();
                    editor.putInt("toto_notify", 1);
                    editor.apply();
                    TotoFragment.this.sendRequest(2, 1, 0);
                    TotoFragment.this.notifyText.setText(Html.fromHtml("<font color=\"#199807\">Включено</font>"));
                    return;
                }
                SharedPreferences.Editor editor2 = TotoFragment.this.prefs.edit();
                editor2.putInt("toto_notify", 0);
                editor2.apply();
                TotoFragment.this.sendRequest(2, 0, 0);
                TotoFragment.this.notifyText.setText("Выключено");
            }
        });
        photoCountText = view.findViewById(R.id.txt_toto_photonum);
        ImageButton btnNextPhoto = view.findViewById(R.id.btn_toto_next);
        btnNextPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until a candidate has loaded, so a second tap cannot mark while
                // profileId is 0 or the previous mark is still pending.
                if (!TotoFragment.this.awaitingFirstLoad) {
                    // The mark must be sent before resetAndReload, because the reset zeroes
                    // profileId, which sendRequest reads as user_id.
                    TotoFragment.this.sendRequest(1, 2, 0);
                    TotoFragment.this.resetAndReload(1);
                }
            }
        });
        ImageButton btnHeart = view.findViewById(R.id.btn_toto_ok);
        btnHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TotoFragment.this.awaitingFirstLoad) {
                    TotoFragment.this.sendRequest(1, 1, 0);
                    TotoFragment.this.resetAndReload(1);
                }
            }
        });
        ImageButton btnNot = view.findViewById(R.id.btn_toto_not);
        btnNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TotoFragment.this.awaitingFirstLoad) {
                    TotoFragment.this.sendRequest(1, 3, 0);
                    TotoFragment.this.resetAndReload(1);
                }
            }
        });
        ImageButton btnBack = view.findViewById(R.id.btn_toto_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TotoFragment.this.awaitingFirstLoad) {
                    // Going back sends -1 as the list value; the back layout is hidden when this
                    // request starts and reappears only after a later mark finishes.
                    TotoFragment.this.sendRequest(-1, -1, 0);
                    TotoFragment.this.resetAndReload(1);
                }
            }
        });
        viewProfileLayout = view.findViewById(R.id.layout_toto_viewprofile);
        profileUsernameText = view.findViewById(R.id.txt_toto_profile_username);
        profileAnketaText = view.findViewById(R.id.txt_toto_profile_anketa);
        programsLayout = view.findViewById(R.id.flow_toto_profile_programs);
        interestsLayout = view.findViewById(R.id.flow_toto_profile_interes);
        this.photoAdapter = new PhotoPagerAdapter(activity);
        this.photoPager = view.findViewById(R.id.viewpager);
        photoPager.setPageMargin(20);
        photoPager.setAdapter(photoAdapter);
        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int value) {
            }

            @Override
            public void onPageSelected(int pageNo) {
                // pageNo is zero-based; page 0 of 4 photos reads "1 из 4 фото".
                photoCountText.setText(String.valueOf(pageNo + 1) + " из " + String.valueOf(photos.size()) + " фото");
            }
        });
    }

    /**
     * Parses the candidate from the response and then refreshes the views. Parsing fills local
     * lists first and the view code reads them afterwards, so a JSONException partway leaves
     * whatever was parsed before it. The final block runs only while awaitingFirstLoad is set.
     */
    public void applyProfileResponse(JSONObject response) {
        JSONException e;
        int interestCount = 0;
        int event_type = 1;
        int age = 0;
        String username = "";
        String anketa = "";
        List<Interest> interests = new ArrayList<>();
        List<ProgramItem> programs = new ArrayList<>();
        int toto_limit = 0;
        try {
            int i;
            // When "list" is null the photos list is left unchanged; after resetAndReload that
            // means it is empty, which leads to the empty-state layout below.
            if (!response.isNull("list")) {
                JSONObject listObj = (JSONObject) response.get("list");
                JSONArray mediaItems = listObj.getJSONArray("media_list");
                // The field is replaced, not cleared, and the adapter reads the field on each
                // call, so it picks up the new list on notifyDataSetChanged.
                this.photos = new ArrayList<>(listObj.length());
                for (i = 0; i < mediaItems.length(); i++) {
                    JSONObject cur = mediaItems.getJSONObject(i);
                    Photo photo = new Photo();
                    // The returned path is relative, so the site base URL from ApiClient is
                    // prepended.
                    photo.url = ApiClient.siteUrl() + cur.getString("url");
                    this.photos.add(photo);
                }
                JSONObject author = listObj.getJSONObject("author");
                // profileId is updated as soon as the author is parsed, so later marks target this
                // candidate even if a later field fails to parse.
                this.profileId = author.getInt("profile_id");
                age = author.getInt("profile_age");
                username = author.getString("profile_username");
                anketa = author.getString("profile_anketa");
                if (!author.isNull("interes_list")) {
                    JSONArray interestItems = (JSONArray) author.get("interes_list");
                    for (i = 0; i < interestItems.length(); i++) {
                        JSONObject cur = interestItems.getJSONObject(i);
                        Interest item = new Interest();
                        item.id = cur.getInt("interes_id");
                        item.title = cur.getString("interes_title");
                        item.common = cur.getInt("interes_simmilar");
                        interests.add(item);
                    }
                }
                // interes_num is kept separately from the parsed list and drives the "+N" tile
                // below.
                if (!author.isNull("interes_num")) {
                    interestCount = author.getInt("interes_num");
                }
                if (!author.isNull("program_list")) {
                    JSONArray programItems = (JSONArray) author.get("program_list");
                    for (i = 0; i < programItems.length(); i++) {
                        JSONObject cur = programItems.getJSONObject(i);
                        ProgramItem item = new ProgramItem();
                        item.id = cur.getInt("program_id");
                        item.title = cur.getString("program_title");
                        item.type = cur.getInt("program_type");
                        item.similar = cur.getInt("program_simmilar");
                        programs.add(item);
                    }
                }
            }
            // toto_limit is read even without a candidate, because it is what picks the
            // daily-limit text in the empty state.
            if (!response.isNull("toto_limit")) {
                toto_limit = response.getInt("toto_limit");
            }
        } catch (JSONException e2) {
            // Parse errors are only logged; the method continues with whatever had been read
            // before the failure.
            e = e2;
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
        // The profile views are rebuilt only when at least one photo was parsed; otherwise they
        // keep their previous content and the content layout is hidden below.
        if (this.photos.size() > 0) {
            this.photoCountText.setText("1 из " + String.valueOf(this.photos.size()) + " фото");
            this.photoAdapter.notifyDataSetChanged();
            this.photoPager.setCurrentItem(0);
            // An age of 0 drops the age suffix. Any other age is followed by the word form that
            // AppUtils.plural picks for it.
            this.profileUsernameText.setText(username + (age != 0 ? ", " + String.valueOf(age) + AppUtils.plural(age, " год", " года", " лет") : ""));
            this.profileAnketaText.setText(anketa);
            // Copies into effectively final locals so the click listener can capture the values of
            // this response.
            int finalAge = age;
            String finalUsername = username;
            // The listener reads profileId when clicked, while age and username are fixed when it
            // is set. Request code 78 is handled in onActivityResult.
            this.viewProfileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(TotoFragment.this.activity, ProfileActivity.class);
                    intent.putExtra("profile_id", TotoFragment.this.profileId);
                    intent.putExtra("profile_age", finalAge);
                    intent.putExtra("profile_username", finalUsername);
                    TotoFragment.this.startActivityForResult(intent, 78);
                }
            });
            // Old chips are removed first so chips from earlier candidates do not pile up.
            this.programsLayout.removeAllViews();
            if (programs.size() > 0) {
                for (int i = 0; i < programs.size(); i++) {
                    View itemLayout;
                    TextView itemText;
                    // Type 1 (event_type) uses the events layout, type 2 the places layout, and
                    // any other type the programs layout; a similar value of 1 swaps in the
                    // shared-item background.
                    if (programs.get(i).type == event_type) {
                        itemLayout = (LinearLayout) View.inflate(this.activity, R.layout.item_grid_toto_events, null);
                        itemText = itemLayout.findViewById(R.id.txt_profile_events);
                        itemText.setText(programs.get(i).title);
                        if (programs.get(i).similar == 1) {
                            itemText.setBackgroundResource(R.drawable.style_profile_event_obshee);
                        }
                    } else if (programs.get(i).type == 2) {
                        itemLayout = (LinearLayout) View.inflate(this.activity, R.layout.item_grid_toto_places, null);
                        itemText = itemLayout.findViewById(R.id.txt_profile_places);
                        itemText.setText(programs.get(i).title);
                        if (programs.get(i).similar == 1) {
                            itemText.setBackgroundResource(R.drawable.style_profile_place_obshee);
                        }
                    } else {
                        itemLayout = (LinearLayout) View.inflate(this.activity, R.layout.item_grid_toto_programs, null);
                        itemText = itemLayout.findViewById(R.id.txt_profile_programs);
                        itemText.setText(programs.get(i).title);
                        if (programs.get(i).similar == 1) {
                            itemText.setBackgroundResource(R.drawable.style_profile_program_obshee);
                        }
                    }
                    this.programsLayout.addView(itemLayout);
                }
            }
            this.interestsLayout.removeAllViews();
            if (interests.size() > 0) {
                for (int i = 0; i < interests.size(); i++) {
                    // On a small screen only indices 0 and 1 are drawn; otherwise every parsed
                    // interest gets a chip.
                    if (!this.smallScreen || i < 2) {
                        View interestLayout = (LinearLayout) View.inflate(this.activity, R.layout.item_grid_toto_interes, null);
                        TextView interestText = interestLayout.findViewById(R.id.txt_profile_interes);
                        interestText.setText(interests.get(i).title);
                        if (interests.get(i).common == 1) {
                            interestText.setBackgroundResource(R.drawable.style_toto_interes_obshee);
                        }
                        this.interestsLayout.addView(interestLayout);
                    }
                }
                // The "+N" tile is added only when interes_num is positive and at least one
                // interest was parsed.
                if (interestCount > 0) {
                    if (this.smallScreen) {
                        // On a small screen the count becomes interes_num − 2 + parsed count; for
                        // example, interes_num 3 with 5 parsed interests gives 3 − 2 + 5 = 6,
                        // shown as "+6".
                        interestCount -= 2;
                        interestCount += interests.size();
                    }
                    View extraLayout = (LinearLayout) View.inflate(this.activity, R.layout.item_grid_toto_interes, null);
                    TextView extraText = extraLayout.findViewById(R.id.txt_profile_interes);
                    extraText.setText("+" + interestCount);
                    this.interestsLayout.addView(extraLayout);
                }
            }
        }
        // Cleared here so the action buttons work again; a response that arrives later with the
        // flag already clear does not change which layout is visible.
        if (this.awaitingFirstLoad) {
            this.awaitingFirstLoad = false;
            View target;
            // getCount() returns photos.size(), so this branch is the no-photo case. A non-zero
            // toto_limit switches to the daily-limit text.
            if (this.photoAdapter.getCount() == 0) {
                contentLayout.setVisibility(View.GONE);
                if (toto_limit == 0) {
                    this.emptyText.setText("По вашему фильтру, кандидатов пока нет. Загляните сюда попозже...:-)");
                } else {
                    this.emptyText.setText("Достигнут суточный лимит\n\nЗа сегодня вы просмотрели очень много кандидатов, загляните сюда завтра! Пожалуйста, относитесь к выбору ответственно, не спешите и пользуйтесь фильтром");
                }
                target = this.emptyScrollView;
            } else if (contentLayout.getVisibility() == 8) {
                this.emptyScrollView.setVisibility(View.GONE);
                target = contentLayout;
            } else {
                // The content is already visible and nothing needs to change.
                return;
            }
            target.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A filter change (77) reloads on RESULT_OK; a profile opened from here (78) reloads only
        // when it returns a true "listadd" extra.
        if ((requestCode == 77 && resultCode == Activity.RESULT_OK) || (requestCode == 78 && resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("listadd", false))) {
            resetAndReload(0);
        }
    }

    /**
     * Creates one zoomable page per entry in the fragment's photos list and loads each image
     * asynchronously with Glide.
     */
    public class PhotoPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        Context context;
        LayoutInflater inflater;

        public PhotoPagerAdapter(Context ctx) {
            this.context = ctx;
            this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so every page is destroyed and rebuilt on
            // notifyDataSetChanged; this is needed because the photo list is replaced as a whole.
            return -2;
        }

        @Override
        public int getCount() {
            // Reads the outer list on each call, so the count follows the list the fragment
            // currently holds.
            return TotoFragment.this.photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated root, so matching is by identity. The cast requires the root
            // of item_viewpager_toto to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = this.inflater.inflate(R.layout.item_viewpager_toto, container, false);
            // Every "_thumb" substring is removed from the stored URL before it is loaded.
            String photoUrl = TotoFragment.this.photos.get(position).url.replace("_thumb", "");
            final ProgressBar progress = itemView.findViewById(R.id.progressBar_profile_photo);
            TouchImageView imageView = itemView.findViewById(R.id.imageView_profile_photo);
            // Both listener methods hide the page's spinner. Returning false lets Glide still
            // apply the result or placeholder to the image view.
            com.bumptech.glide.Glide.with(TotoFragment.this.activity).load(photoUrl).placeholder(R.drawable.md_transparent).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(TotoFragment.this.activity, "Открыть фото не удалось, возможно, отсутствует сеть", Toast.LENGTH_LONG).show();
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    progress.setVisibility(View.GONE);
                    return false;
                }
            }).into(imageView);
            // The pager expects instantiateItem to add the view itself; the same view is returned
            // as the key that isViewFromObject and destroyItem use.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for this position.
            container.removeView((RelativeLayout) object);
        }
    }
}
