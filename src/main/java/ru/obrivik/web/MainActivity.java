package ru.obrivik.web;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.likes.EventsFragment;
import app.likes.HomeFragment;
import app.likes.LikesFragment;
import app.likes.MessagesFragment;
import app.likes.PlacesFragment;
import app.likes.ProfileFragment;
import app.likes.ProfileTabsFragment;
import app.likes.ProgramsFragment;
import app.likes.SearchTabsFragment;
import app.likes.TotoFragment;
import app.util.AppUtils;

/**
 * The hub after a session starts. It hosts the sections in R.id.container, starting with the home
 * screen, lists them in a drawer (with the counters of their news), and lends the fragments its
 * toolbar, the sort spinner in it (navSpinner), the list badge of the toolbar menu (badgeView) and
 * the grid column width. It also opens the sections that other screens and notifications ask for
 * through the intent's extras.
 */
public class MainActivity extends AppCompatActivity {

    /** The list badge in the toolbar menu; each section sets it when it builds its menu. */
    public ImageView badgeView;
    /** Sort spinner in the toolbar; the list sections set its adapter and listener. */
    public Spinner navSpinner;
    /** Pixel width of one column of the profile grids. */
    public int columnWidth;
    /** True when the lists screen shows its "added me" tab (list_added_show of the home reply). */
    public boolean addedShow;
    /** Counters of new guests (1), likes (2) and first steps (3), as the sections report them. */
    public final int[] counters = new int[4];

    /** The drawer's sections, in the order of openDrawerSection. */
    private static final String[] SECTIONS = {"Главная", "Ручной поиск", "Кто рядом", "Выбор пары", "Сообщения",
            "Я нравлюсь", "Смотрели мой профиль", "Мероприятия", "Места", "Программы"};
    /** The counter shown beside each section (an index of counters; 0 shows none). */
    private static final int[] SECTION_COUNTERS = {0, 0, 0, 0, 3, 2, 1, 0, 0, 0};

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private ArrayAdapter<String> sectionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ListView sections = findViewById(R.id.list_sections);
        sectionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SECTIONS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                int count = counters[SECTION_COUNTERS[position]];
                row.setText(count > 0 ? SECTIONS[position] + "  " + count : SECTIONS[position]);
                return row;
            }
        };
        sections.setAdapter(sectionsAdapter);
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDrawerSection(position);
                drawer.closeDrawers();
            }
        });
        navSpinner = findViewById(R.id.spinner_nav);
        columnWidth = AppUtils.getColumnWidth(this);
        if (savedInstanceState == null) {
            openSection(HomeFragment.newInstance(0), "fragment_my_main", "Главная", false);
            openRequested(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRequested(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile screen asks for the user's own profile by this preference before it closes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("goMyProfile", false)) {
            prefs.edit().remove("goMyProfile").apply();
            openSection(ProfileFragment.newInstance(0), "fragment_my_profile", "Я", true);
        }
    }

    /**
     * Opens the section that the intent's extras ask for: a search for the users of an interest or
     * a program, "who is near" (also from the locator's notification), or a section of a push
     * message.
     */
    private void openRequested(Intent intent) {
        if (intent.getIntExtra("go_search_interes_users", 0) == 1) {
            openSection(SearchTabsFragment.newInstanceWithData(0, "single=1&opt=1&interesses[]="
                    + intent.getIntExtra("interes_id", 0)), "TabsFragment_search", "Ручной поиск", true);
        } else if (intent.getIntExtra("go_search_program_users", 0) == 1) {
            openSection(SearchTabsFragment.newInstanceWithData(0, "single=1&programs[]="
                    + intent.getIntExtra("program_id", 0)), "TabsFragment_search", "Ручной поиск", true);
        } else if (intent.getIntExtra("go_location_program_users", 0) == 1) {
            openSection(SearchTabsFragment.newInstanceWithData(1, "single=1&opt=1&programs[]="
                    + intent.getIntExtra("program_id", 0)), "TabsFragment_search", "Кто рядом", true);
        } else if (intent.getStringExtra("FRAGMENT_OPEN") != null) {
            String section = intent.getStringExtra("FRAGMENT_OPEN");
            if (section.equals("LOCATION")) {
                String data = intent.getStringExtra("data");
                if (data == null || data.equals("")) {
                    data = "single=1&opt=1&programs[]=" + intent.getIntExtra("program_id", 0);
                }
                openSection(SearchTabsFragment.newInstanceWithData(1, data), "TabsFragment_search", "Кто рядом", true);
            } else if (section.equals("MY_MSG")) {
                openSection(MessagesFragment.newInstance(0), "fragment_my_msg", "Сообщения", true);
            } else if (section.equals("MY_GUESTS")) {
                openSection(ProfileTabsFragment.newInstance(0), "fragment_my_guests", "Смотрели мой профиль", true);
            } else if (section.equals("MY_LIKES")) {
                openSection(LikesFragment.newInstance(0), "fragment_my_likes", "Я нравлюсь", true);
            } else if (section.equals("TOTO")) {
                openSection(TotoFragment.newInstance(0), "my_toto", "Выбор пары", true);
            }
        }
    }

    /** Opens the drawer's section at position (SECTIONS) above the current one. */
    private void openDrawerSection(int position) {
        String title = SECTIONS[position];
        switch (position) {
            case 0: openSection(HomeFragment.newInstance(0), "fragment_my_main", title, true); break;
            case 1: openSection(SearchTabsFragment.newInstance(0), "TabsFragment_search", title, true); break;
            case 2: openSection(SearchTabsFragment.newInstance(1), "TabsFragment_search", title, true); break;
            case 3: openSection(TotoFragment.newInstance(0), "my_toto", title, true); break;
            case 4: openSection(MessagesFragment.newInstance(0), "fragment_my_msg", title, true); break;
            case 5: openSection(LikesFragment.newInstance(0), "fragment_my_likes", title, true); break;
            case 6: openSection(ProfileTabsFragment.newInstance(0), "fragment_my_guests", title, true); break;
            case 7: openSection(EventsFragment.newInstance(0), "fragment_events", title, true); break;
            case 8: openSection(PlacesFragment.newInstance(0), "fragment_places", title, true); break;
            default: openSection(ProgramsFragment.newInstance(0), "fragment_programs", title, true); break;
        }
    }

    /** Puts a section into R.id.container under the given toolbar title. */
    void openSection(Fragment fragment, String tag, String title, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        setTitle(title);
    }

    /** Shows the list badge plain, or marked when the lists have news. */
    public void updateBadgeView(boolean hasNews) {
        if (badgeView != null) {
            badgeView.setSelected(hasNews);
        }
    }

    /**
     * The badge's tap: the lists screen (ListActivity) on its first tab. It answers RESULT_OK when
     * the user asks for the pair choice from there.
     */
    public void openList() {
        Intent intent = new Intent(this, ListActivity.class);
        intent.putExtra("added_show", addedShow ? 1 : 0);
        intent.putExtra("position", 0);
        startActivityForResult(intent, 699);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 699 && resultCode == Activity.RESULT_OK) {
            openSection(TotoFragment.newInstance(0), "my_toto", "Выбор пары", true);
        }
    }

    /**
     * Shows the sort spinner (a section with a sortable list is shown) or hides it, and rebuilds
     * the menu.
     */
    public void setMenuRefreshing(boolean spinnerVisible) {
        navSpinner.setVisibility(spinnerVisible ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Keeps the count of news of one section: 0 marks them all seen, a negative value takes that
     * many off (one first step answered), a positive value is the new count.
     */
    public void updateCounter(Activity context, int section, int value) {
        if (value < 0) {
            counters[section] = Math.max(0, counters[section] + value);
        } else {
            counters[section] = value;
        }
        sectionsAdapter.notifyDataSetChanged();
    }

    /**
     * Called when the user's photo changed. The hub shows no photo of its own: the sections read
     * "user_photo" each time they draw, so there is nothing to redraw here.
     */
    public void refreshUserPhoto() {
    }

    /** Rebuilds the screen, e.g. after the night theme was switched. */
    public void recreateActivity() {
        recreate();
    }
}
