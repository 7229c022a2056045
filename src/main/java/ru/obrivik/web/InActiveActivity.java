/*
 * Shows a paged grid of profiles fetched from "inactive.php", with endless scrolling,
 * swipe-to-refresh and a header describing the user's own placement. onCreate builds the views
 * through initViews and then requests the first page. onScroll asks for the next page near the end
 * of the grid, and reload starts again from page 1. Every reply goes through the handler built in
 * loadPage, whose success path passes the JSON to showResults. The shared fields page,
 * loadingMore, refreshing, firstLoad and listEnded decide which spinner shows, whether results
 * replace or extend the grid, and when a failed request must step the page back.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.StatusBarHelper;
import app.util.AppUtils;

import app.adapter.ImageGridAdapter;

import model.UserItem2;

import api.ApiClient;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class InActiveActivity extends AppCompatActivity implements AbsListView.OnScrollListener {

	private GridViewWithHeaderAndFooter gridView;
	private LinearLayout contentLayout;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Number of the last page requested: raised before a load-more, lowered when that load fails
	 * or is cancelled, and set back to 1 once a refresh succeeds.
	 */
	private int page = 1;
	/**
	 * Buffer for the profiles parsed from the latest reply; showResults fills it, hands it to the
	 * adapter and empties it.
	 */
	List<UserItem2> items = new ArrayList<UserItem2>();
	/**
	 * True while a next-page request is outstanding, which keeps onScroll from starting another.
	 */
	private boolean loadingMore = false;
	/**
	 * Set once a reply carries error 3 or 4, and cleared only by reload, so paging stops at the
	 * server's end of list.
	 */
	private boolean listEnded = false;
	/**
	 * True until a reply is shown; it blocks paging, drives the centre progress bar and lets the
	 * empty text appear.
	 */
	private boolean firstLoad = true;
	/**
	 * The hint dialog is opened only while this is true, between onResume and onPause.
	 */
	private boolean resumed = true;
	private ImageGridAdapter adapter = null;
	/**
	 * True during a swipe or reload; only then does showResults clear the grid before adding.
	 */
	private boolean refreshing = false;
	/**
	 * Limits a 401 that isn't error 2 to one automatic retry before a message is shown.
	 */
	private boolean retryAttempted = false;
	private SharedPreferences prefs;
	private ApiClient apiClient;
	private RequestParams requestParams;

	private ProgressBar progressBar;
	Button firstLoadButton;
	TextView emptyView;

	private View headerView; // the header view
	private View footerView; // the footer view
	Button addButton;
	
	public void reload() {	
		// A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
		// and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
		// its footer is hidden here.
		if(loadingMore) {
			apiClient.cancelRequests();
			footerView.setVisibility(View.GONE);
			page--;
		}
		emptyView.setVisibility(View.GONE);
		refreshLayout.setRefreshing(true);
		
		refreshing = true;
		firstLoad = true;
		
		loadingMore = false;
		listEnded = false;

		loadPage(1, 0);
	}
	
	/**
	 * Sends page number pageNum as "p" and passes alert unchanged to ApiClient.request; the
	 * callbacks read the shared flags when they fire, not when the call was made.
	 */
	public void loadPage(final int pageNum, final int alert) {
		requestParams = new RequestParams();
		requestParams.put("p", pageNum);

		apiClient.request(alert, "inactive.php", requestParams, new JsonHttpResponseHandler() {
			//Обрабатываем json со списком профилей

			@Override
			public void onStart() {
				// The centre bar is only for the initial load; a refresh already shows the swipe
				// spinner.
				if(firstLoad) {
					if(!refreshing) {
						progressBar.setVisibility(View.VISIBLE);
						firstLoadButton.setVisibility(View.GONE);
					}
				}
				if(loadingMore) { //loading more
					footerView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppUtils.log("answer json", response.toString());
				// Only status 200 is handed to showResults.
				if(statusCode == 200) {
					retryAttempted = false;
					try {
					    // A token in the reply replaces the stored one before the list is shown.
					    if(!response.isNull("token")) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("token",response.getString("token"));
						editor.apply();
						prefs = PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext());
					    }
					    // A reply without "error" throws here, but the exception is caught and its
					    // list is still shown below.
					    if(response.getInt("error") == 3 || response.getInt("error") == 4) {
						listEnded = true;
						footerView.setVisibility(View.GONE);
					    }
					} catch (JSONException e) {
					    e.printStackTrace();
					}
					
					showResults(response);

				}
			}
			
			@Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
				// Status 0 is the no-network case; only the first matching state is unwound, in
				// order refresh, load-more, then first load, which shows the retry button.
				if(statusCode == 0) {
					Toast.makeText(getApplicationContext(),
							"Отсутствует подключение к сети",
							Toast.LENGTH_LONG).show();
					
					if(refreshing) {
						refreshing = false; /*Анимация с рефреша во время обновления*/
						refreshLayout.setRefreshing(false);	
					} else if(loadingMore) {
						loadingMore = false;
						page--; // the failed page is asked for again by the next load-more
					}
					else if(firstLoad) {
						apiClient.cancelRequests();
						firstLoadButton.setVisibility(View.VISIBLE);
					}
				} else if (statusCode == 401) {
				  AppUtils.log("onFailure: ", String.valueOf(response));
				  try {
				    // A null body or a missing "error" counts as 0, so it falls through to the
				    // retry branch.
				    int error = response == null || response.isNull("error") ? 0: response.getInt("error");
				    
				    // Error 2 clears all stored credentials and replaces this screen with
				    // LoginActivity.
				    if(error == 2) {
				      SharedPreferences.Editor editor = prefs.edit();
				      editor.remove("token");
				      editor.remove("user_id");
				      editor.remove("user_email");
				      editor.remove("user_password");
				      editor.apply();
				      
				      startActivity(new Intent(InActiveActivity.this, LoginActivity.class));
				      finish();
				    } else if(!retryAttempted) {
				      // Retries the current page with alert 1; if a load-more had raised page from
				      // 2 to 3, page 3 is asked for again.
				      loadPage(page, 1);
				      retryAttempted = true;
				    } else {
				      // A second 401 in a row shows the message and resets the flag, so a later
				      // request may retry once more.
				      retryAttempted = false;
				      Toast.makeText(getApplicationContext(),
						 "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже",
						 Toast.LENGTH_LONG).show();
				    }
				  } catch (JSONException e) {
				    e.printStackTrace();
				  }
				} else {
				  Toast.makeText(getApplicationContext(),
						 "Произошла ошибка " + Integer.toString(statusCode),
						 Toast.LENGTH_LONG).show();
				  // Any other status shows its code and unwinds refresh or load-more as in the
				  // no-network case, without the retry button.
				  if(refreshing) {
					refreshing = false;
					refreshLayout.setRefreshing(false);
				  } else if(loadingMore) {
					loadingMore = false;
					page--;
				  }
				}
            }
			
			@Override
			public void onFinish() {
				// onFinish follows both success and failure, so the centre bar and footer are
				// hidden here rather than in each path.
				if(firstLoad && !refreshing) {
					progressBar.setVisibility(View.GONE);
				}
				if(footerView.getVisibility() == View.VISIBLE) { //loading more
					footerView.setVisibility(View.GONE);
				}
			}
		});

	}

	public void initViews() {
		// prefs and apiClient must be set before any loadPage, which is why onCreate calls this
		// first.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		apiClient = new ApiClient(InActiveActivity.this, prefs);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		contentLayout = (LinearLayout) findViewById(R.id.content);
		emptyView = (TextView) findViewById(R.id.content_empty);
		firstLoadButton = (Button) findViewById(R.id.btn_first_load);
		firstLoadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry button repeats the current page with alert 0.
				loadPage(page, 0);				
			}	
		});

		gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.list_profile_thumb);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		footerView = layoutInflater.inflate(R.layout.progress_view, null);
		footerView.setVisibility(View.GONE);
		gridView.addFooterView(footerView);
		gridView.setColumnWidth(AppUtils.getColumnWidth(InActiveActivity.this));

		headerView = layoutInflater.inflate(R.layout.header_inactive, null);
		addButton = (Button) headerView.findViewById(R.id.btn_inactive_addnew);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InActiveActivity.this, AddInActiveActivity.class);
				// Request code 31 is matched in onActivityResult, which reloads the grid on
				// RESULT_OK.
				startActivityForResult(intent, 31);
			}
		});
		// The header, with its add button, joins the grid only while hints aren't hidden;
		// showResults still writes to its views either way.
		if(prefs.getInt("helpless", 0) != 1) {
			final LinearLayout helplessLayout = (LinearLayout) headerView.findViewById(R.id.layout_helpless_inactive);
			helplessLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(resumed) {
						new MessageDialog.DialogBuilder(InActiveActivity.this)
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
								// Stores helpless as 1 so later launches skip adding the header,
								// and hides the hint now.
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("helpless", 1);
								editor.apply();

								helplessLayout.setVisibility(View.GONE);
							}

						})
						.show();
					}
				}
			});
			helplessLayout.setVisibility(View.VISIBLE);

			// The header is added as not selectable.
			gridView.addHeaderView(headerView, null, false);
		}

		adapter = new ImageGridAdapter(InActiveActivity.this,0);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(this);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe during a refresh already in flight is ignored.
				if(!refreshing)
					reload();	
			}
		});
		refreshLayout.setColorSchemeResources(R.color.blue, R.color.green);
	}

	public void showResults(JSONObject json) {
		JSONArray profiles = null;
		// These defaults make the header show the not-placed text when "profile_inactive" is
		// absent or parsing fails.
		int activeshow = 0, activebtn = 0;
		String activetext = "";
		contentLayout.setVisibility(View.VISIBLE);
		loadingMore = false;
		try {
			// A parse error stops the loop, but the profiles read before it are still added below.
			profiles = (JSONArray) json.get("list");
			items = new ArrayList<UserItem2>(profiles.length());
			for (int index = 0; index < profiles.length(); index++) {
				JSONObject obj = profiles.getJSONObject(index);
				JSONObject author = obj.getJSONObject("author"); 

				UserItem2 item = new UserItem2();
				item.profileId = author.getInt("profile_id");
				// The photo path from the reply is appended to ApiClient.siteUrl() to form the
				// full URL.
				item.photoUrl = ApiClient.siteUrl() + author.getString("profile_photo");
				item.age = author.getInt("profile_age");
				item.username = author.getString("profile_username");
				item.online = author.getInt("profile_online");

				items.add(item);
			}
			
			if(!json.isNull("profile_inactive")) {
				JSONObject profileInfo = json.getJSONObject("profile_inactive");
				activeshow = profileInfo.getInt("active_show");
				activetext = profileInfo.getString("active_text");
				activebtn = profileInfo.getInt("active_btn");
			}
		} catch (JSONException e) {
			AppUtils.log("JSON Parser", "Error parsing data "
					+ e.toString());
		}
		
		// With active_show 1 the header shows the server's HTML text, and the button label depends
		// on whether active_btn is 2.
		if(activeshow == 1) {
			TextView headerText = (TextView)headerView.findViewById(R.id.header_inactive_addinfo);
			headerText.setText(Html.fromHtml(activetext));
			if(activebtn == 2) {	
				addButton.setText("Изменить");
			} else {
				addButton.setText("Повторить");
			}
		} else {
			TextView headerText = (TextView)headerView.findViewById(R.id.header_inactive_addinfo);
			headerText.setText("Ваш профиль не размещен в данном разделе");
			addButton.setText("Разместить");
		}

		// On refresh the old profiles are dropped; the explicit notify covers an empty reply,
		// where no addItems call follows.
		if (refreshing) {
			refreshing = false;
			page = 1;
			adapter.clear();
			if (items.size() == 0) {
				adapter.notifyDataSetChanged();
			}
			refreshLayout.setRefreshing(false);
		}
		if(items.size() > 0) {
			adapter.addItems(items);
			items.clear();
		}

		// The empty text appears only for the first result shown, which includes the first after
		// each reload, since reload sets firstLoad again.
		if(firstLoad) {
			firstLoad = false;
			if(adapter.getCount() == 0) {
				emptyView.setText("«В активном поиске» сейчас никого нет");
				emptyView.setVisibility(View.VISIBLE);
			}
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 31 && resultCode == RESULT_OK) {
			reload();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inactive);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back,null));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("В активном поиске");

		StatusBarHelper statusBarManager = new StatusBarHelper(InActiveActivity.this);
		statusBarManager.setStatusBarTintEnabled(true);
		statusBarManager.setNavigationBarTintEnabled(true);
		statusBarManager.setTintColor(getResources().getColor(R.color.colorStatusbar));

		initViews();
		// page is still 1 here, so the first page is requested.
		loadPage(page, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.inactive, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.add) {
			Intent intent = new Intent(InActiveActivity.this, AddInActiveActivity.class);
			startActivityForResult(intent, 31);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelled requests get no callbacks, so the refresh spinner, load-more flag, page and
		// footer are unwound here by hand.
		apiClient.cancelRequests();
		if(refreshing) {
			refreshing = false;
			refreshLayout.setRefreshing(false);
		}
		if(loadingMore) {
			loadingMore = false;
			page--;
			footerView.setVisibility(View.GONE);
		}
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row is within three of the end; for example with 20 rows,
		// first visible 10 and 7 visible, 17 >= 17 starts a load. The count includes the header
		// and footer, and a zero visible count is skipped.
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && 
				visibleItemCount != 0 && 
				!loadingMore && !listEnded && !firstLoad) {

			loadingMore = true;
			// The page is advanced before the request, so a later 401 retry reloads this same
			// page; a load that fails for want of network steps it back.
			page++;
			loadPage(page, 0);
		} 
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

}
