/*
 * Receives the JSON replies to one likes-list request from MyLikesFragment and drives that
 * fragment's loading state from them. onStart shows the spinner or the page footer. onSuccess
 * stores a renewed token, marks the list's end, and keeps the grid when the list is unchanged;
 * otherwise it hands the body to the fragment and updates the cache. onFailure picks a recovery by
 * status code, and onFinish hides the indicators. All state lives in the fragment's
 * package-visible fields, which each callback reads and writes directly.
 */
package app.likes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.LoginActivity;

import app.util.AppUtils;
import dialog.MessageDialog;

class LikesResponseHandler extends JsonHttpResponseHandler {
    /**
     * type is the delete selector passed to requestLikes (1 means a delete request), page is the
     * page asked for, and info is the entries sent for deletion. All three are kept so that a
     * retry can repeat the same request.
     */
    final int type,page;
    final String[] info;
    final MyLikesFragment fragment; LikesResponseHandler(MyLikesFragment fragment, int type, int page, String[] info) { this.fragment=fragment; this.type=type; this.page=page; this.info=info; }

    @Override
    public void onStart() {
        // The full-screen spinner is only for a first load with nothing on screen; during a
        // refresh the swipe indicator already shows progress.
        if(fragment.firstLoad&&!fragment.refreshing) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.firstLoadButton.setVisibility(View.GONE);
        }
        if(fragment.loadingMore) fragment.progressFooter.setVisibility(View.VISIBLE);
    }
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        fragment.requesting=false;
        // keep the session token out of the log
        String logText=response.toString();
        String loggedToken=response.optString("token");
        // optString gives an empty string when no token came. Replacing an empty string would put
        // the mask between every character, so masking only runs for a non-empty token.
        if(!response.isNull("token") && loggedToken.length()>0) logText=logText.replace(loggedToken,"***");
        AppUtils.log("answer json", logText);
        if (statusCode==200) {
            fragment.retried=false;
            boolean hash_ok=false;
            try {
                // A token in any 200 reply replaces the stored one. prefs is fetched again after
                // apply so the fragment reads the updated values.
                String token=!response.isNull("token")?response.getString("token"):null;
                if(token!=null) {
                    SharedPreferences.Editor editor=fragment.prefs.edit();
                    editor.putString("token",token); editor.apply();
                    fragment.prefs=PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }
                // Error codes 3 and 4 stop paging, because endReached blocks onScroll from asking
                // for another page.
                if (response.getInt("error")==3 || response.getInt("error")==4){
                    fragment.endReached = true;
                    fragment.progressFooter.setVisibility(View.GONE);
                }
                // hash_ok arrives when page 1 was sent with a hash. When it is true, the shown
                // grid is kept and only the refresh indicator is stopped.
                if(!response.isNull("hash_ok")) {
                    hash_ok=response.getBoolean("hash_ok");
                    if(fragment.refreshing) {
                        fragment.refreshing = false;
                        fragment.firstLoad = false;
                        fragment.refreshLayout.setRefreshing(false);
                    }
                }
                AppUtils.handleResponse(fragment.activity,response,fragment.visible);
            } catch (JSONException e) { e.printStackTrace(); }
            // If parsing threw before hash_ok was read, it stays false and the body is still
            // rendered.
            if(!hash_ok){
                fragment.handleResponse(response,false);
                // Only an unfiltered first page of a plain listing is cached, which is what
                // onViewCreated shows before its first request. A reply to a delete request (type
                // above 0) removes the cache instead.
                if (fragment.page==1&&type==0&&fragment.query.equals("")) AppUtils.saveCache(fragment.activity,("fragment_"+"my_likes"),response.toString());
                else if(type>0) AppUtils.clearCache(fragment.activity,("fragment_"+"my_likes"));
            }
        }
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        fragment.requesting=false; AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 means no HTTP reply arrived. The branches are tried in order: a refresh or a
        // next-page load is simply ended, and a first load gets its retry button. Only otherwise,
        // and only while the fragment is visible, a dialog offers to repeat the same page, type
        // and info.
        if (statusCode==0) {
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            if (fragment.refreshing) {
                fragment.refreshing = false;
                fragment.refreshLayout.setRefreshing(false);
            } else if(fragment.loadingMore) {
                fragment.progressFooter.setVisibility(View.GONE);
                fragment.loadingMore=false;
            } else if(fragment.firstLoad) {
                fragment.client.cancelRequests();
                fragment.firstLoadButton.setVisibility(View.VISIBLE);
            } else if(fragment.visible) {
                fragment.errorDialog=new MessageDialog.DialogBuilder(fragment.activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositive(MessageDialog dialog) {
                                fragment.requestLikes(page,type,info,0);
                            }
                        }).show();
            }
        }else if (statusCode==401) {
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            try {
                // A missing body or a missing error field counts as 0 and takes the retry path.
                int error=errorResponse!=null&&!errorResponse.isNull("error")?errorResponse.getInt("error"):0;
                // Error 2 ends the session: the stored credentials are removed and the login
                // screen replaces this activity.
                if (error==2) {
                    SharedPreferences.Editor editor=fragment.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    fragment.startActivity(new Intent(fragment.activity,LoginActivity.class));
                    fragment.activity.finish();
                } else {
                    // Any other 401 is retried once with auth 1. retried stays set until a 200
                    // reply or this second failure clears it, so the retry cannot repeat
                    // endlessly.
                    if (!fragment.retried) {
                        fragment.requestLikes(page,type,info,1);
                        fragment.retried=true;
                    } else {
                        fragment.retried=false;
                        Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(fragment.activity, "Произошла ошибка "+ Integer.toString(statusCode), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onFinish() {
        // Hides the indicators under the same conditions onStart used, judged by the flags as they
        // stand when the request ends.
        if(fragment.firstLoad&&!fragment.refreshing) fragment.progressBar.setVisibility(View.GONE);
        if(fragment.loadingMore) fragment.progressFooter.setVisibility(View.GONE);
    }
}
