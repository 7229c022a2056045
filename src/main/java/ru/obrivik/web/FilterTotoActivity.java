/*
 * Screen that loads the user's saved search filter from my_filter.php and sends edits back. The
 * filter has two goal checkboxes, optional gender checkboxes, an age range bar, a city
 * autocomplete field and a region checkbox. onCreate builds the views and calls sendFilter(0, 0).
 * applyFilters copies a filter JSON object into the fields ageFrom…city, sets the widgets from
 * them and attaches listeners that keep those fields and the changed flag in step with user edits.
 * sendFilter(1, …) posts the fields back as a save task. City suggestions come from a blocking
 * HTTP lookup run inside the adapter's Filter.
 */
package ru.obrivik.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import app.util.AppUtils;
import app.util.StatusBarHelper;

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

import ru.obrivik.web.Utils.RangeSeekBar;
import ru.obrivik.web.view.DelayAutoCompleteTextView;

import api.ApiClient;
import dialog.MessageDialog;

public class FilterTotoActivity extends AppCompatActivity {
    /**
     * Guards applyFilters so widgets are filled and listeners attached once; it is set false at
     * the end of that method, so later calls do nothing.
     */
    boolean firstLoad = true;
    boolean resumed = true; // для проверки onResume, диалог нельзя показывать если onResume ещё не вызывался
    private boolean changed = false; //изменен ли фильтр
    boolean retried = false; // флаг того что был выполнен повтор входа
    SharedPreferences prefs;
    ApiClient apiClient;
    MessageDialog progressDialog;
    Toolbar toolbar;
    ProgressBar progressBar; // большой индикатор загрузки
    private ScrollView contentView; // содержимое фильтра, показывается после загрузки данных
    Button loadButton; // кнопка для загрузки данных, показыватеся при ошибке сети
    private DelayAutoCompleteTextView cityInput;

    //данные
    private int ageFrom = 0;
    /**
     * ageFrom and ageTo use 0 for "no limit". applyFilters then leaves that thumb at the bar's
     * end, and the range listener stores 0 when a thumb sits on 16 or 60.
     */
    private int ageTo = 0;
    /**
     * The region checkbox only ever writes 0 or 1 here; a non-zero value from the server just
     * ticks the box.
     */
    private int regionId = 0;
    /**
     * Goal codes kept as a string of digits '1' and/or '2', each added or removed by its checkbox;
     * order follows the clicks, e.g. ticking '2' then '1' gives "21".
     */
    private String goal = "";
    /**
     * Same digit-string scheme as goal, using '0' and '1'.
     */
    private String gender = "";
    /**
     * Mirrors the city field's text on every keystroke; empty means no city filter.
     */
    private String city = "";

    /**
     * Replaced on each sendFilter call, so parameters never carry over from an earlier request.
     */
    private RequestParams params;

    //Если статус равен 0, соединие не установлено или не удалось выполнить запрос (банально нет интернета)
    //Если статус 401, соединение устновлено, но запрос не удался, возможно токен не прошел проверку

    //мод 1 это сохранение, 0 без сохранения
    public void sendFilter(final int mode, int useOldToken) {
        params = new RequestParams();
        if (mode == 1) {
            params.put("task", "save");
            params.put("filter_vozrastot", ageFrom);
            params.put("filter_vozrastdo", ageTo);
            params.put("filter_region", regionId);
            params.put("filter_cel", goal);
            params.put("filter_pol", gender);
            params.put("filter_city", city);
        }
        apiClient.request(useOldToken, "my_filter.php", params, new TotoFilterResponseHandler(this, mode));
    }

    /**
     * Must run before any sendFilter call, because it creates prefs and apiClient, which
     * sendFilter and onPause use.
     */
    public void initViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);
        progressBar = findViewById(R.id. progressBar);
        contentView = findViewById(R.id.content);
        loadButton = findViewById(R.id.btn_first_load);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the initial load: no parameters, token flag 0.
                sendFilter(0, 0);
            }
        });

        cityInput = findViewById(R.id.autoCompleteCity);
        // Suggestions are requested only after two characters are typed.
        cityInput.setThreshold(2);
        cityInput.setAdapter(new FilterTotoActivity.CityAutoCompleteAdapter(this, R.layout.item_autocompleteinteres));
        cityInput.setLoadingIndicator((ProgressBar)findViewById(R.id.progress_autocomp));

        cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the text also fires the TextWatcher that applyFilters attaches, so a
                // picked city updates city and marks the filter changed.
                String place = (String)parent.getItemAtPosition(position);
                cityInput.setText(place);
            }
        });
    }

    /**
     * Reads each key only when present and not JSON null (isNull is true for both), otherwise the
     * field keeps its current value. Ages come from filter_v_ot and filter_v_do, while sendFilter
     * writes filter_vozrastot and filter_vozrastdo. Only the first call has any effect, because of
     * firstLoad.
     */
    public void applyFilters(JSONObject jsonObject) {
        // Gender choice stays hidden unless the server sends hide_pol as 0; a missing key keeps it
        // hidden.
        boolean hidePol = true;
        if (firstLoad) {
            try {
                if (!jsonObject.isNull("filter_cel")) {
                    goal = jsonObject.getString("filter_cel");
                }

                if (!jsonObject.isNull("filter_pol")) {
                    gender = jsonObject.getString("filter_pol");
                }

                if (!jsonObject.isNull("filter_v_ot")) {
                    ageFrom = jsonObject.getInt("filter_v_ot");
                }

                if (!jsonObject.isNull("filter_v_do")) {
                    ageTo = jsonObject.getInt("filter_v_do");
                }

                if (!jsonObject.isNull("filter_city")) {
                    city = jsonObject.getString("filter_city");
                }

                if (!jsonObject.isNull("filter_region")) {
                    regionId = jsonObject.getInt("filter_region");
                }

                if (!jsonObject.isNull("hide_pol")) {
                    // Any non-zero value hides it, e.g. hide_pol 2 counts as true.
                    hidePol = jsonObject.getInt("hide_pol") != 0;
                }

            } catch (JSONException e) {
                // A parse error stops reading the remaining keys, but the widgets below are still
                // set from whatever fields were filled before it.
                AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
            }
            // проверяем какая из целей в фильтре
            final CheckBox btn_goal_dating = findViewById(R.id.checkbox_filter_cel_obshen);
            final CheckBox btn_goal_sex = findViewById(R.id.checkbox_filter_cel_serotn);
            // Check state comes from digit membership, so "12" ticks both boxes; setChecked runs
            // before the listeners exist, so loading does not set changed.
            if (goal.contains("1")) {
                btn_goal_dating.setChecked(true);
            }
            if (goal.contains("2")) {
                btn_goal_sex.setChecked(true);
            }

            // Each goal listener marks the filter changed and keeps its digit in goal in step with
            // the box: appended on check, removed on uncheck.
            btn_goal_dating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changed = true;
                    if (goal.contains("1") && !isChecked) {
                        // replace drops every occurrence, so a server value such as "11" is
                        // cleared in one uncheck.
                        goal = goal.replace("1", "");
                    } else if (!goal.contains("1") && isChecked) {
                        goal = goal + "1";
                    }
                }
            });
            btn_goal_sex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changed = true;
                    if (goal.contains("2") && !isChecked) {
                        goal = goal.replace("2", "");
                    } else if (!goal.contains("2") && isChecked) {
                        goal = goal + "2";
                    }
                }
            });

            // проверяем какой из полов в фильтре
            if (!hidePol) {
                TextView txt_choice_pol = findViewById(R.id.txt_choice_pol);
                txt_choice_pol.setVisibility(View.VISIBLE);
                LinearLayout layout_choice_pol = findViewById(R.id.layout_choice_pol);
                layout_choice_pol.setVisibility(View.VISIBLE);
                final CheckBox btn_pol_male = findViewById(R.id.checkbox_filter_pol_male);
                final CheckBox btn_pol_female = findViewById(R.id.checkbox_filter_pol_female);
                // '0' ticks male and '1' female, e.g. "01" ticks both.
                if (gender.contains("0")) {
                    btn_pol_male.setChecked(true);
                }
                if (gender.contains("1")) {
                    btn_pol_female.setChecked(true);
                }
                // Same add/remove scheme as the goal boxes, on the digits '0' and '1' in gender.
                btn_pol_male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        changed = true;
                        if (gender.contains("0") && !isChecked) {
                            gender = gender.replace("0", "");
                        } else if (!gender.contains("0") && isChecked) {
                            gender = gender + "0";
                        }
                    }
                });
                btn_pol_female.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        changed = true;
                        if (gender.contains("1") && !isChecked) {
                            gender = gender.replace("1", "");
                        } else if (!gender.contains("1") && isChecked) {
                            gender = gender + "1";
                        }
                    }
                });
            }
            // проверяем диапазон возраста в фильтре
            RangeSeekBar<Integer> seekBar = findViewById(R.id.seek_filter_vozrast);
            // The bar spans 16 to 60; a stored 0 leaves that thumb at its end.
            seekBar.setRangeValues(16, 60);
            if (ageFrom != 0) {
                seekBar.setSelectedMinValue(ageFrom);
            }

            if (ageTo != 0) {
                seekBar.setSelectedMaxValue(ageTo);
            }
            // A thumb resting on the bar's absolute end stores 0: min moved to 25 gives ageFrom
            // 25, min back at 16 gives 0, max at 60 gives ageTo 0.
            seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                    changed = true;
                    // Values arrive as Object, so they are compared with equals against the bar's
                    // ends and parsed through toString.
                    if (!minValue.equals(seekBar.getAbsoluteMinValue()))
                        ageFrom = Integer.parseInt(minValue.toString());
                    else
                        ageFrom = 0;
                    if (!maxValue.equals(seekBar.getAbsoluteMaxValue()))
                        ageTo = Integer.parseInt(maxValue.toString());
                    else
                        ageTo = 0;
                }
            });

            //проверяем фильтр по городу
            if (!city.equals("")) {
                // The text is set before the watcher is added, so the loaded city does not mark
                // the filter changed.
                cityInput.setText(city);
            }
            // Every edit, including clearing the field, copies the whole text into city and sets
            // changed.
            cityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    city = charSequence.toString();
                    changed = true;
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            //проверяем фильтр по региону
            final CheckBox btn_filter_region = findViewById(R.id.checkbox_filter_region);

            // Any non-zero loaded id ticks the box, but the listener writes only 1 or 0, e.g. a
            // loaded 5 becomes 1 after unticking and reticking.
            if (regionId != 0)
                btn_filter_region.setChecked(true);
            btn_filter_region.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changed = true;
                    if (!isChecked) {
                        regionId = 0;
                    } else {
                        regionId = 1;
                    }
                }
            });

            // Set before showing the content, so any further applyFilters call is ignored.
            firstLoad = false;
            // The filter content stays hidden until this first fill.
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when nothing changed. With unsaved edits it asks first, but only while
        // resumed; when changed is set and the activity is not resumed, the press does nothing.
        if (!changed) {
            super.onBackPressed();
        } else if (resumed) {
            new MessageDialog.DialogBuilder(this)
                    .title("Не сохранены изменения")
                    .content("Вы уверены что не хотите сохранить внесенные изменения?")
                    .positiveText("Сохранить")
                    .negativeText("Не сохранять")
                    .cancelable(true)
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive(MessageDialog messageDialog) {
                            // After a stored save, the handler's onSuccess closes the screen.
                            sendFilter(1, 0);
                        }

                        @Override
                        public void onNegative(MessageDialog messageDialog) {
                            messageDialog.dismiss();
                            // changed is cleared before re-entering onBackPressed, so the second
                            // call takes the plain super path instead of reopening this dialog.
                            changed = false;
                            FilterTotoActivity.this.onBackPressed();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_toto);

        // Portrait is forced only below Android O (API 26).
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources()
                .getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Фильтр");

        // здесь мы установим стиль бара и цвет статус-бара
        final StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // initViews must come first, because it creates apiClient, which sendFilter needs.
        initViews();
        sendFilter(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profedit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Save with no edits acts like back, which leaves at once because changed is false.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                if (changed)
                    sendFilter(1, 0);
                else
                    onBackPressed();
                break;
        }

        // The base call runs after either case, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are dropped while paused, and resumed is cleared so onBackPressed shows
        // no dialog until onResume sets it again.
        apiClient.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        toolbar.setBackgroundColor(this.getResources().getColor(R.color.colorToolbar));
    }

    // адаптер для города
    private class CityAutoCompleteAdapter extends ArrayAdapter<String> {
        /**
         * getItem, getCount and getView read this list, not the ArrayAdapter's own storage, so
         * only the filter results decide what the dropdown shows.
         */
        private ArrayList<String> items = new ArrayList<String>();

        public CityAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            // inflater is declared further down in the class; getView relies on it being set here.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            // A new Filter object is built on each getFilter call.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    synchronized (filterResults) {
                        if (constraint != null) {
                            ArrayList<String> mSuggestions = searchCities(constraint.toString());
                            // Assign the data to the FilterResults
                            filterResults.values = mSuggestions;
                            filterResults.count = mSuggestions.size();
                        }
                        return filterResults;
                    }
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Only a non-empty result replaces items; an empty search keeps the previous
                    // list and marks the data invalid.
                    if (filterResults != null && filterResults.count > 0) {
                        // The old list is emptied, then the field points at the filter's new list.
                        items.clear();
                        items = (ArrayList<String>) filterResults.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }

                }
            };
            return filter;
        }


        class CityItemHolder {
            TextView label;
        }

        private LayoutInflater inflater;

        /**
         * Reuses convertView and caches its label in a CityItemHolder tag, so the lookup and the
         * black text color happen only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterTotoActivity.CityAutoCompleteAdapter.CityItemHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_autocompleteinteres, parent, false);
                holder = new FilterTotoActivity.CityAutoCompleteAdapter.CityItemHolder();
                holder.label = convertView.findViewById(R.id.txt_item_autocomplete);
                holder.label.setTextColor(getResources().getColor(R.color.black));
                convertView.setTag(holder);
            } else {
                holder = (FilterTotoActivity.CityAutoCompleteAdapter.CityItemHolder) convertView.getTag();
            }

            holder.label.setText(items.get(position));

            return convertView;
        }
    }


    /**
     * Получение листа со списком названий городов из интернета, соответвующих поиску input
     *
     * @param input пользовательский запрос, по которому осуществляется поиск
     * @return ArrayList<String>
     */
    private ArrayList<String> searchCities(String input) {
        ArrayList<String> cityList = null;
        HttpURLConnection connection = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            String url = ApiClient.siteUrl() + "js/ajax/search_city.php" + "?city_title=" + URLEncoder.encode(input, "utf8");
            URL aURL = new URL(url);
            connection = (HttpURLConnection) aURL.openConnection();
            InputStreamReader in = new InputStreamReader(connection.getInputStream());
            int read;
            // The body is read in chunks of up to 1024 chars until the stream ends.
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
            // The connection is closed on every path, including the early returns from the catch
            // blocks.
            if (connection != null) {
                connection.disconnect();
            }
        }

        try {
            // An empty body yields an empty list instead of a JSON parse error.
            if (jsonResults.toString().equals("")) {
                return new ArrayList<String>();
            }
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = (JSONArray) jsonObj.get("city_list");

            // Extract the Place descriptions from the results
            cityList = new ArrayList<String>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                cityList.add(predsJsonArray.getString(i));
            }
        } catch (JSONException e) {
            AppUtils.log("interes_search", "Cannot process JSON results");
        }

        return cityList;
    }
}
