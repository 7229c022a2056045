/*
 * Screen for confirming or changing the user's e-mail address through one server endpoint,
 * my_verify.php. Every action calls sendRequest with a task code: 0 for the initial load, 1 for
 * resend, 2 for dosave and 3 for docheck. On each 200 response, VerifyResponseHandler passes the
 * JSON to handleResponse, which reads whichever keys are present and updates views, preferences
 * and dialogs. State such as newemail, save_token, firstLoad, resumed and authRetried lives in
 * package-visible fields that the handler and dialog callbacks read and write directly. initViews
 * must run before any request, because it creates apiClient and binds the views that
 * handleResponse changes.
 */
package ru.obrivik.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import app.util.StatusBarHelper;
import app.util.AppUtils;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class EmailVerifyActivity extends AppCompatActivity {

    private LinearLayout content;

    /**
     * VerifyResponseHandler sets this for tasks 1 to 3 and clears it again; it is null while no
     * progress dialog is tracked.
     */
    MessageDialog progressDialog;
    SharedPreferences prefs;
    ProgressBar progressBar;
    Button firstload;
    TextView verifyBody;
    Button docheck;
    Button resend;
    /**
     * Intent extra, 0 when absent; 1 makes the first request a dosave (task 2) instead of the
     * plain load (task 0).
     */
    int changed;
    ApiClient apiClient;
    /**
     * True until the first successful response has been rendered. While it is true, the handler
     * uses the inline progress bar and retry button instead of dialogs, and handleResponse fills
     * the body text and shows content.
     */
    boolean firstLoad = true;
    private RequestParams requestParams;

    /**
     * Foreground flag, set in onResume and cleared in onPause; every dialog built in this screen
     * and in its handler is gated on it.
     */
    boolean resumed = true;
    private String newemail ="";
    private String save_token="";
    private String current_email = "";
    /**
     * Set after one automatic retry on a 401, and cleared by a 200 response or by the next 401, so
     * a 401 is retried once before the user gets the failure toast.
     */
    boolean authRetried = false;

    /**
     * Uses the platform e-mail pattern; a null argument makes matcher throw NullPointerException,
     * which is reported as an invalid address.
     */
    public static boolean isValidEmail(CharSequence email) {
        try {
          return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        } catch (NullPointerException exception) {
            return false;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back always reports RESULT_OK with an empty intent, the same result the confirmation
        // dialog sets after a successful check.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emailverify);
        changed = getIntent().getIntExtra("changed", 0);
        // newemail and save_token come from the caller and matter only when the first request is a
        // dosave.
        newemail=getIntent().getStringExtra("newemail");
        save_token=getIntent().getStringExtra("save_token");


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("E-mail");
        getSupportActionBar().setSubtitle("Настройки");



        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));


        // This order is required because initViews creates apiClient. With changed equal to 1 the
        // caller's new address is saved at once; otherwise the current state is loaded.
        initViews();
        if (changed ==1) {
            this.sendRequest(2, 0);
        } else {
            this.sendRequest(0, 0);
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are cancelled through apiClient, and clearing resumed stops dialogs
        // from being built until onResume.
        apiClient.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }


    /**
     * Builds fresh parameters for the task code and posts them to my_verify.php with a new
     * VerifyResponseHandler that keeps the code, so the auth retry and the retry dialog can resend
     * the same task. Code 0, and any code other than 1 to 3, adds no task parameter. For example,
     * what 2 sends task dosave together with user_newemail and sv_tkn taken from the current
     * fields. retryCount is passed to ApiClient unchanged; the handler passes 1 for its automatic
     * auth retry.
     */
    public void sendRequest(int what, int retryCount) {
       requestParams = new RequestParams();

        if (what==1) {
            requestParams.put("task", "resend");
        } else if (what==2) {
            requestParams.put("task", "dosave");
            requestParams.put("user_newemail", newemail);
            requestParams.put("sv_tkn", save_token);
        } else if (what==3) {
            requestParams.put("task", "docheck");
        }

       apiClient.request(retryCount, "my_verify.php", requestParams, new VerifyResponseHandler(EmailVerifyActivity.this, what));
    }

    public void initViews() {
        // prefs is shared with the handler, which saves a new token through it and clears
        // credentials after a rejected login.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(EmailVerifyActivity.this, prefs);
        progressBar = findViewById(R.id.progressBar);
        content = findViewById(R.id.content);
        firstload = findViewById(R.id.btn_first_load);
        // Retry button for the first load; the handler hides it when a load starts and shows it
        // again after a network failure.
        firstload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(0, 0);
            }
        });
        verifyBody = findViewById(R.id.txt_verify_body);
        docheck = findViewById(R.id.btn_verify_docheck);
        docheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(3, 0);
            }
        });
        resend = findViewById(R.id.btn_verify_resend);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(1, 0);
            }
        });

        Button newmailBtn = findViewById(R.id.btn_verify_newemail);

        newmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input dialog is built only while the screen is in the foreground and is
                // prefilled with the current newemail.
                if (resumed) {
                    new MessageDialog.DialogBuilder(EmailVerifyActivity.this)
                            .title("Изменение e-mail")
                            .input("Введите новый e-mail", newemail, true, new MessageDialog.DialogInputCallback() {
                                @Override
                                public void onInput(MessageDialog dialog, CharSequence input) {
                                    // Only trimmed input that passes isValidEmail replaces
                                    // newemail and triggers a dosave (task 2); anything else shows
                                    // a toast and sends nothing.
                                    if (isValidEmail(input.toString().trim())) {
                                        newemail = input.toString().trim();
                                            EmailVerifyActivity.this.sendRequest(2, 0);

                                    } else {
                                        Toast.makeText(EmailVerifyActivity.this.getApplicationContext(), "Введен некорректный e-mail", Toast.LENGTH_LONG).show();
                                    }

                                }
                            })
                            .positiveText("Сохранить")
                            .negativeText("Отменить")
                            .cancelable(true)
                            .show();
                }

            }
        });

    }

    /**
     * Each optional key is checked on its own, so one response can carry several results; absent
     * or JSON-null keys are skipped. A JSONException stops the remaining keys, but the first-load
     * rendering below still runs. The handler calls this after AppUtils.handleResponse for every
     * 200 response.
     */
    public void handleResponse(JSONObject jObj) {
        // Stays 0 unless the server sends user_verified; only the value 2 selects the
        // wrong-address text on the first load.
        int isVerified = 0;

        try {
            if (!jObj.isNull("newemail")) {
                newemail = jObj.getString("newemail");
            }
            if (!jObj.isNull("current_email")) {
                current_email = jObj.getString("current_email");
            }
            // Result of a resend (task 1). With error 0 the server supplies the target address and
            // its mail domain, and a dialog explains the steps, links to the domain and offers a
            // check button.
            if (!jObj.isNull("resend")) {
                if (jObj.getInt("error")==0) {
                    newemail = jObj.getString("newemail");
                    final String d=jObj.getString("domain");

                    final View customView = View.inflate( this, R.layout.custom_emailverify_sended, null);

                    // This is the dialog's own text view, which shadows the activity field of the
                    // same name.
                    TextView verifyBody = customView.findViewById(R.id.txt_verify_body);
                    verifyBody.setText("Письмо направлено на "+newemail+".\n\n1) Перейдите в ваш почтовый ящик на "+d+"\n2) Откройте письмо от ПРИМЕР и нажмите на ссылку в нем для подтверждения.\n\n После этого зайдите обратно в приложение и нажмите на кнопку \"Проверить\"");

                    Button goemail = customView.findViewById(R.id.btn_verify_goemail);
                    goemail.setText("Перейти на "+d);
                    goemail.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String url = "http://www."+d;
                            Intent iWeb = new Intent(Intent.ACTION_VIEW);
                            iWeb.setData(Uri.parse(url));
                            if(iWeb.resolveActivity(getPackageManager()) != null) {
                                startActivity(iWeb);
                            }
                        }
                    });

                    if (resumed) {

                                // Not cancelable, so the user must choose either check, which
                                // sends docheck (task 3), or cancel, which only dismisses.
                                new MessageDialog.DialogBuilder(EmailVerifyActivity.this)
                                .title("Письмо отправлено")
                                .positiveText("Проверить")
                                .negativeText("Отменить")
                                .customView(customView, true)
                                .cancelable(false)
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        EmailVerifyActivity.this.sendRequest(3, 0);
                                    }
                                }).show();
                    }

                }

            }
            // On a successful docheck (error 0), the confirmed newemail becomes the stored
            // user_email, and dismissing the confirmation dialog returns RESULT_OK and finishes.
            // If the screen is paused, no dialog is shown and the screen stays open.
            if (!jObj.isNull("docheck")) {
                if (jObj.getInt("error")==0) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("user_email", newemail);
                    editor.apply();

                    if (resumed) {
                        new MessageDialog.DialogBuilder(EmailVerifyActivity.this)
                                .title("Подтверждено")
                                .content("Почтовый адрес был успешно подтвержден.")
                                .negativeText("Завершить")
                                .cancelable(true)
                                .dismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        setResult(RESULT_OK, new Intent());
                                        finish();
                                    }
                                }).show();
                    }

                }
            }
            // When change_email is present, the body asks the user to confirm newemail, which is
            // already updated above if the server sent one, and both action buttons are shown.
            if (!jObj.isNull("change_email")) {
                verifyBody.setText(Html.fromHtml("Необходимо подтвердить ваш e-mail <b>"+newemail+"</b>. Запросите письмо для подтверждения нажав на кнопку ниже."));

                resend.setVisibility(View.VISIBLE);
                docheck.setVisibility(View.VISIBLE);
            }
            // A save_token from the server replaces the one from the intent and is sent with the
            // next dosave.
            if (!jObj.isNull("save_token")) {
                save_token =jObj.getString("save_token");
            }
            if (!jObj.isNull("user_verified")) {
                isVerified =jObj.getInt("user_verified");
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data "+e.toString());
        }

        // Runs once, on the first 200 response, and overrides any body text set above. With
        // user_verified 2 the stored address is treated as non-working: newemail falls back to
        // current_email, the action buttons are hidden, and the user is asked for a working
        // address. Any other value shows the confirm text with both buttons, and content is then
        // made visible.
        if (firstLoad) {

            if (isVerified==2) {
                newemail=current_email;
                    resend.setVisibility(View.GONE);
                    docheck.setVisibility(View.GONE);
                    verifyBody.setText(Html.fromHtml("Вы случайно указали неправильную электронную почту! При регистрации Вы указали несуществующий e-mail: <b>"+current_email+"</b> <font color=\"red\">- не работает</font>. Вы не сможете восстановить пароль к своему профилю, не будете получать уведомления о новых сообщениях, симпатиях и другой активности.\n\nВведите ваш действующий e-mail"));
            } else {
                    resend.setVisibility(View.VISIBLE);
                    docheck.setVisibility(View.VISIBLE);
                    verifyBody.setText(Html.fromHtml("Необходимо подтвердить ваш e-mail <b>"+newemail+"</b>. Запросите письмо для подтверждения нажав на кнопку ниже."));
            }
            firstLoad=false;
            content.setVisibility(View.VISIBLE);
        }
    }
}
