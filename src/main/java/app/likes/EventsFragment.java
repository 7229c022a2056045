/*
 * Shows a three-section list of events (city, region, other) in a fragment, loaded page by page
 * from "events.php" through ApiClient. initViews must run first, because it creates the
 * preferences, the client and the views that every later call uses. loadEvents sends the request,
 * and its handler passes each successful reply to appendEvents, which turns the JSON into flat
 * adapter rows. A set of boolean flags (firstLoad, refreshing, loadingMore, endReached,
 * requestInFlight) controls the spinners, scroll paging, swipe refresh and the pause/resume
 * reload. A cached first page is shown straight away and is then replaced by a refresh whose
 * request carries the cached hash.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.EventActivity;
import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.view.GridViewWrapCont;

import app.adapter.ImageGridAdapter;
import api.ApiClient;
import listener.ReloadListener;
import model.ProfileItem;
import model.ProgramItem;
import model.UserItem2;
import dialog.MessageDialog;
import app.util.AppUtils;
import app.util.DensityUtils;

public class EventsFragment extends Fragment implements AbsListView.OnScrollListener, ReloadListener {
	private Activity activity;
	private LinearLayout contentLayout;
	private ProgressBar progressBar;
	private View footerView;
	Button firstLoadButton;
	private ListView eventList;
	private EventAdapter adapter = null;
	/**
	 * page is the last page requested; it starts at 1, onScroll increments it, and it steps back
	 * when a next-page load fails or is cancelled.
	 */
	private int sectionNumber, page = 1;
	private String hash;
	/**
	 * firstLoad stays true until appendEvents has built the section rows; refreshing marks a
	 * page-1 reload whose reply replaces all rows; loadingMore marks a next-page request.
	 */
	private boolean loadingMore = false, endReached = false, visible = true,
			firstLoad = true, resetPending = false, refreshing = false;
	/**
	 * Static, so the value is shared by every instance of this fragment; it is set when a row's
	 * location button opens the search tab.
	 */
	private static boolean searchTabOpened = false;
	private boolean authRetried = false;
	/**
	 * Set when a request starts and cleared on success, failure or pause; onScroll will not start
	 * another page while it is set.
	 */
	private boolean requestInFlight = false;
	/**
	 * Records in onPause whether a request was cut off, so onResume can send it again.
	 */
	private boolean reloadOnResume = false;
	private boolean helplessEnabled = true;
	private View helplessHeader;
	private SharedPreferences preferences;
	private RequestParams requestParams;
	private ApiClient apiClient;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * refresh clears this list; appendEvents builds its rows in a local list of the same name
	 * instead.
	 */
	List<ProfileItem> items = new ArrayList<>();

	public static EventsFragment newInstance(int sectionNumber) {
		EventsFragment fragment = new EventsFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public EventsFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			this.activity = ((Activity) context);
		}
	}

	/**
	 * option only decides caching: 0 on page 1 saves the reply, and above 0 clears the cache.
	 * programIds is only passed on to the single auth retry. method goes straight to
	 * ApiClient.request; normal loads use 0 and the 401 retry uses 1.
	 */
	public void loadEvents(final int page, final int option, final String[] programIds, int method) {
		requestInFlight = true;
		requestParams = new RequestParams();
		requestParams.put("p", page);
		// The hash goes only with page 1 and only when one is known, so later pages are always
		// fetched in full.
		if ((page == 1) && (hash != null) && (!hash.equals(""))) {
			requestParams.put("hash", hash);
		}

		apiClient.request(method, "events.php", requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// The centre progress bar covers only an initial load with nothing on screen; a
				// refresh uses the swipe spinner and a next page uses the list footer.
				if ((firstLoad) && (!refreshing)) {
					progressBar.setVisibility(View.VISIBLE);
					firstLoadButton.setVisibility(View.GONE);
				}
				if (loadingMore) {
					footerView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFinish() {
				progressBar.setVisibility(View.GONE);
				footerView.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				requestInFlight = false;
				// the auth token is masked before the response is logged
				String loggedResponse = response.toString();
				if (!response.isNull("token") && response.optString("token").length() > 0) {
					loggedResponse = loggedResponse.replace(response.optString("token"), "***");
				}
				AppUtils.log("answer json", loggedResponse);
				// Only a 200 reply is processed; any other success code leaves the rows and flags
				// as they are.
				if (statusCode == 200) {
					authRetried = false;
					boolean hashOk = false;
					try {
						// A token in the reply replaces the stored one, and preferences is fetched
						// again after the edit is applied.
						if (!response.isNull("token")) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("token", response.getString("token"));
							editor.apply();
							preferences = PreferenceManager.getDefaultSharedPreferences(activity);
						}

						// Error 3 or 4 ends paging: endReached stops onScroll, and the footer is
						// removed until refresh adds it back.
						if ((response.getInt("error") == 3) || (response.getInt("error") == 4)) {
							endReached = true;
							eventList.removeFooterView(footerView);
						}

						// When hash_ok is true, the refresh spinner stops here, appendEvents is
						// skipped and the rows already on screen stay as they are.
						if (!response.isNull("hash_ok")) {
							hashOk = response.getBoolean("hash_ok");
							if ((hashOk) && (refreshing)) {
								refreshing = false;
								firstLoad = false;
								swipeRefresh.setRefreshing(false);
							}
						}

						AppUtils.handleResponse(activity, response, visible);
					}
					catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}

					if (!hashOk) {
						appendEvents(response);

						// This reads the field, not the parameter. On a refresh, appendEvents has
						// just reset the field to 1, so the refreshed first page is cached even if
						// the user had scrolled to page 5.
						if ((EventsFragment.this.page == 1) && (option == 0)) {
							AppUtils.saveCache(activity, "fragment_events", response.toString());
						}
						else if (option > 0) {
							AppUtils.clearCache(activity, "fragment_events");
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				requestInFlight = false;
				AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
				// Status 0 means no response arrived. When neither a refresh nor a next page was
				// running and the first load never finished, the retry button is shown instead.
				if (statusCode == 0) {
					Toast.makeText(activity, "Отсутствует подключение к сети", Toast.LENGTH_SHORT).show();
					if (!endFailedLoad() && firstLoad) {
						apiClient.cancelRequests();
						firstLoadButton.setVisibility(View.VISIBLE);
					}
				} else if (statusCode == 401) {
					AppUtils.log("onFailure: ", String.valueOf(response));
					try {
						int errorCode = 0;
						if (response != null && !response.isNull("error")) {
							errorCode = response.getInt("error");
						}
						// Error 2 removes the stored token and credentials and replaces this
						// screen with the login activity.
						if (errorCode == 2) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.remove("token");
							editor.remove("user_id");
							editor.remove("user_email");
							editor.remove("user_password");
							editor.apply();
							Intent intent = new Intent(activity, LoginActivity.class);
							startActivity(intent);
							activity.finish();
						} else if (!authRetried) {
							loadEvents(EventsFragment.this.page, option, programIds, 1);
							authRetried = true;
						} else {
							authRetried = false;
							Toast.makeText(activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				} else {
					Toast.makeText(activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
					endFailedLoad();
				}
			}
		});
	}

	/**
	 * Ends a failed refresh or next-page load; the page counter is stepped back, so the next
	 * scroll asks for the failed page again. False when neither was running.
	 */
	private boolean endFailedLoad() {
		// A refresh takes precedence over a next-page load; refresh() already sets loadingMore to
		// false, so both are never true at once.
		if (refreshing) {
			refreshing = false;
			swipeRefresh.setRefreshing(false);
		} else if (loadingMore) {
			loadingMore = false;
			page--;
		} else {
			return false;
		}
		return true;
	}

	public void initViews(View rootView) {
		// Must run before any loadEvents call, since preferences and apiClient are first created
		// here.
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		apiClient = new ApiClient(activity, preferences);

		progressBar = rootView.findViewById(R.id.progressBar);
		contentLayout = rootView.findViewById(R.id.content);
		firstLoadButton = rootView.findViewById(R.id.btn_first_load);
		firstLoadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry button asks again for the current page with default options.
				loadEvents(page, 0, null, 0);
			}
		});
		eventList = rootView.findViewById(R.id.list_events);
		eventList.setDividerHeight(DensityUtils.dpToPx(activity, 6));
		LayoutInflater inflater = LayoutInflater.from(activity);
		footerView = inflater.inflate(R.layout.progress_view, null);
		footerView.setVisibility(View.GONE);
		// The footer stays in the list but hidden; onStart shows it only while loadingMore is set.
		eventList.addFooterView(footerView);

		// A stored value of 1 means the hint header was dismissed earlier, so it is never
		// inflated.
		if (preferences.getInt("helpless", 0) == 1) {
			helplessEnabled = false;
		} else {
			helplessHeader = inflater.inflate(R.layout.header_helpless, null);
			TextView infoText = helplessHeader.findViewById(R.id.header_firststep_info);
			infoText.setText("Актуальные мероприятия c организаторами и программой, на которых вы можете встретить свободных татар, открытых для знакомства и общения вживую.");
			helplessHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is only offered while the fragment is resumed.
					if (visible) {
						new MessageDialog.DialogBuilder(activity)
								.title("Подсказки")
								.content("Вы хотели бы скрыть подсказки в приложении? Их можно будет включить в настройках.")
								.positiveText("Скрыть")
								.negativeText("Оставить")
								.cancelable(true)
								.callback(new MessageDialog.DialogCallback() {
									@Override
									public void onNegative(MessageDialog messageDialog) {
										messageDialog.dismiss();
									}

									@Override
									public void onPositive(MessageDialog messageDialog) {
										// Storing 1 keeps the header away on later launches, and
										// removing it here hides it now.
										SharedPreferences.Editor editor = preferences.edit();
										editor.putInt("helpless", 1);
										editor.apply();
										helplessEnabled = false;
										eventList.removeHeaderView(helplessHeader);
									}
								})
								.show();
					}
				}
			});
			// The header is added as a non-selectable row, so it does not react like a list item
			// selection.
			eventList.addHeaderView(helplessHeader, null, false);
		}

		adapter = new EventAdapter(activity, 0);
		eventList.setAdapter(adapter);
		eventList.setOnScrollListener(this);
		swipeRefresh = rootView.findViewById(R.id.refresh);
		// A pull while a refresh is already running is ignored, so only one page-1 reload runs at
		// a time.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!refreshing) {
					refresh();
				}
			}
		});
		this.swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);
	}

	/**
	 * On first load or refresh it builds the full layout: a divider for section 1, the city events
	 * or one empty row, a divider for section 2, the region events or one empty row, a divider for
	 * section 3, then the other events. Later pages add only "events_other" rows. For example, 2
	 * city events, no region events and 3 others give 9 rows: div, e, e, div, empty, div, e, e, e.
	 */
	public void appendEvents(JSONObject jsonObject) {
		List<ProgramItem> items = new ArrayList<>();
		// Cleared before parsing, so onScroll can ask for the next page once this reply is in.
		this.loadingMore = false;

		try {
			if ((firstLoad) || (refreshing)) {
				// The hash is kept only from full (first or refreshed) replies and is sent with
				// the next page-1 request.
				if (!jsonObject.isNull("hash")) {
					hash = jsonObject.getString("hash");
				}

				ProgramItem programItem = new ProgramItem();
				programItem.section = 1;
				programItem.viewType = 1;
				items.add(programItem);
				JSONObject programObject;

				if (!jsonObject.isNull("events_city")) {
					JSONArray events = (JSONArray) jsonObject.get("events_city");
					for (int i = 0; i < events.length(); i++) {
						programObject = events.getJSONObject(i);
						programItem = new ProgramItem();
						programItem.id = programObject.getInt("program_id");
						programItem.title = programObject.getString("program_title");
						programItem.start = programObject.getString("program_start");
						programItem.shortText = programObject.getString("program_short_text");
						programItem.userMember = programObject.getInt("program_user_member");
						programItem.onTime = programObject.getInt("program_ontime");
						programItem.cityName = programObject.getString("program_city_name");
						programItem.section = 1;
						if (!programObject.isNull("program_users")) {
							List<UserItem2> users = new ArrayList<>();
							JSONArray usersArray = (JSONArray) programObject.get("program_users");
							for (int j = 0; j < usersArray.length(); j++) {
								JSONObject userObject = usersArray.getJSONObject(j).getJSONObject("author");
								UserItem2 userItem = new UserItem2();
								userItem.profileId = userObject.getInt("profile_id");
								// The server returns a relative photo path, which is joined to the
								// site URL here.
								userItem.photoUrl = ApiClient.siteUrl() + userObject.getString("profile_photo");
								userItem.age = userObject.getInt("profile_age");
								userItem.username = userObject.getString("profile_username");
								userItem.online = userObject.getInt("profile_online");
								userItem.inList = userObject.getInt("in_list");
								users.add(userItem);
							}
							programItem.users = users;
						}
						items.add(programItem);
					}
				} else {
					programItem = new ProgramItem();
					programItem.viewType = 2;
					items.add(programItem);
				}

				programItem = new ProgramItem();
				programItem.section = 2;
				programItem.viewType = 1;
				items.add(programItem);

				if (!jsonObject.isNull("events_region")) {
					JSONArray events = (JSONArray) jsonObject.get("events_region");
					for (int i = 0; i < events.length(); i++) {
						programObject = events.getJSONObject(i);
						programItem = new ProgramItem();
						programItem.id = programObject.getInt("program_id");
						programItem.title = programObject.getString("program_title");
						programItem.start = programObject.getString("program_start");
						programItem.shortText = programObject.getString("program_short_text");
						programItem.userMember = programObject.getInt("program_user_member");
						programItem.onTime = programObject.getInt("program_ontime");
						programItem.cityName = programObject.getString("program_city_name");
						programItem.section = 2;
						if (!programObject.isNull("program_users")) {
							List<UserItem2> users = new ArrayList<>();
							JSONArray usersArray = (JSONArray) programObject.get("program_users");
							for (int j = 0; j < usersArray.length(); j++) {
								JSONObject userObject = usersArray.getJSONObject(j).getJSONObject("author");
								UserItem2 userItem = new UserItem2();
								userItem.profileId = userObject.getInt("profile_id");
								userItem.photoUrl = ApiClient.siteUrl() + userObject.getString("profile_photo");
								userItem.age = userObject.getInt("profile_age");
								userItem.username = userObject.getString("profile_username");
								userItem.online = userObject.getInt("profile_online");
								userItem.inList = userObject.getInt("in_list");
								users.add(userItem);
							}
							programItem.users = users;
						}
						items.add(programItem);
					}
				} else {
					programItem = new ProgramItem();
					programItem.viewType = 2;
					items.add(programItem);
				}

				programItem = new ProgramItem();
				programItem.section = 3;
				programItem.viewType = 1;
				items.add(programItem);
			}

			if (!jsonObject.isNull("events_other")) {
				JSONArray events = (JSONArray) jsonObject.get("events_other");
				for (int i = 0; i < events.length(); i++) {
					JSONObject programObject = events.getJSONObject(i);
					ProgramItem programItem = new ProgramItem();
					programItem.id = programObject.getInt("program_id");
					programItem.title = programObject.getString("program_title");
					programItem.start = programObject.getString("program_start");
					programItem.shortText = programObject.getString("program_short_text");
					programItem.userMember = programObject.getInt("program_user_member");
					programItem.onTime = programObject.getInt("program_ontime");
					programItem.cityName = programObject.getString("program_city_name");
					programItem.section = 3;
					if (!programObject.isNull("program_users")) {
						List<UserItem2> users = new ArrayList<>();
						JSONArray usersArray = (JSONArray) programObject.get("program_users");
						for (int j = 0; j < usersArray.length(); j++) {
							JSONObject userObject = usersArray.getJSONObject(j).getJSONObject("author");
							UserItem2 userItem = new UserItem2();
							userItem.profileId = userObject.getInt("profile_id");
							userItem.photoUrl = ApiClient.siteUrl() + userObject.getString("profile_photo");
							userItem.age = userObject.getInt("profile_age");
							userItem.username = userObject.getString("profile_username");
							userItem.online = userObject.getInt("profile_online");
							userItem.inList = userObject.getInt("in_list");
							users.add(userItem);
						}
						programItem.users = users;
					}
					items.add(programItem);
				}
			} else if ((firstLoad) || (refreshing)) {
				ProgramItem programItem = new ProgramItem();
				programItem.viewType = 2;
				items.add(programItem);
			}

		} catch (JSONException e) {
			AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
		}

		// The old rows are dropped only once the refresh reply is parsed, so the list is not empty
		// while the request is pending.
		if (refreshing) {
			refreshing = false;
			page = 1;
			adapter.clear();
			if (items.size() == 0) {
				adapter.notifyDataSetChanged();
			}
			swipeRefresh.setRefreshing(false);
		}

		if (items.size() > 0) {
			adapter.addAll(items);
			adapter.notifyDataSetChanged();
			items.clear();
		}

		if (firstLoad) {
			contentLayout.setVisibility(View.VISIBLE);
			firstLoad = false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the menu hides the activity's menu items while this fragment is shown.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_events, container, false);
		sectionNumber = getArguments().getInt("section_number", 0);
		// Needed for onCreateOptionsMenu to be called for this fragment at all.
		this.setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onPause() {
		// Pending requests are cancelled while the fragment is not visible; reloadOnResume
		// remembers whether one was cut off.
		apiClient.cancelRequests();
		reloadOnResume = requestInFlight;
		requestInFlight = false;
		visible = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		visible = true;
		if (reloadOnResume) {
			reloadOnResume = false;
			// A reload is sent only if a load phase is still open. A refresh reloads page 1, and
			// the other phases reload the current page.
			if ((firstLoad) || (refreshing) || (loadingMore)) {
				loadEvents(refreshing ? 1 : page, 0, null, 0);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initViews(view);
		JSONObject cachedResponse = AppUtils.loadCache(activity, "fragment_events");
		// The cached reply is shown straight away; appendEvents clears firstLoad, and setting
		// refreshing afterwards makes the network reply replace these rows, without the centre
		// progress bar.
		if (cachedResponse != null) {
			appendEvents(cachedResponse);
			refreshing = true;
		}
		// With a cached hash, a reply marked hash_ok leaves the cached rows on screen.
		loadEvents(page, 0, null, 0);
	}

	@Override
	public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row is within three of the end. For example, with 20 rows
		// (header and footer included), 12 first and 6 visible, 18 >= 17 loads the next page. A
		// list that fits on one screen never pages.
		if (((firstVisibleItem + visibleItemCount) >= (totalItemCount - 3)) && (totalItemCount != visibleItemCount)
				&& (visibleItemCount != 0) && (!loadingMore) && (!endReached) && (!firstLoad) && (!requestInFlight)) {
			loadingMore = true;
			page++;
			loadEvents(page, 0, null, 0);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView list, int scrollState) {
	}

	@Override
	public void onReload() {
		refresh();
	}

	/**
	 * firstLoad is set so that appendEvents rebuilds the section rows. The hash is cleared so this
	 * request carries none. The footer is re-added only if the end of the list had removed it.
	 */
	public void refresh() {
		// A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
		// and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
		// its footer is hidden here.
		if (loadingMore) {
			apiClient.cancelRequests();
			footerView.setVisibility(View.GONE);
			page--;
		}
		swipeRefresh.setRefreshing(true);
		refreshing = true;
		firstLoad = true;
		loadingMore = false;
		if (endReached) eventList.addFooterView(footerView);
		endReached = false;
		resetPending = false;
		hash = null;
		items.clear();
		loadEvents(1, 0, null, 0);
	}

	/**
	 * Rows come in three kinds: viewType 1 is a section divider, 2 an empty-section placeholder,
	 * and any other value an event card. Event rows never set viewType, so they keep ProgramItem's
	 * default.
	 */
	private class EventAdapter extends ArrayAdapter<ProgramItem> {
		private LayoutInflater inflater;

		@Override
		public int getViewTypeCount() {
			// getItemViewType returns viewType unchanged, so every row's viewType must be between
			// 0 and 2.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			ProgramItem item = getItem(position);
			return item.viewType;
		}

		public EventAdapter(Context context, int arg) {
			super(context, arg);
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			final ProgramItem item = getItem(position);

			// A recycled view always has the layout of this row's type, since the list only reuses
			// views by type; the holder therefore holds just the views that layout has.
			if (convertView == null) {
				int layout;
				if (item.viewType == 1) {
					layout = R.layout.item_list_event_div;
				} else if (item.viewType == 2) {
					layout = R.layout.item_list_event_empty;
				} else {
					layout = R.layout.item_list_event;
				}
				convertView = inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				if (item.viewType != 0) {
					holder.dividerText = convertView.findViewById(R.id.listview_event_divider);
				} else {
					holder.usersGrid = convertView.findViewById(R.id.gridView_eventusers);
					holder.additionalInfo = convertView.findViewById(R.id.layout_event_addinfo);
					holder.ontimeLayout = convertView.findViewById(R.id.layout_event_ontime);
					holder.locationButton = convertView.findViewById(R.id.event_btn_location);
					holder.titleText = convertView.findViewById(R.id.txt_event_title);
					holder.dateText = convertView.findViewById(R.id.txt_event_titledate);
					holder.shortText = convertView.findViewById(R.id.txt_event_short);
					holder.cityText = convertView.findViewById(R.id.txt_event_city);
					holder.eventButton = convertView.findViewById(R.id.btn_event);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Divider titles follow section: 1 is the city heading, 2 the region heading, and
			// anything else the "other" heading. Empty rows show their layout's own text and need
			// no binding.
			if (item.viewType == 1) {
				String title = "Другие мероприятия";
				if (item.section == 1) {
					title = "В городе";
				} else if (item.section == 2) {
					title = "Из региона";
				}
				holder.dividerText.setText(title);
			} else if (item.viewType != 2) {
				// The city is shown only for region and other events, since section 1 rows are all
				// in the user's city.
				if (item.section > 1) {
					holder.cityText.setText(item.cityName);
					holder.cityText.setVisibility(View.VISIBLE);
				} else {
					holder.cityText.setVisibility(View.GONE);
				}
				if ((item.users != null) && (item.users.size() > 0)) {
					// A new grid adapter is made on each bind, so a recycled card never keeps the
					// previous event's users.
					ImageGridAdapter imageAdapter = new ImageGridAdapter(getActivity(), 0);
					imageAdapter.addItems(item.users);
					holder.usersGrid.setColumnWidth(AppUtils.getColumnWidth(activity));
					holder.usersGrid.setAdapter(imageAdapter);
					holder.usersGrid.setVisibility(View.VISIBLE);
				} else {
					holder.usersGrid.setVisibility(View.GONE);
				}

				// onTime 1 shows the location button, which replaces the main container with the
				// search tabs filtered to this event. Otherwise, the extra-info block shows only
				// when userMember is 1.
				if (item.onTime == 1) {
					holder.ontimeLayout.setVisibility(View.VISIBLE);
					holder.additionalInfo.setVisibility(View.GONE);
					holder.locationButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String parameters = "single=1&opt=1&programs[]=" + item.id;
							searchTabOpened = true;
							Toolbar toolbar = activity.findViewById(R.id.toolbar);
							toolbar.setTitle("Кто рядом");
							androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, SearchTabsFragment.newInstanceWithData(1, parameters), "TabsFragment_search");
							transaction.commit();
						}
					});
				} else if (item.userMember != 1) {
					holder.additionalInfo.setVisibility(View.GONE);
					holder.ontimeLayout.setVisibility(View.GONE);
				} else {
					holder.additionalInfo.setVisibility(View.VISIBLE);
					holder.ontimeLayout.setVisibility(View.GONE);
					holder.additionalInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, EventActivity.class);
							intent.putExtra("program_id", item.id);
							// Both the info block and the main button open the event with request
							// code 62.
							startActivityForResult(intent, 62);
						}
					});
				}

				holder.titleText.setText(item.title);
				holder.dateText.setText(item.start);
				holder.shortText.setText(Html.fromHtml(item.shortText));
				holder.eventButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, EventActivity.class);
						intent.putExtra("program_id", item.id);
						startActivityForResult(intent, 62);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Holds the views of both layouts: divider and empty rows fill only dividerText, and event
	 * cards fill the rest.
	 */
	static class ViewHolder {
		TextView dividerText;
		GridViewWrapCont usersGrid;
		LinearLayout additionalInfo, ontimeLayout;
		Button locationButton;
		TextView titleText, dateText, shortText, cityText;
		Button eventButton;
	}
}
