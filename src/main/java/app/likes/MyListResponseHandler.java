/*
 * Receives the JSON reply to one my_list.php request and updates the fragment that sent it by
 * reading and resetting the fragment's shared flags directly. onStart and onFinish switch the
 * central progress bar for a first load and the footer for a next page. A status-200 reply saves
 * any new token, marks the end of the list on error 3 or 4, passes the reply to
 * AppUtils.handleResponse, and then passes it to parseList. Failures are split into no network
 * (status 0), 401, and any other status.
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

class MyListResponseHandler extends JsonHttpResponseHandler{

    /**
     * page, action and info are kept so that a 401 retry can resend the same request.
     */
    final MyListFragment2 fragment;
    final int page;
    final int action;
    final String[] info;

    MyListResponseHandler(MyListFragment2 fragment, int page, int action, String[] info) {
        this.fragment = fragment;
        this.page = page;
        this.action = action;
        this.info = info;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response){
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 is treated as no connection. Only the first matching state is handled: a
        // refresh stops its spinner, a next page hides its footer, a first load shows the retry
        // button, and otherwise a retry dialog opens, but only while the fragment isn't paused.
        if(statusCode == 0) {
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            if(fragment.refreshing) {
                fragment.refreshing = false;
                fragment.swipeRefresh.setRefreshing(false);
            }else if(fragment.loadingMore){
                fragment.loadingMore=false;
                fragment.progressFooter.setVisibility(View.GONE);
            }else if(fragment.firstPage){
                // Cancels other pending requests before offering the button, whose click asks for
                // the current page again.
                fragment.apiClient.cancelRequests();
                fragment.firstLoadButton.setVisibility(View.VISIBLE);
            }else if(fragment.showHints) {
                fragment.errorDialog = new MessageDialog.DialogBuilder(fragment.activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new MyListRetryCallback(this))
                        .show();
            }
        }else if(statusCode == 401){
            AppUtils.log("onFailure: ", String.valueOf(response));
            try{
                int errorCode = 0;
                // A missing or null error field counts as 0 and takes the retry path.
                if (response != null && !response.isNull("error")) errorCode = response.getInt("error");
                // Error 2 removes the stored token and credentials, opens LoginActivity and
                // finishes the current activity.
                if (errorCode == 2) {
                    SharedPreferences.Editor prefsEditor = fragment.prefs.edit();
                    prefsEditor.remove("token");
                    prefsEditor.remove("user_id");
                    prefsEditor.remove("user_email");
                    prefsEditor.remove("user_password");
                    prefsEditor.apply();
                    fragment.startActivity(new Intent(fragment.activity, LoginActivity.class));
                    fragment.activity.finish();
                }else {
                    // Allows one retry per run of failures. The flag is cleared by the next 200
                    // reply, or by a second 401, which shows a message instead of retrying.
                    if (!fragment.tokenRetried) {
                        //вызываем еще раз ввиду отсутствия валидного токена
                        fragment.fetchPage(page, action, info, 1);
                        fragment.tokenRetried = true;
                    } else {
                        fragment.tokenRetried = false;
                        Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(fragment.activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
            if(fragment.refreshing) {
                fragment.refreshing = false;
                fragment.swipeRefresh.setRefreshing(false);
            }else if(fragment.loadingMore) {
                fragment.loadingMore = false;
                fragment.progressFooter.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFinish(){
        // The central bar belongs only to the first load; a swipe refresh shows its own spinner
        // instead.
        if(fragment.firstPage && !fragment.refreshing) fragment.progressBar.setVisibility(View.GONE);
        if(fragment.loadingMore) fragment.progressFooter.setVisibility(View.GONE);
    }

    @Override
    public void onStart(){
        if(fragment.firstPage && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.firstLoadButton.setVisibility(View.GONE);
        }
        if(fragment.loadingMore) fragment.progressFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response){
        AppUtils.log("answer json", response.toString());
        //обработка основного кода ответа сервера
        if(statusCode == 200) {
            fragment.tokenRetried = false;
            try {
                if (!response.isNull("token")) {
                    SharedPreferences.Editor prefsEditor = fragment.prefs.edit();
                    prefsEditor.putString("token", response.getString("token"));
                    prefsEditor.apply();
                    //обновить экземпляр sharedPreferences
                    fragment.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }
                // getInt throws if error is missing. The catch then skips handleResponse, but
                // parseList below still runs.
                if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                    //end reached
                    fragment.endReached = true;
                    fragment.progressFooter.setVisibility(View.GONE);
                }
                //Обработка оставщихся кодов
                AppUtils.handleResponse(fragment.activity, response, fragment.showHints);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragment.parseList(response);
        }
    }
}
