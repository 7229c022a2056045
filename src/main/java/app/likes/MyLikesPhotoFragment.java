package app.likes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.PhotoLikeMeAdapter;
import dialog.MessageDialog;
import model.LikeItem;
import model.UserItem2;
import api.ApiClient;
import listener.PermissionCallback;
import app.util.AppUtils;
import app.util.DensityUtils;

import ru.obrivik.web.R;

/**
 * Shows the current user's liked photos as a paged list, refreshed by swipe and first filled from
 * a cached answer when one exists.
 */
public class MyLikesPhotoFragment extends Fragment implements AbsListView.OnScrollListener, PermissionCallback {
	
	/**
	 * Page # counter
	 */
	int page = 1;
	
	/**
	 * Like items parsed from the last answer
	 *  
	 */
	List<LikeItem> likes;	
	
	/**
	 * Controlling flags
	 *  
	 */
	boolean loadingMore = false;
	boolean endReached = false;
	boolean resumed = true;
	boolean initialLoad = true;
	boolean refreshing = false;
	boolean authRetried = false;
	boolean requestInProgress = false;

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private int sectionNumber;
	View rootView;
	private LinearLayout contentLayout;
	TextView emptyText;
	Button retryButton;
	ProgressBar progressBar;
	private PhotoLikeMeAdapter adapter = null;

	/**
	 * Parameters for api request
	 * 
	 */
	private RequestParams requestParams;
	private String searchHash;

	/**
	 * Helper class, responds to backgrounds api requests
	 * 
	 */
	ApiClient apiClient;

	    	
    /**
     * Dialog window
     * 
     */
	MessageDialog dialog;
    
	/**
     * UI components
     * 
     */
    View footerView;
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs;
    Activity activity;
    ListView listView;	

    public MyLikesPhotoFragment() {
    	
    	likes = new ArrayList<>();
		
    }
	
	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static MyLikesPhotoFragment newInstance(int sectionNumber) {
		MyLikesPhotoFragment fragment = new MyLikesPhotoFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
	}	
	
	public void parseLikes(JSONObject answer) {
		
		// Cleared first so a new load-more can start even if the answer below fails to parse.
		loadingMore = false;

		try {

			if(!answer.isNull("hash")) {
				
				searchHash = answer.getString("hash");
				
			}			
			
			// The list is replaced only when the answer has one. Without it, the list keeps the
			// previous contents, which the clear below has already emptied.
			if (!answer.isNull("list")) {
				
				JSONArray personArray = (JSONArray) answer.get("list");

				likes = new ArrayList<>(personArray.length());

				for (int i = 0; i < personArray.length(); i++) {

					JSONObject person = personArray.getJSONObject(i);

					JSONObject personProfile = person.getJSONObject("author");

					LikeItem info = new LikeItem();
					
					UserItem2 user = new UserItem2();
					
					user.profileId = personProfile.getInt("profile_id");
					// The server sends relative paths, so the host is prefixed here.
					user.photoUrl = ApiClient.siteUrl() + personProfile.getString("profile_photo");
					user.age = personProfile.getInt("profile_age");
					user.username = personProfile.getString("profile_username");
					user.online = personProfile.getInt("profile_online");
					user.inList = personProfile.getInt("in_list");
					
					info.id = person.getInt("medialike_id");
					info.mediaId = person.getInt("medialike_media_id");
					info.date = person.getString("medialike_date");
					info.comment = person.getString("medialike_emo");
					info.photoUrl = ApiClient.siteUrl() + person.getString("media_link");
					info.user = user;
					
					likes.add(info);

				} // for
			}
		}
		catch (JSONException e) {
			// Rows parsed before the failing one stay in the list and are still shown below.
			AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
		}
		
		// A refresh answer replaces everything shown, so the counter restarts at 1 and the adapter
		// is cleared before new rows are added.
		if (refreshing) {
			refreshing = false;
			page = 1;
			adapter.clear();
			// With no new rows to add, the cleared adapter is redrawn here so the old rows
			// disappear.
			if (likes.size() == 0) {
				adapter.notifyDataSetChanged();
			}
			swipeRefresh.setRefreshing(false);
		}
		
		if (likes.size() > 0) {
			adapter.addItems(likes);
			// Emptied so a later answer without a list does not add these rows a second time.
			likes.clear();
		}	

		// The empty notice is shown only for the first answer; load-more answers never show it.
		if (initialLoad) {
			contentLayout.setVisibility(View.VISIBLE);
			initialLoad = false;
			if (adapter.getCount() == 0) {
				emptyText.setText("Данный раздел пока пуст");
				emptyText.setVisibility(View.VISIBLE);
			}
		}	
		
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_search, container, false);
		sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER, 0);
		return rootView;
	}

	@Override
	public void onPause() {
		// Pending requests are dropped, and resumed is cleared so failure handling skips its
		// dialog.
		adapter.endSelection();
		apiClient.cancelRequests();		
		resumed = false;	
		super.onPause();		
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;	
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Init UI Views
		initViews(view);
		
		JSONObject cachedAnswer = AppUtils.loadCache(activity, "fragment_my_likes_photo_me");
		
		// Parsing the cache first fills the list and clears initialLoad, so no full-screen spinner
		// shows. Setting refreshing afterwards makes the network answer clear the cached rows
		// instead of appending to them.
		if (cachedAnswer != null) {
			
			parseLikes(cachedAnswer);
			
			// Cached data is shown, the fresh answer replaces it
			refreshing = true;
			
		}
		
		// Initiate API request
		loadPage(page, 0, null, 0);
		
	}

	/**
	 * Sends the request for the given code and ids, code 1 deletes them
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, int[] grantResults, String[] permissions) {
		// Position 0 sends no page number and no hash; the request code and the ids pass straight
		// through as the delete flag and the ids.
		loadPage(0, requestCode, permissions, 0);
    }	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Loads the next page when the last visible row is within 3 of the end, e.g. first 10 +
		// visible 5 = 15 >= 18 - 3. Skipped when every row fits on screen or another request is
		// still running.
		if ( firstVisibleItem + visibleItemCount >= totalItemCount - 3 &&
			 totalItemCount != visibleItemCount &&
			 visibleItemCount != 0 &&
			!loadingMore &&
			!endReached &&
			!initialLoad &&
			!requestInProgress) {
			
			loadingMore = true;

			// The counter is advanced before the request, so a failed load-more leaves it on the
			// page that was not received.
			loadPage(++page, 0, null, 0);

		}	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}	
	
	/**
	 * Reloads likes when user pulls to refresh
	 */
	public void reloadLikes() {
		// A next page still on its way is cancelled, so its reply isn't taken for the refresh's,
		// and is asked for again if the refresh fails. A cancelled request gets no onFinish, so
		// its footer is hidden here.
		if (loadingMore) {
			apiClient.cancelRequests();
			footerView.setVisibility(View.GONE);
			page--;
		}
		emptyText.setVisibility(View.GONE);
		swipeRefresh.setRefreshing(true);
		// initialLoad is set again so the empty notice can reappear. searchHash is dropped so page
		// 1 is requested without a hash and returns a full list.
		refreshing = true;
		initialLoad = true;
		loadingMore = false;
		endReached = false;
		adapter.endSelection();
		searchHash = null;		
		likes.clear();

		// Load page 1
		loadPage(1, 0, null, 0);
	}	

	/**
	 * Loads a page of likes from remote API or sends a delete request
	 * 
	 * @param position
	 * 			page # to load	
	 * @param permissionCode
	 * 			1 to delete the given ids
	 * @param deleteIds
	 * 			ids to delete
	 * @param action
	 * 			request mode passed to the api client
	 */
	public void loadPage(final int position, int permissionCode, String[] deleteIds, int action) {

		// Blocks scroll-triggered loads until the handler receives a success or a failure.
		requestInProgress = true;		
		
		requestParams = new RequestParams();
		
		requestParams.put("task", "me");

		// A delete request carries the ids instead of a page number.
		if (permissionCode == 1) {

			requestParams.put("take", "delete");
			
			requestParams.put("info_delete", deleteIds);
			
		}
		else {

			requestParams.put("p", position);	
			
		}

		// page 1 request sends hash only if there is one
		if (position == 1 && searchHash != null && !searchHash.equals("")) {
			
			requestParams.put("hash", searchHash);
			
		}

		// The handler takes permissionCode in its action slot, so a retry repeats a delete as a
		// delete.
		apiClient.request(action, "my_likes_photo.php", requestParams, new PhotoLikesMeResponseHandler(this, position, permissionCode, deleteIds));
	}

	/**
	 * Initializes UI views
	 * 
	 * @param view
	 * 			parent view
	 */
	public void initViews(View view) {

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());		
		// Depends on activity, which is set in onAttach before the view exists.
		apiClient = new ApiClient(activity, prefs);	
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		contentLayout = (LinearLayout) view.findViewById(R.id.content);
		emptyText = (TextView) view.findViewById(R.id.content_empty);
		retryButton = (Button) view.findViewById(R.id.btn_first_load);
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
            	loadPage(page, 0, null, 0);
			}
		});

		listView = (ListView) view.findViewById(R.id.list_search);

		listView.setDividerHeight(DensityUtils.dpToPx(activity, 6));

		footerView = LayoutInflater.from(activity).inflate(R.layout.progress_view, null);
		// Stays hidden until a load-more request starts.
		footerView.setVisibility(View.GONE);		
		
		listView.addFooterView(footerView);
		
		adapter = new PhotoLikeMeAdapter(activity, 0, this.listView);
		adapter.setListener(this);
		
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);		
		
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignored while a refresh is already running, including the one started for cached
				// data.
				if (!refreshing) {
					reloadLikes();
				}
			}
		});
		swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green);	
		
	}	
	
}
