/*
 * Loads a user's like selections from my_likedislike.php, shows them as groups of checkboxes, and
 * posts the edited selections back. onCreate sets up the toolbar, calls initViews to create the
 * ApiClient, then calls sendRequest(0, 0) to ask for the current values, with the reply going to a
 * LikeResponseHandler built with that mode. bindLikes reads the "list" object of a reply into
 * seven code strings such as semLikes and turns each string into checkbox states. The checkbox
 * listeners then edit those strings in place, and sendRequest(1, 0) posts them as like_sem and so
 * on. The hasChanges flag, which any toggle sets, decides whether Save and Back post the strings,
 * ask first in a dialog, or simply close.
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
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import app.util.AppUtils;
import app.util.StatusBarHelper;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class ProfEditLikeActivity extends AppCompatActivity {
    /**
     * Created in initViews. onPause calls cancelRequests on it, so requests are cancelled whenever
     * the screen leaves the foreground.
     */
    ApiClient api;
    /**
     * A new RequestParams is built on every sendRequest call, so keys put for a save never carry
     * into a later load request, and the reverse.
     */
    private RequestParams requestParams;
    SharedPreferences prefs;
    ProgressBar progressBar;
    private ScrollView contentView;
    /**
     * Stays true until bindLikes has bound every group. While it is true, a load reply can still
     * fill the form. Once it is false, further bindLikes calls do nothing, which stops a second
     * set of listeners being attached and keeps the user's edits from being overwritten.
     */
    boolean firstLoad = true;
    /**
     * True between onResume and onPause (and from the start). onBackPressed shows its confirmation
     * dialog only while this is true.
     */
    boolean resumed = true;
    /**
     * Set by any checkbox toggle after binding, even one that puts a box back to its loaded state.
     * The only place this class clears it is the Don't save choice in onBackPressed's dialog.
     */
    private boolean hasChanges = false;
    /**
     * Tapping it calls sendRequest(0, 0) again, so a failed load can be retried. bindLikes still
     * fills the form on that retry because firstLoad stays true until a bind succeeds.
     */
    Button firstLoadButton;
    boolean retried=false;
    MessageDialog progressDialog;
    /**
     * One string of one-character codes per group, where each character marks one checked box;
     * semLikes "135" means the first, third and fifth sem boxes are ticked. They stay null until
     * bindLikes reads a load reply. hasChanges can only become true after that, because the
     * listeners that set it are attached in the same pass, so the save paths always post strings
     * that were loaded.
     */
    private String
            semLikes,
            harLikes,
            finLikes,
            sexLikes,
            socLikes,
            relLikes,
            cenLikes;

    /**
     * Builds the parameters for my_likedislike.php and sends them through api. Mode 1 posts task
     * dosave_like together with all seven code strings. Any other mode posts only task like, which
     * is the load request. The mode is also handed to LikeResponseHandler so the reply can be told
     * apart, and retry is passed to ApiClient.request unchanged; every call in this class passes
     * 0.
     */
    public void sendRequest(int mode, int retry) {
        requestParams = new RequestParams();
        if (mode == 1) {
            requestParams.put("task", "dosave_like");
            // The strings go out exactly as the listeners left them, with codes in the order the
            // user ticked them rather than sorted. For example, a loaded "13" followed by ticking
            // sem box 2 is sent as "132".
            requestParams.put("like_sem", semLikes);
            requestParams.put("like_har", harLikes);
            requestParams.put("like_fin", finLikes);
            requestParams.put("like_sex", sexLikes);
            requestParams.put("like_soc", socLikes);
            requestParams.put("like_rel", relLikes);
            requestParams.put("like_cen", cenLikes);
        } else {
            // Only the task key is sent here, so mode 0 and any other value other than 1 all make
            // the same load request.
            requestParams.put("task", "like");
        }
        api.request(retry, "my_likedislike.php", requestParams, new LikeResponseHandler(this, mode));
    }

    /**
     * Must run before the first sendRequest, because it creates prefs and api. onCreate calls it
     * after the toolbar and status bar are set up.
     */
    public void initViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The client is given this activity and the app's default shared preferences.
        api = new ApiClient(this, prefs);

        // contentView is made visible only by bindLikes after every group is bound. Until then,
        // including after a failed parse, it keeps whatever visibility the layout gives it.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        contentView = (ScrollView) findViewById(R.id.content);
        firstLoadButton = (Button) findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads with mode 0. Each tap sends another load request, and only the first
                // reply that binds fully takes effect.
                sendRequest(0, 0);
            }
        });
    }

    /**
     * Fills the checkboxes from a load reply and attaches listeners that keep the code strings in
     * step with them. The whole body runs only while firstLoad is true. For each group it sets the
     * checked states from the string first and attaches listeners afterwards. That order matters:
     * calling setChecked on a box that already had a listener could fire it and set hasChanges
     * with no user action.
     */
    public void bindLikes(JSONObject json) {
        // Declare checkboxes
        CheckBox cb, cb2, cb3, cb4, cb5, cb6, cb7, cb8, cb9,
                cbq, cbw, cbe, cbr, cbt, cby, cbu, cbi, cbo, cbp,
                cba, cbs, cbd, cbf, cbg, cbh, cbj, cbk;
        // After the first full bind, calls return at once, so the user's edited strings are not
        // replaced by server values and no second listener set is added.
        if (firstLoad) {
            try {
                // json.get throws JSONException when "list" is missing, and each getString throws
                // when its key is absent. All seven strings are read before any view is touched,
                // so a missing key leaves every checkbox as the layout set it.
                JSONObject list = (JSONObject) json.get("list");
                semLikes = list.getString("like_sem");
                harLikes = list.getString("like_har");
                finLikes = list.getString("like_fin");
                sexLikes = list.getString("like_sex");
                socLikes = list.getString("like_soc");
                relLikes = list.getString("like_rel");
                cenLikes = list.getString("like_cen");
            } catch (JSONException e) {
                // On a parse error the method logs and returns with firstLoad still true and
                // contentView not shown, so a later load through the first-load button can bind
                // again. Fields assigned before the failing key keep their new values until that
                // reload replaces them.
                AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
                return;
            }
            // Bind like_sem values to the view
            cb = (CheckBox) findViewById(R.id.profedit_like_sem1);
            cb2 = (CheckBox) findViewById(R.id.profedit_like_sem2);
            cb3 = (CheckBox) findViewById(R.id.profedit_like_sem3);
            cb4 = (CheckBox) findViewById(R.id.profedit_like_sem4);
            cb5 = (CheckBox) findViewById(R.id.profedit_like_sem5);
            if (semLikes.contains("1"))
                cb.setChecked(true);
            if (semLikes.contains("2"))
                cb2.setChecked(true);
            if (semLikes.contains("3"))
                cb3.setChecked(true);
            if (semLikes.contains("4"))
                cb4.setChecked(true);
            if (semLikes.contains("5"))
                cb5.setChecked(true);
            // Each listener follows the same rule. It marks the form changed, then removes its
            // code when the box is cleared and the code is present, or appends the code when the
            // box is set and the code is absent. With semLikes "13", ticking box 2 gives "132",
            // and then clearing box 1 gives "32". A set event for a code already present, or a
            // clear for one that is absent, leaves the string as it is.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    // replace removes every copy of the code. A string that arrived with a repeat
                    // such as "11" therefore loses all of that code in one step when the box is
                    // cleared.
                    if (semLikes.contains("1")) {
                        if (!isChecked)
                            semLikes = semLikes.replace("1", "");
                    } else {
                        if (isChecked)
                            semLikes += "1";
                    }
                }
            });
            // Same add-or-remove rule for code 2. The listener reads and writes the field
            // directly, not the local variable, so later reuse of cb2 does not affect it.
            cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (semLikes.contains("2")) {
                        if (!isChecked)
                            semLikes = semLikes.replace("2", "");
                    } else {
                        if (isChecked)
                            semLikes += "2";
                    }
                }
            });
            // Same rule for sem code 3.
            cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (semLikes.contains("3")) {
                        if (!isChecked)
                            semLikes = semLikes.replace("3", "");
                    } else {
                        if (isChecked)
                            semLikes += "3";
                    }
                }
            });
            // Same rule for sem code 4.
            cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (semLikes.contains("4")) {
                        if (!isChecked)
                            semLikes = semLikes.replace("4", "");
                    } else {
                        if (isChecked)
                            semLikes += "4";
                    }
                }
            });
            // Same rule for sem code 5, the last sem box. After this, no other listener edits
            // semLikes.
            cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (semLikes.contains("5")) {
                        if (!isChecked)
                            semLikes = semLikes.replace("5", "");
                    } else {
                        if (isChecked)
                            semLikes += "5";
                    }
                }
            });
            // Bind like_har values to the view
            cb = (CheckBox) findViewById(R.id.profedit_like_har1);
            // The har group has 27 boxes. Codes 1 to 9 are digits, and the other 18 are single
            // lowercase letters in the order q w e r t y u i o p a s d f g h j k. Each box matches
            // exactly one character, so the codes in this group never overlap. The locals cb to
            // cb5 are reused from the sem group; the sem listeners keep working because they
            // capture none of these locals.
            cb2 = (CheckBox) findViewById(R.id.profedit_like_har2);
            cb3 = (CheckBox) findViewById(R.id.profedit_like_har3);
            cb4 = (CheckBox) findViewById(R.id.profedit_like_har4);
            cb5 = (CheckBox) findViewById(R.id.profedit_like_har5);
            cb6 = (CheckBox) findViewById(R.id.profedit_like_har6);
            cb7 = (CheckBox) findViewById(R.id.profedit_like_har7);
            cb8 = (CheckBox) findViewById(R.id.profedit_like_har8);
            cb9 = (CheckBox) findViewById(R.id.profedit_like_har9);
            cbq = (CheckBox) findViewById(R.id.profedit_like_harq);
            cbw = (CheckBox) findViewById(R.id.profedit_like_harw);
            cbe = (CheckBox) findViewById(R.id.profedit_like_hare);
            cbr = (CheckBox) findViewById(R.id.profedit_like_harr);
            cbt = (CheckBox) findViewById(R.id.profedit_like_hart);
            cby = (CheckBox) findViewById(R.id.profedit_like_hary);
            cbu = (CheckBox) findViewById(R.id.profedit_like_haru);
            cbi = (CheckBox) findViewById(R.id.profedit_like_hari);
            cbo = (CheckBox) findViewById(R.id.profedit_like_haro);
            cbp = (CheckBox) findViewById(R.id.profedit_like_harp);
            cba = (CheckBox) findViewById(R.id.profedit_like_hara);
            cbs = (CheckBox) findViewById(R.id.profedit_like_hars);
            cbd = (CheckBox) findViewById(R.id.profedit_like_hard);
            cbf = (CheckBox) findViewById(R.id.profedit_like_harf);
            cbg = (CheckBox) findViewById(R.id.profedit_like_harg);
            cbh = (CheckBox) findViewById(R.id.profedit_like_harh);
            cbj = (CheckBox) findViewById(R.id.profedit_like_harj);
            cbk = (CheckBox) findViewById(R.id.profedit_like_hark);
            // Letters are matched the same way as digits. A character outside this set, such as an
            // uppercase letter, ticks no box and is never touched by any listener, so it stays in
            // harLikes and is posted back on save.
            if (harLikes.contains("1"))
                cb.setChecked(true);
            if (harLikes.contains("2"))
                cb2.setChecked(true);
            if (harLikes.contains("3"))
                cb3.setChecked(true);
            if (harLikes.contains("4"))
                cb4.setChecked(true);
            if (harLikes.contains("5"))
                cb5.setChecked(true);
            if (harLikes.contains("6"))
                cb6.setChecked(true);
            if (harLikes.contains("7"))
                cb7.setChecked(true);
            if (harLikes.contains("8"))
                cb8.setChecked(true);
            if (harLikes.contains("9"))
                cb9.setChecked(true);
            if (harLikes.contains("q"))
                cbq.setChecked(true);
            if (harLikes.contains("w"))
                cbw.setChecked(true);
            if (harLikes.contains("e"))
                cbe.setChecked(true);
            if (harLikes.contains("r"))
                cbr.setChecked(true);
            if (harLikes.contains("t"))
                cbt.setChecked(true);
            if (harLikes.contains("y"))
                cby.setChecked(true);
            if (harLikes.contains("u"))
                cbu.setChecked(true);
            if (harLikes.contains("i"))
                cbi.setChecked(true);
            if (harLikes.contains("o"))
                cbo.setChecked(true);
            if (harLikes.contains("p"))
                cbp.setChecked(true);
            if (harLikes.contains("a"))
                cba.setChecked(true);
            if (harLikes.contains("s"))
                cbs.setChecked(true);
            if (harLikes.contains("d"))
                cbd.setChecked(true);
            if (harLikes.contains("f"))
                cbf.setChecked(true);
            if (harLikes.contains("g"))
                cbg.setChecked(true);
            if (harLikes.contains("h"))
                cbh.setChecked(true);
            if (harLikes.contains("j"))
                cbj.setChecked(true);
            if (harLikes.contains("k"))
                cbk.setChecked(true);
            // Same add-or-remove rule as the sem listeners, applied to harLikes with code 1.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("1")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("1", "");
                    } else {
                        if (isChecked)
                            harLikes += "1";
                    }
                }
            });
            // Same rule for har code 2.
            cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("2")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("2", "");
                    } else {
                        if (isChecked)
                            harLikes += "2";
                    }
                }
            });
            // Same rule for har code 3.
            cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("3")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("3", "");
                    } else {
                        if (isChecked)
                            harLikes += "3";
                    }
                }
            });
            // Same rule for har code 4.
            cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("4")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("4", "");
                    } else {
                        if (isChecked)
                            harLikes += "4";
                    }
                }
            });
            // Same rule for har code 5.
            cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("5")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("5", "");
                    } else {
                        if (isChecked)
                            harLikes += "5";
                    }
                }
            });
            // Same rule for har code 6.
            cb6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("6")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("6", "");
                    } else {
                        if (isChecked)
                            harLikes += "6";
                    }
                }
            });
            // Same rule for har code 7.
            cb7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("7")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("7", "");
                    } else {
                        if (isChecked)
                            harLikes += "7";
                    }
                }
            });
            // Same rule for har code 8.
            cb8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("8")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("8", "");
                    } else {
                        if (isChecked)
                            harLikes += "8";
                    }
                }
            });
            // Same rule for har code 9, the last digit code of this group.
            cb9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("9")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("9", "");
                    } else {
                        if (isChecked)
                            harLikes += "9";
                    }
                }
            });
            // From here on the har codes are letters. The rule is unchanged: ticking q on "19"
            // gives "19q".
            cbq.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("q")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("q", "");
                    } else {
                        if (isChecked)
                            harLikes += "q";
                    }
                }
            });
            // Same rule for har code w.
            cbw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("w")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("w", "");
                    } else {
                        if (isChecked)
                            harLikes += "w";
                    }
                }
            });
            // Same rule for har code e.
            cbe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("e")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("e", "");
                    } else {
                        if (isChecked)
                            harLikes += "e";
                    }
                }
            });
            // Same rule for har code r.
            cbr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("r")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("r", "");
                    } else {
                        if (isChecked)
                            harLikes += "r";
                    }
                }
            });
            // Same rule for har code t.
            cbt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("t")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("t", "");
                    } else {
                        if (isChecked)
                            harLikes += "t";
                    }
                }
            });
            // Same rule for har code y.
            cby.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("y")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("y", "");
                    } else {
                        if (isChecked)
                            harLikes += "y";
                    }
                }
            });
            // Same rule for har code u.
            cbu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("u")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("u", "");
                    } else {
                        if (isChecked)
                            harLikes += "u";
                    }
                }
            });
            // Same rule for har code i.
            cbi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("i")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("i", "");
                    } else {
                        if (isChecked)
                            harLikes += "i";
                    }
                }
            });
            // Same rule for har code o.
            cbo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("o")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("o", "");
                    } else {
                        if (isChecked)
                            harLikes += "o";
                    }
                }
            });
            // Same rule for har code p.
            cbp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("p")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("p", "");
                    } else {
                        if (isChecked)
                            harLikes += "p";
                    }
                }
            });
            // Same rule for har code a.
            cba.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("a")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("a", "");
                    } else {
                        if (isChecked)
                            harLikes += "a";
                    }
                }
            });
            // Same rule for har code s.
            cbs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("s")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("s", "");
                    } else {
                        if (isChecked)
                            harLikes += "s";
                    }
                }
            });
            // Same rule for har code d.
            cbd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("d")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("d", "");
                    } else {
                        if (isChecked)
                            harLikes += "d";
                    }
                }
            });
            // Same rule for har code f.
            cbf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("f")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("f", "");
                    } else {
                        if (isChecked)
                            harLikes += "f";
                    }
                }
            });
            // Same rule for har code g.
            cbg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("g")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("g", "");
                    } else {
                        if (isChecked)
                            harLikes += "g";
                    }
                }
            });
            // Same rule for har code h.
            cbh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("h")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("h", "");
                    } else {
                        if (isChecked)
                            harLikes += "h";
                    }
                }
            });
            // Same rule for har code j.
            cbj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("j")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("j", "");
                    } else {
                        if (isChecked)
                            harLikes += "j";
                    }
                }
            });
            // Same rule for har code k, the last har box. After this, no other listener edits
            // harLikes.
            cbk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (harLikes.contains("k")) {
                        if (!isChecked)
                            harLikes = harLikes.replace("k", "");
                    } else {
                        if (isChecked)
                            harLikes += "k";
                    }
                }
            });
            // Bind like_fin values to the view
            cb = (CheckBox) findViewById(R.id.profedit_like_fin1);
            // The fin group has three boxes with codes 1 to 3. The same digit codes appear in
            // every group, which is why each group needs its own string: a 1 in finLikes and a 1
            // in semLikes mean different boxes.
            cb2 = (CheckBox) findViewById(R.id.profedit_like_fin2);
            cb3 = (CheckBox) findViewById(R.id.profedit_like_fin3);
            if (finLikes.contains("1"))
                cb.setChecked(true);
            if (finLikes.contains("2"))
                cb2.setChecked(true);
            if (finLikes.contains("3"))
                cb3.setChecked(true);
            // Same add-or-remove rule applied to finLikes, code 1.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (finLikes.contains("1")) {
                        if (!isChecked)
                            finLikes = finLikes.replace("1", "");
                    } else {
                        if (isChecked)
                            finLikes += "1";
                    }
                }
            });
            // Same rule for fin code 2.
            cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (finLikes.contains("2")) {
                        if (!isChecked)
                            finLikes = finLikes.replace("2", "");
                    } else {
                        if (isChecked)
                            finLikes += "2";
                    }
                }
            });
            // Same rule for fin code 3.
            cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (finLikes.contains("3")) {
                        if (!isChecked)
                            finLikes = finLikes.replace("3", "");
                    } else {
                        if (isChecked)
                            finLikes += "3";
                    }
                }
            });
            // Bind like_sex values to the view
            cb = (CheckBox) findViewById(R.id.profedit_like_sex1);
            // The sex group has four boxes with codes 1 to 4, bound the same way.
            cb2 = (CheckBox) findViewById(R.id.profedit_like_sex2);
            cb3 = (CheckBox) findViewById(R.id.profedit_like_sex3);
            cb4 = (CheckBox) findViewById(R.id.profedit_like_sex4);
            if (sexLikes.contains("1"))
                cb.setChecked(true);
            if (sexLikes.contains("2"))
                cb2.setChecked(true);
            if (sexLikes.contains("3"))
                cb3.setChecked(true);
            if (sexLikes.contains("4"))
                cb4.setChecked(true);
            // Same add-or-remove rule applied to sexLikes, code 1.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (sexLikes.contains("1")) {
                        if (!isChecked)
                            sexLikes = sexLikes.replace("1", "");
                    } else {
                        if (isChecked)
                            sexLikes += "1";
                    }
                }
            });
            // Same rule for sex code 2.
            cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (sexLikes.contains("2")) {
                        if (!isChecked)
                            sexLikes = sexLikes.replace("2", "");
                    } else {
                        if (isChecked)
                            sexLikes += "2";
                    }
                }
            });
            // Same rule for sex code 3.
            cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (sexLikes.contains("3")) {
                        if (!isChecked)
                            sexLikes = sexLikes.replace("3", "");
                    } else {
                        if (isChecked)
                            sexLikes += "3";
                    }
                }
            });
            // Same rule for sex code 4.
            cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (sexLikes.contains("4")) {
                        if (!isChecked)
                            sexLikes = sexLikes.replace("4", "");
                    } else {
                        if (isChecked)
                            sexLikes += "4";
                    }
                }
            });
            // Bind like_soc values to the view
            cb = (CheckBox) findViewById(R.id.profedit_like_soc1);
            // The soc group has two boxes with codes 1 and 2. A socLikes of "" leaves both
            // unticked, and ticking both in turn builds "12" or "21", depending on order.
            cb2 = (CheckBox) findViewById(R.id.profedit_like_soc2);
            if (socLikes.contains("1"))
                cb.setChecked(true);
            if (socLikes.contains("2"))
                cb2.setChecked(true);
            // Same add-or-remove rule applied to socLikes, code 1.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (socLikes.contains("1")) {
                        if (!isChecked)
                            socLikes = socLikes.replace("1", "");
                    } else {
                        if (isChecked)
                            socLikes += "1";
                    }
                }
            });
            // Same rule for soc code 2.
            cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (socLikes.contains("2")) {
                        if (!isChecked)
                            socLikes = socLikes.replace("2", "");
                    } else {
                        if (isChecked)
                            socLikes += "2";
                    }
                }
            });
            // Bind like_rel values to the view
            cb = (CheckBox) findViewById(R.id.profedit_like_rel1);
            // The rel group has three boxes with codes 1 to 3.
            cb2 = (CheckBox) findViewById(R.id.profedit_like_rel2);
            cb3 = (CheckBox) findViewById(R.id.profedit_like_rel3);
            if (relLikes.contains("1"))
                cb.setChecked(true);
            if (relLikes.contains("2"))
                cb2.setChecked(true);
            if (relLikes.contains("3"))
                cb3.setChecked(true);
            // Same add-or-remove rule applied to relLikes, code 1.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (relLikes.contains("1")) {
                        if (!isChecked)
                            relLikes = relLikes.replace("1", "");
                    } else {
                        if (isChecked)
                            relLikes += "1";
                    }
                }
            });
            // Same rule for rel code 2.
            cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (relLikes.contains("2")) {
                        if (!isChecked)
                            relLikes = relLikes.replace("2", "");
                    } else {
                        if (isChecked)
                            relLikes += "2";
                    }
                }
            });
            // Same rule for rel code 3.
            cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (relLikes.contains("3")) {
                        if (!isChecked)
                            relLikes = relLikes.replace("3", "");
                    } else {
                        if (isChecked)
                            relLikes += "3";
                    }
                }
            });
            // Bind like_cen values to the view
            cb = (CheckBox) findViewById(R.id.profedit_like_cen1);
            // The cen group has six boxes with codes 1 to 6, the last group bound.
            cb2 = (CheckBox) findViewById(R.id.profedit_like_cen2);
            cb3 = (CheckBox) findViewById(R.id.profedit_like_cen3);
            cb4 = (CheckBox) findViewById(R.id.profedit_like_cen4);
            cb5 = (CheckBox) findViewById(R.id.profedit_like_cen5);
            cb6 = (CheckBox) findViewById(R.id.profedit_like_cen6);
            if (cenLikes.contains("1"))
                cb.setChecked(true);
            if (cenLikes.contains("2"))
                cb2.setChecked(true);
            if (cenLikes.contains("3"))
                cb3.setChecked(true);
            if (cenLikes.contains("4"))
                cb4.setChecked(true);
            if (cenLikes.contains("5"))
                cb5.setChecked(true);
            if (cenLikes.contains("6"))
                cb6.setChecked(true);
            // Same add-or-remove rule applied to cenLikes, code 1.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (cenLikes.contains("1")) {
                        if (!isChecked)
                            cenLikes = cenLikes.replace("1", "");
                    } else {
                        if (isChecked)
                            cenLikes += "1";
                    }
                }
            });
            // Same rule for cen code 2.
            cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (cenLikes.contains("2")) {
                        if (!isChecked)
                            cenLikes = cenLikes.replace("2", "");
                    } else {
                        if (isChecked)
                            cenLikes += "2";
                    }
                }
            });
            // Same rule for cen code 3.
            cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (cenLikes.contains("3")) {
                        if (!isChecked)
                            cenLikes = cenLikes.replace("3", "");
                    } else {
                        if (isChecked)
                            cenLikes += "3";
                    }
                }
            });
            // Same rule for cen code 4.
            cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (cenLikes.contains("4")) {
                        if (!isChecked)
                            cenLikes = cenLikes.replace("4", "");
                    } else {
                        if (isChecked)
                            cenLikes += "4";
                    }
                }
            });
            // Same rule for cen code 5.
            cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (cenLikes.contains("5")) {
                        if (!isChecked)
                            cenLikes = cenLikes.replace("5", "");
                    } else {
                        if (isChecked)
                            cenLikes += "5";
                    }
                }
            });
            // Same rule for cen code 6.
            cb6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    hasChanges = true;
                    if (cenLikes.contains("6")) {
                        if (!isChecked)
                            cenLikes = cenLikes.replace("6", "");
                    } else {
                        if (isChecked)
                            cenLikes += "6";
                    }
                }
            });
            // firstLoad is cleared only after every group is wired, which is what stops a later
            // call from rebinding. contentView is shown only now, so the user never sees a partly
            // filled form.
            firstLoad = false;
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Save with no changes just leaves the screen. Save with changes sends the request, and
     * the 200 reply (LikeResponseHandler.onSuccess) closes the screen. The super result is returned in every
     * case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through onBackPressed, so it gets the same unsaved-changes
                // dialog as the device back key.
                onBackPressed();
                break;
            case R.id.save:
                if (hasChanges) {
                    // No dialog is shown on this path, because choosing save already answers the
                    // question the dialog would ask.
                    sendRequest(1, 0);
                } else {
                    onBackPressed();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!hasChanges) {
            super.onBackPressed();
        } else {
            if (resumed) {
                // The dialog asks whether to leave without saving the changes. The positive button
                // saves, and the negative button discards the changes and leaves.
                new MessageDialog.DialogBuilder(this)
                        .title("Не сохранены изменения")
                        .content("Вы уверены что не хотите сохранить внесенные изменения?")
                        .positiveText("Сохранить")
                        .negativeText("Не сохранять")
                        .cancelable(true)
                        .callback(new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                // Clearing hasChanges before calling onBackPressed again makes the
                                // second call take the super path and close the screen. Without
                                // it, the dialog would simply reappear.
                                dialog.dismiss();
                                hasChanges = false;
                                onBackPressed();
                            }

                            @Override
                            public void onPositive(MessageDialog dialog) {
                                // The screen is closed by LikeResponseHandler.onSuccess once the save
                                // request ends, not here.
                                sendRequest(1, 0);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profedit_like);
        /* Set the toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getDrawable with a Theme argument, passed null here, needs API level 21 or later.
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Мне нравится");
        // Customize statusbar
        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));
        initViews();
        // Starts the load. The form stays hidden until bindLikes has bound every group.
        sendRequest(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.profedit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // api must already exist here; it always does, because onCreate runs initViews before the
        // activity can be paused.
        api.cancelRequests();
        // While this is false, onBackPressed shows no dialog, so none is opened while the activity
        // is not in the foreground.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed also starts as true from its initializer, so the first onResume only confirms
        // it; later ones undo the false set by onPause.
        resumed = true;
    }
}
