/*
 * Asks the server whether the app is busy and shows any message from the reply in a closable
 * dialog. init must run first: it stores the context, builds the ApiClient and then calls
 * loadBusyInfo, which sends empty params to busy_info.php. The asynchronous handler logs failures
 * and passes only successful replies with status 200 to handleResponse.
 */
package app.util;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;
import api.ApiClient;

/**
 * Запрос к серверу для получения информации о занятости приложения.
 * Показывает пользователю сообщение из ответа сервера.
 */
public class BusyInfoFetcher {
    private ApiClient client;
    private Context context;


    public BusyInfoFetcher() {
    }

    /**
     * Запрос к серверу для получения информации о занятости приложения.
     */
    public void loadBusyInfo() {
        final RequestParams params = new RequestParams();

        client.request(0, "busy_info.php", params,

                new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        AppUtils.log("answer json", response.toString());

                        // Only an exact 200 reaches handleResponse; any other success code is
                        // logged above and then dropped.
                        if (statusCode == 200) {
                            handleResponse(response);
                        }
                    }
                });
    }

    /**
     * Сохраняет контекст, создает клиент и запускает запрос.
     */
    public void init(Context context) {
        this.context = context;
        client = new ApiClient();

        loadBusyInfo();
    }

    /**
     * Показывает диалог с текстом ответа, если он есть.
     */
    public void handleResponse(JSONObject data) {

        try {
            // A dialog appears only when the reply's "response" field is present and not null and
            // a context was stored; its text comes from "response_text", not from "response".
            if (!data.isNull("response") && context != null) {

                new MessageDialog.DialogBuilder(context)
                        .content(data.getString("response_text"))
                        .positiveText("Закрыть")
                        .cancelable(true)
                        .callback(new MessageDialog.DialogCallback() {
                            @Override
                            public void onPositive(MessageDialog dialog) {
                                // Closing the dialog is the only thing the positive button does.
                                dialog.dismiss();
                            }
                        }).show();
            }
            // Runs whether or not a dialog was shown, but a missing "response_text" throws
            // JSONException first and skips it.
            AppUtils.log("JSON Parser", "parsing data " + data.toString());

        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
    }
}
