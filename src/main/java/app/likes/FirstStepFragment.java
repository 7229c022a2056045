/*
 * Shows a paged, swipe-refreshable list of profiles loaded as JSON from "my_first_step.php", where
 * each row can be answered with a positive or negative reply, and a multi-select action mode
 * deletes rows. onViewCreated runs initViews, shows any cached reply at once and then requests
 * page 1. Each successful reply goes to parseItems, which fills the FirstStepAdapter. The flags
 * firstLoad, refreshing, loadingMore, requesting and endReached are shared by the network
 * callbacks, onScroll, onPause/onResume and reload. Between them they decide which spinner is
 * shown, whether new rows replace or extend the list, and when the next page may be asked for.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import listener.ReloadListener;
import dialog.MessageDialog;
import image.RoundedCornersTransform;
import model.ProfileItem;
import app.util.AppUtils;
import app.util.DensityUtils;

import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.ProfileActivity;
import ru.obrivik.web.R;

/**
 * Listens to its own ListView's scrolling to load further pages, and takes reload requests through
 * ReloadListener.
 */
public class FirstStepFragment extends Fragment implements
		AbsListView.OnScrollListener, ReloadListener {
	/**
	 * page is the last list page asked for. onScroll raises it before a request, a failed load
	 * steps it back, and a finished refresh sets it to 1.
	 */
	private int page = 1, sectionNumber;
	Button loadButton;
	TextView emptyView;
	List<ProfileItem> items = new ArrayList<>();
	/**
	 * loadingMore lasts from onScroll until parseItems, endFailedLoad or reload. endReached is set
	 * by server error 3 or 4. visible follows onResume/onPause. firstLoad stays true until the
	 * first parsed reply. choiceMode hides the reply buttons. showNumbers is true while the hint
	 * header is in the list.
	 */
	private boolean loadingMore = false, endReached = false, visible = true,
			firstLoad = true, choiceMode = false, showNumbers = true;
	private FirstStepAdapter adapter = null;
	private LinearLayout contentLayout;
	private View footerView, headerView;
	private ListView listView;
	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;
	private RequestParams requestParams;
	private SharedPreferences prefs;
	/**
	 * Hash from the last parsed reply, sent with page-1 requests so the server can answer hash_ok
	 * instead of resending an unchanged list.
	 */
	private String hash;
	/**
	 * requesting is set by sendRequest and cleared by its success or failure callback, or by
	 * onPause, and it blocks onScroll. retried allows one repeat after a 401. reloadOnResume
	 * remembers a request cut off by onPause.
	 */
	private boolean refreshing = false, retried = false, requesting = false, reloadOnResume = false;
	private ApiClient loader;
	private Activity activity;
	/**
	 * Static, so every instance shares it and each newInstance call replaces it for all of them.
	 */
	static SectionCallback callback;

	/**
	 * The section number travels in the arguments bundle, but the callback is stored in the static
	 * field rather than in the bundle.
	 */
	public static FirstStepFragment newInstance(int sectionNumber,
												SectionCallback cb) {
		FirstStepFragment fragment = new FirstStepFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		callback = cb;
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof Activity)
			activity = (Activity) context;
	}

	@Override
	public void onReload() {
		reload();
	}

	public void reload() {
		// A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
		// and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
		// its footer is hidden here.
		if (loadingMore) {
			loader.cancelRequests();
			footerView.setVisibility(View.GONE);
			page--;
		}
		emptyView.setVisibility(View.GONE);
		refreshLayout.setRefreshing(true);
		refreshing = true;
		firstLoad = true;
		loadingMore = false;
		// endReached had removed the footer, so it is put back for the new list to page again.
		if (endReached) listView.addFooterView(footerView);
		endReached = false;
		choiceMode = false;
		// Without a hash the page-1 request gets the full list rather than a hash_ok answer.
		hash = null;
		// The adapter keeps its old rows until parseItems sees refreshing and clears it.
		items.clear();
		sendRequest(1, 0, null, 0);
	}

	/**
	 * action 0 asks for list page number page. action 1 sends a reply, with extra_data holding the
	 * user id and the type. action 2 deletes the profile ids in extra_data. tries is handed to
	 * ApiClient.request unchanged.
	 */
	public void sendRequest(int page, final int action,
							final String[] extra_data, final int tries) {
		requesting = true;
		requestParams = new RequestParams();
		if (action == 1) {
			requestParams.put("task", "reply");
			requestParams.put("user_id", extra_data[0]);
			requestParams.put("type", extra_data[1]);
		} else if (action == 2) {
			requestParams.put("take", "delete");
			requestParams.put("info_delete", extra_data);
		} else
			requestParams.put("p", page);

		// The hash goes only with the page argument 1, so replies and deletes, which pass 0, never
		// carry it.
		if (page == 1 && hash != null && !hash.equals(""))
			requestParams.put("hash", hash);

		loader.request(tries, "my_first_step.php", requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						requesting = false;
						AppUtils.log("onFailure statusCode: ",
								Integer.toString(statusCode));
						// Status 0 means no HTTP response came back. If neither a refresh nor a
						// next page was running and this is the first load, the button for loading
						// by hand is shown.
						if (statusCode == 0) {
							Toast.makeText(activity,
									"Отсутствует подключение к сети",
									Toast.LENGTH_SHORT).show();
							if (!endFailedLoad() && firstLoad) {
								loader.cancelRequests();
								loadButton.setVisibility(View.VISIBLE);
							}
						} else if (statusCode == 401) {
							AppUtils.log("onFailure: ",
									String.valueOf(errorResponse));
							try {
								int err = 0;
								if (errorResponse != null && !errorResponse.isNull("error"))
									err = errorResponse.getInt("error");

								// Error 2 wipes the stored token and credentials and replaces the
								// screen with the login activity.
								if (err == 2) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.remove("token");
									editor.remove("user_id");
									editor.remove("user_email");
									editor.remove("user_password");
									editor.apply();

									startActivity(new Intent(activity,
											LoginActivity.class));
									activity.finish();
								} else {
									// The first other 401 repeats the request once with tries 1,
									// using the fragment's current page. A second one resets the
									// flag and only shows a toast.
									if (!retried) {
										sendRequest(FirstStepFragment.this.page, action, extra_data, 1);
										retried = true;
									} else {
										retried = false;
										Toast.makeText(
												activity,
												"Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже",
												Toast.LENGTH_LONG).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// Any other status shows the code in a toast and ends whichever
							// refresh or next-page load failed.
							Toast.makeText(activity,
									"Произошла ошибка " + Integer.toString(statusCode),
									Toast.LENGTH_LONG).show();
							endFailedLoad();
						}
					}

					@Override
					public void onFinish() {
						// The centre progress bar belongs only to a first load without a refresh
						// spinner. The footer belongs to next-page loads.
						if (firstLoad && !refreshing)
							progressBar.setVisibility(View.GONE);
						if (loadingMore)
							footerView.setVisibility(View.GONE);
					}

					@Override
					public void onStart() {
						if (firstLoad && !refreshing) {
							progressBar.setVisibility(View.VISIBLE);
							loadButton.setVisibility(View.GONE);
						}
						if (loadingMore)
							footerView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						requesting = false;
						boolean hash_ok = false;
						AppUtils.log("answer json", response.toString());
						// Only status 200 is handled. A successful reply also resets the 401 retry
						// guard.
						if (statusCode == 200) {
							retried = false;
							try {
								// A token in the reply replaces the stored one for later requests.
								if (!response.isNull("token")) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("token",
											response.getString("token"));
									editor.apply();

									prefs = PreferenceManager
											.getDefaultSharedPreferences(activity);
								}

								// Errors 3 and 4 mark the end of the list, and removing the footer
								// stops the spinner row from showing.
								if (response.getInt("error") == 3
										|| response.getInt("error") == 4) {
									endReached = true;
									listView.removeFooterView(footerView);
								}

								// the server reports an unchanged list by the cached hash
								if (!response.isNull("hash_ok")) {
									hash_ok = response.getBoolean("hash_ok");
									// With hash_ok the current rows stay as they are, so a running
									// refresh is simply ended here.
									if (refreshing) {
										refreshing = false;
										firstLoad = false;
										refreshLayout.setRefreshing(false);
									}
								}
								// visible tells the helper whether the fragment is on screen.
								AppUtils.handleResponse(activity, response, visible);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The cache is saved when the fragment's page is 1 after a list load;
							// parseItems has already set page to 1 after a refresh. Replies and
							// deletes clear it, so a later start doesn't show stale answers. A
							// page-2 load neither saves nor clears.
							if (!hash_ok) {
								parseItems(response);
								if (FirstStepFragment.this.page == 1
										&& action == 0) {
									AppUtils.saveCache(activity,
											"fragment_my_first_step",
											response.toString());
								} else {
									if (action > 0)
										AppUtils.clearCache(activity,
												"fragment_my_first_step");

								}
							}
						}
					}
				});
	}

	/**
	 * Ends a failed refresh or next-page load; the page counter is stepped back, so the next
	 * scroll asks for the failed page again. False when neither was running.
	 */
	private boolean endFailedLoad() {
		if (refreshing) {
			refreshing = false;
			refreshLayout.setRefreshing(false);
		} else if (loadingMore) {
			loadingMore = false;
			// For example, a failed load of page 3 leaves page at 2, and the next scroll asks for
			// 3 again.
			page--;
			footerView.setVisibility(View.GONE);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Redrawing brings back the reply buttons that choice mode had hidden.
	 */
	public void clearSelection() {
		if (choiceMode) {
			choiceMode = false;
			listView.clearChoices();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Must run before any sendRequest, since it creates prefs and the ApiClient that every request
	 * uses.
	 */
	public void initViews(View rootView) {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		loader = new ApiClient(activity, prefs);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
		emptyView = rootView.findViewById(R.id.content_empty);
		loadButton = (Button) rootView.findViewById(R.id.btn_first_load);
		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manual retry asks for whatever page is current.
				sendRequest(FirstStepFragment.this.page, 0, null, 0);
			}
		});

		listView = (ListView) rootView.findViewById(R.id.list_firststep);
		listView.setDividerHeight(DensityUtils.dpToPx(activity, 6));
		LayoutInflater inflater = LayoutInflater.from(activity);
		// The footer spinner stays hidden until a next-page load's onStart shows it.
		footerView = inflater.inflate(R.layout.progress_view, null);
		footerView.setVisibility(View.GONE);
		listView.addFooterView(footerView);

		// A stored "helpless" value of 1 means hints were hidden earlier, so no header is added
		// and row positions need no shift.
		if (prefs.getInt("helpless", 0) == 1) {
			showNumbers = false;
		} else {
			headerView = inflater.inflate(R.layout.header_helpless, null);
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog only opens while the fragment is on screen.
					if (visible)
						new MessageDialog.DialogBuilder(activity)
								.title("Подсказки")
								.content(
										"Вы хотели бы скрыть подсказки в приложении? "
												+ "Их можно будет включить в настройках.")
								.negativeText("Оставить")
								.positiveText("Скрыть").cancelable(true)
								.callback(new MessageDialog.DialogCallback() {
									@Override
									public void onNegative(
											MessageDialog dialog) {
										dialog.dismiss();
									}

									@Override
									public void onPositive(
											MessageDialog dialog) {
										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt("helpless", 1);
										editor.apply();
										showNumbers = false;
										listView.removeHeaderView(headerView);
									}
								}).show();
				}
			});
			// The header is not selectable and takes list position 0, which is why toRealPosition
			// adds one.
			listView.addHeaderView(headerView, null, false);
		}
		adapter = new FirstStepAdapter(activity, 0);
		listView.setAdapter(adapter);

		listView.setOnScrollListener(this);
		// In the modal multi-choice mode, checking an item through setItemChecked starts the
		// ChoiceModeCallback action mode.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new ChoiceModeCallback(listView));

		refreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.refresh);
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull is ignored while a refresh is already running, including the one
						// started from cached data.
						if (!refreshing)
							reload();
					}
				});
		refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every item the host placed in the menu while this fragment supplies the options
		// menu.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The reply may carry a "hash" and a "list" array. Each entry's "author" object and its own
	 * fields become one ProfileItem, whose photo URL is the site URL plus profile_photo. If a
	 * JSONException stops the loop partway, the items read before it are still added.
	 */
	public void parseItems(JSONObject jsonObject) {
		loadingMore = false;
		JSONArray jsonArray;
		try {
			if (!jsonObject.isNull("hash"))
				hash = jsonObject.getString("hash");
			if (!jsonObject.isNull("list")) {
				jsonArray = (JSONArray) jsonObject.get("list");
				// items serves only as a parse buffer and is replaced for each list.
				items = new ArrayList<>(jsonArray.length());
				JSONObject jsonObjAuthor;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					jsonObjAuthor = jsonObj.getJSONObject("author");
					ProfileItem item = new ProfileItem();
					item.profileId = jsonObjAuthor.getInt("profile_id");
					item.photoUrl = ApiClient.siteUrl()
							+ jsonObjAuthor.getString("profile_photo");
					item.age = jsonObjAuthor.getInt("profile_age");
					item.username = jsonObjAuthor
							.getString("profile_username");
					item.online = jsonObjAuthor.getInt("profile_online");
					item.anketa = jsonObj.getString("anketa_info");
					item.goal = jsonObj.getString("ish_cel");
					item.inList = jsonObjAuthor.getInt("in_list");
					item.answer = jsonObj.getInt("otvet");
					items.add(item);
				}
			}
		} catch (JSONException e) {
			AppUtils.log("JSON Parser",
					"Error parsing data " + e.toString());
		}
		// A refresh replaces the adapter's rows instead of extending them. notifyDataSetChanged is
		// called here only when nothing will be added, because addAll below notifies otherwise.
		if (refreshing) {
			refreshing = false;
			page = 1;
			adapter.clear();
			if (items.size() == 0)
				adapter.notifyDataSetChanged();
			refreshLayout.setRefreshing(false);
		}

		if (items.size() > 0) {
			adapter.addAll(items);
			adapter.notifyDataSetChanged();
			// The adapter has taken the rows, so the buffer is emptied for the next parse.
			items.clear();
		}

		// The empty-list text is shown only after a first load or a reload, since reload sets
		// firstLoad again.
		if (firstLoad) {
			contentLayout.setVisibility(View.VISIBLE);
			firstLoad = false;
			if (adapter.getCount() == 0) {
				emptyView.setText("Список «Первых шагов» пуст");
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_first_step,
				container, false);
		sectionNumber = getArguments().getInt("section_number", 0);
		setHasOptionsMenu(true);
		return rootView;
	}

	public void startChoiceMode() {
		choiceMode = true;
		adapter.notifyDataSetChanged();
	}

	/**
	 * A request in flight is cancelled and remembered, so onResume can send it again.
	 */
	@Override
	public void onPause() {
		clearSelection();
		loader.cancelRequests();
		reloadOnResume = requesting;
		requesting = false;
		visible = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		visible = true;
		// A list load cut off by onPause is sent again.
		if (reloadOnResume) {
			reloadOnResume = false;
			// A refresh asks for page 1, and other loads ask for the current page. For example,
			// page 3 loading at pause time is asked for again as page 3.
			if (firstLoad || refreshing || loadingMore)
				sendRequest(refreshing ? 1 : page, 0, null, 0);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Views and the ApiClient have to exist before the cache is parsed or a request is sent.
		initViews(view);
		JSONObject json_cache = AppUtils.loadCache(activity,
				"fragment_my_first_step");
		if (json_cache != null) {
			parseItems(json_cache);
			// Setting refreshing makes the network reply replace the cached rows instead of
			// appending them, and keeps the centre progress bar hidden. The cached hash goes
			// along, so an unchanged list ends with hash_ok.
			refreshing = true;
		}
		sendRequest(page, 0, null, 0);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// A next page is asked for when the last visible row is within three of the total. The
		// list must also overflow the screen and not be empty, with no other load running. For
		// example, with 20 rows plus header and footer the total is 22; first 13 and visible 6
		// give 19 >= 19, so page goes from 1 to 2.
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 3
				&& (totalItemCount != visibleItemCount && visibleItemCount != 0)
				&& !loadingMore && !endReached && !firstLoad && !requesting) {
			loadingMore = true;
			sendRequest(++page, 0, null, 0);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public class ChoiceModeCallback implements
			AbsListView.MultiChoiceModeListener {
		private AbsListView listView;

		public ChoiceModeCallback(AbsListView mListView) {
			listView = mListView;
		}

		private void showSelectedCount(ActionMode mode, int count) {

			// A null subtitle clears the count when nothing is checked.
			mode.setSubtitle(count != 0 ? "Выбрано: "
					+ String.valueOf(count) : null);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Every action item deletes the checked rows.
			final int checkedCount = listView.getCheckedItemCount();
			if (checkedCount > 0) {
				ProfileItem[] selected = new ProfileItem[checkedCount];
				SparseBooleanArray checked = listView
						.getCheckedItemPositions();
				int j = 0;
				// The sparse array can hold false entries for rows that were unchecked, so j
				// counts only the true ones. The keys are adapter positions, because toggleChecked
				// is called with getView's position. They are turned back into list positions for
				// getItemAtPosition; with the header shown, adapter row 0 becomes list position 1.
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i)) {
						int position = adapter.toRealPosition(checked.keyAt(i));
						selected[j] = (ProfileItem) listView
								.getItemAtPosition(position);
						++j;
					}
				}
				adapter.deleteItems(selected);
			}
			mode.finish();
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.im_photo_send_delete, menu);
			mode.setTitle("Удаление");
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaving the action mode ends choice mode and restores the reply buttons.
			clearSelection();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
											  long id, boolean checked) {
			showSelectedCount(mode, listView.getCheckedItemCount());
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
	}

	/**
	 * Passes resource 0 because getView inflates its own row layout.
	 */
	public class FirstStepAdapter extends ArrayAdapter<ProfileItem> {
		private LayoutInflater inflater;
		private String suffix = "";

		public FirstStepAdapter(Context context, int resource) {
			super(context, resource);
			inflater = LayoutInflater.from(activity);
		}

		// shifts past the hint header while it is shown
		private int toRealPosition(int position) {
			return showNumbers ? position + 1 : position;
		}

		private void toggleChecked(int position) {
			listView.setItemChecked(position,
					!listView.isItemChecked(position));
		}

		/**
		 * Rows leave the adapter at once, and all their ids are sent together in a single action 2
		 * request.
		 */
		public void deleteItems(ProfileItem[] profiles) {
			String delString[] = new String[profiles.length];
			for (int i = 0; i < profiles.length; i++) {
				adapter.remove(profiles[i]);
				delString[i] = String.valueOf(profiles[i].profileId);
			}
			sendRequest(0, 2, delString, 0);
			notifyDataSetChanged();
		}

		/**
		 * Rows are recycled, so the listeners are set again on every bind and capture this
		 * position and item.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ItemViewHolder holder;
			final ProfileItem item = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_list_first_step, parent, false);
				holder = new ItemViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.image);
				holder.inListIcon = (ImageView) convertView.findViewById(R.id.image_inlist);
				holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.first_step_item);
				holder.card = (RelativeLayout) convertView.findViewById(R.id.first_step_card);
				holder.nameView = (TextView) convertView.findViewById(R.id.list_profile_name);
				holder.anketaView = (TextView) convertView.findViewById(R.id.list_profile_anketa);
				holder.goalView = (TextView) convertView.findViewById(R.id.list_profile_cel);
				holder.positiveButton = (Button) convertView.findViewById(R.id.firststep_request_positive);
				holder.negativeButton = (Button) convertView.findViewById(R.id.firststep_request_negative);
				holder.flipper = (ViewFlipper) convertView.findViewById(R.id.firststep_request);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			// inList values 1 to 3 pick an icon. Any other value clears the one a recycled row may
			// still show.
			if (item.inList == 1)
				holder.inListIcon.setImageResource(R.drawable.in_whitelist);
			else if (item.inList == 2)
				holder.inListIcon.setImageResource(R.drawable.in_blacklist);
			else if (item.inList == 3)
				holder.inListIcon.setImageResource(R.drawable.in_blocklist);
			else
				holder.inListIcon.setImageResource(0);

			if (item.online == 1)
				holder.nameView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.online, 0, 0, 0);
			else
				holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						0, 0);

			holder.anketaView.setText(item.anketa);
			// An empty goal hides the goal line, and a recycled row that had hidden it shows it
			// again.
			if (item.goal.equals("")) {
				holder.goalView.setVisibility(View.GONE);
			} else {
				if (holder.goalView.getVisibility() == View.GONE)
					holder.goalView.setVisibility(View.VISIBLE);
				holder.goalView.setText(item.goal);
			}

			// An age of 0 leaves the name alone; 25 gives "name, 25".
			if (item.age != 0)
				suffix = ", " + Integer.toString(item.age);
			else
				suffix = "";
			holder.nameView.setText(item.username + suffix);
			if (choiceMode)
				holder.flipper.setVisibility(View.GONE);
			else
				holder.flipper.setVisibility(View.VISIBLE);

			holder.card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In choice mode a tap toggles the row. Otherwise it opens the profile with
					// its id, age and name as extras.
					if (choiceMode)
						toggleChecked(position);
					else {
						Intent intent = new Intent(activity, ProfileActivity.class);
						intent.putExtra("profile_id", item.profileId);
						intent.putExtra("profile_age", item.age);
						intent.putExtra("profile_username", item.username);
						startActivity(intent);
					}
				}
			});

			holder.card.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press checks the row and switches every row into choice mode.
					toggleChecked(position);
					startChoiceMode();
					return false;
				}
			});

			// Checked state is read by adapter position, which matches how toggleChecked stores
			// it.
			if (listView.isItemChecked(position))
				holder.itemLayout.setBackgroundColor(activity.getResources().getColor(R.color.profile_card_background_check));
			else
				holder.itemLayout.setBackgroundColor(activity.getResources().getColor(R.color.profile_card_background));

			// An unanswered row shows child 0 with the two buttons. A tap sends type "1" or "2",
			// flips to child 1 or 2 and stores the answer on the item, so a rebind shows the same
			// child. It also lowers the counter in the host, which has to be MainActivity, and in
			// the callback by one.
			if (item.answer == 0) {
				holder.flipper.setDisplayedChild(0);
				holder.positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendRequest(0, 1, new String[]{String.valueOf(item.profileId), "1"}, 0);
						holder.flipper.setDisplayedChild(1);
						item.answer = 1;
						((MainActivity) activity).updateCounter(activity, 3, -1);
						if (callback != null)
							callback.onCounterUpdated(-1);

					}
				});

				holder.negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendRequest(0, 1, new String[]{String.valueOf(item.profileId), "2"}, 0);
						holder.flipper.setDisplayedChild(2);
						item.answer = 2;
						((MainActivity) activity).updateCounter(activity, 3, -1);
						if (callback != null)
							callback.onCounterUpdated(-1);
					}
				});
			} else
				holder.flipper.setDisplayedChild(item.answer);

			// The same empty-profile image is used while loading and on failure, and corners are
			// rounded with a radius of 6.
			Glide.with(activity).load(item.photoUrl)
					.placeholder(R.drawable.profile_thumb_empty)
					.error(R.drawable.profile_thumb_empty)
					.transform(new RoundedCornersTransform(6))
					.into(holder.avatar);
			return convertView;
		}
	}

	/**
	 * Kept in the row's tag so a recycled row can skip the findViewById lookups.
	 */
	static class ItemViewHolder {
		ImageView avatar;
		ImageView inListIcon;
		LinearLayout itemLayout;
		RelativeLayout card;
		TextView nameView;
		TextView anketaView;
		TextView goalView;
		Button positiveButton;
		Button negativeButton;
		ViewFlipper flipper;
	}
}
