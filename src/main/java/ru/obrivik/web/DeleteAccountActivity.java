/*
 * Runs the profile deletion screen: the "reason" extra (0 to 5) picks the explanatory text, the
 * comment hint and the send button label. On send, a comment is required for some reasons, the
 * reason is mapped to a server id, a progress dialog is shown and ApiClient posts to
 * my_account_delete.php. The request's outcome is settled through the progress dialog's dismiss
 * listener. Success sets accountDeleted and dismisses the dialog, so the listener clears the
 * stored login (except for reasons 2 and 3) and closes the screen. A failure nulls progressDialog
 * first, so the listener leaves everything as it is. A 401 response is retried once, unless the
 * server's error code is 2, which clears the login and opens LoginActivity.
 */
package ru.obrivik.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.StatusBarHelper;
import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import dialog.MessageDialog;

public class DeleteAccountActivity extends AppCompatActivity {
	/**
	 * Default shared preferences, assigned in initViews; holds token, user_id, user_email and
	 * user_password, which the logout paths remove.
	 */
	private SharedPreferences prefs;
	/**
	 * Screen reason from the intent, 0 when the extra is absent; it is not the id sent to the
	 * server.
	 */
	private int deleteReason;
	/**
	 * True once the single retry after a 401 has been sent; reset by a 200 response or by the
	 * second failure.
	 */
	private boolean retried = false;
	private ApiClient apiClient;
	private RequestParams requestParams;
	/**
	 * Non-null while a request shown by showProgress is pending; the failure path nulls it before
	 * dismissing so the dismiss listener can tell failure from success.
	 */
	private MessageDialog progressDialog;
	/**
	 * Set in onResume and cleared in onPause; showProgress builds a dialog only while this is
	 * true.
	 */
	private boolean resumed = true;
	/**
	 * Set only by a 200 response while the dialog exists, which lets the dismiss listener proceed
	 * even though progressDialog is null by then.
	 */
	private boolean accountDeleted;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deleteaccount);
		Intent intent = getIntent();
		
		// A missing extra yields reason 0, the first thank-you text with a link.
		this.deleteReason = intent.getIntExtra("reason",0);
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back,null));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Удаление профиля");
		StatusBarHelper statusBarHelper = new StatusBarHelper(this);
		statusBarHelper.setStatusBarTintEnabled(true);
		statusBarHelper.setNavigationBarTintEnabled(true);
		statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

		initViews();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home arrow finishes the screen, and the item is still passed to super, whose result
		// is returned.
		switch (item.getItemId()) {
			case android.R.id.home:
			this.finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}



	@Override
	protected void onPause() {
		super.onPause();
		// apiClient is created in initViews during onCreate, so it is set before any pause.
		apiClient.cancelRequests();
		resumed = false;
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();

	}

	/**
	 * deleteReason here is the server id (1 to 6), not the screen reason. notRetried is passed
	 * straight to ApiClient.request: 0 for the first send, 1 for the retry after a 401.
	 */
	public void sendDeletion(final int deleteReason, final String deleteComment, int notRetried ){
		requestParams = new RequestParams();
		requestParams.put("task", "dosend");
		requestParams.put("delete_reason",deleteReason);
		requestParams.put("delete_details",deleteComment);
		apiClient.request(notRetried,"my_account_delete.php", requestParams, new JsonHttpResponseHandler() {
			@SuppressWarnings("deprecation")
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
				AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
				// Status 0 means no HTTP response arrived, which is reported as a missing network
				// connection.
				if (statusCode == 0) {
					closeProgressAfterFailure();
					Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
				} else if (statusCode == 401) {
					AppUtils.log("onFailure: ", String.valueOf(errorResponse));
					try {
						// A missing body or "error" field counts as 0, which takes the retry path.
						final int errorCode = errorResponse != null && !errorResponse.isNull("error") ? errorResponse.getInt("error") : 0;
						// Error code 2 drops the stored login and sends the user to LoginActivity
						// instead of retrying.
						if (errorCode == 2) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("token");
							editor.remove("user_id");
							editor.remove("user_email");
							editor.remove("user_password");
							editor.apply();
							closeProgressAfterFailure();
							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
							startActivity(intent);
							finish();
						} else if (!retried) {
							// The retry reuses the same server id and comment; retried is set
							// after the call is issued, so a second 401 reaches the else branch.
							sendDeletion(deleteReason, deleteComment, 1);
							retried = true;
						} else {
							// Clearing the flag lets a later press of the send button retry once
							// again.
							retried = false;
							closeProgressAfterFailure();

								Toast.makeText(getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение " +
										"или зайти позже", Toast.LENGTH_LONG).show();

						}
					} catch (JSONException e) {
						// getInt throws if "error" is present but not a number; the dialog is then
						// closed with no message.
						e.printStackTrace();
						closeProgressAfterFailure();
					}
				} else {
					closeProgressAfterFailure();
					Toast.makeText(getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onStart() {
				// called before request is started
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppUtils.log("answer json", response.toString());
				// The progress dialog is closed only when the status is exactly 200.
				if (statusCode == 200) {
					retried = false; // сбрасываем флаг так как все ок

						try {
							// обновляем токен
							if (!response.isNull("token")) {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("token", response.getString("token"));
								editor.apply();
								// Re-reads the default preferences from the application context
								// after the edit is applied.
								prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

							}



						} catch (JSONException e) {
							e.printStackTrace();
						}

					    if (progressDialog != null) {
						// accountDeleted must be set before dismiss so that the dismiss listener
						// does not return early once progressDialog is null.
						accountDeleted = true;
						progressDialog.dismiss();
						progressDialog = null;
						Toast.makeText(getApplicationContext(), "Профиль удален", Toast.LENGTH_LONG).show();
					}


				}
			}

			@Override
			public void onFinish() {
				// called when the request is finished
			}
		});
	}

	
	/**
	 * Must run before any request, since it creates prefs and apiClient, which sendDeletion and
	 * onPause use.
	 */
	public void initViews(){
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		apiClient = new ApiClient(this, prefs);

		final EditText deleteComment = (EditText) findViewById(R.id.edit_delete_comment);
		TextView deleteInfoText = (TextView) findViewById(R.id.txt_delete_info);
		Button deleteSend = (Button) findViewById(R.id.btn_delete_send);
		Button deleteCancel = (Button) findViewById(R.id.btn_delete_cancel);
		
		// Reasons 0 and 1 take HTML with a link. LinkMovementMethod is what makes the
		// ClickableSpan from setHtmlText respond to taps. Values outside 0 to 5 leave the layout's
		// own text.
		if (deleteReason == 0) {
			deleteInfoText.setMovementMethod(LinkMovementMethod.getInstance());
			setHtmlText(deleteInfoText, "Мы очень рады знать, что созданный нами проект полезен обществу и помог вам найти своего человека.<Br><br>Мы будем продолжать свою работу над улучшением системы и верим, что ВСТРЕЧА внесет большой вклад в развитие нации.<br><br>Благодарны вам за поддержку и пользование проектом, надеемся, что сможете порекомендовать его своим родным и знакомым.<br><br>Пожалуйста, найдите пару минут для написания отзыва в группе проекта <a href=\"http://vk.com/example_group\">ВКонтакте</a>"
					);
			deleteComment.setHint("Ваши пожелания, при желании");
		}else if (deleteReason == 1) {
			deleteInfoText.setMovementMethod(LinkMovementMethod.getInstance());
			setHtmlText(deleteInfoText, "Мы очень рады знать, что созданный нами проект полезен обществу и помог вам найти своего человека.<br><br>Мы будем продолжать свою работу над улучшением системы и верим, что \"ВСТРЕЧА\" внесет большой вклад в развитие нации.<br><br>Благодарны вам за поддержку и пользование проектом, надеемся, что сможете порекомендовать его своим родным и знакомым.<br><br>Пришлите потом нам фотографию с вашего никаха, если это будет возможно. Мы бы разместили фотографию в специальном разделе. Заранее спасибо!<br><br>Пожалуйста, найдите пару минут для написания отзыва в группе проекта <a href=\"http://vk.com/example_group\">ВКонтакте</a>"
					);
			deleteComment.setHint("Ваши пожелания, при желании");
		}else if (deleteReason == 2) {
			deleteInfoText.setText("Проект \"ВСТРЕЧА\" - только для праведных, доброжелательных и людей с серьезными намерениями.\n\nМы категорически против людей с не серьезными намерениями, тех, кто ищет свободные отношения, непорядочных и грубых людей.\n\nПозвольте защитить вас, просто сообщайте нам о подобных личностях через кнопку \"пожаловаться\" на странице профиля человека. Удаляться из-за кого-то не следует, люди в жизни встречаются всякие, как хорошие, так и плохие.");
			deleteComment.setHint("Напишите кто вас обидел");
			deleteSend.setText("Отправить");
		}else if (deleteReason == 3) {
			deleteInfoText.setText("Проект \"ВСТРЕЧА\" - молодой и только набирает популярность.\n\nЕсли в данный момент мало людей из вашего город - подождите, ведь если каждый будет удаляться, то численность никогда не наберется.\n\nОставьте заполненный профиль на сайте, загрузите фотографии и вас самих смогут найти, в этом случае сайт пришлет вам приглашение зайти.\n\nПоэтому не удаляйтесь, оставьте профиль и просто не заходите на сайт. Дайте шанс вашей половинке найти вас! ");
			// With the field hidden, reason 3 sends an empty comment.
			deleteComment.setVisibility(View.GONE); // не выводим поле комментария в этом варианте
			deleteSend.setText("Выйти из сайта, не удалять");
		}else if (deleteReason == 4) {
			deleteInfoText.setText("Подскажите, что нам нужно изменить, мы постоянно работаем над улучшениями, но может что-то упустили.");
			deleteComment.setHint("Напишите, что Вам не понравилось?");
			deleteSend.setText("Удалить");
		}else if (deleteReason == 5) {
			deleteInfoText.setText("Мы постоянно работаем над улучшением сайта и будем благодарны если сообщите, что Вас не устроило: ");
			deleteComment.setHint("Напишите, что Вам не понравилось?");
			deleteSend.setText("Удалить");
		}
		
		deleteCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		deleteSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Only reasons 2, 4 and 5 demand a comment. An empty field shows a toast, focuses
				// the field and sends nothing.
				if ((deleteReason == 2 || deleteReason == 4 || deleteReason ==5) && deleteComment.getText().length() == 0) {
					Toast.makeText(getApplicationContext(), "Пожалуйста, заполните тестовое поле", Toast.LENGTH_LONG).show();
					deleteComment.requestFocus();
				}else{
					// Screen reasons 0 to 5 become server ids 1 to 6. Any other value is sent as 0.
					int deleteReasonId = 0;
					
					if (deleteReason == 0){
						deleteReasonId = 1;
					}else if (deleteReason == 1){
						deleteReasonId = 2;
					}else if (deleteReason == 2){
						deleteReasonId = 3;
					}else if (deleteReason == 3){
						deleteReasonId = 4;
					}else if (deleteReason == 4){
						deleteReasonId = 5;
					}else if (deleteReason == 5){
						deleteReasonId = 6;
					}
					// The dismiss listener receives the screen reason, not the server id. For
					// example, screen reason 3 is sent as id 4, yet the listener still sees 3 and
					// keeps the login.
					showProgress("В процессе...", deleteReason);
					sendDeletion(deleteReasonId, deleteComment.getText().toString(), 0);
				}
			}

		});

		
	}
	
	/**
	 * Swaps a URLSpan for a ClickableSpan over the same start, end and flags. The click opens a
	 * browser only for the one known group URL, and only when some activity can handle the VIEW
	 * intent.
	 */
	protected void replaceUrlSpan(SpannableStringBuilder ssb, final URLSpan span ) {
        int spanStart = ssb.getSpanStart(span);
        int spanEnd = ssb.getSpanEnd(span);
        int spanFlags = ssb.getSpanFlags(span);
        ClickableSpan myActivityLauncher = new ClickableSpan() {
            public void onClick(View view) {
            	if (span.getURL().equals("http://vk.com/example_group")) {
            		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        	        browserIntent.setData(Uri.parse("http://vk.com/example_group"));
        	        if (browserIntent.resolveActivity(getPackageManager()) != null) {
        	            startActivity(browserIntent);
        	        }
            	}
            }
        };
        ssb.setSpan(myActivityLauncher, spanStart, spanEnd, spanFlags);
        ssb.removeSpan(span);
    }
	
	/**
	 * Html.fromHtml turns <br> into line breaks and <a> into URLSpans, and each URLSpan is then
	 * replaced through replaceUrlSpan before the text is set.
	 */
	protected void setHtmlText(TextView tv, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder ssb = new SpannableStringBuilder(sequence);
        // getSpans returns a separate array, so replacing spans inside the loop does not disturb
        // the iteration.
        URLSpan[] urls = ssb.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            replaceUrlSpan(ssb, span);
        }
        tv.setText(ssb);
    }

	/**
	 * Closes the progress dialog after a failed request. The field is cleared first, so the
	 * dismiss listener leaves the login and the screen as they are.
	 */
	private void closeProgressAfterFailure() {
		// The field is cleared before dismiss, so the listener sees null whether it runs during or
		// after the dismiss call.
		MessageDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * When the screen is not resumed, no dialog is built and progressDialog keeps its previous
	 * value. The reason is captured for the dismiss listener.
	 */
	public void showProgress(String message, final int reason) {
		if (resumed)
			progressDialog = new MessageDialog.DialogBuilder(DeleteAccountActivity.this)
					.content(message)
					.progress(true,
							0)
					.cancelable(true)
					.dismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// A failed request clears progressDialog before closing the dialog;
							// the screen then stays open with the login kept.
							if (progressDialog == null && !accountDeleted) {
								return;
							}
							// Screen reasons 2 and 3 only close the screen and keep the login.
							// Every other reason removes the four stored login keys and opens
							// FirstActivity first.
							if (reason == 2 || reason == 3) {

							} else {
								SharedPreferences.Editor editor = prefs.edit();
								editor.remove("token");
								editor.remove("user_id");
								editor.remove("user_email");
								editor.remove("user_password");
								editor.apply();
								Intent intent = new Intent(DeleteAccountActivity.this, FirstActivity.class);
								startActivity(intent);

							}
							// Both branches end by closing this screen.
							finish();
						}
					})
					.show();
	}
	
	

}
