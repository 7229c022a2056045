/*
 * Shows a paged grid of profiles fetched from "my_list.php", with a cached first page,
 * swipe-to-refresh and a request for the next page when scrolling nears the end. initViews creates
 * the ApiClient, the adapter and the views, so it has to run before any request. Each call to
 * requestProfiles builds fresh parameters and hands a ProfileListResponseHandler to the client.
 * That handler updates the shared flags (firstLoad, refreshing, loadingMore, endReached,
 * requestInProgress) and the page counter, then passes parsed data to handleResponse, which fills
 * the adapter. Success can also write a token to preferences, and errors can clear credentials and
 * open the login screen.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ProfileAdapter;
import model.UserItem2;
import api.ApiClient;
import listener.PermissionCallback;
import dialog.MessageDialog;
import app.util.AppUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.LoginActivity;
import ru.obrivik.web.R;

public class ProfileListFragment extends Fragment implements
		AbsListView.OnScrollListener, PermissionCallback {
	/**
	 * Cache key used by saveCache and clearCache; onViewCreated reads the cache with the same
	 * literal, so the two must stay equal.
	 */
	private static final String SCREEN_NAME = "fragment_my_list_white";

	SharedPreferences prefs;
	ApiClient apiClient;
	Activity activity;
	View rootView, helplessHeader, progressView;
	/**
	 * One-based page counter: onScroll raises it before asking for the next page, and a failed or
	 * cancelled next-page request lowers it again, so the following scroll asks for the same page.
	 */
	int page = 1;
	List<UserItem2> profiles = new ArrayList<>();
	/**
	 * Taken from any response carrying "hash" and sent back only with page 1 requests; refresh
	 * clears it, so a refresh request goes out without one.
	 */
	private String hash;
	boolean loadingMore = false,
			endReached = false,
			visibleToUser = true,
			firstLoad = true;
	Button firstLoadButton;
	private ProfileAdapter adapter = null;
	TextView emptyText;
	private GridViewWithHeaderAndFooter gridView;
	SwipeRefreshLayout refreshLayout;
	/**
	 * refreshing makes handleResponse clear the adapter before adding; retryAfterAuth limits a
	 * non-logout 401 to one resend; requestInProgress holds back paging while any request is
	 * outstanding.
	 */
	boolean refreshing = false,
			retryAfterAuth = false,
			requestInProgress = false;
	private LinearLayout contentLayout;
	ProgressBar progressBar;
	MessageDialog errorDialog;
	public String searchText = "";
	private int sectionNumber;
	private RequestParams requestParams;

	public static ProfileListFragment newInstance(int sectionNumber) {
		ProfileListFragment fragment = new ProfileListFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// activity stays null when the host context is not an Activity, and the dialogs, toasts,
		// cache calls and ApiClient all use it.
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		}
	}

	/**
	 * Parses the "list" array into UserItem2 objects, each read from its entry's "author" object,
	 * with photo paths prefixed by ApiClient.siteUrl(). If a JSONException stops the loop, the
	 * entries parsed before it are still added below. Each added batch is cleared from profiles
	 * afterwards, so profiles only carries data between parsing and adding.
	 */
	public void handleResponse(JSONObject result) {
		loadingMore = false;
		try {
			if (!result.isNull("hash")) {
				hash = result.getString("hash");
			}
			if (!result.isNull("list")) {
				JSONArray profileArray = (JSONArray) result.get("list");
				this.profiles = new ArrayList<>(profileArray.length());
				for (int i = 0; i < profileArray.length(); i++) {
					JSONObject  profileData = profileArray.getJSONObject(i);
					JSONObject author = profileData.getJSONObject("author");
					UserItem2 user = new UserItem2();
					user.profileId = author.getInt("profile_id");
					user.photoUrl = ApiClient.siteUrl() + author.getString("profile_photo");
					user.age = author.getInt("profile_age");
					user.username = author.getString("profile_username");
					user.online = author.getInt("profile_online");
					user.inList = author.getInt("in_list");
					profiles.add(user);
				}
			}
		} catch (JSONException e) {
			AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
		}
		// A refresh reply replaces everything: page goes back to 1 and the adapter is emptied. The
		// explicit notify happens only when nothing will be added after the clear.
		if (refreshing) {
			refreshing = false;
			page = 1;
			adapter.clear();
			if(profiles.size() == 0) {
				adapter.notifyDataSetChanged();
			}
			refreshLayout.setRefreshing(false);
		}
		if (profiles.size() > 0) {
			adapter.addItems(profiles);
			profiles.clear();
		}
		// Runs once per initial load or refresh: the content becomes visible, and the empty
		// message appears only if the adapter still holds nothing.
		if (firstLoad) {
			contentLayout.setVisibility(View.VISIBLE);
			firstLoad = false;
			if (adapter.getCount() == 0) {
				emptyText.setText("Вы еще не добавили никого в список «Возможных». Перейдите в раздел «Выбор пары».");
				emptyText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_my_list_white, container, false);
		// Expects arguments set as newInstance does; 0 is used when the key is absent.
		this.sectionNumber = getArguments().getInt("section_number", 0);

		return rootView;
	}

	@Override
	public void onPause() {
		adapter.endSelection();
		// While paused, visibleToUser suppresses the network and hints dialogs and is passed on to
		// AppUtils.handleResponse.
		visibleToUser = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		visibleToUser = true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initViews(view);

		// A cached first page is shown before the network reply; its hash is then sent with the
		// page 1 request issued below.
		JSONObject savedResponse = AppUtils.loadCache(activity, "fragment_my_list_white");
		if (savedResponse != null) {
			handleResponse(savedResponse);
			// the fresh response replaces the cached list
			refreshing = true;
		}

		requestProfiles(page, 0, null, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, int[] grantResults, String[] permissions) {
		// requestCode becomes the mode and the permission strings become the params, so a
		// requestCode of 1 sends a "take=delete" request carrying them. Page 0 means no hash is
		// sent and onFinish leaves the footer alone.
		requestProfiles(0, requestCode, permissions, 0);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Asks for the next page within three items of the end: with 10 first visible, 8 visible
		// and 21 total, 18 >= 18 triggers it. A zero visible count skips calls made before
		// anything is laid out.
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && visibleItemCount != 0
				&& !loadingMore && !endReached && !firstLoad && !requestInProgress) {
			loadingMore = true;
			page++;
			requestProfiles(page, 0, null, 0);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void refresh() {
		// A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
		// and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
		// its footer is hidden here.
		if (loadingMore) {
			apiClient.cancelRequests();
			progressView.setVisibility(View.GONE);
			page--;
		}
		emptyText.setVisibility(View.GONE);
		refreshLayout.setRefreshing(true);
		refreshing = true;
		// firstLoad is set again so the empty message can reappear and paging waits until the
		// refresh reply arrives.
		firstLoad = true;
		loadingMore = false;
		endReached = false;
		hash = null;
		adapter.endSelection();
		profiles.clear();
		requestProfiles(1, 0, null, 0);
	}

	/**
	 * mode 1 sends a delete with params as "info_delete"; any other mode sends the page number.
	 * The search text goes with every request, and the hash only with page 1 when it is non-empty.
	 * resend is passed straight to ApiClient.request; the 401 retry path uses 1.
	 */
	public void requestProfiles(int p, int mode, String[] params, int resend) {
		requestInProgress = true;
		requestParams = new RequestParams();
		if (mode == 1) {
			requestParams.put("take", "delete");
			requestParams.put("info_delete", params);
		} else {
			requestParams.put("p", p);
		}
		requestParams.put("s", searchText);
		if (p == 1 && hash != null && !hash.equals("")) {
			requestParams.put("hash", hash);
		}
		apiClient.request(resend, "my_list.php", requestParams, new ProfileListResponseHandler(this, mode, p, params));
	}

	/**
	 * Keeps its own copy of mode, page and params so a 401 retry or the retry dialog can repeat
	 * exactly the request that failed.
	 */
	static class ProfileListResponseHandler extends JsonHttpResponseHandler {
		final ProfileListFragment fragment;
		final int mode, page;
		final String[] params;
		ProfileListResponseHandler(ProfileListFragment fragment, int mode, int p, String[] params) {
			this.fragment = fragment;
			this.mode = mode;
			this.page = p;
			this.params = params;
		}
		@Override
		public void onStart() {
			// The full-screen spinner is for an initial load only; during a pull-to-refresh the
			// swipe indicator shows progress instead.
			if (fragment.firstLoad && !fragment.refreshing) {
				fragment.progressBar.setVisibility(View.VISIBLE);
				fragment.firstLoadButton.setVisibility(View.GONE);
			}
			if (fragment.loadingMore) {
				fragment.progressView.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onFinish() {
			if (fragment.firstLoad && !fragment.refreshing) {
				fragment.progressBar.setVisibility(View.GONE);
			}
			// Uses the page this request was made for, not the fragment's current counter.
			if (page > 1) {
				fragment.progressView.setVisibility(View.GONE);
			}
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			fragment.requestInProgress = false;
			// responses carrying a session token are not logged
			if (response.isNull("token")) {
				AppUtils.log("answer json", response.toString());
			}
			boolean hashOk = false;
			if (statusCode == 200) {
				fragment.retryAfterAuth = false;
				try {
					if (!response.isNull("token")) {
						SharedPreferences.Editor prefsEditor = fragment.prefs.edit();
						prefsEditor.putString("token", response.getString("token"));
						prefsEditor.apply();
						fragment.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
					}
					// Error codes 3 and 4 both stop further paging.
					if (response.getInt("error") == 3 || response.getInt("error") == 4) {
						fragment.endReached = true;
						fragment.progressView.setVisibility(View.GONE);
					}
					// A present "hash_ok" ends a pending refresh. When it is true the list is not
					// parsed again. Example: the cached page supplies a hash, page 1 is sent with
					// it, and a reply of hash_ok true leaves the cached items on screen.
					if (!response.isNull("hash_ok")) {
						hashOk = response.getBoolean("hash_ok");
						if (fragment.refreshing) {
							fragment.refreshing = false;
							fragment.firstLoad = false;
							fragment.refreshLayout.setRefreshing(false);
						}
					}
					AppUtils.handleResponse(fragment.activity, response, fragment.visibleToUser);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (!hashOk) {
					fragment.handleResponse(response);
					// Only the unfiltered first page of a normal list request is cached; any
					// request with a non-zero mode discards the cache.
					if (fragment.page == 1 && mode == 0 && fragment.searchText.equals("")) {
						AppUtils.saveCache(fragment.activity, SCREEN_NAME, response.toString());
					} else if (mode > 0) {
						AppUtils.clearCache(fragment.activity, SCREEN_NAME);
					}
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			fragment.requestInProgress = false;
			AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
			// Status 0 means no response arrived. The branches are checked in order: a refresh is
			// ended; a failed next page lowers the counter so a later scroll retries it (onFinish
			// hides the footer); a failed first load cancels outstanding requests and shows the
			// retry button; otherwise a retry dialog opens if the screen is visible.
			if (statusCode == 0) {
				Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
				if (fragment.refreshing) {
					fragment.refreshing = false;
					fragment.firstLoad = false;
					fragment.refreshLayout.setRefreshing(false);
				} else if (fragment.loadingMore) {
					fragment.loadingMore = false;
					fragment.page--;
				} else if (fragment.firstLoad) {
					fragment.apiClient.cancelRequests();
					fragment.firstLoadButton.setVisibility(View.VISIBLE);
				} else if (fragment.visibleToUser) {
					fragment.errorDialog = new MessageDialog.DialogBuilder(fragment.activity)
							.title("Отсутствует сеть")
							.content("Проверьте наличие доступа в интернет")
							.positiveText("Повторить")
							.negativeText("Закрыть")
							.cancelable(true)
							.callback(new KeepDialogListener(this))
							.show();
				}
			} else if (statusCode == 401) {
				AppUtils.log("onFailure: ", String.valueOf(errorResponse));
				try {
					int errorCode = 0;
					if (errorResponse != null && !errorResponse.isNull("error")) errorCode = errorResponse.getInt("error");
					// Error code 2 removes the stored token and credentials and replaces the host
					// activity with LoginActivity. Any other 401 is resent once with resend 1; a
					// second one shows a message and ends the pending state.
					if (errorCode == 2) {
						SharedPreferences.Editor prefsEditor = fragment.prefs.edit();
						prefsEditor.remove("token");
						prefsEditor.remove("user_id");
						prefsEditor.remove("user_email");
						prefsEditor.remove("user_password");
						prefsEditor.apply();
						fragment.startActivity(new Intent(fragment.activity, LoginActivity.class));
						fragment.activity.finish();
					} else if (!fragment.retryAfterAuth) {
						fragment.requestProfiles(page, mode, params, 1);
						fragment.retryAfterAuth = true;
					} else {
						fragment.retryAfterAuth = false;
						Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
						endPending();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(fragment.activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
				endPending();
			}
		}

		/**
		 * Undoes whichever pending state the failed request belonged to, refresh taking precedence
		 * over paging, and also hides the paging footer.
		 */
		private void endPending() {
			if (fragment.refreshing) {
				fragment.refreshing = false;
				fragment.firstLoad = false;
				fragment.refreshLayout.setRefreshing(false);
			} else if (fragment.loadingMore) {
				fragment.loadingMore = false;
				fragment.page--;
				fragment.progressView.setVisibility(View.GONE);
			}
		}

		static class KeepDialogListener extends MessageDialog.DialogCallback {
			final ProfileListResponseHandler handler;
			KeepDialogListener(ProfileListResponseHandler handler) {
				this.handler = handler;
			}
			@Override
			public void onNegative(MessageDialog dialog) {
				dialog.dismiss();
			}
			@Override
			public void onPositive(MessageDialog dialog) {
				// Repeats the failed request with resend 0, using the handler's saved page, mode
				// and params.
				handler.fragment.requestProfiles(handler.page, handler.mode, handler.params, 0);
			}
		}
	}

	public void initViews(View rootView) {
		// Preferences are loaded before the ApiClient, which is built from them.
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		apiClient = new ApiClient(activity, prefs);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
		emptyText = (TextView) rootView.findViewById(R.id.content_empty);
		firstLoadButton = (Button) rootView.findViewById(R.id.btn_first_load);
		firstLoadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries the initial load with the current page counter.
				requestProfiles(page, 0, null, 0);
			}
		});

		gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.list_profile_thumb);

		LayoutInflater inflater = LayoutInflater.from(activity);
		progressView = inflater.inflate(R.layout.progress_view, null);
		// The paging footer starts hidden. onStart shows it while loadingMore is set, and onFinish
		// hides it after any request for a later page.
		progressView.setVisibility(View.GONE);
		gridView.addFooterView(progressView);

		gridView.setColumnWidth(AppUtils.getColumnWidth(activity));
		// The hint header appears only while the "helpless" preference is 0; choosing to hide it
		// stores 1 and removes the header at once. It is added as non-selectable.
		if (prefs.getInt("helpless", 0) == 0) {
			helplessHeader = inflater.inflate(R.layout.header_helpless, null);
			TextView helplessText = (TextView) helplessHeader.findViewById(R.id.header_firststep_info);
			helplessText.setText("Все те, кого вы добавили в этот раздел (через выбор пары или профиль), помечаются на сайте специальным знаком.\n"
					+ "Начните общение, сделайте первый шаг или напишите сообщение, делая дальнейшие выводы и постепенно сужая этот список.");
			helplessHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (visibleToUser) {
						new MessageDialog.DialogBuilder(activity)
								.title("Подсказки")
								.content("Вы хотели бы скрыть подсказки в приложении? Их можно будет включить в настройках.")
								.positiveText("Скрыть")
								.negativeText("Оставить")
								.cancelable(true)
								.callback(new MessageDialog.DialogCallback() {
									@Override
									public void onNegative(MessageDialog dialog) {
										dialog.dismiss();
									}
									@Override
									public void onPositive(MessageDialog dialog) {
										SharedPreferences.Editor prefsEditor = prefs.edit();
										prefsEditor.putInt("helpless", 1);
										prefsEditor.apply();
										gridView.removeHeaderView(helplessHeader);
									}
								})
								.show();
					}
				}
			});
			gridView.addHeaderView(helplessHeader, null, false);
		}

		adapter = new ProfileAdapter(activity, 0, gridView);
		// The adapter receives this fragment as its PermissionCallback, so its results arrive in
		// onRequestPermissionsResult.
		adapter.setListener(this);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(this);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignores swipes while a refresh is already running, so two refresh requests never
				// overlap.
				if (!refreshing) refresh();
			}
		});
		refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
	}
}
