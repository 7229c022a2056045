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

import app.util.AppUtils;
import dialog.MessageDialog;
import ru.obrivik.web.LoginActivity;

/**
 * Handles one loadPage call. userId and page are kept so a retry or re-auth can repeat the same
 * request; a userId other than 0 means an activation.
 */
class AddedResponseHandler extends JsonHttpResponseHandler {
    final AddedListFragment fragment;
    final int userId;
    final int page;
    private Object activationDialog;

    AddedResponseHandler(AddedListFragment fragment, int userId, int page) {
        super();
        this.fragment = fragment;
        this.userId = userId;
        this.page = page;
    }

    @Override
    public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        // The lock is released first so the retry paths below, and scrolling, can send again.
        fragment.requestInFlight = false;

        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 is treated as no network. Only one branch runs, checked in this order: refresh,
        // paging, first load, then a retry dialog.
        if (statusCode == 0){
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            // Проверяю на обновление контента
            if (fragment.refreshing) {
                // Сообщаем что обновление завершилось
                fragment.refreshing = false;

                // Сообщаем виджету свайпа чтобы он остановил обновление при отключении интернета
                fragment.swipeRefresh.setRefreshing(false);
            }

            // иначе проверяем на обновление при достижении позиции скрола
            else if (fragment.loadingMore) {
                // Сообщаем что подгрузка завершилась
                fragment.loadingMore = false;
                fragment.page--;
                fragment.footerView.setVisibility(View.GONE);
            }

            // Если первая загрузка
            else if (fragment.firstLoad) {
                // отменяем запросы
                fragment.requestClient.cancelRequests();
                // Включаю кнопку первой загрузки
                fragment.firstLoadButton.setVisibility(View.VISIBLE);
            }

            // если фрагмент виден, предлагаем повторить запрос
            else if (fragment.visible) {
                if (userId != 0 && fragment.dialog != null) fragment.dialog.dismiss();
                fragment.dialog = new MessageDialog.DialogBuilder(fragment.activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        // слушатель нажатий по кнопкам
                        .callback(new AddedRetryCallback(this))
                        .show();
            }
        }

        else if (statusCode == 401){
            AppUtils.log("onFailure: ", String.valueOf(response));
            int error = 0;

            try {
                error = response != null && !response.isNull("error") ? response.getInt("error") : 0;
                // error 2 logs the user out: the stored credentials are removed and login opens in
                // place of this activity.
                if (error == 2) {
                    // юзер не найден пока что просто поведу на логин
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    // Нужно удалить ключ token из настроечного файла
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    // в любом случае ведем пользователя на логин
                    fragment.startActivity(new Intent(fragment.activity, LoginActivity.class));
                    // и убиваем прошлый лист
                    fragment.activity.finish();
                }
                // Если попытка авторизации не назначалась
                else if (!fragment.reauthAttempted) {
                    // Третьим параметром в loadPage передается флаг обновления токена
                    fragment.loadPage(page, userId, 1);
                    // Переключаем флаг обновления токена в true, что не позволит повторно запросить обновение
                    fragment.reauthAttempted = true;
                } else {
                    // Если и после обновления токена контент не получен, сдаемся
                    fragment.reauthAttempted = false;
                    stopLoading();
                    Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        else {
            Toast.makeText(fragment.activity, "Произошла ошибка " + Integer.toString(statusCode) , Toast.LENGTH_LONG).show();
            stopLoading();
        }
    }

    private void stopLoading() {
        fragment.refreshing = false;
        fragment.swipeRefresh.setRefreshing(false);
        if (fragment.loadingMore) fragment.footerView.setVisibility(View.GONE);
        fragment.loadingMore = false;
    }

    @Override
    public void onFinish(){
        // Закрываем диалог активации, если фрагмент виден
        if (userId != 0 && fragment.dialog != null && fragment.dialog == activationDialog && fragment.visible) {
            fragment.dialog.dismiss();
            fragment.dialog = null;
        }
        // При условии что был изначальном зупщке и не было обновления то
        else if (fragment.firstLoad && !fragment.refreshing) {
            // Уберу индикатор загрузки
            fragment.progressBar.setVisibility(View.GONE);
        }

        if (fragment.loadingMore) fragment.footerView.setVisibility(View.GONE);
    }

    @Override
    public void onStart(){
        // Если добавление в прием есть запрос от пользователя
        if (userId != 0) {
            // The activation dialog cannot be dismissed by touch. Its only button cancels the
            // client's requests.
            if (fragment.visible) {
                fragment.dialog = new MessageDialog.DialogBuilder(fragment.activity)
                        .content("Активация")
                        .progress(true, 100, false)
                        .negativeText("Отменить")
                        .cancelable(false)
                        // слушатель нажатий по кнопкам
                        .callback(new AddedCancelCallback(this))
                        .show();
                activationDialog = fragment.dialog;
            }
        }
        // При условии что был изначальном зупщке и не было обновления то
        else if (fragment.firstLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.VISIBLE); // показываем индикатор загрузки
            fragment.firstLoadButton.setVisibility(View.GONE);
        }
        // Если ведется подгрузка контента показать индикатор загрузки следующей страницы
        if (fragment.loadingMore) {
            fragment.footerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Снимаем блокировку
        fragment.requestInFlight = false;

        // Вывод данных в консоль (значение токена скрыто)
        String body = response.toString();
        // The token value is masked before the body is logged.
        if (!response.isNull("token")) body = body.replace(JSONObject.quote(response.optString("token")), "\"***\"");
        AppUtils.log("answer json", body);
        // Успешно
        int error = 0;

        if (statusCode == 200){
            // Если хэш списка не изменился, ответ повторно не разбираем
            boolean hashIdentical = false;
            try {
                // Если пользователь был на пороге авторизации
                fragment.reauthAttempted = false;

                // Если сервер прислал обновленный токен
                if (!response.isNull("token")) {
                    // Записываем свеженький токен
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    // И перечитываем SharePref заново (чтобы подхватился новый токен)
                    fragment.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }

                // Если массив с данными полностью спарсился и дальнейшую загрузку контента можно прекращать
                error = response.getInt("error");
                // error 3 or 4 means no more pages, so paging stops and the footer is hidden.
                if (error == 3 || error == 4){
                    // Сообщаем что подгрузка завершена
                    fragment.endOfList = true;
                    // Убираем лоадер
                    fragment.footerView.setVisibility(View.GONE);
                }

                // hash_ok true means the list matches the hash that was sent, so the body is not
                // parsed and the cache is kept. The refresh is closed here because parseResponse
                // will not run.
                if (!response.isNull("hash_ok")){
                    hashIdentical = response.getBoolean("hash_ok");
                    // Останавливаем обновление контента при свайпе вниз
                    if (fragment.refreshing) {
                        fragment.refreshing = false;
                        fragment.firstLoad = false;
                        fragment.swipeRefresh.setRefreshing(false);
                    }
                }

                AppUtils.handleResponse(fragment.activity, response, fragment.visible);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the plain first page (no activation, empty search) is cached. After an
            // activation the cache is dropped so the next open loads from the server.
            if (!hashIdentical) {
                // Обработка ответа сервера и заполнение списка
                fragment.parseResponse(response);
                // Кэшируем только первую страницу без поиска
                if (fragment.page == 1 && userId == 0 && fragment.query.equals(""))
                    // Обновляем кэш полученными данными
                    AppUtils.saveCache(fragment.activity, "fragment_my_list_added", response.toString());
                // Если акция активации произошла, то нужно обновить кэш чтобы новый пользователь попал в топ списка
                else if (userId > 0)
                    // сносим списочные кэши
                    AppUtils.clearCache(fragment.activity, "fragment_my_list_added");
            }
        }
    }
}
