/*
 * Loads the user's own questionnaire from the server, shows it as an editable form and posts every
 * answer back when the user saves. onCreate builds the toolbar and views, then sends a load
 * request. On the first load reply, handleResponse copies the answers into member fields, sets the
 * matching inputs, radio buttons and checkboxes, and attaches listeners that write each edit back
 * into those fields and set hasChanges. Saving goes through validateAndFocus, which either points
 * at the first empty required field or calls sendProfileRequest with task 1 to post all fields. A
 * save reply stores the name and gender and finishes with RESULT_OK; an error reply shows its
 * message above the form.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import app.util.AppUtils;
import app.util.GenderHelper;
import app.util.StatusBarHelper;

import app.adapter.AutocompleteAdapter;

import api.ApiClient;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.view.DelayAutoCompleteTextView;

import dialog.MessageDialog;

/**
 * Редактирование своей анкеты
 */

public class ProfEditActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * Hint line under the job input. setLinkedText fills it with two example links, and a tap on
	 * either one writes a job title into workInput instead of opening a page.
	 */
	private TextView workExampleView;

	/**
	 * Gender code chosen in the pol radio group, 0 or 1. It is posted under pol, and after a
	 * successful save it is also stored in preferences as user_pol. The word forms of the labels
	 * do not use it; they use profilePol from the load reply.
	 */
	private int gender;
	/**
	 * Codes of the single-choice questions. Each one is read from the anketa object of the load
	 * reply, changed by its radio group listener and posted under its own key on save. A button
	 * whose id ends in 0 sets the code 0. A loaded value outside a group's range checks no button.
	 * birthdayHidden is 1 while the hide-birthday box is ticked and 0 otherwise, and it is read
	 * from the top level of the reply rather than from anketa.
	 */
	private int height, weight, bodyBuild, hairColor, eyeColor,
			sportsFrequency, diet, smoking, alcohol, salary,
			workAttitude, education, socialAttitude, maritalStatus,
			children, wantChildren, livingArrangement, nationality,
			religiousAttitude, faith, tatarLanguage, adoptChildren,
			traditions,	birthdayHidden;

	/**
	 * Wraps the whole form. It becomes visible only after the first load reply has been applied,
	 * and it is scrolled back to the top when the server rejects a save.
	 */
	private ScrollView contentScroll;
	/**
	 * Assigned in handleResponse on the first load, so it stays null until then. onDateSet checks
	 * for null because of this.
	 */
	private TextView birthdayView;
	/**
	 * Job and city inputs that fetch suggestions from the server. Their text is copied into
	 * profession and city only by the watchers added on the first load.
	 */
	private DelayAutoCompleteTextView cityInput, workInput;

	/**
	 * Free-text answers, plus the multi-choice answers sports, character, roots and observances.
	 * Each multi-choice answer is a string of one-character codes, one per ticked box, kept in the
	 * order the boxes were ticked. The empty starting values keep the contains calls below working
	 * when the load reply fails to parse before reaching a field.
	 */
	private String city = "", birthday = "", name = "", sports = "",
			profession = "", character = "", roots = "", observances = "", aboutText = "";

	/**
	 * Rebuilt on every request, so a load never carries the fields of an earlier save.
	 */
	private RequestParams params;

	/**
	 * Default shared preferences. They are used to build apiClient and to store the name and
	 * gender after a successful save.
	 */
	SharedPreferences prefs;
	ProgressBar progressBar;
	Button loadButton;
	/**
	 * Created in initViews. onCreate has to call initViews before the first request, or this field
	 * is still null at that point.
	 */
	ApiClient apiClient;
	MessageDialog dialog;
	/**
	 * firstLoad lets only the first reply that carries neither saved nor not_saved build the form,
	 * so the inflated groups are added and the listeners attached once. resumed is false between
	 * onPause and onResume, and while it is false the unsaved-changes dialog is not shown.
	 */
	boolean firstLoad = true, resumed=true, loaded=false;
	/**
	 * Set to true by each form listener and cleared only when the user discards changes in the
	 * dialog. It decides whether Back asks before leaving and whether the save action posts
	 * anything at all.
	 */
	private boolean hasChanges = false;

	/**
	 * Picks one of two word forms for a label based on the loaded profilePol. It is used for the
	 * groups that are inflated from their own layouts.
	 */
	private GenderHelper genderTexts = new GenderHelper();

	/**
	 * Sets up the screen and starts the first load. The form stays hidden until handleResponse
	 * fills it and makes contentScroll visible.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profedit);

		// The screen is locked to portrait only below API level 26. On newer versions no
		// orientation is requested here.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The toolbar serves as the action bar, so both the home arrow and the save menu item
		// arrive in onOptionsItemSelected.
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Анкета");
		toolbar.setSubtitle("Обо мне");

		// Tints the status and navigation bars with the app's status bar colour.
		StatusBarHelper statusBar = new StatusBarHelper(this);
		statusBar.setStatusBarTintEnabled(true);
		statusBar.setNavigationBarTintEnabled(true);
		statusBar.setTintColor(getResources().getColor(R.color.colorStatusbar));

		// Has to run before sendProfileRequest, because this is where apiClient is created.
		initViews();

		// Task 0 sends no fields, which asks for the current questionnaire. Page 0 is only passed
		// through to the client.
		sendProfileRequest(0,0);

	}

	/**
	 * Sends a request to my_profedit.php. With task 1 it saves: it posts the action dosave and
	 * every answer taken from the current member fields. Any other task posts empty params, and
	 * that is how the form is loaded. The method checks nothing itself, so the save path has to go
	 * through validateAndFocus first. The reply goes to a SaveHandler built with this activity and
	 * the task value.
	 */
	public void sendProfileRequest(final int task, final int page_number) {
		// A new params object on each call, so a load that follows a failed save sends nothing
		// extra.
		params = new RequestParams();

		if (task == 1) {
			// Only this key marks the request as a save. Without task 1 the request carries no
			// fields at all.
			params.put("task", "dosave");

			/* личные данные */
			params.put("pol", gender);
			// On the save path, name, birthday and city have already passed validateAndFocus when
			// these lines run.
			params.put("imya", name);
			params.put("birzday", birthday);
			// 1 when the hide-birthday box is ticked, otherwise 0.
			params.put("b_hide", birthdayHidden);
			params.put("city", city);

			/* данные о внешности */
			params.put("rost", height);
			// Height and weight go out as 0 when their inputs are empty, because their watchers
			// store 0 for empty text.
			params.put("ves", weight);
			params.put("teloslojenie", bodyBuild);
			params.put("cvet_volos", hairColor);
			params.put("cvet_glaz", eyeColor);

			/* здоровье */
			params.put("sports", sports);
			params.put("sports_chast", sportsFrequency);
			params.put("diets", diet);
			params.put("kurenie", smoking);
			params.put("alco", alcohol);

			/* образование и работа */
			params.put("professia", profession);
			// Single-choice answers are posted as their integer codes. 0 comes from a button
			// ending in 0, or from a loaded 0 that was never changed.
			params.put("zarplata", salary);
			params.put("otnoshenkrab", workAttitude);
			params.put("obrazovanie", education);
			params.put("otnoshenkuch", socialAttitude);

			/* семейное положение */
			params.put("zamujestv", maritalStatus);
			params.put("deti", children);
			params.put("jelandetey", wantChildren);
			params.put("projivanie", livingArrangement);

			/* ислам и обычаи */
			params.put("nacia", nationality);
			params.put("otnoshenkrel", religiousAttitude);
			params.put("vera", faith);
			params.put("tatar_rech", tatarLanguage);
			// character, roots and observances are posted as the raw code strings built by the
			// checkbox listeners. For example, "13q" means three ticked boxes with the codes 1, 3
			// and q.
			params.put("harakter", character);
			params.put("korni", roots);
			params.put("deti_priem", adoptChildren);
			params.put("nactradit", traditions);
			params.put("sobluden", observances);

			/* о себе */
			params.put("obomne_text", aboutText);
		}

		// The page number and the task go to the client and to the reply handler. onPause cancels
		// any request that is still running.
		apiClient.request(page_number, "my_profedit.php", params, new SaveHandler(this, task));
	}

	/**
	 * Checks the three required fields in order: name, then birthday, then city. It stops at the
	 * first problem, shows a red toast at the top of the screen and moves focus to that input.
	 * Only when all three pass does it post the save, and it then returns before the focus step
	 * because no field needs focus. It is called from the save menu item and from the Save button
	 * of the unsaved-changes dialog.
	 */
	public void validateAndFocus() {

		View focusView;

		// name mirrors the name input as last typed, so an erased name arrives here as an empty
		// string.
		if( name.equals("") ){
			Toast toast = Toast.makeText(getApplicationContext(), "Пожалуйста, заполните поле \"Ваше имя\"", Toast.LENGTH_LONG);
			// Toast.getView can return null on newer Android versions. The red background is
			// applied only when a view exists; the message is shown either way.
			View toastView = toast.getView();
			if (toastView != null) {
				toastView.setBackgroundColor(Color.parseColor("#FFFF8D76"));
			}
			// Shown at the top edge of the screen instead of the default bottom position.
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();

			focusView = (EditText) findViewById(R.id.profedit_imya);
		} else if( birthday.equals("") || !birthday.contains(".") ) {
			// A birthday counts as filled only if it contains a dot, which is the separator
			// onDateSet writes. A loaded "0000-00-00" is kept out of the field but stays in
			// birthday, and with no dot it stops the save here until a date is picked.
			Toast toast = Toast.makeText(getApplicationContext(), "Пожалуйста, заполните поле \"Дата рождения\"", Toast.LENGTH_LONG);
			View toastView = toast.getView();
			if (toastView != null) {
				toastView.setBackgroundColor(Color.parseColor("#FFFF8D76"));
			}
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();

			// Focusing the birthday text opens the date picker through the focus listener attached
			// on the first load.
			focusView = (TextView) findViewById(R.id.profedit_birzhday);
		} else if( city.equals("") ){
			Toast toast = Toast.makeText(getApplicationContext(), "Пожалуйста, заполните поле \"Мое местоположение\"", Toast.LENGTH_LONG);
			View toastView = toast.getView();
			if (toastView != null) {
				toastView.setBackgroundColor(Color.parseColor("#FFFF8D76"));
			}
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();

			focusView = (EditText) findViewById(R.id.autoCompleteCity);
		} else {
			// All three required fields are set, so the whole form is posted. The reply decides
			// whether the activity finishes.
			sendProfileRequest(1,0);
			return;
		}

		// Reached only after a failed check. Focus moves to the input of the first missing field.
		focusView.requestFocus();
	}

	/**
	 * Binds the views that exist before any data arrives: the retry button, both autocomplete
	 * inputs and the job example links. Everything that depends on the loaded questionnaire is
	 * wired later, in handleResponse.
	 */
	public void initViews() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		apiClient = new ApiClient(this, prefs);
		progressBar = findViewById(R.id.progressBar);
		contentScroll = findViewById(R.id.content);

		loadButton = findViewById(R.id.btn_first_load);
		// Sends the load request again. firstLoad stays true until a load reply has been applied,
		// so a retry that succeeds builds the form.
		loadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendProfileRequest(0, 0);
			}
		});

		cityInput = findViewById(R.id.autoCompleteCity);
		// Suggestions are requested only after at least two characters have been typed.
		cityInput.setThreshold(2);
		// The adapter receives the site's search address, ending in its query parameter, and a
		// list name. The job input below gets the same item layout with the work search address.
		cityInput.setAdapter(new AutocompleteAdapter(this, R.layout.item_autocompletecity, new String[] {ApiClient.siteUrl() + "js/ajax/search_city.php?city_title=", "city_list"} ));
		// Each input has its own progress bar that is shown while its suggestions load.
		cityInput.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_autocomp));

		workInput = findViewById(R.id.autoCompleteWork);
		workInput.setThreshold(2);
		workInput.setAdapter(new AutocompleteAdapter(this, R.layout.item_autocompletecity, new String[] {ApiClient.siteUrl() + "js/ajax/work_search.php?work_title=", "work_list"} ));
		workInput.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_autocompw));

		workExampleView = findViewById(R.id.txt_work_example);
		// Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpans
		// that setLinkedText installs.
		workExampleView.setMovementMethod(LinkMovementMethod.getInstance());
		// The two href values here have to match the URLs compared in makeLinkClickable, or a tap
		// on the link does nothing.
		setLinkedText(workExampleView, "Например: <a href=\"" + ApiClient.siteUrl() + "dvornik.php\">Дворник</a> или <a href=\"" + ApiClient.siteUrl() + "mend.php\">Менеджер</a>");

	}

	/**
	 * Leaves at once when nothing has been edited. With edits, it shows a dialog, but only while
	 * the activity is resumed; otherwise the press is ignored. Discard clears hasChanges and calls
	 * onBackPressed again, and this time the first branch closes the screen. Save runs
	 * validateAndFocus instead, so the screen closes only after a successful save reply.
	 */
	@Override
	public void onBackPressed(){
		if (!hasChanges) {
			super.onBackPressed();
		} else {

			if(resumed){

				new MessageDialog.DialogBuilder(this)
						.title("Не сохранены изменения")
						.content("Вы уверены что не хотите сохранить внесенные изменения?")
						.positiveText("Сохранить")
						.negativeText("Не сохранять")
						.cancelable(true)
						.callback(new MessageDialog.DialogCallback() {
							@Override
							public void onNegative(MessageDialog dialog) {
								dialog.dismiss();
								// Cleared before the second call, so that call leaves instead of
								// showing the dialog again.
								hasChanges = false;
								onBackPressed();
							}

							@Override
							public void onPositive(MessageDialog dialog) {
								// The same validation as the save action. The activity closes only
								// if the save reply reports success.
								validateAndFocus();
							}
						})
						.show();

			}

		}
	}

	// Меню панели действий
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Сообщаем системе, какое меню отображать в панели действий
		getMenuInflater().inflate(R.menu.profedit, menu);

		return super.onCreateOptionsMenu(menu);
	}

	// Обработка нажатий в панели действий
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Home behaves exactly like the Back key, including the unsaved-changes dialog. Save with
		// nothing edited simply leaves; with edits it validates and then posts.
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.save:

				// Without edits, posting would only resend the loaded values, so the screen just
				// goes back.
				if (hasChanges) {
					validateAndFocus();
				} else {
					onBackPressed();
				}

				break;
		}
		// Both handled ids still return the superclass result instead of true.
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A load cancelled here leaves the form hidden. The retry button sends the load again.
		apiClient.cancelRequests();

		// Keeps the unsaved-changes dialog from opening while the activity is paused.
		resumed=false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Allows the unsaved-changes dialog again.
		resumed=true;
	}

	/**
	 * Called by the spinner date picker. monthOfYear counts from 0, so one is added, and the date
	 * is written as year.month.day without zero padding: year 1995, monthOfYear 2 and day 7 give
	 * "1995.3.7". Setting the text fires the birthday watcher, which copies the value into
	 * birthday and sets hasChanges.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
		// The picker opens only from birthdayView, which exists only after the first load.
		if (birthdayView != null) {
			birthdayView.setText(
					Integer.toString(year) + "." +
					Integer.toString(monthOfYear + 1) + "." +
					Integer.toString(dayOfMonth)
			);
		}
	}

	/**
	 * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags. The
	 * text is still drawn as a link, but a tap fills the job input in the app instead of opening
	 * the URL.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
		// The range and flags are read before anything changes, because removeSpan below would
		// discard them.
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				// здесь обрабатывается нажатие на ссылку
				if(span.getURL().equals(ApiClient.siteUrl() + "dvornik.php")){
					// Before the first load has attached the job watcher, this text does not reach
					// profession. After that, it updates profession and sets hasChanges like
					// typing would.
					workInput.setText("дворник");
				} else if(span.getURL().equals(ApiClient.siteUrl() + "mend.php")){
					workInput.setText("менеджер");
				}
			}
		};
		// The new span is set before the old one is removed, so the range keeps exactly one span.
		strBuilder.setSpan(clickable, start, end, flags);
		// Removing the URLSpan leaves only the ClickableSpan, so a tap no longer opens the link.
		strBuilder.removeSpan(span);
	}

	/**
	 * Applies a server reply. A saved key comes first: the name and gender are stored in
	 * preferences and the activity finishes with RESULT_OK. A not_saved key shows error_message
	 * above the form and keeps the user editing. Any other reply is treated as the loaded
	 * questionnaire, but only on the first load. In that case the fields are read, every widget is
	 * set, the listeners are attached and the form is shown. Later replies of this kind are
	 * ignored.
	 */
	public void handleResponse(JSONObject json) {

		// isNull is true both when the key is missing and when it holds JSON null, so only a
		// present, non-null value counts.
		if (!json.isNull("saved")) {

			SharedPreferences.Editor sharedPrefEditor = prefs.edit();
			// The values come from the member fields that were just posted, not from the reply.
			sharedPrefEditor.putInt("user_pol", gender);
			sharedPrefEditor.putString("user_username", name);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so finishing straight afterwards keeps the new values.
			sharedPrefEditor.apply();

			// Создаем новое намерение
			Intent intent = new Intent();

			// Устанавливаем успешный результат
			setResult(RESULT_OK, intent);

			// Завершаем активность
			finish();
		} else if (!json.isNull("not_saved")) {
			// The error view is made visible before error_message is read. If that key is missing,
			// the exception is printed and the view keeps whatever text it had before.
			try {

				TextView errorView =  findViewById(R.id.txt_profedit_error);
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(json.getString("error_message"));

				// RESULT_OK is set without finishing, so leaving later still hands RESULT_OK to
				// the caller.
				setResult(RESULT_OK, new Intent());
				contentScroll.scrollTo(0, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (firstLoad) {

			// Gender taken from profile_pol rather than from the editable pol. It only selects the
			// word forms of the labels below, and it stays 0 when profile_pol cannot be read.
			int profilePol = 0;

			try {
				profilePol = json.getInt("profile_pol");
				// birzhday_hide sits at the top level of the reply, not inside anketa.
				birthdayHidden = json.getInt("birzhday_hide");

				// Every other answer comes from the nested anketa object. Reading stops at the
				// first missing or mistyped key: fields after it keep their earlier values, and
				// the form is still built from whatever was read.
				JSONObject ank = (JSONObject) json.get("anketa");

				/* личные данные */
				gender = ank.getInt("pol");
				name = ank.getString("imya");
				birthday = ank.getString("birzday");
				city = ank.getString("city");

				/* данные о внешности */
				height = ank.getInt("rost");
				weight = ank.getInt("ves");
				bodyBuild = ank.getInt("teloslojenie");
				hairColor = ank.getInt("cvet_volos");
				eyeColor = ank.getInt("cvet_glaz");

				/* здоровье */
				sports = ank.getString("sports");
				sportsFrequency = ank.getInt("sports_chast");
				diet = ank.getInt("diets");
				smoking = ank.getInt("kurenie");
				alcohol = ank.getInt("alco");

				/* образование и работа */
				profession = ank.getString("professia");
				salary = ank.getInt("zarplata");
				workAttitude = ank.getInt("otnoshenkrab");
				education = ank.getInt("obrazovanie");
				socialAttitude = ank.getInt("otnoshenkuch");

				/* семейное положение */
				maritalStatus = ank.getInt("zamujestv");
				children = ank.getInt("deti");
				wantChildren = ank.getInt("jelandetey");
				livingArrangement = ank.getInt("projivanie");

				/* ислам и обычаи */
				nationality = ank.getInt("nacia");
				religiousAttitude = ank.getInt("otnoshenkrel");
				faith = ank.getInt("vera");
				tatarLanguage = ank.getInt("tatar_rech");
				character = ank.getString("harakter");
				roots = ank.getString("korni");
				adoptChildren = ank.getInt("deti_priem");
				traditions = ank.getInt("nactradit");
				observances = ank.getString("sobluden");

				/* о себе */
				aboutText = ank.getString("obomne_text");

			} catch (JSONException e) {
				// The failure is only logged. Execution continues below and still shows the form.
				AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
			}

			// Начинаем добавлять данные в разметку

			/* Город */
			if (city != null && !city.equals("")) {
				// Each value is filled in before its watcher or listener is attached, so filling
				// the form does not set hasChanges. The same order is kept in every section below.
				cityInput.setText(city);
			}
			cityInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each text change copies the full text, including a suggestion picked from
					// the list.
					city = s.toString();
					hasChanges = true;
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			/* Пол */
			RadioGroup pol = findViewById(R.id.profedit_pol);
			// Only the codes 0 and 1 check a button here. Any other code leaves both buttons as
			// the layout defines them.
			if (gender == 0) {
				RadioButton pol0 = findViewById(R.id.pol0);
				pol0.setChecked(true);
			} else if (gender == 1) {
				RadioButton pol1 = findViewById(R.id.pol1);
				pol1.setChecked(true);
			}
			// A checked id that matches neither button leaves gender unchanged but still sets
			// hasChanges.
			pol.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.pol0) {
						gender = 0;
					} else if (checkedId == R.id.pol1) {
						gender = 1;
					}
				}
			});

			/* Имя */
			EditText imya = findViewById(R.id.profedit_imya);
			if (name != null && !name.equals("")) {
				imya.setText(name);
			}
			imya.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// An emptied input stores an empty string, and validateAndFocus rejects that.
					name = s.toString();
					hasChanges = true;
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			/* Строка с датой рождения */
			birthdayView =  findViewById(R.id.profedit_birzhday);
			// The two all-zero date forms are kept out of the field. birthday still holds the
			// loaded string until a date is picked.
			if (birthday != null && !(birthday.equals("0000-00-00") || birthday.equals("0000.00.00"))) {
				birthdayView.setText(birthday);
			}
			// Fires for dates from onDateSet as well as for any other text change, so birthday
			// stays in step with the field.
			birthdayView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					birthday = s.toString();
					hasChanges = true;
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// Opens the date picker when the field gains focus. The click listener below opens the
			// same picker on a tap.
			birthdayView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// only gaining focus opens the picker, not leaving the field
					if (!hasFocus) return;
					// The text is split on dots: "1995.3.7" gives year 1995, monthOfYear 2 (the
					// picker counts months from 0) and day 7.
					String[] bdate = birthdayView.getText().toString().split("\\.");
					// Fallback values for text that cannot be parsed. Each value is replaced as
					// soon as it parses, so "1995.x.7" keeps year 1995 and falls back to month 0
					// and day 1.
					int year = 1990, monthOfYear = 0, dayOfMonth = 1;
					try {
						year = Integer.parseInt(bdate[0]);
						monthOfYear = Integer.parseInt(bdate[1]) - 1;
						dayOfMonth = Integer.parseInt(bdate[2]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					// The picker starts at the parsed or fallback date. Its range runs from month
					// 0, day 1 of 1940 to month 0, day 1 of the current year minus 16, so with
					// current year Y the latest selectable date is the first day of year Y−16. The
					// chosen date comes back through onDateSet.
					new SpinnerDatePickerDialogBuilder()
							.context(ProfEditActivity.this)
							.callback(ProfEditActivity.this)
							.spinnerTheme(R.style.NumberPickerStyle)
							.dialogTheme(R.style.AlertDialogCustom)
							.showTitle(true)
							.showDaySpinner(true)
							.defaultDate(
									year,
									monthOfYear,
									dayOfMonth
							)
							.maxDate(Calendar.getInstance().get(Calendar.YEAR) - 16, 0, 1)
							.minDate(1940, 0, 1)
							.build()
							.show();

				}
			});
			// Same parsing and picker as the focus listener, opened by a tap.
			birthdayView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String[] bdate = birthdayView.getText().toString().split("\\.");
					int year = 1990, monthOfYear = 0, dayOfMonth = 1;
					try {
						year = Integer.parseInt(bdate[0]);
						monthOfYear = Integer.parseInt(bdate[1]) - 1;
						dayOfMonth = Integer.parseInt(bdate[2]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					new SpinnerDatePickerDialogBuilder()
							.context(ProfEditActivity.this)
							.callback(ProfEditActivity.this)
							.spinnerTheme(R.style.NumberPickerStyle)
							.dialogTheme(R.style.AlertDialogCustom)
							.showTitle(true)
							.showDaySpinner(true)
							.defaultDate(
									year,
									monthOfYear,
									dayOfMonth
							)
							.maxDate(Calendar.getInstance().get(Calendar.YEAR) - 16, 0, 1)
							.minDate(1940, 0, 1)
							.build()
							.show();
				}
			});

			//Checkbox день рождения
			CheckBox birthday_hide =  findViewById(R.id.profedit_birzhday_hide);
			// Any value other than 1 leaves the box as the layout defines it.
			if (birthdayHidden == 1) {
				birthday_hide.setChecked(true);
			}
			// Each toggle writes 1 or 0 and marks the form as changed.
			birthday_hide.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						birthdayHidden = 1;
					} else {
						birthdayHidden = 0;
					}
					hasChanges = true;
				}
			});

			/* Обо мне */
			EditText otebe = findViewById(R.id.profedit_text);
			if (aboutText != null && !aboutText.equals("")) {
				otebe.setText(aboutText);
			}
			otebe.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					aboutText = s.toString();
					hasChanges = true;
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			/* Рост */
			EditText rost = findViewById(R.id.profedit_rost);
			// 0 means no height, so the input is left empty instead of showing 0.
			if (height != 0) {
				rost.setText(String.valueOf(height));
			}
			rost.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// An empty input stores 0, the reverse of how 0 is shown on load; "175"
						// stores 175.
						height = s.toString().equals("") ? 0 : Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
						// Text too long for an int keeps the previous value.
					}
					hasChanges = true;
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			/* Вес */
			EditText ves = findViewById(R.id.profedit_ves);
			// Same rules as height: 0 is shown as an empty input, and the watcher turns an empty
			// input back into 0.
			if (weight != 0) {
				ves.setText(String.valueOf(weight));
			}
			ves.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						weight = s.toString().equals("") ? 0 : Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
						// Text too long for an int keeps the previous value.
					}
					hasChanges = true;
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			/* Телосложение */
			if (bodyBuild == 1) {
				// Codes 1 to 7 check the matching button. 0 or any other value leaves the group as
				// the layout defines it.
				RadioButton teloslojenie1 = findViewById(R.id.teloslojenie1);
				teloslojenie1.setChecked(true);
			} else if (bodyBuild == 2) {
				RadioButton teloslojenie2 = findViewById(R.id.teloslojenie2);
				teloslojenie2.setChecked(true);
			} else if (bodyBuild == 3) {
				RadioButton teloslojenie3 = findViewById(R.id.teloslojenie3);
				teloslojenie3.setChecked(true);
			} else if (bodyBuild == 4) {
				RadioButton teloslojenie4 = findViewById(R.id.teloslojenie4);
				teloslojenie4.setChecked(true);
			} else if (bodyBuild == 5) {
				RadioButton teloslojenie5 = findViewById(R.id.teloslojenie5);
				teloslojenie5.setChecked(true);
			} else if (bodyBuild == 6) {
				RadioButton teloslojenie6 = findViewById(R.id.teloslojenie6);
				teloslojenie6.setChecked(true);
			} else if (bodyBuild == 7) {
				RadioButton teloslojenie7 = findViewById(R.id.teloslojenie7);
				teloslojenie7.setChecked(true);
			}
			RadioGroup teloslojenie = findViewById(R.id.profedit_teloslojenie);
			// Maps each button id to its code from 0 to 7. An id that matches none of the branches
			// leaves bodyBuild unchanged but still sets hasChanges.
			teloslojenie.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.teloslojenie0) {
						bodyBuild = 0;
					} else if (checkedId == R.id.teloslojenie1) {
						bodyBuild = 1;
					} else if (checkedId == R.id.teloslojenie2) {
						bodyBuild = 2;
					} else if (checkedId == R.id.teloslojenie3) {
						bodyBuild = 3;
					} else if (checkedId == R.id.teloslojenie4) {
						bodyBuild = 4;
					} else if (checkedId == R.id.teloslojenie5) {
						bodyBuild = 5;
					} else if (checkedId == R.id.teloslojenie6) {
						bodyBuild = 6;
					} else if (checkedId == R.id.teloslojenie7) {
						bodyBuild = 7;
					}
				}
			});

			/* Цвет волос */
			if (hairColor == 1) {
				RadioButton cvet_volos1 = findViewById(R.id.cvet_volos1);
				cvet_volos1.setChecked(true);
			} else if (hairColor == 2) {
				RadioButton cvet_volos2 = findViewById(R.id.cvet_volos2);
				cvet_volos2.setChecked(true);
			} else if (hairColor == 3) {
				RadioButton cvet_volos3 = findViewById(R.id.cvet_volos3);
				cvet_volos3.setChecked(true);
			} else if (hairColor == 4) {
				RadioButton cvet_volos4 = findViewById(R.id.cvet_volos4);
				cvet_volos4.setChecked(true);
			} else if (hairColor == 5) {
				RadioButton cvet_volos5 = findViewById(R.id.cvet_volos5);
				cvet_volos5.setChecked(true);
			} else if (hairColor == 6) {
				RadioButton cvet_volos6 = findViewById(R.id.cvet_volos6);
				cvet_volos6.setChecked(true);
			} else if (hairColor == 7) {
				RadioButton cvet_volos7 = findViewById(R.id.cvet_volos7);
				cvet_volos7.setChecked(true);
			}
			// Hair colour uses the same scheme as body build, with codes 0 to 7. Eye colour below
			// uses the codes 0 to 5.
			RadioGroup cvetVolos = findViewById(R.id.profedit_cvet_volos);
			cvetVolos.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.cvet_volos0) {
						hairColor = 0;
					} else if (checkedId == R.id.cvet_volos1) {
						hairColor = 1;
					} else if (checkedId == R.id.cvet_volos2) {
						hairColor = 2;
					} else if (checkedId == R.id.cvet_volos3) {
						hairColor = 3;
					} else if (checkedId == R.id.cvet_volos4) {
						hairColor = 4;
					} else if (checkedId == R.id.cvet_volos5) {
						hairColor = 5;
					} else if (checkedId == R.id.cvet_volos6) {
						hairColor = 6;
					} else if (checkedId == R.id.cvet_volos7) {
						hairColor = 7;
					}
				}
			});

			/* Цвет глаз */
			if (eyeColor == 1) {
				RadioButton cvet_glaz1 = findViewById(R.id.cvet_glaz1);
				cvet_glaz1.setChecked(true);
			} else if (eyeColor == 2) {
				RadioButton cvet_glaz2 = findViewById(R.id.cvet_glaz2);
				cvet_glaz2.setChecked(true);
			} else if (eyeColor == 3) {
				RadioButton cvet_glaz3 = findViewById(R.id.cvet_glaz3);
				cvet_glaz3.setChecked(true);
			} else if (eyeColor == 4) {
				RadioButton cvet_glaz4 = findViewById(R.id.cvet_glaz4);
				cvet_glaz4.setChecked(true);
			} else if (eyeColor == 5) {
				RadioButton cvet_glaz5 = findViewById(R.id.cvet_glaz5);
				cvet_glaz5.setChecked(true);
			}
			RadioGroup cvetGlaz = findViewById(R.id.profedit_cvet_glaz);
			cvetGlaz.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.cvet_glaz0) {
						eyeColor = 0;
					} else if (checkedId == R.id.cvet_glaz1) {
						eyeColor = 1;
					} else if (checkedId == R.id.cvet_glaz2) {
						eyeColor = 2;
					} else if (checkedId == R.id.cvet_glaz3) {
						eyeColor = 3;
					} else if (checkedId == R.id.cvet_glaz4) {
						eyeColor = 4;
					} else if (checkedId == R.id.cvet_glaz5) {
						eyeColor = 5;
					}
				}
			});

			/* Спорт */
			CheckBox sports1 =  findViewById(R.id.profedit_sports1);
			CheckBox sports2 =  findViewById(R.id.profedit_sports2);
			CheckBox sports3 =  findViewById(R.id.profedit_sports3);
			CheckBox sports4 =  findViewById(R.id.profedit_sports4);
			CheckBox sports5 =  findViewById(R.id.profedit_sports5);
			CheckBox sports6 =  findViewById(R.id.profedit_sports6);
			CheckBox sports7 =  findViewById(R.id.profedit_sports7);
			CheckBox sports8 =  findViewById(R.id.profedit_sports8);
			CheckBox sports9 =  findViewById(R.id.profedit_sports9);
			CheckBox sportsq =  findViewById(R.id.profedit_sportsq);
			CheckBox sportsw =  findViewById(R.id.profedit_sportsw);
			CheckBox sportse =  findViewById(R.id.profedit_sportse);
			CheckBox sportsr =  findViewById(R.id.profedit_sportsr);
			CheckBox sportst =  findViewById(R.id.profedit_sportst);
			CheckBox sportsy =  findViewById(R.id.profedit_sportsy);
			CheckBox sportsu =  findViewById(R.id.profedit_sportsu);
			// A box is ticked if its one-character code appears anywhere in the loaded string. The
			// codes are the digits 1 to 9 and the letters q, w, e, r, t, y and u, so "2qe" ticks
			// the boxes for 2, q and e.
			if (sports.contains("1")) {
				sports1.setChecked(true);
			}
			if (sports.contains("2")) {
				sports2.setChecked(true);
			}
			if (sports.contains("3")) {
				sports3.setChecked(true);
			}
			if (sports.contains("4")) {
				sports4.setChecked(true);
			}
			if (sports.contains("5")) {
				sports5.setChecked(true);
			}
			if (sports.contains("6")) {
				sports6.setChecked(true);
			}
			if (sports.contains("7")) {
				sports7.setChecked(true);
			}
			if (sports.contains("8")) {
				sports8.setChecked(true);
			}
			if (sports.contains("9")) {
				sports9.setChecked(true);
			}
			if (sports.contains("q")) {
				sportsq.setChecked(true);
			}
			if (sports.contains("w")) {
				sportsw.setChecked(true);
			}
			if (sports.contains("e")) {
				sportse.setChecked(true);
			}
			if (sports.contains("r")) {
				sportsr.setChecked(true);
			}
			if (sports.contains("t")) {
				sportst.setChecked(true);
			}
			if (sports.contains("y")) {
				sportsy.setChecked(true);
			}
			if (sports.contains("u")) {
				sportsu.setChecked(true);
			}

			//Checkboxes спорт
			sports1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					// Appends the code when the box is ticked and the code is absent, removes
					// every copy when the box is unticked and the code is present, and otherwise
					// leaves the string alone. Ticking 1 on "3q" gives "3q1"; unticking 3 then
					// gives "q1". The same rule backs every multi-choice checkbox in this method,
					// each working on its own string.
					if (sports.contains("1")) {
						if (!isChecked) {
							sports = sports.replace("1", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "1";
						}
					}
				}
			});
			sports2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("2")) {
						if (!isChecked) {
							sports = sports.replace("2", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "2";
						}
					}
				}
			});
			sports3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("3")) {
						if (!isChecked) {
							sports = sports.replace("3", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "3";
						}
					}
				}
			});
			sports4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("4")) {
						if (!isChecked) {
							sports = sports.replace("4", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "4";
						}
					}
				}
			});
			sports5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("5")) {
						if (!isChecked) {
							sports = sports.replace("5", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "5";
						}
					}
				}
			});
			sports6.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("6")) {
						if (!isChecked) {
							sports = sports.replace("6", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "6";
						}
					}
				}
			});
			sports7.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("7")) {
						if (!isChecked) {
							sports = sports.replace("7", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "7";
						}
					}
				}
			});
			sports8.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("8")) {
						if (!isChecked) {
							sports = sports.replace("8", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "8";
						}
					}
				}
			});
			sports9.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("9")) {
						if (!isChecked) {
							sports = sports.replace("9", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "9";
						}
					}
				}
			});
			sportsq.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("q")) {
						if (!isChecked) {
							sports = sports.replace("q", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "q";
						}
					}
				}
			});
			sportsw.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("w")) {
						if (!isChecked) {
							sports = sports.replace("w", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "w";
						}
					}
				}
			});
			sportse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("e")) {
						if (!isChecked) {
							sports = sports.replace("e", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "e";
						}
					}
				}
			});
			sportsr.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("r")) {
						if (!isChecked) {
							sports = sports.replace("r", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "r";
						}
					}
				}
			});
			sportst.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("t")) {
						if (!isChecked) {
							sports = sports.replace("t", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "t";
						}
					}
				}
			});
			sportsy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("y")) {
						if (!isChecked) {
							sports = sports.replace("y", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "y";
						}
					}
				}
			});
			sportsu.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (sports.contains("u")) {
						if (!isChecked) {
							sports = sports.replace("u", "");
						}
					} else {
						if (isChecked) {
							sports = sports + "u";
						}
					}
				}
			});

			/*спортивная тренировка*/
			if (sportsFrequency == 1) {
				RadioButton sports_chast1 = findViewById(R.id.sports_chast1);
				sports_chast1.setChecked(true);
			} else if (sportsFrequency == 2) {
				RadioButton sports_chast2 = findViewById(R.id.sports_chast2);
				sports_chast2.setChecked(true);
			} else if (sportsFrequency == 3) {
				RadioButton sports_chast3 = findViewById(R.id.sports_chast3);
				sports_chast3.setChecked(true);
			}
			// Frequency codes 1 to 3 check a button on load. The listener maps the four ids back
			// to the codes 0 to 3.
			RadioGroup sportsChast = findViewById(R.id.profedit_sports_chast);
			sportsChast.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.sports_chast0) {
						sportsFrequency = 0;
					} else if (checkedId == R.id.sports_chast1) {
						sportsFrequency = 1;
					} else if (checkedId == R.id.sports_chast2) {
						sportsFrequency = 2;
					} else if (checkedId == R.id.sports_chast3) {
						sportsFrequency = 3;
					}
				}
			});

			/* диете */
			if (diet == 1) {
				RadioButton diets1 = findViewById(R.id.diets1);
				diets1.setChecked(true);
			} else if (diet == 2) {
				RadioButton diets2 = findViewById(R.id.diets2);
				diets2.setChecked(true);
			} else if (diet == 3) {
				RadioButton diets3 = findViewById(R.id.diets3);
				diets3.setChecked(true);
			} else if (diet == 4) {
				RadioButton diets4 = findViewById(R.id.diets4);
				diets4.setChecked(true);
			}
			// Diet, smoking and alcohol follow the same id-to-code scheme, with highest codes 4, 5
			// and 5.
			RadioGroup diets = findViewById(R.id.profedit_diets);
			diets.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.diets0) {
						diet = 0;
					} else if (checkedId == R.id.diets1) {
						diet = 1;
					} else if (checkedId == R.id.diets2) {
						diet = 2;
					} else if (checkedId == R.id.diets3) {
						diet = 3;
					} else if (checkedId == R.id.diets4) {
						diet = 4;
					}
				}
			});

			/* курение */
			if (smoking == 1) {
				RadioButton kurenie1 = findViewById(R.id.kurenie1);
				kurenie1.setChecked(true);
			} else if (smoking == 2) {
				RadioButton kurenie2 = findViewById(R.id.kurenie2);
				kurenie2.setChecked(true);
			} else if (smoking == 3) {
				RadioButton kurenie3 = findViewById(R.id.kurenie3);
				kurenie3.setChecked(true);
			} else if (smoking == 4) {
				RadioButton kurenie4 = findViewById(R.id.kurenie4);
				kurenie4.setChecked(true);
			} else if (smoking == 5) {
				RadioButton kurenie5 = findViewById(R.id.kurenie5);
				kurenie5.setChecked(true);
			}
			RadioGroup kurenie = findViewById(R.id.profedit_kurenie);
			kurenie.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.kurenie0) {
						smoking = 0;
					} else if (checkedId == R.id.kurenie1) {
						smoking = 1;
					} else if (checkedId == R.id.kurenie2) {
						smoking = 2;
					} else if (checkedId == R.id.kurenie3) {
						smoking = 3;
					} else if (checkedId == R.id.kurenie4) {
						smoking = 4;
					} else if (checkedId == R.id.kurenie5) {
						smoking = 5;
					}
				}
			});

			/* употребление алкоголя */
			if (alcohol == 1) {
				RadioButton alco1 = findViewById(R.id.alco1);
				alco1.setChecked(true);
			} else if (alcohol == 2) {
				RadioButton alco2 = findViewById(R.id.alco2);
				alco2.setChecked(true);
			} else if (alcohol == 3) {
				RadioButton alco3 = findViewById(R.id.alco3);
				alco3.setChecked(true);
			} else if (alcohol == 4) {
				RadioButton alco4 = findViewById(R.id.alco4);
				alco4.setChecked(true);
			} else if (alcohol == 5) {
				RadioButton alco5 = findViewById(R.id.alco5);
				alco5.setChecked(true);
			}
			RadioGroup alco = findViewById(R.id.profedit_alco);
			alco.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.alco0) {
						alcohol = 0;
					} else if (checkedId == R.id.alco1) {
						alcohol = 1;
					} else if (checkedId == R.id.alco2) {
						alcohol = 2;
					} else if (checkedId == R.id.alco3) {
						alcohol = 3;
					} else if (checkedId == R.id.alco4) {
						alcohol = 4;
					} else if (checkedId == R.id.alco5) {
						alcohol = 5;
					}
				}
			});

            /* должность */
			if (profession != null && !profession.equals("")) {
				// Filled in before the watcher is attached, like the other inputs. The example
				// links in the hint also write into this input.
				workInput.setText(profession);
			}
			// From here on, both typing and taps on the example links update profession and set
			// hasChanges.
			workInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					profession = s.toString();
					hasChanges = true;
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

            });

			/* зароботная плата */
			if (salary == 1) {
				RadioButton zarplata1 = findViewById(R.id.zarplata1);
				zarplata1.setChecked(true);
			} else if (salary == 2) {
				RadioButton zarplata2 = findViewById(R.id.zarplata2);
				zarplata2.setChecked(true);
			} else if (salary == 3) {
				RadioButton zarplata3 = findViewById(R.id.zarplata3);
				zarplata3.setChecked(true);
			}
			// Salary uses the codes 0 to 3. Work attitude, education and the otnoshenkuch group
			// below use the same mapping, with highest codes 4, 7 and 4.
			RadioGroup zarplata = findViewById(R.id.profedit_zarplata);
			zarplata.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.zarplata0) {
						salary = 0;
					} else if (checkedId == R.id.zarplata1) {
						salary = 1;
					} else if (checkedId == R.id.zarplata2) {
						salary = 2;
					} else if (checkedId == R.id.zarplata3) {
						salary = 3;
					}
				}
			});

			/* отношение к месту работы */
			if (workAttitude == 1) {
				RadioButton otnoshenkrab1 = findViewById(R.id.otnoshenkrab1);
				otnoshenkrab1.setChecked(true);
			} else if (workAttitude == 2) {
				RadioButton otnoshenkrab2 = findViewById(R.id.otnoshenkrab2);
				otnoshenkrab2.setChecked(true);
			} else if (workAttitude == 3) {
				RadioButton otnoshenkrab3 = findViewById(R.id.otnoshenkrab3);
				otnoshenkrab3.setChecked(true);
			} else if (workAttitude == 4) {
				RadioButton otnoshenkrab4 = findViewById(R.id.otnoshenkrab4);
				otnoshenkrab4.setChecked(true);
			}
			RadioGroup otnoshenkrab = findViewById(R.id.profedit_otnoshenkrab);
			otnoshenkrab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.otnoshenkrab0) {
						workAttitude = 0;
					} else if (checkedId == R.id.otnoshenkrab1) {
						workAttitude = 1;
					} else if (checkedId == R.id.otnoshenkrab2) {
						workAttitude = 2;
					} else if (checkedId == R.id.otnoshenkrab3) {
						workAttitude = 3;
					} else if (checkedId == R.id.otnoshenkrab4) {
						workAttitude = 4;
					}
				}
			});

			/* образование */
			if (education == 1) {
				RadioButton obrazovanie1 = findViewById(R.id.obrazovanie1);
				obrazovanie1.setChecked(true);
			} else if (education == 2) {
				RadioButton obrazovanie2 = findViewById(R.id.obrazovanie2);
				obrazovanie2.setChecked(true);
			} else if (education == 3) {
				RadioButton obrazovanie3 = findViewById(R.id.obrazovanie3);
				obrazovanie3.setChecked(true);
			} else if (education == 4) {
				RadioButton obrazovanie4 = findViewById(R.id.obrazovanie4);
				obrazovanie4.setChecked(true);
			} else if (education == 5) {
				RadioButton obrazovanie5 = findViewById(R.id.obrazovanie5);
				obrazovanie5.setChecked(true);
			} else if (education == 6) {
				RadioButton obrazovanie6 = findViewById(R.id.obrazovanie6);
				obrazovanie6.setChecked(true);
			} else if (education == 7) {
				RadioButton obrazovanie7 = findViewById(R.id.obrazovanie7);
				obrazovanie7.setChecked(true);
			}
			RadioGroup obrazovanie = findViewById(R.id.profedit_obrazovanie);
			obrazovanie.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.obrazovanie0) {
						education = 0;
					} else if (checkedId == R.id.obrazovanie1) {
						education = 1;
					} else if (checkedId == R.id.obrazovanie2) {
						education = 2;
					} else if (checkedId == R.id.obrazovanie3) {
						education = 3;
					} else if (checkedId == R.id.obrazovanie4) {
						education = 4;
					} else if (checkedId == R.id.obrazovanie5) {
						education = 5;
					} else if (checkedId == R.id.obrazovanie6) {
						education = 6;
					} else if (checkedId == R.id.obrazovanie7) {
						education = 7;
					}
				}
			});

			/* otnoshenkuch */
			if (socialAttitude == 1) {
				RadioButton otnoshenkuch1 = findViewById(R.id.otnoshenkuch1);
				otnoshenkuch1.setChecked(true);
			} else if (socialAttitude == 2) {
				RadioButton otnoshenkuch2 = findViewById(R.id.otnoshenkuch2);
				otnoshenkuch2.setChecked(true);
			} else if (socialAttitude == 3) {
				RadioButton otnoshenkuch3 = findViewById(R.id.otnoshenkuch3);
				otnoshenkuch3.setChecked(true);
			} else if (socialAttitude == 4) {
				RadioButton otnoshenkuch4 = findViewById(R.id.otnoshenkuch4);
				otnoshenkuch4.setChecked(true);
			}
			RadioGroup otnoshenkuch = findViewById(R.id.profedit_otnoshenkuch);
			otnoshenkuch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.otnoshenkuch0) {
						socialAttitude = 0;
					} else if (checkedId == R.id.otnoshenkuch1) {
						socialAttitude = 1;
					} else if (checkedId == R.id.otnoshenkuch2) {
						socialAttitude = 2;
					} else if (checkedId == R.id.otnoshenkuch3) {
						socialAttitude = 3;
					} else if (checkedId == R.id.otnoshenkuch4) {
						socialAttitude = 4;
					}
				}
			});

			/* замужем/женат */
			LinearLayout pZamujestv =  findViewById(R.id.layout_profedit_zamujestv);

			// The marital-status group is inflated from its own layout because its labels depend
			// on profilePol. Its buttons are looked up on the inflated group: before addView it is
			// not part of the activity's view tree, so findViewById on the activity would not
			// reach them.
			final RadioGroup zamujestv = (RadioGroup) View.inflate(this, R.layout.profedit_zamujestv, null);

			RadioButton zamujestv1 = zamujestv.findViewById(R.id.zamujestv1);
			// Each label takes whichever of the two given forms matches profilePol.
			zamujestv1.setText(genderTexts.byGender(profilePol, "Не замужем", "Не женат"));

			RadioButton zamujestv2 = zamujestv.findViewById(R.id.zamujestv2);
			zamujestv2.setText(genderTexts.byGender(profilePol, "Замужем", "Женат"));

			RadioButton zamujestv3 = zamujestv.findViewById(R.id.zamujestv3);
			zamujestv3.setText(genderTexts.byGender(profilePol, "Замужем, живем порознь (развода нет)", "Женат, живем порознь (развода нет)"));

			RadioButton zamujestv4 = zamujestv.findViewById(R.id.zamujestv4);
			zamujestv4.setText(genderTexts.byGender(profilePol, "Вдова", "Вдовец"));

			// Checked before the listener is attached, so filling the group does not set
			// hasChanges. 0 leaves the inflated layout's default.
			if (maritalStatus == 1) {
				zamujestv1.setChecked(true);
			} else if (maritalStatus == 2) {
				zamujestv2.setChecked(true);
			} else if (maritalStatus == 3) {
				zamujestv3.setChecked(true);
			} else if (maritalStatus == 4) {
				zamujestv4.setChecked(true);
			}
			zamujestv.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.zamujestv0) {
						maritalStatus = 0;
					} else if (checkedId == R.id.zamujestv1) {
						maritalStatus = 1;
					} else if (checkedId == R.id.zamujestv2) {
						maritalStatus = 2;
					} else if (checkedId == R.id.zamujestv3) {
						maritalStatus = 3;
					} else if (checkedId == R.id.zamujestv4) {
						maritalStatus = 4;
					}
				}
			});

			// Attached once, because this code runs only while firstLoad is true. Running it again
			// would add a second copy of the group.
			pZamujestv.addView(zamujestv);

			/* дети */
			if (children == 1) {
				RadioButton deti1 = findViewById(R.id.deti1);
				deti1.setChecked(true);
			} else if (children == 2) {
				RadioButton deti2 = findViewById(R.id.deti2);
				deti2.setChecked(true);
			} else if (children == 3) {
				RadioButton deti3 = findViewById(R.id.deti3);
				deti3.setChecked(true);
			}
			RadioGroup deti = findViewById(R.id.profedit_deti);
			deti.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.deti0) {
						children = 0;
					} else if (checkedId == R.id.deti1) {
						children = 1;
					} else if (checkedId == R.id.deti2) {
						children = 2;
					} else if (checkedId == R.id.deti3) {
						children = 3;
					}
				}
			});

			/* Желание иметь детей */
			if (wantChildren == 1) {
				RadioButton jelandetey1 = findViewById(R.id.jelandetey1);
				jelandetey1.setChecked(true);
			} else if (wantChildren == 2) {
				RadioButton jelandetey2 = findViewById(R.id.jelandetey2);
				jelandetey2.setChecked(true);
			} else if (wantChildren == 3) {
				RadioButton jelandetey3 = findViewById(R.id.jelandetey3);
				jelandetey3.setChecked(true);
			} else if (wantChildren == 4) {
				RadioButton jelandetey4 = findViewById(R.id.jelandetey4);
				jelandetey4.setChecked(true);
			}
			RadioGroup jelandetey = findViewById(R.id.profedit_jelandetey);
			jelandetey.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.jelandetey0) {
						wantChildren = 0;
					} else if (checkedId == R.id.jelandetey1) {
						wantChildren = 1;
					} else if (checkedId == R.id.jelandetey2) {
						wantChildren = 2;
					} else if (checkedId == R.id.jelandetey3) {
						wantChildren = 3;
					} else if (checkedId == R.id.jelandetey4) {
						wantChildren = 4;
					}
				}
			});

			/* желание иметь приемных детей */
			if (adoptChildren == 1) {
				RadioButton deti_priem1 = findViewById(R.id.deti_priem1);
				deti_priem1.setChecked(true);
			} else if (adoptChildren == 2) {
				RadioButton deti_priem2 = findViewById(R.id.deti_priem2);
				deti_priem2.setChecked(true);
			}
			// Adoption uses only the codes 0 to 2.
			RadioGroup deti_priem = findViewById(R.id.profedit_deti_priem);
			deti_priem.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.deti_priem0) {
						adoptChildren = 0;
					} else if (checkedId == R.id.deti_priem1) {
						adoptChildren = 1;
					} else if (checkedId == R.id.deti_priem2) {
						adoptChildren = 2;
					}
				}
			});

			/* проживание */
			if (livingArrangement == 1) {
				RadioButton projivanie1 = findViewById(R.id.projivanie1);
				projivanie1.setChecked(true);
			} else if (livingArrangement == 2) {
				RadioButton projivanie2 = findViewById(R.id.projivanie2);
				projivanie2.setChecked(true);
			} else if (livingArrangement == 3) {
				RadioButton projivanie3 = findViewById(R.id.projivanie3);
				projivanie3.setChecked(true);
			} else if (livingArrangement == 4) {
				RadioButton projivanie4 = findViewById(R.id.projivanie4);
				projivanie4.setChecked(true);
			}
			RadioGroup projivanie = findViewById(R.id.profedit_projivanie);
			projivanie.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.projivanie0) {
						livingArrangement = 0;
					} else if (checkedId == R.id.projivanie1) {
						livingArrangement = 1;
					} else if (checkedId == R.id.projivanie2) {
						livingArrangement = 2;
					} else if (checkedId == R.id.projivanie3) {
						livingArrangement = 3;
					} else if (checkedId == R.id.projivanie4) {
						livingArrangement = 4;
					}
				}
			});

			/* моя нация */
			LinearLayout pMyaNacia =  findViewById(R.id.layout_profedit_nacia);

			// Nationality follows the same sequence as marital status (inflate, relabel, check,
			// listen, attach), with the codes 0 to 3.
			final RadioGroup nacia = (RadioGroup) View.inflate(this, R.layout.profedit_nacia, null);

			RadioButton nacia1 = nacia.findViewById(R.id.nacia1);
			nacia1.setText(genderTexts.byGender(profilePol, "Татарка", "Татарин"));

			RadioButton nacia2 = nacia.findViewById(R.id.nacia2);
			nacia2.setText(genderTexts.byGender(profilePol, "Башкирка", "Башкир"));

			RadioButton nacia3 = nacia.findViewById(R.id.nacia3);
			nacia3.setText(genderTexts.byGender(profilePol, "Русская", "Русский"));

			if (nationality == 1) {
				nacia1.setChecked(true);
			} else if (nationality == 2) {
				nacia2.setChecked(true);
			} else if (nationality == 3) {
				nacia3.setChecked(true);
			}
			nacia.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.nacia0) {
						nationality = 0;
					} else if (checkedId == R.id.nacia1) {
						nationality = 1;
					} else if (checkedId == R.id.nacia2) {
						nationality = 2;
					} else if (checkedId == R.id.nacia3) {
						nationality = 3;
					}
				}
			});

			pMyaNacia.addView(nacia);

			/* традиции */
			if (traditions == 1) {
				RadioButton nactradit1 = findViewById(R.id.nactradit1);
				nactradit1.setChecked(true);
			} else if (traditions == 2) {
				RadioButton nactradit2 = findViewById(R.id.nactradit2);
				nactradit2.setChecked(true);
			} else if (traditions == 3) {
				RadioButton nactradit3 = findViewById(R.id.nactradit3);
				nactradit3.setChecked(true);
			}
			RadioGroup nactradit = findViewById(R.id.profedit_nactradit);
			nactradit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.nactradit0) {
						traditions = 0;
					} else if (checkedId == R.id.nactradit1) {
						traditions = 1;
					} else if (checkedId == R.id.nactradit2) {
						traditions = 2;
					} else if (checkedId == R.id.nactradit3) {
						traditions = 3;
					}
				}
			});

			/* татарская речь */
			if (tatarLanguage == 1) {
				RadioButton tatar_rech1 = findViewById(R.id.tatar_rech1);
				tatar_rech1.setChecked(true);
			} else if (tatarLanguage == 2) {
				RadioButton tatar_rech2 = findViewById(R.id.tatar_rech2);
				tatar_rech2.setChecked(true);
			} else if (tatarLanguage == 3) {
				RadioButton tatar_rech3 = findViewById(R.id.tatar_rech3);
				tatar_rech3.setChecked(true);
			} else if (tatarLanguage == 4) {
				RadioButton tatar_rech4 = findViewById(R.id.tatar_rech4);
				tatar_rech4.setChecked(true);
			}
			RadioGroup tatar_rech = findViewById(R.id.profedit_tatar_rech);
			tatar_rech.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.tatar_rech0) {
						tatarLanguage = 0;
					} else if (checkedId == R.id.tatar_rech1) {
						tatarLanguage = 1;
					} else if (checkedId == R.id.tatar_rech2) {
						tatarLanguage = 2;
					} else if (checkedId == R.id.tatar_rech3) {
						tatarLanguage = 3;
					} else if (checkedId == R.id.tatar_rech4) {
						tatarLanguage = 4;
					}
				}
			});

			/* корни */
			CheckBox kornis = findViewById(R.id.profedit_kornis);
			// Roots use the same code-string scheme with their own set of codes: s, the digits 1
			// to 9, and q, w, p, a, r, t, y, u, i and o. The same character means a different
			// choice in sports, because each answer keeps its own string.
			CheckBox korni1 = findViewById(R.id.profedit_korni1);
			CheckBox korni2 = findViewById(R.id.profedit_korni2);
			CheckBox korni3 = findViewById(R.id.profedit_korni3);
			CheckBox korni4 = findViewById(R.id.profedit_korni4);
			CheckBox korni5 = findViewById(R.id.profedit_korni5);
			CheckBox korni6 = findViewById(R.id.profedit_korni6);
			CheckBox korni7 = findViewById(R.id.profedit_korni7);
			CheckBox korni8 = findViewById(R.id.profedit_korni8);
			CheckBox korni9 = findViewById(R.id.profedit_korni9);
			CheckBox korniq = findViewById(R.id.profedit_korniq);
			CheckBox korniw = findViewById(R.id.profedit_korniw);
			CheckBox kornip = findViewById(R.id.profedit_kornip);
			CheckBox kornia = findViewById(R.id.profedit_kornia);
			CheckBox kornir = findViewById(R.id.profedit_kornir);
			CheckBox kornit = findViewById(R.id.profedit_kornit);
			CheckBox korniy = findViewById(R.id.profedit_korniy);
			CheckBox korniu = findViewById(R.id.profedit_korniu);
			CheckBox kornii = findViewById(R.id.profedit_kornii);
			CheckBox kornio = findViewById(R.id.profedit_kornio);
			if (roots.contains("s")) {
				kornis.setChecked(true);
			}
			if (roots.contains("1")) {
				korni1.setChecked(true);
			}
			if (roots.contains("2")) {
				korni2.setChecked(true);
			}
			if (roots.contains("3")) {
				korni3.setChecked(true);
			}
			if (roots.contains("4")) {
				korni4.setChecked(true);
			}
			if (roots.contains("5")) {
				korni5.setChecked(true);
			}
			if (roots.contains("6")) {
				korni6.setChecked(true);
			}
			if (roots.contains("7")) {
				korni7.setChecked(true);
			}
			if (roots.contains("8")) {
				korni8.setChecked(true);
			}
			if (roots.contains("9")) {
				korni9.setChecked(true);
			}
			if (roots.contains("q")) {
				korniq.setChecked(true);
			}
			if (roots.contains("w")) {
				korniw.setChecked(true);
			}
			if (roots.contains("p")) {
				kornip.setChecked(true);
			}
			if (roots.contains("a")) {
				kornia.setChecked(true);
			}
			if (roots.contains("r")) {
				kornir.setChecked(true);
			}
			if (roots.contains("t")) {
				kornit.setChecked(true);
			}
			if (roots.contains("y")) {
				korniy.setChecked(true);
			}
			if (roots.contains("u")) {
				korniu.setChecked(true);
			}
			if (roots.contains("i")) {
				kornii.setChecked(true);
			}
			if (roots.contains("o")) {
				kornio.setChecked(true);
			}
			kornis.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					// Same add-or-remove rule as the sports boxes, applied to roots.
					if (roots.contains("s")) {
						if (!isChecked) {
							roots = roots.replace("s", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "s";
						}
					}
				}
			});
			korni1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("1")) {
						if (!isChecked) {
							roots = roots.replace("1", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "1";
						}
					}
				}
			});
			korni2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("2")) {
						if (!isChecked) {
							roots = roots.replace("2", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "2";
						}
					}
				}
			});
			korni3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("3")) {
						if (!isChecked) {
							roots = roots.replace("3", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "3";
						}
					}
				}
			});
			korni4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("4")) {
						if (!isChecked) {
							roots = roots.replace("4", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "4";
						}
					}
				}
			});
			korni5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("5")) {
						if (!isChecked) {
							roots = roots.replace("5", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "5";
						}
					}
				}
			});
			korni6.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("6")) {
						if (!isChecked) {
							roots = roots.replace("6", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "6";
						}
					}
				}
			});
			korni7.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("7")) {
						if (!isChecked) {
							roots = roots.replace("7", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "7";
						}
					}
				}
			});
			korni8.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("8")) {
						if (!isChecked) {
							roots = roots.replace("8", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "8";
						}
					}
				}
			});
			korni9.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("9")) {
						if (!isChecked) {
							roots = roots.replace("9", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "9";
						}
					}
				}
			});
			korniq.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("q")) {
						if (!isChecked) {
							roots = roots.replace("q", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "q";
						}
					}
				}
			});
			korniw.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("w")) {
						if (!isChecked) {
							roots = roots.replace("w", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "w";
						}
					}
				}
			});
			kornip.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("p")) {
						if (!isChecked) {
							roots = roots.replace("p", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "p";
						}
					}
				}
			});
			kornia.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("a")) {
						if (!isChecked) {
							roots = roots.replace("a", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "a";
						}
					}
				}
			});
			kornir.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("r")) {
						if (!isChecked) {
							roots = roots.replace("r", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "r";
						}
					}
				}
			});
			kornit.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("t")) {
						if (!isChecked) {
							roots = roots.replace("t", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "t";
						}
					}
				}
			});
			korniy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("y")) {
						if (!isChecked) {
							roots = roots.replace("y", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "y";
						}
					}
				}
			});
			korniu.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("u")) {
						if (!isChecked) {
							roots = roots.replace("u", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "u";
						}
					}
				}
			});
			kornii.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("i")) {
						if (!isChecked) {
							roots = roots.replace("i", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "i";
						}
					}
				}
			});
			kornio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (roots.contains("o")) {
						if (!isChecked) {
							roots = roots.replace("o", "");
						}
					} else {
						if (isChecked) {
							roots = roots + "o";
						}
					}
				}
			});

			/* моя вера */
			if (faith == 1) {
				RadioButton vera1 = findViewById(R.id.vera1);
				vera1.setChecked(true);
			} else if (faith == 2) {
				RadioButton vera2 = findViewById(R.id.vera2);
				vera2.setChecked(true);
			} else if (faith == 3) {
				RadioButton vera3 = findViewById(R.id.vera3);
				vera3.setChecked(true);
			}
			// Faith uses the codes 0 to 3, mapped like the other single-choice groups.
			RadioGroup vera = findViewById(R.id.profedit_vera);
			vera.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.vera0) {
						faith = 0;
					} else if (checkedId == R.id.vera1) {
						faith = 1;
					} else if (checkedId == R.id.vera2) {
						faith = 2;
					} else if (checkedId == R.id.vera3) {
						faith = 3;
					}
				}
			});

			/* отношение к религии (внутренняя вера) */
			LinearLayout pOtnoshenkrel =  findViewById(R.id.layout_profedit_otnoshenkrel);

			// Each religious-attitude label joins a gendered word with a fixed note in
			// parentheses. The group is inflated and attached the same way as marital status.
			final RadioGroup otnoshenkrel = (RadioGroup) View.inflate(this, R.layout.profedit_otnoshenkrel, null);

			RadioButton otnoshenkrel1 = otnoshenkrel.findViewById(R.id.otnoshenkrel1);
			otnoshenkrel1.setText(genderTexts.byGender(profilePol, "Верующая", "Верующий") + "  (не ем свинину, иногда пощусь)");

			RadioButton otnoshenkrel2 = otnoshenkrel.findViewById(R.id.otnoshenkrel2);
			otnoshenkrel2.setText(genderTexts.byGender(profilePol, "Верующая и соблюдающая", "Верующий и соблюдающий") + "  (совершаю намаз)");

			RadioButton otnoshenkrel3 = otnoshenkrel.findViewById(R.id.otnoshenkrel3);
			otnoshenkrel3.setText(genderTexts.byGender(profilePol, "Неверующая", "Неверующий"));

			if (religiousAttitude == 1) {
				otnoshenkrel1.setChecked(true);
			} else if (religiousAttitude == 2) {
				otnoshenkrel2.setChecked(true);
			} else if (religiousAttitude == 3) {
				otnoshenkrel3.setChecked(true);
			}
			otnoshenkrel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					hasChanges = true;
					if (checkedId == R.id.otnoshenkrel0) {
						religiousAttitude = 0;
					} else if (checkedId == R.id.otnoshenkrel1) {
						religiousAttitude = 1;
					} else if (checkedId == R.id.otnoshenkrel2) {
						religiousAttitude = 2;
					} else if (checkedId == R.id.otnoshenkrel3) {
						religiousAttitude = 3;
					}
				}
			});

			pOtnoshenkrel.addView(otnoshenkrel);

			/* соблюдения */
			LinearLayout pSobluden =  findViewById(R.id.layout_profedit_sobluden);

			// The observance checkboxes live in an inflated layout, so they are found on
			// vSobluden. Only the first and fifth labels depend on profilePol; the other three
			// keep their layout text.
			final View vSobluden = (LinearLayout) View.inflate(this, R.layout.profedit_sobluden, null);

			CheckBox sobluden1 = vSobluden.findViewById(R.id.sobluden1);
			sobluden1.setText(genderTexts.byGender(profilePol, "Произнесла ШАХАДУ", "Произнес ШАХАДУ"));

			CheckBox sobluden2 = vSobluden.findViewById(R.id.sobluden2);
			CheckBox sobluden3 = vSobluden.findViewById(R.id.sobluden3);
			CheckBox sobluden4 = vSobluden.findViewById(R.id.sobluden4);

			CheckBox sobluden5 = vSobluden.findViewById(R.id.sobluden5);
			sobluden5.setText(genderTexts.byGender(profilePol, "Совершила ХАДЖ", "Совершил ХАДЖ"));

			// The codes 1 to 5 in observances tick the matching boxes.
			if (observances.contains("1")) {
				sobluden1.setChecked(true);
			}
			if (observances.contains("2")) {
				sobluden2.setChecked(true);
			}
			if (observances.contains("3")) {
				sobluden3.setChecked(true);
			}
			if (observances.contains("4")) {
				sobluden4.setChecked(true);
			}
			if (observances.contains("5")) {
				sobluden5.setChecked(true);
			}

			sobluden1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (observances.contains("1")) {
						if (!isChecked) {
							observances = observances.replace("1", "");
						}
					} else {
						if (isChecked) {
							observances = observances + "1";
						}
					}
				}
			});
			sobluden2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (observances.contains("2")) {
						if (!isChecked) {
							observances = observances.replace("2", "");
						}
					} else {
						if (isChecked) {
							observances = observances + "2";
						}
					}
				}
			});
			sobluden3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (observances.contains("3")) {
						if (!isChecked) {
							observances = observances.replace("3", "");
						}
					} else {
						if (isChecked) {
							observances = observances + "3";
						}
					}
				}
			});
			sobluden4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (observances.contains("4")) {
						if (!isChecked) {
							observances = observances.replace("4", "");
						}
					} else {
						if (isChecked) {
							observances = observances + "4";
						}
					}
				}
			});
			sobluden5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (observances.contains("5")) {
						if (!isChecked) {
							observances = observances.replace("5", "");
						}
					} else {
						if (isChecked) {
							observances = observances + "5";
						}
					}
				}
			});

			pSobluden.addView(vSobluden);

			/* характер */
			LinearLayout pHarakter =  findViewById(R.id.layout_profedit_harakter);

			// Character traits are thirteen checkboxes in an inflated layout. Each is relabelled
			// by profilePol, and their codes are 1 to 9 plus q, w, e and r.
			final View vHarakter = (LinearLayout) View.inflate(this, R.layout.profedit_harakter, null);

			CheckBox harakter1 = vHarakter.findViewById(R.id.harakter1);
			harakter1.setText(genderTexts.byGender(profilePol, "Общительная", "Общительный"));

			CheckBox harakter2 = vHarakter.findViewById(R.id.harakter2);
			harakter2.setText(genderTexts.byGender(profilePol, "Осторожная", "Осторожный"));

			CheckBox harakter3 = vHarakter.findViewById(R.id.harakter3);
			harakter3.setText(genderTexts.byGender(profilePol, "Добродушная", "Добродушный"));

			CheckBox harakter4 = vHarakter.findViewById(R.id.harakter4);
			harakter4.setText(genderTexts.byGender(profilePol, "Импульсивная", "Импульсивный"));

			CheckBox harakter5 = vHarakter.findViewById(R.id.harakter5);
			harakter5.setText(genderTexts.byGender(profilePol, "Стеснительная", "Стеснительный"));

			CheckBox harakter6 = vHarakter.findViewById(R.id.harakter6);
			harakter6.setText(genderTexts.byGender(profilePol, "Эмоциональная", "Эмоциональный"));

			CheckBox harakter7 = vHarakter.findViewById(R.id.harakter7);
			harakter7.setText(genderTexts.byGender(profilePol, "Сдержанная", "Сдержанный"));

			CheckBox harakter8 = vHarakter.findViewById(R.id.harakter8);
			harakter8.setText(genderTexts.byGender(profilePol, "Спокойная", "Спокойный"));

			CheckBox harakter9 = vHarakter.findViewById(R.id.harakter9);
			harakter9.setText(genderTexts.byGender(profilePol, "Агрессивная", "Агрессивный"));

			CheckBox harakterq = vHarakter.findViewById(R.id.harakterq);
			harakterq.setText(genderTexts.byGender(profilePol, "Настойчивая", "Настойчивый"));

			CheckBox harakterw = vHarakter.findViewById(R.id.harakterw);
			harakterw.setText(genderTexts.byGender(profilePol, "Мужественная", "Мужественный"));

			CheckBox haraktere = vHarakter.findViewById(R.id.haraktere);
			haraktere.setText(genderTexts.byGender(profilePol, "Терпеливая", "Терпеливый"));

			CheckBox harakterr = vHarakter.findViewById(R.id.harakterr);
			harakterr.setText(genderTexts.byGender(profilePol, "Надежная", "Надежный"));

			if (character.contains("1")) {
				harakter1.setChecked(true);
			}
			if (character.contains("2")) {
				harakter2.setChecked(true);
			}
			if (character.contains("3")) {
				harakter3.setChecked(true);
			}
			if (character.contains("4")) {
				harakter4.setChecked(true);
			}
			if (character.contains("5")) {
				harakter5.setChecked(true);
			}
			if (character.contains("6")) {
				harakter6.setChecked(true);
			}
			if (character.contains("7")) {
				harakter7.setChecked(true);
			}
			if (character.contains("8")) {
				harakter8.setChecked(true);
			}
			if (character.contains("9")) {
				harakter9.setChecked(true);
			}
			if (character.contains("q")) {
				harakterq.setChecked(true);
			}
			if (character.contains("w")) {
				harakterw.setChecked(true);
			}
			if (character.contains("e")) {
				haraktere.setChecked(true);
			}
			if (character.contains("r")) {
				harakterr.setChecked(true);
			}

			// Same add-or-remove rule, applied to character.
			harakter1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("1")) {
						if (!isChecked) {
							character = character.replace("1", "");
						}
					} else {
						if (isChecked) {
							character = character + "1";
						}
					}
				}
			});
			harakter2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("2")) {
						if (!isChecked) {
							character = character.replace("2", "");
						}
					} else {
						if (isChecked) {
							character = character + "2";
						}
					}
				}
			});
			harakter3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("3")) {
						if (!isChecked) {
							character = character.replace("3", "");
						}
					} else {
						if (isChecked) {
							character = character + "3";
						}
					}
				}
			});
			harakter4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("4")) {
						if (!isChecked) {
							character = character.replace("4", "");
						}
					} else {
						if (isChecked) {
							character = character + "4";
						}
					}
				}
			});
			harakter5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("5")) {
						if (!isChecked) {
							character = character.replace("5", "");
						}
					} else {
						if (isChecked) {
							character = character + "5";
						}
					}
				}
			});
			harakter6.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("6")) {
						if (!isChecked) {
							character = character.replace("6", "");
						}
					} else {
						if (isChecked) {
							character = character + "6";
						}
					}
				}
			});
			harakter7.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("7")) {
						if (!isChecked) {
							character = character.replace("7", "");
						}
					} else {
						if (isChecked) {
							character = character + "7";
						}
					}
				}
			});
			harakter8.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("8")) {
						if (!isChecked) {
							character = character.replace("8", "");
						}
					} else {
						if (isChecked) {
							character = character + "8";
						}
					}
				}
			});
			harakter9.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("9")) {
						if (!isChecked) {
							character = character.replace("9", "");
						}
					} else {
						if (isChecked) {
							character = character + "9";
						}
					}
				}
			});
			harakterq.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("q")) {
						if (!isChecked) {
							character = character.replace("q", "");
						}
					} else {
						if (isChecked) {
							character = character + "q";
						}
					}
				}
			});
			harakterw.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("w")) {
						if (!isChecked) {
							character = character.replace("w", "");
						}
					} else {
						if (isChecked) {
							character = character + "w";
						}
					}
				}
			});
			haraktere.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("e")) {
						if (!isChecked) {
							character = character.replace("e", "");
						}
					} else {
						if (isChecked) {
							character = character + "e";
						}
					}
				}
			});
			harakterr.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (character.contains("r")) {
						if (!isChecked) {
							character = character.replace("r", "");
						}
					} else {
						if (isChecked) {
							character = character + "r";
						}
					}
				}
			});

			pHarakter.addView(vHarakter);

			// Cleared only after everything above has run, including after a reply that failed to
			// parse. A later load reply therefore cannot rebuild the form or attach the listeners
			// twice.
			firstLoad = false;
			// The form appears only now that every widget holds the loaded values.
			contentScroll.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Turns an HTML string into styled text whose links are handled inside the app. Html.fromHtml
	 * creates a URLSpan for each anchor, and each one is passed to makeLinkClickable, which
	 * replaces it within the builder. The builder is set on the view because spans can only be
	 * swapped on a mutable copy.
	 */
	protected void setLinkedText(TextView txt, String text)
	{
		// Each anchor tag becomes a URLSpan that carries its href.
		CharSequence sequence = Html.fromHtml(text);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// The builder holds the same text as the parsed sequence, so its length covers every span.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for(URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		txt.setText(strBuilder);
	}

}
