/*
 * Shows a paged list of people who added the current user to their «possible» list, and lets the
 * user answer with a mutual addition. onViewCreated calls initViews, shows any cached first-page
 * reply through parseResponse, then calls loadPage. loadPage sends the request through ApiClient,
 * and AddedResponseHandler passes each new reply back into parseResponse, which fills
 * AddedAdapter. The fragment's flags and views (page, hash, refreshing, loadingMore, firstLoad,
 * endOfList, requestInFlight, footerView, swipeRefresh) are shared with the handler, which reads
 * and resets them. initViews must therefore run before the first loadPage.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DensityUtils;
import app.util.GenderHelper;
import dialog.MessageDialog;
import image.RoundedCornersTransform;
import model.ListEntry;
import api.ApiClient;
import ru.obrivik.web.ListActivity;
import ru.obrivik.web.MessengerActivity;
import ru.obrivik.web.PowerActivity;
import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

/**
 * Registers itself as the list's scroll listener, so scrolling near the end is what requests the
 * next page.
 */
public class AddedListFragment extends Fragment implements AbsListView.OnScrollListener {
    /**
     * Server list hash from the last reply. It is sent back only with page-1 list requests, so the
     * server can answer hash_ok instead of resending an unchanged list.
     */
    private String hash;
    private RequestParams requestParams;
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs;
    /**
     * Last requested page. onScroll increments it before sending; a failed or cancelled next-page
     * request decrements it again, so a retry asks for the same page.
     */
    int page = 1;
    /**
     * Taken from total_list and shown in the text of showAddedDialog.
     */
    private int totalCount = 0;
    ProgressBar progressBar;
    TextView emptyView;
    Button firstLoadButton;
    private LinearLayout contentLayout;
    private ListView listView;
    /**
     * Holds only the page just parsed. After each parse its rows are copied into the adapter's own
     * list and it is emptied.
     */
    List<ListEntry> entries = new ArrayList<>();
    private AddedAdapter adapter = null;
    View footerView;
    View helplessHeader;
    /**
     * The one dialog the fragment tracks. The response handler also stores its activation-progress
     * and network-retry dialogs here.
     */
    MessageDialog dialog;
    /**
     * Sent as "s" with every request. A non-empty value also stops the first page from being
     * cached.
     */
    public String query = "";
    Activity activity;
    private ListActivity listActivity;
    private int sectionNumber;
    /**
     * True while a next page is being fetched; onScroll then sends no further requests.
     * parseResponse clears it.
     */
    boolean loadingMore = false;
    /**
     * Set by the handler when the reply's error is 3 or 4, which stops further scroll loading
     * until reload.
     */
    boolean endOfList = false;
    /**
     * Set true in onResume and false in onPause. Dialogs are only built while it is true.
     */
    boolean visible = true;
    boolean refreshing = false;
    /**
     * Lets a 401 reply resend the request once with retry = 1. A second 401 gives up, and any 200
     * reply clears it.
     */
    boolean reauthAttempted = false;
    private boolean needsTitleReset = false;
    ApiClient requestClient;
    private GenderHelper pluralHelper = new GenderHelper();
    /**
     * True until the first reply (or cached reply) is parsed, and set again by reload. While it is
     * true, onScroll loads nothing and an empty list gets the empty-content message.
     */
    boolean firstLoad = true;
    View rootView;
    // Блокировка новых запросов, пока выполняется текущий
    boolean requestInFlight = false;
    /**
     * Remembers in onPause that a request was cancelled, so onResume can send it again.
     */
    private boolean reloadOnResume = false;

    /**
     * The section number travels in the Bundle under "section_number" and is read back in
     * onCreateView. listActivity is set here and again in onAttach from the hosting activity.
     */
    public static AddedListFragment newInstance(int sectionNumber, ListActivity activity) {
        AddedListFragment fragment = new AddedListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("section_number", sectionNumber);
        fragment.setArguments(bundle);
        fragment.listActivity = activity;

        return fragment;
    }

    /**
     * Opened by tapping a row whose profileId is 0. The text includes totalCount with a word form
     * chosen by AppUtils.plural.
     */
    private void showAddedDialog() {
        // Inflate page
        final View pageView = LayoutInflater.from(activity).inflate(R.layout.page_listadded_power, null);
        ((TextView)pageView.findViewById(R.id.txt_listadded_power)).setText(getString(R.string.txt_listadded_power, totalCount + AppUtils.plural(totalCount," человек"," человека"," человек")));

        // обработчик для кнопки закрыть
        pageView.findViewById(R.id.btn_listok_power).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismisses the tracked dialog first so it does not outlive the screen. The
                // activity is then closed with RESULT_OK.
                if (dialog != null && visible) { dialog.dismiss(); dialog = null; }
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        });

        // обработчик для кнопки открытия экрана PowerActivity
        pageView.findViewById(R.id.btn_listadded_power).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null && visible) { dialog.dismiss(); dialog = null; }
                // Request code 15 matches the check in onActivityResult, which reloads the list
                // when PowerActivity returns RESULT_OK.
                startActivityForResult(new Intent(activity, PowerActivity.class), 15);
            }
        });

        // When the fragment is hidden, no dialog is built and the dialog field keeps its old
        // value.
        if (visible) {
            // Фрагмент видим, создаем и показываем диалог
            dialog = new MessageDialog.DialogBuilder(activity)
                    .title("Добавили меня")
                    .negativeText("Закрыть")
                    .customView(pageView, true)
                    .cancelable(true)
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * The system re-creates fragments through this no-argument constructor. That is why the
     * section number travels in the arguments Bundle.
     */
    public AddedListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        if (context instanceof ListActivity) {
            listActivity = (ListActivity) context;
        }
    }

    /**
     * Must run before any loadPage call: it creates requestClient, and it finds the views the
     * response handler shows and hides.
     */
    public void initViews(View view){
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        requestClient = new ApiClient(activity, prefs);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        emptyView = (TextView) view.findViewById(R.id.content_empty);
        firstLoadButton = (Button) view.findViewById(R.id.btn_first_load);

        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This button is made visible by the handler when the first load fails for lack of
                // network. It retries the current page, which is still 1 at that point.
                loadPage(page, 0, 0);
            }
        });
        // Find the ListView resource.
        listView = (ListView) view.findViewById(R.id.list_profile_thumb);
        listView.setDividerHeight(DensityUtils.dpToPx(activity, 6));

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The footer spinner is shown by the handler's onStart only while loadingMore is set. It
        // is hidden again in onFinish, on failure, or in reload.
        footerView = inflater.inflate(R.layout.progress_view, null);
        // вьюха подгрузки скрыта, пока страницы не подгружаются
        footerView.setVisibility(View.GONE);
        // Add a footer to the list view
        listView.addFooterView(footerView);

        // Добавляю вьюху "Список тех, кто добавил меня" если пользователь не удалил ее ранее
        if (prefs.getInt("helpless", 0) == 0) {
            helplessHeader = inflater.inflate(R.layout.header_helpless, null);
            ((TextView) helplessHeader.findViewById(R.id.header_firststep_info)).setText("Список тех, кто добавил вас в свой список «Возможных». Эта секретная информация поможет заранее определить взаимность с человеком. Пишите этим людям, только если сами не равнодушны к ним.");
            // Обработчик по клику на хедер
            helplessHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Показываем диалог, только если фрагмент виден
                    if (visible) {
                        new MessageDialog.DialogBuilder(activity)
                                .title("Подсказки")
                                .content("Вы хотели бы скрыть подсказки в приложении? Их можно будет включить в настройках.")
                                .positiveText("Скрыть")
                                .negativeText("Оставить")
                                .cancelable(true)
                                .callback(new MessageDialog.DialogCallback() {
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                    }

                                    public void onPositive(MessageDialog dialog) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("helpless", 1);
                                        editor.apply();
                                        // Removes the header straight away, as well as saving the
                                        // preference for later screens.
                                        listView.removeHeaderView(helplessHeader);
                                    }
                                })
                                .show();
                    }
                }
            });

            // Added before setAdapter, as older ListView versions require. The false argument
            // makes the header itself unselectable.
            listView.addHeaderView(helplessHeader, null, false);
        }

        // Create a new AddedAdapter
        adapter = new AddedAdapter(activity, 0);

        // Set the adapter on the ListView
        // so the list can be populated in the user interface
        listView.setAdapter(adapter);

        // обработчик скрола
        listView.setOnScrollListener(this);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        // Pull to refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Если не обновляется
                if (!refreshing) reload();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);
    }

    /**
     * Handles both live replies and the cached reply. In order it stores the hash, handles an
     * activation match, parses "list" into entries, clears the adapter if a refresh is finishing,
     * appends the rows, and reveals the content on the first load. If a JSONException stops the
     * loop partway, the rows parsed before it are still added.
     */
    public void parseResponse(JSONObject response){
        // Cleared at the start, so onScroll may request again once this reply is handled.
        loadingMore = false;
        try {
            // Если пришел хеш списка устанавливаем его
            if (!response.isNull("hash")) hash = response.getString("hash");

            // Совпадение
            if (!response.isNull("go_success")) {
                // Поздравляем пользователя сообщением
                int profileId = response.getInt("profile_id");
                int profileAge = response.getInt("profile_age");
                int profilePol = response.getInt("profile_pol");
                String profileUsername = response.getString("profile_username");
                String profilePhoto = response.getString("profile_photo");

                // Помечаем совпадение в адаптере
                adapter.markMutual(profileId);

                if (visible) {
                    new MessageDialog.DialogBuilder(activity)
                        .title("Активировано")
                        .content("Большая удача, что симпатия в выборе пары совпала! Начните общение с этим человеком!")
                        .positiveText("К общению")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new MessageDialog.DialogCallback() {
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss();
                            }

                            public void onPositive(MessageDialog dialog) {
                                Intent intent = new Intent(activity, MessengerActivity.class);
                                intent.putExtra("profile_id", profileId);
                                intent.putExtra("profile_age", profileAge);
                                intent.putExtra("profile_pol", profilePol);
                                intent.putExtra("profile_username", profileUsername);
                                // The server sends a path, which is joined to siteUrl to form the
                                // full photo address.
                                intent.putExtra("profile_photo", ApiClient.siteUrl() + profilePhoto);
                                intent.putExtra("from_activity", "");
                                startActivity(intent);
                            }
                        })
                        .show();
                }
            }

            if (!response.isNull("list")){
                JSONArray array = ( JSONArray ) response.get( "list" );

                // Capacity optimisation
                entries = new ArrayList<>(array.length());

                for ( int i = 0; i < array.length(); i++ )
                {
                    JSONObject json = array.getJSONObject( i );
                    JSONObject author = json.getJSONObject("author");
                    ListEntry listJson = new ListEntry();
                    listJson.profileId = author.getInt("profile_id");
                    listJson.photoUrl = ApiClient.siteUrl() + author.getString("profile_photo");
                    listJson.age = author.getInt("profile_age");
                    listJson.username = author.getString("profile_username");
                    if (!author.isNull("profile_city")) listJson.city = author.getString("profile_city");
                    listJson.online = author.getInt("profile_online");
                    listJson.gender = author.getInt("profile_pol");
                    // Builds the row's text: a verb phrase chosen by gender, then added_data, then
                    // one of two sentences. The mutual sentence is used when in_list_to is 1,
                    // otherwise a hint to add the person back.
                    listJson.addedText = pluralHelper.byGender(author.getInt("profile_pol"), "Добавила вас в «возможные» ", "Добавил вас в «возможные» ") + author.getString("added_data") + ((author.getInt("in_list_to") == 1) ? ". Вы тоже добавили " + pluralHelper.byGender(author.getInt("profile_pol"), "ее ", "его ") + "в «возможные». У вас это взаимно!" : ". Профиль покажется когда вы его добавите в «возможные» в «Выборе пары» для образования взаимности.");;
                    listJson.inList = author.getInt("in_list");
                    listJson.inListTo = author.getInt("in_list_to");

                    entries.add(listJson);
                    //Чтение объекта JSon
                    int in_list = author.getInt("in_list");
                }
                // Если передано общее число в списке
                if (!response.isNull("total_list")) {
                    // обновляем общее число в списке
                    totalCount = response.getInt("total_list");
                }
            }
        } catch (JSONException e) {
            AppUtils.log( "JSON Parser", "Error parsing data " + e.toString());
        }

        // Останавливаем обновление контента при свайпе вниз
        if (refreshing) {
            // Сообщаем что обновление завершилось
            refreshing = false;
            page = 1;

            // Очищаем адаптер
            adapter.clear();
            // если массив данных передан пуст надо сбросить с адаптера данные вручную
            if (entries.size() == 0) adapter.notifyDataSetChanged();

            swipeRefresh.setRefreshing(false);
        }

        // Если массив с данными передан
        if (entries.size() > 0){
            // добавляем контент в адаптер
            adapter.addEntries(entries);
            // очищаем временный массив
            entries.clear();
        }

        // The empty-content message is only set here, so it appears only when the first load or a
        // reload returns no rows.
        if (firstLoad) {
            contentLayout.setVisibility(View.VISIBLE);
            firstLoad = false;
            // Если контента нет
            if (adapter.getCount() == 0) {
                // .. выводим сообщение о пустом контенте
                emptyView.setText("Пока Вас еще никто не добавил в свой список «Возможных»");
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate and return the layout
        rootView = inflater.inflate(R.layout.fragment_my_list_added, container, false);
        //receiving the arguments
        Bundle args = getArguments();
        // Reads the value stored by newInstance, with 0 as the default.
        sectionNumber = args.getInt("section_number",0);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        requestClient.cancelRequests();
        reloadOnResume = requestInFlight;
        requestInFlight = false;
        // ставим флаг что фрагмент невидим
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ставим флаг что фрагмент виден
        visible = true;

        // Если лист пересоздался
        if (needsTitleReset) {
            // Сообщаем о том что данные листа сброшены
            firstLoad = true;
            needsTitleReset = false;
            // назначаем заголовок экрану
            Toolbar bar = (Toolbar) activity.findViewById(R.id.toolbar);
            bar.setTitle("Добавили меня");
        }
        // A list load cut off by onPause is sent again.
        if (reloadOnResume) {
            reloadOnResume = false;
            // Resends only when a list load was still pending. A refresh resends page 1; otherwise
            // the current page is sent. Activation requests are not resent, because the profile id
            // passed is 0.
            if (firstLoad || refreshing || loadingMore) loadPage(refreshing ? 1 : page, 0, 0);
        }

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // теперь, когда разметка создана, мы инициализируем наши переменные
        initViews(view);

        //  проверяем на кэш для быстрой загрузки
        JSONObject cache = AppUtils.loadCache(activity, "fragment_my_list_added");
        if ( cache != null ){
            // парсим сохраненныый ранее ответ с сервера
            parseResponse(cache);
            // Сообщаем парсеру чтобы он запросил актуальные данные для проверки с сервера
            refreshing = true;
        }

        // Загружаем страницу контента
        loadPage(page, 0, 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if ( firstVisibleItem + visibleItemCount >= (totalItemCount - 3) && visibleItemCount != 0 && !loadingMore && !endOfList && !firstLoad && !requestInFlight ) {
            loadingMore = true;
            // loadingMore is set before sending, so the handler's onStart shows the footer
            // spinner.
            loadPage(++page, 0, 0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 15) {
            if (resultCode == Activity.RESULT_OK) {
                reload();
            }
        }
    }

    // Перезагрузка списка с первой страницы
    public void reload() {
        // A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
        // and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
        // its footer is hidden here.
        if (loadingMore) {
            requestClient.cancelRequests();
            footerView.setVisibility(View.GONE);
            page--;
        }
        // Hidden because parseResponse only shows it again when the refreshed list is also empty.
        emptyView.setVisibility(View.GONE);
        // Просто заново загружаем первую страницу сбрасывая хэш
        swipeRefresh.setRefreshing(true);
        // Меняем флаг на состоние "Обновление"
        refreshing = true;
        // Set so the reply runs the first-load branch of parseResponse again.
        firstLoad = true;
        loadingMore = false;
        endOfList = false;
        // Clearing the hash forces a full page 1 rather than a hash_ok reply, so the adapter is
        // refilled.
        hash = null;
        // Очищаем старые данные
        entries.clear();
        loadPage(1, 0, 0);

    }

    /**
     * Sends one of two requests. A non-zero toLoginId sends an activation ("go") request to
     * my_list_ok.php. Otherwise it asks my_list_added.php for page pagenum. retry is handed to
     * ApiClient; the handler resends with 1 after a 401. The handler gets toLoginId and pagenum so
     * it can resend the same request.
     */
    public void loadPage(int pagenum, int toLoginId, int retry){
        // Ставим блокировку
        requestInFlight = true;

        // Передаю параметры запроса клиенту
        requestParams = new RequestParams();
        String sub = "";
        // Подгружаем страницу контента
        if (toLoginId != 0) {
            // актвиация (принял)
            requestParams.put("task", "go");
            requestParams.put("type", "added");
            requestParams.put("user_id", toLoginId);
            sub = "my_list_ok.php";
        }
        else {
            requestParams.put("p", pagenum);
            sub = "my_list_added.php";
        }
        requestParams.put("s", query);
        // The hash goes only with a page-1 list request. Later pages and activations never carry
        // it.
        if (pagenum == 1 && toLoginId == 0 && hash != null && !hash.equals("")) {
            requestParams.put("hash", hash);
        }

        // Отправляем асинхронный запрос
        requestClient.request(retry, sub, requestParams, new AddedResponseHandler(this, toLoginId, pagenum));
    }

    /**
     * Keeps its rows in its own list and overrides getItem, getCount and clear to use it. fragment
     * gives MutualClickListener access to the fragment's state and loadPage.
     */
    public class AddedAdapter extends ArrayAdapter<ListEntry> {
        final AddedListFragment fragment = AddedListFragment.this;
        private LayoutInflater inflater;
        private List<ListEntry> entries = new ArrayList<ListEntry>();
        /**
         * Reassigned on every getView call before use, so a value never carries over from another
         * row.
         */
        private String ageSuffix = "";
        private String emptyText = "";

        public AddedAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Copies the given rows into the adapter's list. This lets parseResponse clear its buffer
         * straight after the call.
         */
        public void addEntries(List<ListEntry> l_addEntries){
            entries.addAll(l_addEntries);
            AddedAdapter.this.notifyDataSetChanged();
        }

        @Override
        public ListEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public void clear(){
            entries.clear();
        }

        /**
         * Sets inListTo to 1 on the first row with that profile id, then redraws. The redraw
         * happens even when no row matched, but not when the list is empty.
         */
        public void markMutual(int toLoginId){
            // Если лист не пуст
            if (!(entries.size() <= 0)) {
                // Проходим по всему листку
                for (int i = 0; i < entries.size(); i++) {
                    // Если найдено совпадение id
                    if (entries.get(i).profileId == toLoginId) {
                        // .. ставим метку совпадения (взаимности)
                        entries.get(i).inListTo = 1;
                        break;
                    }
                }
                // Перезаполняем адаптер
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Uses the profile id as the row id.
            return entries.get(position).profileId;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Get the ListEntry object
            final ListEntry entry = getItem(position);

            // Initialize view holder
            ViewHolder holder;

            // Check for an existing list entry view, if null create one
            if (row == null) {
                // Inflate the layout
                row = inflater.inflate(R.layout.item_list_added, parent, false);

                // Using the view holder so as not to always call findViewById();
                // Store the subviews in the view holder
                holder = new ViewHolder();
                holder.avatar = (ImageView) row.findViewById(R.id.image);
                holder.statusIcon = (ImageView) row.findViewById(R.id.image_inlist);
                holder.firstStepLayout = (LinearLayout) row.findViewById(R.id.first_step_item);
                holder.card = (RelativeLayout) row.findViewById(R.id.first_step_card);
                holder.nameView = (TextView) row.findViewById(R.id.list_profile_name);
                holder.cityView = (TextView) row.findViewById(R.id.list_profile_city);
                holder.dateView = (TextView) row.findViewById(R.id.list_added_date);
                holder.buttonsLayout = (LinearLayout) row.findViewById(R.id.lay_added_btns);
                holder.messageButton = (Button) row.findViewById(R.id.added_request_im);
                holder.actionButton = (Button) row.findViewById(R.id.added_request_do);

                row.setTag(holder);
            }
            else {
                holder = (ViewHolder)row.getTag();
            }

            // Скрываем или показываем кнопки действий
            if (entry.profileId == 0) holder.buttonsLayout.setVisibility(View.GONE);
            else holder.buttonsLayout.setVisibility(View.VISIBLE);

            // Setting the status icon
            // (Visible only if user in my list)
            if (entry.inList == 1){
                holder.statusIcon.setImageResource(R.drawable.in_whitelist);
            } else if (entry.inList == 2){
                holder.statusIcon.setImageResource(R.drawable.in_blacklist);
            } else if (entry.inList == 3){
                holder.statusIcon.setImageResource(R.drawable.in_blocklist);
            }
            else if (entry.inList == 4){
                // Профиль которого я еще не приславил в список
                holder.statusIcon.setImageResource(R.drawable.ic_thumbs_new);
            } else {
                // Resource 0 clears any icon left from a recycled row.
                holder.statusIcon.setImageResource(0);
            }

            // Ставим иконку онлайна
            if(entry.online == 1){
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online,0,0,0);
            } else {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

            // Setting date what added me
            holder.dateView.setText(entry.addedText);

            if (entry.age != 0) ageSuffix = ", " + Integer.toString(entry.age);
            else ageSuffix = "";
            holder.cityView.setText(((!entry.city.equals(""))?entry.city:""));

            // Setting the name, with age after a comma
            holder.nameView.setText(entry.username + ageSuffix);


            // Если совпадение с пользователем (ии)
            if (entry.inListTo == 1){
                // Окрашиваем подсказку и ее кнопку
                holder.dateView.setBackgroundColor(activity.getResources().getColor(R.color.list_added_vz_date_bg));
                holder.actionButton.setBackgroundResource(R.drawable.button_danger_selector);
                // Меняем надпись на кнопке
                holder.actionButton.setText("СОВПАДЕНИЕ!");
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listActivity.selectTab(2);
                    }
                });
            } else {
                holder.dateView.setBackgroundColor(activity.getResources().getColor(R.color.list_added_date_bg));
                holder.actionButton.setBackgroundResource(R.drawable.button_info_selector);
                // Устанавливаю надпись на кнопке добавления в явно возможные
                holder.actionButton.setText("ВЗАИМНО?");
                // обработчик кнопки взаимности
                holder.actionButton.setOnClickListener(new MutualClickListener(this, entry, position));
            }

            // Клик на строке списка
            holder.card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (entry.profileId != 0) {
                        Intent intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("profile_id", entry.profileId);
                        intent.putExtra("profile_age", entry.age);
                        intent.putExtra("profile_username", entry.username);
                        startActivity(intent);
                    }
                    else
                        // Открываем диалоговое окно с кликом что я добавил вас с указанием даты
                        showAddedDialog();
                }
            });
            // Клик на кнопке мессенджера
            holder.messageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MessengerActivity.class);
                    intent.putExtra("profile_id", entry.profileId);
                    intent.putExtra("profile_age", entry.age);
                    intent.putExtra("profile_pol", entry.gender);
                    intent.putExtra("profile_username", entry.username);
                    intent.putExtra("profile_photo", entry.photoUrl.replace("toto", "thumb"));
                    intent.putExtra("from_activity", "list_added");
                    startActivity(intent);
                }
            });


            // Glide cancels the pending load of a reused ImageView, so a slow earlier image does
            // not land on this row.
            com.bumptech.glide.Glide
                    .with(activity)
                    .load(entry.photoUrl)
                    .placeholder(R.drawable.profile_thumb_empty)
                    .error(R.drawable.profile_thumb_empty)
                    .transform(new RoundedCornersTransform(6))
                    .into(holder.avatar);

            return row;
        }
    }

    /**
     * Caches a row's subviews in its tag, so getView looks them up only when a row is first
     * inflated.
     */
    static class ViewHolder {
        ImageView avatar;
        ImageView statusIcon;
        LinearLayout firstStepLayout;
        RelativeLayout card;
        TextView nameView;
        TextView cityView;
        TextView dateView;
        LinearLayout buttonsLayout;
        Button messageButton;
        Button actionButton;
    }

}
