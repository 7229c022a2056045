/*
 * Screen for editing two groups of dislike marks, each held as a string of single-character codes
 * where a present code means its checkbox is ticked. onCreate builds the views and the API client,
 * then requests the current groups (sendRequest with action 0). ResponseHandler passes the reply
 * to populateData, which on the first good load ticks boxes from the two strings, binds one
 * listener per box that adds or removes its code, and reveals the content. Saving (action 1) posts
 * both strings back, and ResponseHandler closes the screen after a 200 reply while resumed. The
 * resumed flag is cleared in onPause along with the pending requests, and the screen's dialogs are
 * skipped while it is false.
 */
package ru.obrivik.web;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import app.util.StatusBarHelper;
import app.util.AppUtils;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class ProfEditDislikeActivity extends AppCompatActivity {

	/**
	 * Default shared preferences; ResponseHandler writes a new token here, re-reads them after a
	 * 200 reply and clears them when the server reports error code 2.
	 */
	SharedPreferences prefs;
	/**
	 * Created in initViews, so sendRequest must not run before that; onPause cancels its requests,
	 * and ResponseHandler does too after a failed first load.
	 */
	ApiClient apiClient;
	/**
	 * Rebuilt on every sendRequest, so a load issued after a save never carries the save fields.
	 */
	private RequestParams requestParams;
	/**
	 * Shown by ResponseHandler.onStart and hidden by its onFinish, but only while the first load
	 * is running.
	 */
	ProgressBar progressBar;
	/**
	 * Stays hidden until populateData has bound every checkbox.
	 */
	private ScrollView contentView;
	/**
	 * Save dialog created by ResponseHandler.onStart while resumed, then dismissed and nulled in
	 * its onFinish; null whenever no save dialog is up.
	 */
	MessageDialog progressDialog;
	/**
	 * Reload button, shown when the first load fails for lack of network and hidden again when the
	 * next load starts.
	 */
	Button firstLoadButton;
	/**
	 * True until populateData has parsed a reply; it gates populateData itself and tells
	 * ResponseHandler to use the progress bar and reload button rather than dialogs.
	 */
	boolean firstLoad = true;
	/**
	 * Mirrors onResume/onPause; dialogs and the post-save finish are skipped while it is false.
	 */
	boolean resumed = true;
	/**
	 * Set by every checkbox listener, even one that restores the loaded state; it alone decides
	 * whether back asks first and whether save sends a request.
	 */
	private boolean hasChanges = false;
	/**
	 * Owned by ResponseHandler: it allows a single re-send after a 401 and is reset by the next
	 * 200 reply or by a second 401.
	 */
	boolean authRetried = false;
	
	/**
	 * Codes of the ticked boxes in the first group, in the order they were added; null until the
	 * first load parses it.
	 */
	private String dislikeHar;
	/**
	 * Same scheme for the second group, which has fewer boxes.
	 */
	private String dislikeCen;
	
	/**
	 * Action 1 posts both code strings, and any other action loads them. The action also becomes
	 * ResponseHandler's mode, so the two kinds of reply are handled apart there. retryCount is
	 * passed through unchanged; ResponseHandler re-sends with 1 after the first 401.
	 */
	public void sendRequest(final int action, final int retryCount) {
		requestParams = new RequestParams();

		if (action == 1) {
			requestParams.put("task", "dosave_dislike");
			// Both strings are sent whole, including codes that no checkbox here handles, so such
			// codes survive a save.
			requestParams.put("dislike_har", dislikeHar);
			requestParams.put("dislike_cen", dislikeCen);
		} else {
			requestParams.put("task", "dislike");
		}
		apiClient.request(retryCount, "my_likedislike.php", requestParams,
				new ResponseHandler(this, action));
	}
	
	/**
	 * Must run before the first sendRequest because it creates apiClient; onCreate keeps that
	 * order.
	 */
	public void initViews(){

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		apiClient=new ApiClient(this, prefs);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		contentView = (ScrollView) findViewById(R.id.content);
		
		this.firstLoadButton = (Button) findViewById(R.id.btn_first_load);
		// Lets the user repeat the load after a network failure left the content hidden;
		// ResponseHandler hides the button again as soon as that load starts.
		this.firstLoadButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendRequest(0, 0);
					}
				}
		);	
	}
	
	/**
	 * Acts only while firstLoad holds, so the checkboxes are bound once; later replies, such as
	 * the one to a save, pass through without effect. It expects an object under "list" with
	 * string fields dislike_har and dislike_cen.
	 */
	public void populateData(final JSONObject json){
		
		if(firstLoad){
			JSONObject likeDetails;
			try {
				// json.get throws JSONException when "list" is missing, and getString throws it
				// for a missing field; both end in the catch below.
				likeDetails = (JSONObject) json.get("list");
				
				dislikeHar = likeDetails.getString("dislike_har");
				dislikeCen = likeDetails.getString("dislike_cen");
				
			} catch (JSONException e) {
				// After a parse error firstLoad stays true and the content stays hidden, so no
				// listener is bound and hasChanges cannot become true.
				AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
				return;
			}
			
			// Nine digit boxes, then the q–p and a–l letter rows, 28 boxes in all, each named
			// after the code it stands for.
			CheckBox check1 = (CheckBox) findViewById(R.id.profedit_dislike_har1);
			CheckBox check2 = (CheckBox) findViewById(R.id.profedit_dislike_har2);
			CheckBox check3 = (CheckBox) findViewById(R.id.profedit_dislike_har3);
			CheckBox check4 = (CheckBox) findViewById(R.id.profedit_dislike_har4);
			CheckBox check5 = (CheckBox) findViewById(R.id.profedit_dislike_har5);
			CheckBox check6 = (CheckBox) findViewById(R.id.profedit_dislike_har6);
			CheckBox check7 = (CheckBox) findViewById(R.id.profedit_dislike_har7);
			CheckBox check8 = (CheckBox) findViewById(R.id.profedit_dislike_har8);
			CheckBox check9 = (CheckBox) findViewById(R.id.profedit_dislike_har9);
			
			CheckBox checkQ = (CheckBox) findViewById(R.id.profedit_dislike_harq);
			CheckBox checkW = (CheckBox) findViewById(R.id.profedit_dislike_harw);
			CheckBox checkE = (CheckBox) findViewById(R.id.profedit_dislike_hare);
			CheckBox checkR = (CheckBox) findViewById(R.id.profedit_dislike_harr);
			CheckBox checkT = (CheckBox) findViewById(R.id.profedit_dislike_hart);
			CheckBox checkY = (CheckBox) findViewById(R.id.profedit_dislike_hary);
			CheckBox checkU = (CheckBox) findViewById(R.id.profedit_dislike_haru);
			CheckBox checkI = (CheckBox) findViewById(R.id.profedit_dislike_hari);
			CheckBox checkO = (CheckBox) findViewById(R.id.profedit_dislike_haro);
			CheckBox checkP = (CheckBox) findViewById(R.id.profedit_dislike_harp);
			
			CheckBox checkA = (CheckBox) findViewById(R.id.profedit_dislike_hara);
			CheckBox checkS = (CheckBox) findViewById(R.id.profedit_dislike_hars);
			CheckBox checkD = (CheckBox) findViewById(R.id.profedit_dislike_hard);
			CheckBox checkF = (CheckBox) findViewById(R.id.profedit_dislike_harf);
			CheckBox checkG = (CheckBox) findViewById(R.id.profedit_dislike_harg);
			CheckBox checkH = (CheckBox) findViewById(R.id.profedit_dislike_harh);
			CheckBox checkJ = (CheckBox) findViewById(R.id.profedit_dislike_harj);
			CheckBox checkK = (CheckBox) findViewById(R.id.profedit_dislike_hark);
			CheckBox checkL = (CheckBox) findViewById(R.id.profedit_dislike_harl);
			
			// Ticks each box whose code occurs anywhere in the string, so the order of codes does
			// not matter. For example, "3qk" ticks check3, checkQ and checkK. No box is unticked
			// here, so a code that is absent leaves its box as the layout created it.
			if (dislikeHar.contains("1"))
				check1.setChecked(true);
			if (dislikeHar.contains("2"))
				check2.setChecked(true);
			if (dislikeHar.contains("3"))
				check3.setChecked(true);
			if (dislikeHar.contains("4"))
				check4.setChecked(true);
			if (dislikeHar.contains("5"))
				check5.setChecked(true);
			if (dislikeHar.contains("6"))
				check6.setChecked(true);
			if (dislikeHar.contains("7"))
				check7.setChecked(true);
			if (dislikeHar.contains("8"))
				check8.setChecked(true);
			if (dislikeHar.contains("9"))
				check9.setChecked(true);
			if (dislikeHar.contains("q"))
				checkQ.setChecked(true);
			if (dislikeHar.contains("w"))
				checkW.setChecked(true);
			if (dislikeHar.contains("e"))
				checkE.setChecked(true);
			if (dislikeHar.contains("r"))
				checkR.setChecked(true);
			if (dislikeHar.contains("t"))
				checkT.setChecked(true);
			if (dislikeHar.contains("y"))
				checkY.setChecked(true);
			if (dislikeHar.contains("u"))
				checkU.setChecked(true);
			if (dislikeHar.contains("i"))
				checkI.setChecked(true);
			if (dislikeHar.contains("o"))
				checkO.setChecked(true);
			if (dislikeHar.contains("p"))
				checkP.setChecked(true);
			if (dislikeHar.contains("a"))
				checkA.setChecked(true);
			if (dislikeHar.contains("s"))
				checkS.setChecked(true);
			if (dislikeHar.contains("d"))
				checkD.setChecked(true);
			if (dislikeHar.contains("f"))
				checkF.setChecked(true);
			if (dislikeHar.contains("g"))
				checkG.setChecked(true);
			if (dislikeHar.contains("h"))
				checkH.setChecked(true);
			if (dislikeHar.contains("j"))
				checkJ.setChecked(true);
			if (dislikeHar.contains("k"))
				checkK.setChecked(true);
			if (dislikeHar.contains("l"))
				checkL.setChecked(true);
			
			// Listeners are attached only after the boxes were ticked above; if they were attached
			// earlier, the initial setChecked calls would fire them and mark the screen changed
			// before any user input. Each listener keeps its code in the string exactly when its
			// box is ticked: unticking removes it, ticking appends it if absent, and a state that
			// already matches changes nothing.
			check1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("1")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("1", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "1";
						}
					}
				}
			});
			
			// hasChanges is set even when a toggle restores the loaded state: ticking and then
			// unticking check2 leaves dislikeHar as loaded, yet back still asks about unsaved
			// changes.
			check2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("2")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("2", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "2";
						}
					}
				}
			});

			// Example: with dislikeHar "1q", ticking check3 gives "1q3", and unticking it again
			// gives "1q".
			check3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("3")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("3", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "3";
						}
					}
				}
			});
			
			// Because codes are appended, the order follows the clicks: starting from "4a",
			// unticking and re-ticking check4 yields "a4", which names the same boxes as before in
			// a different order.
			check4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("4")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("4", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "4";
						}
					}
				}
			});

			// replace drops every copy of the code, so a loaded "55w" becomes "w" when check5 is
			// unticked.
			check5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("5")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("5", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "5";
						}
					}
				}
			});

			check6.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("6")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("6", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "6";
						}
					}
				}
			});

			check7.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("7")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("7", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "7";
						}
					}
				}
			});
		
			// Each listener reads the field afresh on every call, so it always sees the codes that
			// other listeners have added or removed meanwhile.
			check8.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("8")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("8", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "8";
						}
					}
				}
			});

			check9.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("9")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("9", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "9";
						}
					}
				}
			});
		
			// Letter codes share the string with the digits. The tests are lowercase, so an
			// uppercase "Q" from the server is neither ticked nor removed here, but it is still
			// sent back on save.
			checkQ.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("q")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("q", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "q";
						}
					}
				}
			});
		
			checkW.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("w")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("w", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "w";
						}
					}
				}
			});
		
			checkE.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("e")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("e", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "e";
						}
					}
				}
			});
		
			checkR.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("r")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("r", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "r";
						}
					}
				}
			});
		
			checkT.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("t")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("t", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "t";
						}
					}
				}
			});
		
			checkY.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("y")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("y", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "y";
						}
					}
				}
			});
		
			checkU.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("u")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("u", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "u";
						}
					}
				}
			});
		
			checkI.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("i")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("i", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "i";
						}
					}
				}
			});
		
			checkO.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("o")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("o", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "o";
						}
					}
				}
			});
		
			checkP.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("p")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("p", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "p";
						}
					}
				}
			});
		
			checkA.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("a")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("a", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "a";
						}
					}
				}
			});

			checkS.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("s")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("s", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "s";
						}
					}
				}
			});
		
			checkD.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("d")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("d", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "d";
						}
					}
				}
			});
		
			checkF.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("f")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("f", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "f";
						}
					}
				}
			});
		
			checkG.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("g")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("g", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "g";
						}
					}
				}
			});
		
			checkH.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("h")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("h", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "h";
						}
					}
				}
			});
		
			checkJ.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("j")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("j", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "j";
						}
					}
				}
			});
		
			checkK.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("k")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("k", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "k";
						}
					}
				}
			});
		
			// Last box of the first group; the second group below repeats the same scheme against
			// dislikeCen.
			checkL.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeHar.contains("l")){
						if (!isChecked){
							dislikeHar = dislikeHar.replace("l", "");
						}
					} else {
						if (isChecked){
							dislikeHar = dislikeHar + "l";
						}
					}
				}
			});
		
			
			// Second group: digits 1–5 and 7–9, the full q–p row, and a, s, d, 21 boxes in all. A
			// code such as "6" or "f" in dislikeCen has no box here, so it is kept untouched and
			// saved back.
			CheckBox cen1 = (CheckBox) findViewById(R.id.profedit_dislike_cen1);
			CheckBox cen2 = (CheckBox) findViewById(R.id.profedit_dislike_cen2);
			CheckBox cen3 = (CheckBox) findViewById(R.id.profedit_dislike_cen3);
			CheckBox cen4 = (CheckBox) findViewById(R.id.profedit_dislike_cen4);
			CheckBox cen5 = (CheckBox) findViewById(R.id.profedit_dislike_cen5);
			CheckBox cen7 = (CheckBox) findViewById(R.id.profedit_dislike_cen7);
			CheckBox cen8 = (CheckBox) findViewById(R.id.profedit_dislike_cen8);
			CheckBox cen9 = (CheckBox) findViewById(R.id.profedit_dislike_cen9);
			
			CheckBox cenQ = (CheckBox) findViewById(R.id.profedit_dislike_cenq);
			CheckBox cenW = (CheckBox) findViewById(R.id.profedit_dislike_cenw);
			CheckBox cenE = (CheckBox) findViewById(R.id.profedit_dislike_cene);
			CheckBox cenR = (CheckBox) findViewById(R.id.profedit_dislike_cenr);
			CheckBox cenT = (CheckBox) findViewById(R.id.profedit_dislike_cent);
			CheckBox cenY = (CheckBox) findViewById(R.id.profedit_dislike_ceny);
			CheckBox cenU = (CheckBox) findViewById(R.id.profedit_dislike_cenu);
			CheckBox cenI = (CheckBox) findViewById(R.id.profedit_dislike_ceni);
			CheckBox cenO = (CheckBox) findViewById(R.id.profedit_dislike_ceno);
			CheckBox cenP = (CheckBox) findViewById(R.id.profedit_dislike_cenp);
			
			CheckBox cenA = (CheckBox) findViewById(R.id.profedit_dislike_cena);
			CheckBox cenS = (CheckBox) findViewById(R.id.profedit_dislike_cens);
			CheckBox cenD = (CheckBox) findViewById(R.id.profedit_dislike_cend);
			
			// Same tick-only pass as for the first group, this time reading dislikeCen.
			if (dislikeCen.contains("1"))
				cen1.setChecked(true);
			if (dislikeCen.contains("2"))
				cen2.setChecked(true);
			if (dislikeCen.contains("3"))
				cen3.setChecked(true);
			if (dislikeCen.contains("4"))
				cen4.setChecked(true);
			if (dislikeCen.contains("5"))
				cen5.setChecked(true);
			if (dislikeCen.contains("7"))
				cen7.setChecked(true);
			if (dislikeCen.contains("8"))
				cen8.setChecked(true);
			if (dislikeCen.contains("9"))
				cen9.setChecked(true);
			if (dislikeCen.contains("q"))
				cenQ.setChecked(true);
			if (dislikeCen.contains("w"))
				cenW.setChecked(true);
			if (dislikeCen.contains("e"))
				cenE.setChecked(true);
			if (dislikeCen.contains("r"))
				cenR.setChecked(true);
			if (dislikeCen.contains("t"))
				cenT.setChecked(true);
			if (dislikeCen.contains("y"))
				cenY.setChecked(true);
			if (dislikeCen.contains("u"))
				cenU.setChecked(true);
			if (dislikeCen.contains("i"))
				cenI.setChecked(true);
			if (dislikeCen.contains("o"))
				cenO.setChecked(true);
			if (dislikeCen.contains("p"))
				cenP.setChecked(true);
			if (dislikeCen.contains("a"))
				cenA.setChecked(true);
			if (dislikeCen.contains("s"))
				cenS.setChecked(true);
			if (dislikeCen.contains("d"))
				cenD.setChecked(true);

			// Same add/remove rule as in the first group, applied to dislikeCen. Ticks in one
			// group never touch the other group's string, even where both groups use the same
			// code, as cen1 and check1 do.
			cen1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("1")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("1", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "1";
						}
					}
				}
			});
			
			// Example: with dislikeCen "9e", ticking cen2 gives "9e2", and unticking it restores
			// "9e".
			cen2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("2")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("2", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "2";
						}
					}
				}
			});

			cen3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("3")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("3", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "3";
						}
					}
				}
			});
			
			cen4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("4")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("4", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "4";
						}
					}
				}
			});

			cen5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("5")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("5", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "5";
						}
					}
				}
			});

			cen7.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("7")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("7", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "7";
						}
					}
				}
			});
		
			cen8.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("8")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("8", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "8";
						}
					}
				}
			});

			cen9.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("9")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("9", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "9";
						}
					}
				}
			});
		
			cenQ.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("q")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("q", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "q";
						}
					}
				}
			});
		
			cenW.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("w")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("w", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "w";
						}
					}
				}
			});
		
			cenE.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("e")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("e", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "e";
						}
					}
				}
			});
		
			cenR.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("r")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("r", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "r";
						}
					}
				}
			});
		
			cenT.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("t")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("t", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "t";
						}
					}
				}
			});
		
			cenY.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("y")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("y", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "y";
						}
					}
				}
			});
		
			cenU.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("u")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("u", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "u";
						}
					}
				}
			});
		
			cenI.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("i")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("i", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "i";
						}
					}
				}
			});
		
			cenO.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("o")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("o", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "o";
						}
					}
				}
			});
		
			cenP.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("p")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("p", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "p";
						}
					}
				}
			});
		
			cenA.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("a")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("a", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "a";
						}
					}
				}
			});

			cenS.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("s")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("s", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "s";
						}
					}
				}
			});
		
			// Last listener; once it is attached, every box on the screen is bound.
			cenD.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
					if (dislikeCen.contains("d")){
						if (!isChecked){
							dislikeCen = dislikeCen.replace("d", "");
						}
					} else {
						if (isChecked){
							dislikeCen = dislikeCen + "d";
						}
					}
				}
			});
		
			
			// Clearing firstLoad makes later populateData calls no-ops and switches
			// ResponseHandler from the progress bar and reload button to dialogs. The content is
			// revealed only now, after every box is bound.
			this.firstLoad = false;
			this.contentView.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Leaves at once when there are no unsaved edits. With edits it asks first, but only while
	 * resumed; while paused the press is ignored. Declining to save leaves the screen, while
	 * choosing to save sends action 1, and ResponseHandler closes the screen once the save
	 * succeeds. A failed save keeps the edits and hasChanges as they were.
	 */
	@Override
	public void onBackPressed() {
		if (!hasChanges)
			super.onBackPressed();
		else
			if (resumed) new MessageDialog.DialogBuilder(this)
			.title("Не сохранены изменения")
			.content("Вы уверены что не хотите сохранить внесенные изменения?")
			.positiveText("Сохранить")
			.negativeText("Не сохранять")
			.cancelable(true)
			.callback(new MessageDialog.DialogCallback() {
				@Override
				public void onNegative(MessageDialog dialog) {
					dialog.dismiss();
					// Must be cleared before the recursive call; otherwise that call would open
					// this dialog again instead of leaving.
					hasChanges = false;
					onBackPressed();			
				}
				@Override
				public void onPositive(MessageDialog dialog) {
					sendRequest(1, 0);
				}
			}).show();
	}
	
	/**
	 * Sets up the toolbar with a back arrow that is routed through onOptionsItemSelected and tints
	 * the system bars, then builds the views and starts the load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profedit_dislike);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setHomeAsUpIndicator(getResources()
				.getDrawable(R.drawable.ic_ab_back, null));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Я не одобряю");

		StatusBarHelper sbar = new StatusBarHelper(this);
		sbar.setStatusBarTintEnabled(true);
		sbar.setNavigationBarTintEnabled(true);
		sbar.setTintColor(getResources().getColor(R.color.colorStatusbar));

		// initialize App Views and Variables
		this.initViews();
		// Needs the apiClient created in initViews, so it must stay after that call; action 0 is
		// the load.
		this.sendRequest(0, 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.profedit, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Home goes through onBackPressed so unsaved edits still prompt. Save without edits just
	 * leaves and sends no request; with edits it saves, and the screen closes only after the 200
	 * reply. Either way the item is then passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				  onBackPressed();
	              break;
		
			case R.id.save:
				if (hasChanges) sendRequest(1, 0);
				else onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * Pending requests are cancelled before resumed is cleared. While resumed is false,
	 * ResponseHandler and onBackPressed skip their dialogs, and a successful save does not finish
	 * the screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.apiClient.cancelRequests();
		this.resumed = false;
	}
	
	/**
	 * Only re-enables dialogs; nothing cancelled in onPause is re-sent here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
	}
	
}
