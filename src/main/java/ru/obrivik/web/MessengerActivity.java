/*
 * Runs a one-to-one chat screen: it shows the messages with one partner in a list, sends text,
 * stickers, photos and voice clips, and polls the server for new messages, read receipts, edits
 * and typing state. Every server call goes through sendRequest, which builds parameters from a
 * numeric action code and posts them through ApiClient. A successful reply first stores any
 * refreshed token, then goes to applyServerData, which turns the JSON into ChatMessage rows for
 * MessageAdapter. Static Timer fields run TimerAction tasks that are posted back to the UI thread
 * for polling, presence checks, retries and typing timeouts. The firstLoad flag blocks sending
 * until the first live reply has been applied, and a cached copy of that reply can be shown
 * meanwhile.
 */
package ru.obrivik.web;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.AppUtils;
import app.util.GenderHelper;
import app.util.StatusBarHelper;

import app.adapter.MessageAdapter;

import model.ChatMessage;

import emoji.EmojiConfig;
import emoji.EmojiPanel;
import emoji.EmojiUtils;
import emoji.KeyboardPanel;

import emoji2.Emoji;
import emoji2.EmojiReplacer;

import image.RoundedCornersTransform;

import api.ApiClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.emojicon.EmojiconEditText;
import ru.obrivik.web.view.DotsTextView;
import ru.obrivik.web.view.record.RecordButton;
import ru.obrivik.web.view.record.RecordLockView;
import ru.obrivik.web.view.record.RecordPermissionHandler;
import ru.obrivik.web.view.record.RecordView;
import ru.obrivik.web.view.record.OnRecordListener;

import dialog.MessageDialog;

/**
 * Registered as the list's scroll listener in initViews: onScroll decides whether more history is
 * loaded automatically and which date goes into the floating header, and onScrollStateChanged
 * shows or hides that header.
 */
public class MessengerActivity extends AppCompatActivity implements AbsListView.OnScrollListener {

    private TextView statusText, onlineText;
    private DotsTextView dotsText;
    private ImageView backgroundImage;

    /**
     * Converts smiley codes into emoji in incoming plain-text bodies (replaceSmileys), and
     * prepares outgoing text bodies and edits before sending (passthrough).
     */
    private EmojiReplacer messageCodec = new EmojiReplacer();

    /**
     * Checked and requested before a voice recording starts; on API 33 and later checkPermission
     * replaces this array with recordPermissions, so only the microphone is asked for and later
     * re-requests use the shorter list.
     */
    private String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private String[] recordPermissions = {
            Manifest.permission.RECORD_AUDIO
    };
    private RecordView recordView;
    private RecordButton recordButton;
    private RelativeLayout recordLayout;

    /**
     * Picks the feminine or masculine wording from userGender, for example the "read" status line
     * in setStatusText.
     */
    private GenderHelper genderHelper = new GenderHelper();

    public Toolbar toolbar;
    private InputMethodManager inputMethodManager;
    private ViewGroup footerContainer;
    /**
     * Built in setupEmojiKeyboard after the first footer panel exists; the footer listeners only
     * read it when tapped, so that order works.
     */
    private EmojiConfig emojiKeyboard;

    private ImageView sendButton, sendPhotoButton;

    private ImageView editButton, emojiButton;
    /**
     * Only one of these receives typed, emoji and backspace input at a time: editInput while
     * inEditMode is true, otherwise messageInput.
     */
    private EmojiconEditText messageInput, editInput;
    private LinearLayout replyLayout;
    private TextView replyFromText, editBodyText;
    private ImageButton replyCloseButton, editCloseButton;
    /**
     * Null until onCreateOptionsMenu runs; applyServerData checks for null and also records
     * isVernostOn, so the icon can be set when the menu is created later.
     */
    private Menu optionsMenu;

    //LAYOUT
    public ListView messageList;
    private Button loadHistoryButton, firstLoadButton;
    private ProgressBar historyProgress;
    private TextView dividerTop;
    /**
     * Static, and shared by upload, request and first-load progress display.
     */
    private static ProgressBar loadingBar;
    private MessageDialog optionsDialog;
    private TextView rulesText;
    private ApiClient chatClient;
    private SharedPreferences prefs;
    /**
     * Replaced at the start of every sendRequest and uploadVoice call, so it holds the parameters
     * of the call that was built most recently.
     */
    private RequestParams requestParams;
    //VARIABLES
    private String userName, userPhoto, onlineStatus, myUsername, fromActivity;
    private int userId, userAge, userGender, myUserId;
    /**
     * readyToExit becomes false while a sent or edited message waits for the server, and back then
     * asks for confirmation. greetingSent stops a second new-message divider (type 9).
     * isVisibleChat is true between onResume and onPause and decides whether progress dialogs are
     * shown.
     */
    private Boolean readyToExit = true, greetingSent = false, isVisibleChat = true, inEditMode = false,
            isVoiceUpload = true, isReplying = false;
    /**
     * Allows one automatic repeat of a request after a 401 reply; a successful 200 reply clears it
     * again.
     */
    private boolean retryAuth = false;
    private LayoutInflater inflater;

    private MessageAdapter adapter;
    /**
     * Written by saveScrollPosition and read by scrollToPosition, so the list can be put back
     * after a change in its content or layout: index of the first visible row and pixel top of
     * that row.
     */
    public int scrollFirstPosition, scrollTop;

    /**
     * lastHistoryId comes from the server's hlastId and is sent as last_history_mid when loading
     * older messages; lastMessageId is the pm_id of the last parsed non-history message and is
     * sent as last_messages when polling.
     */
    private int unreadCount = 0, lastHistoryId = 0, lastMessageId = 0;
    /**
     * Locale.US is fixed, so times and day strings do not depend on the device language; the day
     * strings are mainly compared with one another to detect a new calendar day.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private SimpleDateFormat dayFormat = new SimpleDateFormat("d MMMM", Locale.US),
            yearFormat = new SimpleDateFormat("yyyy", Locale.US);
    /**
     * hasMoreBelow is recomputed on each scroll and gates both the floating date header and its
     * auto-hide; dateHeaderShown records that a hide has been scheduled.
     */
    private Boolean hasMoreBelow = true, dateHeaderShown = false;
    /**
     * newestDay and oldestDay hold dayFormat strings of the newest and oldest messages that
     * already have a divider; dateLabel is the label computed last; shownDateLabel is the text now
     * in the floating header.
     */
    private String newestDay = "", dateLabel = "", oldestDay = "", shownDateLabel = "";
    /**
     * History paging state: isLoadingHistory turns on after the first manual load, canLoadHistory
     * is false while a page request is pending, and historyFailed stops automatic retries after an
     * error.
     */
    private boolean isLoadingHistory = false, canLoadHistory = true, historyFailed = false;
    /**
     * firstLoad stays true until a live (non-cache) reply has been applied; sendNewMessage and
     * sendEditedMessage refuse to send while it is true.
     */
    private boolean firstLoad = true, messageSent = false, isVernostOn = false, isEmpty = true;
    private SoundPool soundPool;
    /**
     * Sound ids returned by SoundPool; loadSoundFile leaves -1 when an asset fails to open, and
     * playSound ignores any id that is not positive.
     */
    private int newMessageSoundId, sentSoundId, readSoundId;
    /**
     * soundsOff is 0 when sounds play and 1 when muted; textSize is the stored chat font size and
     * defaults to 16.
     */
    private int soundsOff, textSize;
    //TIMER AND THREAD
    private static Timer typingTimer, writingTimer, updateTimer, retryTimer, pollTimer;
    /**
     * Counts consecutive failures with status 0 (no response); a successful reply resets it, and
     * more than 10 switches polling to the slower retry timer.
     */
    private int errorCount;
    /**
     * Shared by the upload progress dialog, the request progress dialog and the permission
     * dialogs, so opening one replaces the reference to another.
     */
    private MessageDialog progressDialog;
    private Handler uiHandler = new Handler();
    /**
     * Hides the floating date divider; posted with a delay from onScrollStateChanged and removed
     * again when scrolling resumes.
     */
    private Runnable hideDividerTask;
    /**
     * Taken from the first reply and sent back while firstLoad is true; when the server answers
     * with hash_ok true, applyServerData is skipped for that reply.
     */
    private String hash;
    /**
     * requestInFlight stops the poll timer from stacking requests; loadedFromCache marks that
     * cached rows are on screen; needsSave marks that the cached copy is stale and should be
     * cleared in onStop.
     */
    private boolean requestInFlight = false, isResumed = true, loadedFromCache = false, needsSave = false;
    /**
     * Rebuilt for each parsed reply and each sent message, then handed to the adapter in one
     * addItems call.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    /**
     * Holds only replyId, replyFrom and replyBody of the message being answered; sendNewMessage
     * copies these three fields into the outgoing item.
     */
    private ChatMessage replyMessage;
    //RECORDING
    private MediaRecorder recorder;
    private String recordingPath;
    private long recordStartTime;
    //SETTINGS
    private int keyboardOn, backgroundDrawableId;
    /**
     * panelState is one of "write_panel", "edit_panel", "panel_block" or "answer_start" and
     * records which layout setFooterPanel put into the footer; imagePath is the picked background
     * file, or null.
     */
    private String panelState = "write_panel", imagePath;

    /**
     * Shown after the background picker (request 4) returns. Cancel reloads the stored background
     * from preferences and opens the picker again; save stores either the file URI or the drawable
     * id and removes the other key, so loadChatBackground finds only one source.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.cancelNewFonIM) {
                loadChatBackground(1, null, 0);
                Intent intent = new Intent(getApplicationContext(), MessengerGetFonActivity.class);
                startActivityForResult(intent, 4);
            } else if (itemId == R.id.saveNewFonIM) {
                SharedPreferences.Editor edit = prefs.edit();
                if (imagePath != null) {
                    edit.remove("im_fon_drawable");
                    edit.putString("im_fon", "file:///" + imagePath);
                } else {
                    edit.remove("im_fon");
                    edit.putInt("im_fon_drawable", backgroundDrawableId);
                }
                edit.apply();
                showToast("Фоновое изображение установлено", Toast.LENGTH_SHORT);
            } else {
                return false;
            }
            // Each handled item closes the action mode; unknown items return false before this
            // point and leave it open.
            mode.finish();
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.im_setting_setfon, menu);
            mode.setTitle("Новый фон");
            mode.setSubtitle("Сохранить этот фон?");
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

    /**
     * recordingPath is cleared when MediaRecorder fails to prepare or start, so a failed start
     * shows a prompt to record again instead of uploading.
     */
    private void sendRecording() {
        if (recordingPath != null) {
            uploadVoice(0);
        } else {
            Toast.makeText(getApplicationContext(),
                    "Ошибка, перезапишите сообщение", Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * adapter.selectMessage takes a message id (callers pass message.id) or -1 to clear the
     * highlight; the scroll position is saved and restored so the redraw does not move the list.
     */
    private void selectEditPosition(int selectedIndex) {
        saveScrollPosition();
        adapter.selectMessage(selectedIndex);
        scrollToPosition(scrollFirstPosition);
    }

    /**
     * Positive button sends action 7, a post to list.php with type 2 for this partner. With
     * finishAfter true, any dismissal closes the activity; the caller in this class passes false.
     */
    private void showBlockDialog(final boolean finishAfter) {
        new MessageDialog.DialogBuilder(this)
                .title("Заблокировать")
                .content("Запретить этому человеку Вам писать?")
                .positiveText("Запретить")
                .negativeText("Отмена")
                .cancelable(true)
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositive(MessageDialog dialog) {
                        sendRequest(7, 0, null);
                    }

                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finishAfter) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Offered from the "answer_start" footer: the positive button sends action 8 (list.php with
     * type 2 and frst_msg 1), and the neutral button sends action 5 (hide_dialog).
     */
    private void showDeleteDialog() {
        new MessageDialog.DialogBuilder(this)
                .title("Удаление")
                .content("Вы уверены, что этот человек Вам не интересен? " +
                        "Можно запретить этому человеку вам писать или просто удалить диалог скрыв его.")
                .positiveText("Запретить писать")
                .neutralText("Скрыть")
                .negativeText("Отмена")
                .cancelable(true)
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositive(MessageDialog dialog) {
                        sendRequest(8, 0, null);
                    }

                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MessageDialog dialog) {
                        sendRequest(5, 0, null);
                    }
                })
                .show();
    }

    /**
     * Positive sends action 9 (clear_history); neutral archives with action 5 and also dismisses
     * the dialog itself.
     */
    private void showClearHistoryDialog() {
        new MessageDialog.DialogBuilder(this)
                .title("Очистка истории")
                .content("Вы уверены, что хотите полностью очистить историю переписки? Вы можете просто архивировать диалог")
                .positiveText("Очистить переписку")
                .neutralText("Архивировать диалог")
                .negativeText("Отмена")
                .cancelable(true)
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositive(MessageDialog dialog) {
                        sendRequest(9, 0, null);
                    }

                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MessageDialog dialog) {
                        sendRequest(5, 0, null);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Confirms action 5 (hide_dialog); a reply with hide_dialog set makes applyServerData finish
     * the activity with delete_dialog=1.
     */
    private void showArchiveDialog() {
        new MessageDialog.DialogBuilder(this)
                .title("Диалог")
                .content("Вы уверены, что хотите архивировать данный диалог?")
                .positiveText("Архивировать диалог")
                .negativeText("Отменить")
                .cancelable(true)
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositive(MessageDialog dialog) {
                        sendRequest(5, 0, null);
                    }

                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }

                })
                .show();
    }


    /**
     * Sends action 13, which posts the message id to complaint.php with reason 5; the thank-you
     * toast appears before the server answers. Dismissing clears the row highlight.
     */
    private void showReportDialog(final ChatMessage report, int position) {
        new MessageDialog.DialogBuilder(this)
                .title("Сообщить о нарушении")
                .content("Если в данном сообщении есть непристойное содержание, " +
                        "предложения интима и прочее нарушение памятки поведения, пожалуйста, отправьте" +
                        " сообщение  администрации")
                .positiveText("Отправить на проверку")
                .negativeText("Закрыть")
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositive(MessageDialog dialog) {
                        showToast("Запись отправлено администрации на проверку, спасибо!", Toast.LENGTH_SHORT);
                        sendRequest(13, 0, report);
                    }

                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        selectEditPosition(-1);
                    }
                })
                .cancelable(true)
                .show();
    }

    /**
     * Maps the message status to text: 1 is sent but unread, 2 is read, 4 is delivered but unread;
     * any other value leaves the text empty inside the im_convo_status format string.
     */
    private void showStatusDialog(int flags) {
        String v = "";
        if (flags == 1) {
            v = "Отправлено, но еще не прочитано";
        } else if (flags == 2) {
            v = "Прочитано";
        } else if (flags == 4) {
            v = "Доставлено, но еще не прочитано";
        }
        View infoLayout = inflater.inflate(R.layout.im_message_convo_status, null);
        TextView infoText = (TextView) infoLayout.findViewById(R.id.txt_im_convo_status);
        infoText.setText(getString(R.string.im_convo_status, v));
        new MessageDialog.DialogBuilder(this)
                .title("Статус сообщения")
                .negativeText("Закрыть")
                .customView(infoLayout, true)
                .cancelable(true)
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .onCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        selectEditPosition(-1);
                    }
                })
                .show();
    }

    /**
     * Shown when the permission can no longer be asked for: "Настройки" opens the app's system
     * details page. The isShowing check stops a second permission dialog from stacking on one
     * already open.
     */
    private void showRecordPermissionSettings() {
        String appName = getResources().getString(R.string.app_name);
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new MessageDialog.DialogBuilder(this)
                    .title("Разрешение")
                    .content(appName + " требуется разрешение на доступ к микрофону и записи аудиофайла на память устройства")
                    .cancelable(true)
                    .negativeText("Отмена")
                    .positiveText("Настройки")
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MessageDialog dialog) {
                            openAppSettings();
                        }
                    })
                    .show();
        }
    }

    /**
     * Shown when the system suggests explaining the permission: "Повторить" asks again with the
     * current permissions array and request code 10009.
     */
    private void showRecordPermissionRationale() {
        String appName = getResources().getString(R.string.app_name);
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new MessageDialog.DialogBuilder(this)
                    .title("Разрешение")
                    .content(appName + " требуется разрешение на доступ к микрофону и записи аудиофайла на память устройства")
                    .cancelable(true)
                    .negativeText("Отмена")
                    .positiveText("Повторить")
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MessageDialog dialog) {
                            requestRecordPermissions(permissions, 10009);
                        }
                    })
                    .show();
        }
    }

    private void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    /**
     * Clears both edit flags, rebuilds the plain write panel if another panel is showing, and
     * removes the row highlight.
     */
    private void exitEditMode() {
        inEditMode = false;
        readyToExit = true;
        if (!panelState.equals("write_panel")) {
            setFooterPanel("write_panel", null);
        }
        adapter.selectMessage(-1);
    }

    /**
     * The screen is kept on during recording, and stopRecording clears the flag. prepare or start
     * failures clear recordingPath, so nothing is uploaded, and leave recordStartTime unset.
     */
    private void startRecording() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // prepareRecorder returns at once when a recorder already exists, so a recorder that was
        // not released is reused with the previous output path.
        prepareRecorder();
        try {
            recorder.prepare();
            recorder.start();
            recordStartTime = SystemClock.elapsedRealtime();
        } catch (IllegalStateException ignored) {
            recordingPath = null;
        } catch (IOException ignored) {
            recordingPath = null;
        }
    }

    /**
     * Called after stopRecording has released the recorder; deletes the recorded file and clears
     * the recorder reference when a path is set.
     */
    private void discardRecording() {
        if (recordingPath != null) {
            File file = new File(recordingPath);
            file.delete();
            recorder = null;
        }
    }

    /**
     * The previous position is restored only when the last row is not visible; when the list shows
     * its end, it is left as it is.
     */
    private void closeReply() {
        saveScrollPosition();
        replyLayout.setVisibility(LinearLayout.GONE);
        if (messageList.getLastVisiblePosition() + 1 != messageList.getCount()) {
            scrollToPosition(scrollFirstPosition);
        }
        isReplying = false;
        replyMessage = null;
    }

    private void setImageResourceView(ImageView view, int id) {
        view.setImageResource(id);
    }

    /**
     * The 200 ms sleep runs on the calling thread before stop. Any error from stop, for example
     * when too little audio was captured, is swallowed so release and the screen-on flag reset
     * still run. It also cancels whatever progressDialog is stored.
     */
    private void stopRecording() {

        if (recorder != null) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            try {
                recorder.stop();
            } catch (Exception e) {
            }
            recorder.release();
            recorder = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        }
    }

    /**
     * Returns true only when every listed permission is already granted; an empty list also gives
     * true.
     */
    private boolean checkSelfPermissions(String... permissions) {
        List<String> neededPermissions = new ArrayList<>();

        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(p);
            }
        }
        return neededPermissions.isEmpty();
    }

    /**
     * Writes to one fixed file in the app's internal files directory, so each recording overwrites
     * the previous one. MPEG-4 with HE-AAC at 48 kbps and 16 kHz; the 4-minute limit (240000 ms)
     * equals the limit set on recordView.
     */
    private void prepareRecorder() {
        if (recorder != null) return;
        recordingPath = getFilesDir() +
                java.io.File.separator + "recording.mp4";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        recorder.setAudioEncodingBitRate(48000);
        recorder.setAudioSamplingRate(16000);
        recorder.setOutputFile(recordingPath);
        recorder.setMaxDuration(60 * 4 * 1000);
        // When MediaRecorder reports the maximum duration, the recorder is stopped here; the
        // upload itself is started from the record view's finish callback.
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            }
        });
    }


    /**
     * Uploads the recorded file to im_voice_upload.php as voice_file. group is passed to
     * chatClient.request: 0 for the first try and 1 for the retry after a 401. On success,
     * handleVoiceResponse turns the reply into a voice message (type 10) through sendNewMessage.
     */
    private void uploadVoice(int group) {
        requestParams = new RequestParams();
        requestParams.put("user_id",userId);
        isVoiceUpload = true;
        requestParams.put("task","upload");
        File myFile = new File(recordingPath);
        try {
            requestParams.put("voice_file", myFile);
        } catch (FileNotFoundException e) {
            AppUtils.log("FileNotFoundException", e.toString());
        }

        chatClient.request(group, "im_voice_upload.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.log("answer json", response.toString());
                if(statusCode == 200){
                    retryAuth = false;
                    try {
                        // store the refreshed token if the server sent one
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("token", response.getString("token"));
                            edit.apply();
                            // Preferences are fetched again after apply, so later reads in this
                            // class use the fresh token.
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }

                        AppUtils.handleResponse(MessengerActivity.this, response, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    handleVoiceResponse(response);
                }
            }

            // Called when the request starts: a cancellable progress dialog while the chat is
            // visible. Its cancel button calls cancelRequests, which stops every pending request
            // of this client, not only the upload.
            @Override
            public void onStart() {
                if(isVoiceUpload){
                    if(isVisibleChat){
                        progressDialog = new MessageDialog.DialogBuilder(MessengerActivity.this)
                                .title("Отправка")
                                .progress(false, 100)
                                .negativeText("Отменить")
                                .cancelable(false)
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        chatClient.cancelRequests();
                                    }
                                })
                                .show();
                    }
                }else{
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 means no HTTP response was received, for example when there is no
                // network.
                if(statusCode == 0){
                    Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG ).show();
                }else if(statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(errorResponse));
                    try {
                        // A missing error body or missing "error" field counts as 0, which leads
                        // to the single retry below rather than to logout.
                        int errorId = errorResponse != null && !errorResponse.isNull("error") ? errorResponse.getInt("error") : 0;
                        // Removes the stored credentials so the login screen starts clean, then
                        // closes this screen.
                        if(errorId == 2){ // error 2: drop credentials and go to login
                            SharedPreferences.Editor e = prefs.edit();
                            e.remove("token");
                            e.remove("user_id");
                            e.remove("user_email");
                            e.remove("user_password");
                            e.apply();
                            startActivity(new Intent(MessengerActivity.this, LoginActivity.class));
                            finish();
                        } else if (retryAuth == false) {
                            // The flag is set after the call, but the request is asynchronous, so
                            // the retry's own failure handler sees it as true and shows the
                            // authorization error instead of retrying again.
                            uploadVoice(1);
                            retryAuth = true;
                        } else {
                            retryAuth = false;
                            Toast.makeText(getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG ).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG ).show();
                }
            }

            @Override
            public void onFinish() {
                // Dismisses the upload dialog when one was shown; otherwise hides the loading bar
                // that onStart may have shown.
                if(isVoiceUpload && progressDialog != null && isVisibleChat){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                else{
                    loadingBar.setVisibility(View.GONE);
                }
            }

            // Moves the bar by at most one step per callback whenever the stored progress differs
            // from the real percentage. Example: 50000 of 200000 bytes gives 25; a bar at 10 moves
            // to 11.
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if(progressDialog != null && isVisibleChat
                        && progressDialog.getProgress() != (100L * bytesWritten) / totalSize){
                    progressDialog.incrementProgress(1);
                }
                super.onProgress(bytesWritten, totalSize);
            }
        });

    }

    /**
     * When nothing has focus, a throwaway View provides the token passed to
     * hideSoftInputFromWindow.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * true hides the text input, emoji button and photo button while recording; false shows them
     * again.
     */
    private void setInputVisibility(Boolean isShow) {
        if(isShow){
            messageInput.setVisibility(View.GONE);
            emojiButton.setVisibility(View.GONE);
            sendPhotoButton.setVisibility(View.GONE);
         } else {
            messageInput.setVisibility(View.VISIBLE);
            emojiButton.setVisibility(View.VISIBLE);
            sendPhotoButton.setVisibility(View.VISIBLE);
        }


    }

    /**
     * The reply form and the edit panel both store their preview view in editBodyText, so an open
     * reply is closed before the edit panel takes over. The keyboard is raised only when neither
     * the emoji panel nor the soft keyboard is already up.
     */
    private void startEditing(String text) {
        if(isReplying){
            closeReply();
        }
        setFooterPanel("edit_panel", new String[] { text });
        inEditMode = true;
        if (!emojiKeyboard.isShowing() && !emojiKeyboard.isSoftKeyboardShown()) {
            focusInput();
        }
    }


    /**
     * Builds the emoji and custom-key popup on the root view, applies the stored im_keyb_on
     * setting, then connects backspace, dismiss, key, emoji, text and sticker events to whichever
     * input is active.
     */
    private void setupEmojiKeyboard() {
        final View rootView = findViewById(R.id.root);
        emojiKeyboard = new EmojiConfig(rootView, this);
        emojiKeyboard.setup();

        keyboardOn = prefs.getInt("im_keyb_on", 0);
        applyKeyboardSetting();

        emojiKeyboard.setOnBackspaceListener(new EmojiConfig.OnBackspaceListener() {
            @Override
            public void onBackspace(View view) {
                // Action 0 is a key-down of KEYCODE_DEL; flags 6 combine FLAG_SOFT_KEYBOARD and
                // FLAG_KEEP_TOUCH_MODE, so the field handles it like a backspace from an on-screen
                // keyboard.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                (inEditMode ? editInput : messageInput).dispatchKeyEvent(event);
            }
        });

        emojiKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the smiley icon that toggleEmojiKeyboard swapped for the keyboard icon.
                setImageResourceView(emojiButton, R.drawable.smiley);
            }
        });

        emojiKeyboard.setOnKeyboardListener(new EmojiConfig.OnKeyboardListener() {
            @Override
            public void onKeyPressed(int code) {
                emojiKeyboard.pressKey(code, false);
            }

            @Override
            public void onDismissRequested() {
                if (emojiKeyboard.isShowing()) {
                    emojiKeyboard.dismiss();
                }
            }
        });

        emojiKeyboard.setOnEmojiClickListener(new EmojiPanel.OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emoji emoji) {
                // Replaces the current selection with the emoji. A selection of -1 (no cursor) is
                // clamped to 0, and min/max handle a reversed selection: start 5 and end 2 replace
                // positions 2 to 5.
                EmojiconEditText target = inEditMode ? editInput : messageInput;
                int start = Math.max(target.getSelectionStart(), 0);
                int end = Math.max(target.getSelectionEnd(), 0);
                target.getText().replace(Math.min(start, end),
                        Math.max(start, end), emoji.getValue(), 0, emoji.getValue().length());
            }
        });

        emojiKeyboard.setOnTextListener(new KeyboardPanel.TextListener() {
            @Override
            public void onText(String text) {
                // Text from the key panel first switches the popup into panel mode, then is
                // inserted at the cursor in the same way as an emoji.
                if (!emojiKeyboard.isPanelMode()) {
                    emojiKeyboard.setPanelMode(true);
                }
                EmojiconEditText target = inEditMode ? editInput : messageInput;
                int start = Math.max(target.getSelectionStart(), 0);
                int end = Math.max(target.getSelectionEnd(), 0);
                target.getText().replace(Math.min(start, end),
                        Math.max(start, end), text, 0, text.length());
            }
        });

        emojiKeyboard.setOnStickerClickListener(new EmojiPanel.OnStickerClickListener() {
            @Override
            public void onStickerClick(int id) {
                // The sticker id is sent as the message text with mType 2, which sendNewMessage
                // stores as type 4 and sendRequest posts with sFile 2.
                sendNewMessage(Integer.toString(id), 2);
            }
        });

        emojiKeyboard.setOnBackspaceListener(new EmojiConfig.OnBackspaceListener() {
            @Override
            public void onBackspace(View view) {
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                (inEditMode ? editInput : messageInput).dispatchKeyEvent(event);
            }
        });
    }

    /**
     * True when the screen size class is LARGE or bigger; on such devices the soft-input mode is
     * not changed on rotation.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the SoundPool id, or -1 when the asset cannot be opened; the descriptor is closed
     * after the load call.
     */
    private int loadSoundFile(String fileName) {
        int soundId = -1;
        AssetFileDescriptor descriptor;
        try {
            descriptor = getAssets().openFd(fileName);
            soundId = soundPool.load(descriptor, 1);
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return soundId;
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        // Request code 10009 is the same one used for the permission request; onActivityResult has
        // no branch for it.
        startActivityForResult(intent, 10009);
    }

    /**
     * When the popup is hidden: with the soft keyboard up it switches straight to the panel;
     * otherwise it focuses messageInput, asks for the soft keyboard, then switches. The icon
     * changes to a keyboard while the popup shows. Scroll is saved and restored around the switch.
     */
    private void toggleEmojiKeyboard() {
        saveScrollPosition();
        if (emojiKeyboard.isShowing()== false) {
            if (emojiKeyboard.isSoftKeyboardShown()) {
                emojiKeyboard.switchToPanel();
            } else {
                messageInput.setFocusableInTouchMode(true);
                messageInput.requestFocus();
                inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                emojiKeyboard.switchToSoftKeyboard();
            }

            setImageResourceView(emojiButton, R.drawable.ic_action_keyboard);
        } else {

            emojiKeyboard.dismiss();
        }
        scrollToPosition(scrollFirstPosition);
    }

    private void requestRecordPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * Stored under "im_text_" plus the partner id; onResume restores it once during the first
     * load, and sending or editing a message removes it.
     */
    private void saveDraft() throws TransactionTooLargeException {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("im_text_" + Integer.toString(userId), messageInput.getText().toString());
        edit.apply();
    }

    /**
     * With fromSettings 1, the stored image URI and drawable id replace the arguments. A non-empty
     * image wins over the drawable. If a stored source fails to load, its key is removed so the
     * next start uses the default background.
     */
    public void loadChatBackground(final int fromSettings, String image, int drawable) {
        if (fromSettings == 1) {
            image = prefs.getString("im_fon", "");
            drawable = prefs.getInt("im_fon_drawable", 0);
        }
        if (image != null && !image.equals("")) {
            ((RequestBuilder) ((RequestBuilder) Glide
                    .with(this)
                    .load(image)
                    .placeholder(R.drawable.chat_bg_default))
                    .error(R.drawable.chat_bg_default))
                    .listener(
                            new RequestListener<Drawable>() {

                                @Override
                                public boolean onLoadFailed(GlideException v, Object o, Target<Drawable> t, boolean b) {
                                    if (fromSettings == 1) {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.remove("im_fon");
                                        edit.apply();
                                        backgroundImage.setImageResource(R.drawable.chat_bg_default);
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> t, DataSource d, boolean b) {
                                    return false;
                                }
                            })
                    .into(backgroundImage);
        } else if (drawable != 0) {
            try {
                ((RequestBuilder) ((RequestBuilder) Glide
                        .with(this)
                        .load(drawable)
                        .placeholder(R.drawable.chat_bg_default))
                        .error(R.drawable.chat_bg_default))
                        .listener(
                                new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException v, Object o, Target<Drawable> t, boolean b) {
                                        if (fromSettings == 1) {
                                            SharedPreferences.Editor edit = prefs.edit();
                                            edit.remove("im_fon_drawable");
                                            edit.apply();
                                            backgroundImage.setImageResource(R.drawable.chat_bg_default);
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> t, DataSource d, boolean b) {
                                        return false;
                                    }
                                })
                        .into(backgroundImage);
            } catch (Resources.NotFoundException e) {
                backgroundImage.setImageResource(R.drawable.chat_bg_default);
            }
        }

        // Covers the case where neither an image nor a drawable id was given, so the view is never
        // left empty.
        if (backgroundImage.getDrawable() == null) {
            backgroundImage.setImageResource(R.drawable.chat_bg_default);
        }
    }

    /**
     * Panel mode (keyboardOn 1) makes the popup show the custom key panel instead of the system
     * keyboard.
     */
    public void applyKeyboardSetting() {
        if (keyboardOn == 1) {
            emojiKeyboard.setPanelMode(true);
        } else {
            emojiKeyboard.setPanelMode(false);
        }
    }

    /**
     * The position must be below the adapter count and not below scrollTop, a pixel offset that is
     * 0 or negative when the first row is at or above the list top (for example -35). The pre-draw
     * listener skips frames until the list shows that position, then removes itself.
     */
    public void scrollToPosition(final int position) {
        if (adapter.getCount() > position && position >= scrollTop) {
            messageList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (messageList.getFirstVisiblePosition() == position) {
                        messageList.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                    return false;
                }
            });
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the selection is set after the pending layout, with scrollTop
                    // restoring the pixel offset saved by saveScrollPosition.
                    messageList.setSelectionFromTop(position, scrollTop);
                }
            });
        }
        AppUtils.log("setPosScroll getCount()", Integer.toString(position) + " " + Integer.toString(adapter.getCount()));
    }

    /**
     * "readed" shows the gendered read text, "write" shows typing and stops the dots animation,
     * and any other value, such as "" or "write_end", shows the stored online status instead.
     */
    public void setStatusText(String state) {
        switch (state) {
            case "readed":
                if (!dotsText.isAnimating()) {
                    dotsText.start();
                }
                statusText.setText(genderHelper.byGender(userGender, "Прочитала", "Прочитал"));
                statusText.setTextColor(Color.parseColor("#FFE7F8FF"));
                statusText.setVisibility(View.VISIBLE);
                onlineText.setVisibility(View.GONE);
                messageSent = true;
                break;
            case "write":
                statusText.setText("Печатает");
                dotsText.stop();
                statusText.setTextColor(Color.parseColor("#FFE7F8FF"));
                statusText.setVisibility(View.VISIBLE);
                onlineText.setVisibility(View.GONE);
                break;
            default:
                if (!dotsText.isAnimating()) {
                    dotsText.start();
                }
                if (onlineStatus != null && !onlineStatus.equals("")) {
                    onlineText.setText(onlineStatus);
                    onlineText.setTextColor(Color.parseColor("#FFE7F8FF"));
                }
                onlineText.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * "Delete for everyone" is offered only for own messages that are unread (status 2 is read),
     * not the partner's nor of an incoming type (0, 3, 5, 11), and less than 86400 s old. With
     * now = 1,000,100,000 s, anything dated before 1,000,013,600 loses that option.
     */
    public void showDeleteMessageDialog(final ChatMessage message, final int listPosition) {
        MessageDialog.DialogBuilder builder;

        if (message.profileId == userId || message.status == 2 || message.type == 0 || message.type == 3 || message.type == 5 || message.type == 11 ||
                (message.date < (System.currentTimeMillis() / 1000L) - 86400)) {
            builder = new MessageDialog.DialogBuilder(this)
                    .title("Удаление сообщения")
                    .content("Вы уверены, что хотите удалить это сообщение?")
                    .positiveText("Удалить у меня")
                    .negativeText("Отмена")
                    .cancelable(true)
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive(MessageDialog dialog) {
                            sendRequest(4, 0, message);
                            saveScrollPosition();
                            // Row 0 of the list is the history header, so list positions are one
                            // higher than adapter positions.
                            adapter.removeItem(listPosition - 1);
                            if (messageList.getLastVisiblePosition() + 1 != messageList.getCount()) {
                                scrollToPosition(scrollFirstPosition);
                            }
                            messageSent = true;
                            if (inEditMode) {
                                exitEditMode();
                            }
                            if (isReplying) {
                                closeReply();
                            }
                        }

                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss();
                        }
                    });
        } else {
            builder = new MessageDialog.DialogBuilder(this)
                    .title("Удаление сообщения")
                    .content("Вы уверены, что хотите удалить это сообщение?")
                    .neutralText("Удалить у всех")
                    .positiveText("Удалить у меня")
                    .negativeText("Отмена")
                    .cancelable(true)
                    .callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive(MessageDialog dialog) {
                            sendRequest(4, 0, message);
                            saveScrollPosition();
                            adapter.removeItem(listPosition - 1);
                            if (messageList.getLastVisiblePosition() + 1 != messageList.getCount()) {
                                scrollToPosition(scrollFirstPosition);
                            }
                            messageSent = true;
                            if (inEditMode) {
                                exitEditMode();
                            }
                            if (isReplying) {
                                closeReply();
                            }
                        }

                        @Override
                        public void onNegative(MessageDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onNeutral(MessageDialog dialog) {
                            // Action 12 posts im_update_del with from=1; unlike "delete for me",
                            // the row is not removed locally here.
                            sendRequest(12, 0, message);
                            messageSent = true;
                            selectEditPosition(-1);
                            if (inEditMode) {
                                exitEditMode();
                            }
                            if (isReplying) {
                                closeReply();
                            }
                        }

                    });
        }
        builder.onCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectEditPosition(-1);
            }
        })
                .show();
    }

    /**
     * All switches and the spinner write through one shared editor. Spinner entries 0, 1 and 2
     * stand for sizes 14, 16 and 18.
     */
    public void showSettingsDialog() {
        final SharedPreferences.Editor edit = prefs.edit();
        View dialogView = inflater.inflate(R.layout.im_setting_dialog, null);
        TextView setFonButton = (TextView) dialogView.findViewById(R.id.txt_im_setting_button_fon);
        Switch soundSwitch = (Switch) dialogView.findViewById(R.id.switch_im_sounds);
        Switch keyboardSwitch = (Switch) dialogView.findViewById(R.id.switch_im_keyb);

        // Sizes other than 14, 16 or 18 leave the spinner at its default selection.
        final int textSize = prefs.getInt("im_text_size", 16);
        final String[] arrayTextSize = getResources().getStringArray(R.array.im_item_textsize_spinner);
        Spinner spinnerTextSize = (Spinner) dialogView.findViewById(R.id.spinner_im_textsize);

        ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter.createFromResource(this,
                R.array.im_item_textsize_spinner, android.R.layout.simple_spinner_item);

        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTextSize.setAdapter(adapterSpinner);

        if (textSize == 14) {
            spinnerTextSize.setSelection(0);
        } else if (textSize == 16) {
            spinnerTextSize.setSelection(1);
        } else if (textSize == 18) {
            spinnerTextSize.setSelection(2);
        }

        spinnerTextSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                int selectedTextSize = 16;
                // Entries are matched by their text, so any entry not equal to the first or third
                // keeps the default 16.
                if (arrayTextSize[position].equals(arrayTextSize[0])) {
                    selectedTextSize = 14;
                } else if (!arrayTextSize[position].equals(arrayTextSize[1])) {
                    if (arrayTextSize[position].equals(arrayTextSize[2])) {
                        selectedTextSize = 18;
                    }
                }

                // The spinner also reports its initial selection; comparing with the stored value
                // keeps that first callback from writing or showing the toast. The input gets the
                // size plus one: a choice of 16 sets 17.
                if (prefs.getInt("im_text_size", 16) != selectedTextSize) {
                    edit.putInt("im_text_size", selectedTextSize);
                    edit.apply();
                    showToast("Перезайдите в диалог для применения шрифта", Toast.LENGTH_LONG);
                    messageInput.setTextSize(selectedTextSize + 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (prefs.getInt("im_sounds_off", 0) == 0) {
            soundSwitch.setChecked(true);
        }
        if (prefs.getInt("im_keyb_on", 0) == 1) {
            keyboardSwitch.setChecked(true);
        }
        setFonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MessengerGetFonActivity.class);
                startActivityForResult(intent, 4);
                if (optionsDialog != null) {
                    optionsDialog.dismiss();
                    optionsDialog = null;
                }
            }
        });
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    edit.putInt("im_sounds_off", 0);
                    soundsOff = 0;
                    // Duration 0 is Toast.LENGTH_SHORT.
                    showToast("Звуки включены", 0);
                } else {
                    edit.putInt("im_sounds_off", 1);
                    soundsOff = 1;
                    showToast("Звуки отключены", 0);
                }
                edit.apply();
            }
        });
        keyboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    edit.putInt("im_keyb_on", 1);
                    keyboardOn = 1;
                    applyKeyboardSetting();
                    showToast("Татарская клавиатура включена", 0);
                } else {
                    edit.putInt("im_keyb_on", 0);
                    keyboardOn = 0;
                    applyKeyboardSetting();
                    showToast("Татарская клавиатура выключена", 0);
                }
                edit.apply();
            }
        });
        optionsDialog = new MessageDialog.DialogBuilder(this)
                .customView(dialogView, true)
                .cancelable(true)
                .show();
    }

    /**
     * Creates at most one poll timer, and only while resumed. The first run waits 2000 ms during
     * the first load and 100 ms otherwise, then repeats every 3500 ms; each run sends action 0
     * unless a request is still in flight.
     */
    public void startHistoryPolling() {
        if (updateTimer == null && isResumed) {
            int delay = 100; // delay for 100 ms.
            if (firstLoad) {
                delay = 2000;
            }
            updateTimer = new Timer();
            updateTimer.schedule(new TimerAction(1), delay, 3500); //Update or refresh every 3500 ms
        }
    }

    /**
     * After one minute, and then every minute, TimerAction mode 3 sends action 6 (check_online).
     */
    public void startPresenceTimer() {
        if (pollTimer == null && isResumed) {
            pollTimer = new Timer();
            pollTimer.schedule(new TimerAction(3),60000, 60000); //Check online status every minute
        }
    }

    /**
     * Starts only when normal polling is stopped: first try after 5 s, then every 45 s. The next
     * successful reply cancels it and restarts normal polling.
     */
    public void startRetryTimer() {
        if (updateTimer == null && isResumed && retryTimer == null) {
            retryTimer = new Timer();
            retryTimer.schedule(new TimerAction(1), 5000, 45000); //Call update request every 45 seconds after fail connection
        }
    }

    /**
     * Landscape pans the window over the keyboard; portrait resizes the layout so the footer stays
     * above the keyboard.
     */
    public void applyOrientation(Configuration newConfig) {
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
        }
    }

    /**
     * Also cancels every pending request of the client and clears requestInFlight, so the next
     * poll after resuming is not blocked.
     */
    public void cancelAllTimers() {
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        if (writingTimer != null) {
            writingTimer.cancel();
            writingTimer = null;
        }
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        chatClient.cancelRequests();
        requestInFlight = false;
    }

    /**
     * Runs when the loyalty screen (request 2) returns OK: clears all paging and date state and
     * the hash, so the next action-0 request fetches the dialog again as a first load.
     */
    public void resetChat() {
        isLoadingHistory = false;
        canLoadHistory = true;
        historyFailed = false;
        firstLoad = true;
        readyToExit = true;
        newestDay = "";
        dateLabel = "";
        oldestDay = "";
        shownDateLabel = "";
        lastHistoryId = 0;
        lastMessageId = 0;
        hash = null;
        adapter.clearItems();
        if (historyProgress != null) {
            historyProgress.setVisibility(View.GONE);
        }
        sendRequest(0, 0, null);
    }

    /**
     * Does nothing while no date label exists, when little content lies below the visible rows, or
     * while a history page is loading; otherwise it sets the header to the date of the first
     * visible row when that date changes.
     */
    public void updateDateHeader(int firstVisible) {
        if (dateLabel == null || dateLabel.equals("") || !hasMoreBelow || !canLoadHistory || dividerTop == null) {
            return;
        }
        String headerText = adapter.getDateText(firstVisible);
        if (headerText != null && !headerText.equals("") && !shownDateLabel.equals(headerText)) {
            dividerTop.setText(headerText);
            shownDateLabel = headerText;
        }
    }

    /**
     * While typingTimer is set, every request carries user_writing=1. Only a null timer is
     * replaced, so the 5-second window starts at the first keystroke and is not extended by later
     * ones; sending a message cancels it early.
     */
    public void startTypingTimeout() {
        if (typingTimer == null) {
            typingTimer = new Timer();
            typingTimer.schedule(new TimerAction(0), 5000);
        }
    }

    /**
     * SoundPool.Builder and AudioAttributes need API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createSoundPool() {
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttrib).build();
    }

    /**
     * Builds dateLabel for a divider: the same day-and-month as now gives "Сегодня", as 24 hours
     * ago gives "Вчера", otherwise the capitalized day is used, with a space and the year added
     * when the year differs from now. olderMessages 1 updates oldestDay, any other value
     * newestDay.
     */
    public void updateDateLabels(Date date, int olderMessages) {
        String currentYear = yearFormat.format(date);
        String currentUserYear = yearFormat.format(new Date());
        String currentDay = dayFormat.format(date);
        String userToday = dayFormat.format(new Date());
        String userYesterday = dayFormat.format(new Date(new Date().getTime() - 86400000));
        if (currentYear.equals(currentUserYear)) {
            currentUserYear = "";
        } else {
            currentUserYear = " " + currentYear;
        }
        if (userToday.equals(currentDay)) {
            currentYear = "Сегодня";
        } else if (userYesterday.equals(currentDay)) {
            currentYear = "Вчера";
        } else {
            currentYear = AppUtils.capitalize(currentDay) + currentUserYear;
        }
        dateLabel = currentYear;
        if (olderMessages == 1) {
            oldestDay = currentDay;
        } else {
            newestDay = currentDay;
        }
    }

    /**
     * Removes whatever the footer holds, inflates one of four layouts and looks up its views
     * through the activity. panel_block needs two parts (text, button label), edit_panel one part
     * (the text being edited); any other mode, including "", builds the write panel.
     */
    public void setFooterPanel(String panelMode, final String[] panelParts) {
        if (panelMode.equals("answer_start")) {
            panelState = "answer_start";
            footerContainer.removeAllViews();
            View choiceView = inflater.inflate(R.layout.im_footer_choisepanel, footerContainer, false);
            footerContainer.addView(choiceView);
            Button answerButton = (Button) findViewById(R.id.btn_im_answer);
            Button deleteButton = (Button) findViewById(R.id.btn_im_delete);
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Answer" swaps the choice buttons for the write panel and raises the
                    // keyboard.
                    setFooterPanel("", null);
                    focusInput();
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        } else if (panelMode.equals("panel_block")) {
            panelState = "panel_block";
            footerContainer.removeAllViews();
            View blockView = inflater.inflate(R.layout.im_footer_textview, footerContainer, false);
            footerContainer.addView(blockView);
            TextView textBlock = (TextView) findViewById(R.id.txt_im_footer_block);
            if (textBlock != null) {
                textBlock.setText(panelParts[0]);
            }
            // An empty button label hides the action; the label "удалить диалог" opens the archive
            // dialog, and any other label sends action 10 (list.php taskdel, answered with
            // delete_list).
            if (!panelParts[1].equals("")) {
                Button buttonBlock = (Button) findViewById(R.id.btn_im_footer_block_button);
                if (buttonBlock != null) {
                    buttonBlock.setVisibility(View.VISIBLE);
                    buttonBlock.setText(panelParts[1]);
                    buttonBlock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (panelParts[1].equals("удалить диалог")) {
                                showArchiveDialog();
                            } else {
                                sendRequest(10, 0, null);
                                messageSent = true;
                            }
                        }
                    });
                }
            }
        } else if (panelMode.equals("edit_panel")) {
            panelState = "edit_panel";
            footerContainer.removeAllViews();
            View editView = inflater.inflate(R.layout.im_footer_editpanel, footerContainer, false);
            footerContainer.addView(editView);
            editButton = (ImageView) findViewById(R.id.editButton);
            emojiButton = (ImageView) findViewById(R.id.openBox);
            editInput = (EmojiconEditText) findViewById(R.id.messageBodyFieldEdit);
            editBodyText = (TextView) findViewById(R.id.txt_editBody);
            editCloseButton = (ImageButton) findViewById(R.id.img_editClose);
            editBodyText.setText(panelParts[0]);
            editCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitEditMode();
                }
            });
            // The edit field is filled with the old text, the cursor goes to its end, and the
            // stored size plus one is applied as in the write panel.
            int textSize = prefs.getInt("im_text_size", 16);
            editInput.setTextSize(textSize + 1);
            editInput.setText(panelParts[0]);
            int length = editInput.getText().length();
            editInput.setSelection(length);
            editInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clearing the edit field while a message is selected leaves edit mode instead
                    // of sending an empty edit.
                    if (s.length() > 0) {
                        startTypingTimeout();
                    } else if (adapter.getSelectedId() != -1) {
                        adapter.selectMessage(-1);
                        exitEditMode();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            editInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Popup in key mode: dismiss it. Popup in panel mode: hide the panel. Popup
                    // hidden but panel mode on: hide the panel and reopen through
                    // toggleEmojiKeyboard. Returning false lets the field handle the touch
                    // normally.
                    if (emojiKeyboard.isShowing() && !emojiKeyboard.isPanelMode()) {
                        emojiKeyboard.dismiss();
                    } else if (emojiKeyboard.isShowing() && emojiKeyboard.isPanelMode()) {
                        emojiKeyboard.hidePanel();
                    } else if (!emojiKeyboard.isShowing() && emojiKeyboard.isPanelMode()) {
                        emojiKeyboard.hidePanel();
                        toggleEmojiKeyboard();
                    }
                    return false;
                }
            });
            editInput.requestFocus();
            inputMethodManager.toggleSoftInputFromWindow(editInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String inputStringEdit = editInput.getText() != null ? editInput.getText().toString() : "";
                    // Sends only when the new text is not empty, a message is selected and the
                    // text differs from the selected message; otherwise it just leaves edit mode.
                    if (!inputStringEdit.equals("") && adapter.getSelectedId() != -1 &&
                            !adapter.getSelectedText().equals(editInput.getText().toString())) {
                        sendEditedMessage(editInput.getText().toString(), adapter.getSelectedId());
                    } else {
                        exitEditMode();
                    }
                }
            });
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A visible key panel is turned off first so the toggle shows emoji, and
                    // prepareShow runs before a hidden popup opens.
                    if (emojiKeyboard.isPanelMode() && emojiKeyboard.isShowing()) {
                        emojiKeyboard.setPanelMode(false);
                    }
                    if (!emojiKeyboard.isShowing()) {
                        emojiKeyboard.prepareShow();
                    }
                    toggleEmojiKeyboard();
                }
            });
        } else {
            panelState = "write_panel";
            footerContainer.removeAllViews();
            View writeView = inflater.inflate(R.layout.im_footer_writepanel, footerContainer, false);
            footerContainer.addView(writeView);
            // A fresh write panel starts with its empty-state buttons, so the watcher state is
            // reset to match.
            isEmpty = true;
            sendButton = (ImageView) findViewById(R.id.sendButton);
            sendPhotoButton = (ImageView) findViewById(R.id.sendPhoto);
            recordLayout = (RelativeLayout) findViewById(R.id.record_layout);
            recordView = (RecordView) findViewById(R.id.record_view);
            recordButton = (RecordButton) findViewById(R.id.record_button);
            emojiButton = (ImageView) findViewById(R.id.openBox);
            messageInput = (EmojiconEditText) findViewById(R.id.messageBodyField);
            replyLayout = (LinearLayout) findViewById(R.id.layout_reply_form);
            replyFromText = (TextView) findViewById(R.id.txt_replyFrom_form);
            editBodyText = (TextView) findViewById(R.id.txt_replyBody_form);
            replyCloseButton = (ImageButton) findViewById(R.id.img_replyClose);
            replyCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeReply();
                }
            });
            //Set the user selected text size
            int textSize = prefs.getInt("im_text_size", 16);
            messageInput.setTextSize(textSize + 1);
            messageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Buttons change only on a switch between empty and non-empty text: non-empty
                    // shows Send, empty shows the photo and record buttons.
                    if (s.length() > 0) {
                        if (isEmpty) {
                            sendButton.setVisibility(View.VISIBLE);
                            sendPhotoButton.setVisibility(View.GONE);
                            recordButton.setVisibility(View.GONE);
                            isEmpty = false;
                        }
                        startTypingTimeout();
                    } else {
                        if (!isEmpty) {
                            sendButton.setVisibility(View.GONE);
                            sendPhotoButton.setVisibility(View.VISIBLE);
                            recordButton.setVisibility(View.VISIBLE);
                            isEmpty = true;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            messageInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (emojiKeyboard.isShowing() && !emojiKeyboard.isPanelMode()) {
                        emojiKeyboard.dismiss();
                    } else if (emojiKeyboard.isShowing() && emojiKeyboard.isPanelMode()) {
                        emojiKeyboard.hidePanel();
                    } else if (!emojiKeyboard.isShowing() && emojiKeyboard.isPanelMode()) {
                        emojiKeyboard.hidePanel();
                        toggleEmojiKeyboard();
                    }
                    return false;
                }
            });
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String inputStringSend = messageInput.getText() != null ? messageInput.getText().toString() : "";
                    if (!inputStringSend.equals("")) {
                        sendNewMessage(messageInput.getText().toString(), 0);
                    }
                }
            });
            sendPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 1: the photo screen returns file names to send (each as mType
                    // 1) or ids to mark deleted.
                    Intent intent = new Intent(getApplicationContext(), ImPhotoSendActivity.class);
                    intent.putExtra("profile_id", userId);
                    startActivityForResult(intent, 1);
                }
            });
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emojiKeyboard.isPanelMode() && emojiKeyboard.isShowing()) {
                        emojiKeyboard.setPanelMode(false);
                    }
                    if (!emojiKeyboard.isShowing()) {
                        emojiKeyboard.prepareShow();
                    }
                    toggleEmojiKeyboard();
                }
            });

            RecordLockView recordLockView = (RecordLockView) findViewById(R.id.record_lock);
            recordLockView.setCircleLockedColor(getResources().getColor(R.color.green));
            recordLockView.setDefaultCircleColor(getResources().getColor(R.color.im_footer_background));
            recordLockView.setLockColor(getResources().getColor(R.color.black));

            recordButton.setRecordView(recordView);
            recordButton.setSendIconResource(R.drawable.conv_send_pressed);
            recordView.setSlideToCancelText("Проведите для отмены");
            recordView.setSlideToCancelTextColor(getResources().getColor(R.color.dark_gray));
            recordView.setSlideToCancelArrowColor(getResources().getColor(R.color.dark_gray));
            recordView.setTrashIconColor(getResources().getColor(R.color.black));

            recordView.setCancelBounds(-40);

            recordView.setLockEnabled(true);
            recordView.setTimeLimit(240000);
            recordView.setSoundEnabled(false);
            recordView.setRecordLockImageView(recordLockView);


            // On API 33 and later only the microphone permission is checked. When a permission is
            // missing, a request is sent and false stops the record view from starting until the
            // user grants it.
            recordView.setRecordPermissionHandler(new RecordPermissionHandler() {
                @Override
                public boolean checkPermission() {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        permissions = recordPermissions;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!checkSelfPermissions(permissions)) {
                            requestRecordPermissions(permissions, 10009);
                            return false;
                        }
                    }
                    return true;
                }
            });

            // Start hides the input and starts MediaRecorder; cancel and too-short stop and delete
            // the file; finish stops and uploads; a plain stop only stops the recorder; locking
            // needs no action.
            recordView.setOnRecordListener(new OnRecordListener() {
                @Override
                public void onRecordStart() {

                    setInputVisibility(true);
                    startRecording();
                }

                @Override
                public void onCancel() {
                    stopRecording();
                    discardRecording();
                    setInputVisibility(false);
                }

                @Override
                public void onRecordFinished(long recordTime, boolean limitReached) {
                    setInputVisibility(false);
                    stopRecording();
                    sendRecording();

                }

                @Override
                public void onRecordLocked() {

                }

                @Override
                public void onRecordStop() {
                    stopRecording();
                }

                @Override
                public void onRecordTooShort() {
                    setInputVisibility(false);
                    Toast.makeText(getApplicationContext(), "Удерживайте палец на кнопке для записи", Toast.LENGTH_SHORT).show();
                    stopRecording();
                    discardRecording();
                }
            });
        }

    }

    /**
     * With the custom key panel on, the panel is shown instead of the system keyboard; otherwise
     * the soft keyboard is forced up and messageInput takes focus.
     */
    public void focusInput() {
        if (keyboardOn == 1) {
            emojiKeyboard.hidePanel();
            toggleEmojiKeyboard();
        } else {
            inputMethodManager.toggleSoftInputFromWindow(messageInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            messageInput.requestFocus();
        }
    }

    /**
     * scrollTop is the pixel top of the first child, 0 when the list has no children.
     */
    public void saveScrollPosition() {
        scrollFirstPosition = messageList.getFirstVisiblePosition();
        try {
            View view = messageList.getChildAt(0);
            scrollTop = view == null ? 0 : view.getTop();
        } catch (NullPointerException e) {
            scrollTop = 0;
        }
        AppUtils.log("getPosScroll top", Integer.toString(scrollTop));
    }

    /**
     * action selects the call: 0 polls (im_update), 1 loads older history, 2 saves a new message,
     * 3 resends one, 4 deletes for me, 5 hides the dialog, 6 checks online status, 7, 8 and 10
     * post to list.php, 9 clears history, 11 edits, 12 deletes for both, 13 reports. groupCall is
     * passed to ApiClient as is, 1 on the retry after a 401.
     */
    public void sendRequest(final int action, int groupCall, final ChatMessage message) {
        requestInFlight = true;
        requestParams = new RequestParams();
        requestParams.put("user_id", userId);
        String link = "im_load.php";
        if (action == 1) {
            requestParams.put("task", "im_update_history");
            requestParams.put("last_history_mid", lastHistoryId);
        } else if (action == 2) {
            requestParams.put("task", "im_update_save");
            requestParams.put("tmp_id", message.id);
            // Saving a message ends the typing window, so this request and later ones stop sending
            // user_writing.
            if (typingTimer != null) {
                typingTimer.cancel();
                typingTimer = null;
            }
            // Local media types map to sFile: 4 (sticker or picture) is 2, 6 (photo) is 1, 10
            // (voice) is 4; their bodies are file names and go unchanged, while plain text goes
            // through the codec.
            if( message.type == 4){
                requestParams.put("message", message.body);
                requestParams.put("sFile", 2);
            }else if( message.type == 6){
                requestParams.put("message", message.body);
                requestParams.put("sFile", 1);
            }else if( message.type == 10){
                requestParams.put("message", message.body);
                requestParams.put("sFile", 4);
            }
            else{
                requestParams.put("message", messageCodec.passthrough(message.body));
            }
            // Only a new message carries reply_id; a resend (action 3) does not add it.
            requestParams.put("reply_id", message.replyId);
        } else if(action == 3){
                requestParams.put("task", "im_update_save");
                requestParams.put("tmp_id", message.id);
                if( message.type == 4){
                    requestParams.put("message", message.body);
                    requestParams.put("sFile", 2);
                }else if( message.type == 6){
                    requestParams.put("message", message.body);
                    requestParams.put("sFile", 1);
                }else if( message.type == 10){
                    requestParams.put("message", message.body);
                    requestParams.put("sFile", 4);
                }
                else{
                    requestParams.put("message", messageCodec.passthrough(message.body));
                }
        } else if (action == 4) {
            requestParams.put("task", "pm_delete");
            requestParams.put("pm_id", message.id);
        } else if (action == 5) {
            requestParams.put("task", "hide_dialog");
        } else if (action == 6) {
            requestParams.put("task", "check_online");
        } else if (action == 7) {
            requestParams.put("id", userId);
            requestParams.put("type", 2);
            link = "/js/ajax/list.php";
        } else if (action == 8) {
            requestParams.put("id", userId);
            requestParams.put("type", 2);
            requestParams.put("frst_msg", 1);
            link = "/js/ajax/list.php";
        } else if (action == 9) {
            requestParams.put("task", "clear_history");
        } else if (action == 10) {
            requestParams.put("id", userId);
            requestParams.put("taskdel", 1);
            link = "/js/ajax/list.php";
        } else if (action == 11) {
            requestParams.put("id", userId);
            requestParams.put("task", "im_update_edit");
            requestParams.put("mess_edit", message.id);
            requestParams.put("message", messageCodec.passthrough(message.body));
        } else if (action == 12) {
            requestParams.put("id", userId);
            requestParams.put("task", "im_update_del");
            requestParams.put("mess_edit", message.id);
            requestParams.put("from", 1);
        } else if (action == 13) {
            requestParams.put("user_id", userId);
            requestParams.put("task", "dosend");
            requestParams.put("report_reason", 5);
            requestParams.put("report_data", message.id);
            requestParams.put("report_details", "Жалоба на сообщение");
            link = "complaint.php";
        } else {
            requestParams.put("task", "im_update");
            // The first poll asks for everything; later polls send the id of the newest known
            // message so only newer ones return.
            if (!firstLoad) {
                requestParams.put("last_messages", lastMessageId);
            }
        }
        // These three are added for every action: the first-load flag, the typing flag and, during
        // the first load, the saved hash.
        if (firstLoad) {
            requestParams.put("bFist", 1);
        }
        if (typingTimer != null) {
            requestParams.put("user_writing", 1);
        }
        if (firstLoad && hash != null && !hash.equals("")) {
            requestParams.put("hash", hash);
        }
        chatClient.request(groupCall, link, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                requestInFlight = false;
                AppUtils.log("header json", requestParams.toString());
                AppUtils.log("answer json", response.toString());
                boolean isChanged = true;
                boolean hashOk = false;
                if(statusCode == 200){
                    retryAuth = false;
                try {
                    if (!response.isNull("token")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("token", response.getString("token"));
                        edit.apply();
                        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    }
                    // Error 4 on a history request hides both the spinner and the button and sets
                    // historyFailed, so scrolling does not trigger further automatic pages.
                    if (action == 1 && !response.isNull("error") && response.getInt("error") == 4) {
                        historyFailed = true;
                        canLoadHistory = true;
                        historyProgress.setVisibility(View.GONE);
                        loadHistoryButton.setVisibility(View.GONE);
                    }
                    // hash_ok means the server data still matches the sent hash; cached rows then
                    // stay, and the first load ends here because applyServerData is skipped for
                    // this reply.
                    if (!response.isNull("hash_ok")) {
                        hashOk = response.getBoolean("hash_ok");
                        if(loadedFromCache){
                            loadedFromCache = false;
                            firstLoad = false;
                            loadingBar.setVisibility(View.GONE);
                        }
                        if (!response.isNull("online")) {
                            onlineStatus = response.getString("online");
                            setStatusText("");
                        }
                    }
                    // A reply with no "msg" or with a "read" block counts as unchanged, which
                    // affects whether it is cached or marks the cache stale.
                    if (response.isNull("msg") || !response.isNull("read")) {
                        isChanged = false;
                    }
                    AppUtils.handleResponse(MessengerActivity.this, response, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!hashOk) {
                    // Computed before applyServerData because that call clears firstLoad. A first
                    // poll with messages saves the whole reply as cache; other state-changing
                    // actions, and polls that brought messages, set needsSave so onStop clears the
                    // cache. Example: action 4 sets needsSave.
                    boolean saveFresh = firstLoad && action == 0 && isChanged;
                    if (!saveFresh && ((action != 0 && action != 1 && action != 6) || (action == 0 && isChanged))) {
                        needsSave = true;
                    }
                    applyServerData(response, action, false);
                    if (saveFresh) {
                        AppUtils.saveCache(getApplicationContext(), "im_" + userId, userId, response.toString(), "im_chbd");
                    }
                }
                errorCount = 0;
                // The first success after the retry timer took over cancels it and brings back
                // 3500 ms polling.
                if (retryTimer != null && updateTimer == null) {
                    retryTimer.cancel();
                    retryTimer = null;

                    startHistoryPolling();
                }

                } // end successful response
                }

            // Closes the progress dialog of the dialog-level actions, restores the edit button
            // icon after an edit, or hides the loading bar for the first load and action 12.
            @Override
            public void onFinish() {
                //Remove progress dialog if still present
                if ((action == 5 || action == 7 || action == 8 || action == 9 || action == 10) && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                else if( action == 11){
                    if(editButton != null){
                        editButton.setImageResource(R.drawable.ic_pm_edit);
                    }
                }
                else if (firstLoad || action == 12) {
                    loadingBar.setVisibility(View.GONE);
                }
            }

            // Dialog-level actions (5, 7, 8, 9, 10) show a cancellable progress dialog while the
            // chat is visible; an edit shows a clock on the edit button; action 12 and the first
            // load show the loading bar.
            @Override
            public void onStart() {
                if ((action == 5 || action == 7 || action == 8 || action == 9 || action == 10) && isVisibleChat) {
                    progressDialog = new MessageDialog.DialogBuilder(MessengerActivity.this)
                            .content("Запрос")
                            .progress(true, 100, false)
                            .negativeText("Отменить")
                            .cancelable(false)
                            .callback(new MessageDialog.DialogCallback() {
                                @Override
                                public void onNegative(MessageDialog dialog) {
                                    chatClient.cancelRequests();
                                }
                            })
                            .show();
                }
                else if (action == 11) {
                    if(editButton != null){
                        editButton.setImageResource(R.drawable.convolist_clock);
                    }
                }
                else if (action == 12) {
                    loadingBar.setVisibility(View.VISIBLE);
                } else if (firstLoad) {
                    loadingBar.setVisibility(View.VISIBLE);
                    firstLoadButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                requestInFlight = false;
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // A failed send marks the row as failed; tapping a failed row (status 5) sends
                // action 3 again.
                if (action == 2) {
                    adapter.markError(message.id);
                    showToast("Не удалось отправить сообщение, нажмите на него для повтора.", Toast.LENGTH_SHORT);
                } else if (action == 3) {
                    adapter.markError(message.id);
                    showToast("Повторно отправить не удалось, проверьте доступность сети", Toast.LENGTH_LONG);
                }
                if (statusCode == 0) {
                    // During the first load the retry button is shown and pending requests are
                    // dropped, so the user can start again by hand.
                    if (firstLoad) {
                        chatClient.cancelRequests();
                        firstLoadButton.setVisibility(View.VISIBLE);
                        showToast("Отсутствует подключение к сети.", Toast.LENGTH_LONG);
                    }
                    errorCount++;
                    // The 11th consecutive no-network failure stops 3500 ms polling and switches
                    // to the 5-second, then 45-second, retry timer.
                    if (updateTimer != null & errorCount > 10) {
                        showToast("Отсутствует подключение к сети.", Toast.LENGTH_LONG);
                        updateTimer.cancel();
                        updateTimer = null;
                        startRetryTimer();
                    }
                    // A failed history page brings back the load button and blocks automatic
                    // paging until a manual load succeeds.
                    if (action == 1) {
                        showToast("Историю загрузить не удалось. Возможно отсутствует подключение к сети.", Toast.LENGTH_LONG);
                        loadHistoryButton.setVisibility(View.VISIBLE);
                        historyProgress.setVisibility(View.GONE);
                        canLoadHistory = true;
                        historyFailed = true;
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(errorResponse));
                    try {
                        int errorId = errorResponse != null && !errorResponse.isNull("error") ? errorResponse.getInt("error") : 0;
                        if(errorId == 2){ // error 2: drop credentials and go to login
                            SharedPreferences.Editor e = prefs.edit();
                            e.remove("token");
                            e.remove("user_id");
                            e.remove("user_email");
                            e.remove("user_password");
                            e.apply();
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            finish();
                        } else if (!retryAuth) {
                            // Retries the same action and message once with groupCall 1; the flag
                            // is set after the call, so a second 401 only clears it.
                            sendRequest(action, 1, message);
                            retryAuth = true;
                        } else {
                            retryAuth = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast("Произошла ошибка: " + Integer.toString(statusCode), Toast.LENGTH_LONG);
                }
            }

            // A cancelled send or resend is marked as failed in the list, so the user can tap it
            // to retry.
            @Override
            public void onCancel() {
                if (action == 2 || action == 3) {
                    adapter.markError(message.id);
                }
            }
        });
    }

    /**
     * Shows the header spinner and blocks further page requests until the reply sets
     * canLoadHistory again. isLoadingHistory stays on, so once the first page has loaded,
     * scrolling near the top loads the next one.
     */
    public void loadMoreHistory() {
        canLoadHistory = false;
        historyFailed = false;
        isLoadingHistory = true;
        loadHistoryButton.setVisibility(View.GONE);
        historyProgress.setVisibility(View.VISIBLE);
        sendRequest(1, 0, null);
    }

    /**
     * Order matters: preferences and the client come first, the footer is built before
     * setupEmojiKeyboard because the popup's dismiss listener uses emojiButton, and the adapter
     * receives partner and own ids and names as arrays. The history header becomes list row 0.
     */
    public void initViews() {
        inflater = LayoutInflater.from(this);
        chatClient = new ApiClient(this, prefs);
        myUserId = prefs.getInt("user_id", 0);
        myUsername = prefs.getString("user_username","");

        soundsOff = prefs.getInt("im_sounds_off", 0);
        textSize = prefs.getInt("im_text_size", 16);

        backgroundImage = (ImageView) findViewById(R.id.im_background_image);
        loadChatBackground(1, null, 0);

        createSoundPool();
        sentSoundId = loadSoundFile("TW_Sent_chat.ogg");
        newMessageSoundId = loadSoundFile("TW_New_chat.ogg");
        readSoundId = loadSoundFile("im_msg_read.wav");
        firstLoadButton = (Button) findViewById(R.id.btn_first_load);
        dividerTop = (TextView) findViewById(R.id.im_divider_top);
        hideDividerTask = new Runnable() {
            @Override
            public void run() {
                dividerTop.setVisibility(View.GONE);
            }
        };
        footerContainer = (ViewGroup) findViewById(R.id.relSendMessage);
        setFooterPanel("", null);
        setupEmojiKeyboard();
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);
        String[] namesArray = {userName, userPhoto, myUsername};
        int[] intArray = {userId, userAge, userGender, myUserId};
        messageList = (ListView) findViewById(R.id.listMessages);
        adapter = new MessageAdapter(this, 0, intArray, namesArray, textSize);
        View headerView = inflater.inflate(R.layout.load_history_message, null);
        messageList.addHeaderView(headerView);
        loadHistoryButton = (Button) headerView.findViewById(R.id.im_history_load_button);
        historyProgress = (ProgressBar) headerView.findViewById(R.id.progressBar2);
        rulesText = (TextView) headerView.findViewById(R.id.im_txt_rules);
        rulesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessengerActivity.this, WebViewActivity.class);
                intent.putExtra("toolbar_title", "Памятка поведения");
                intent.putExtra("toolbar_url", ApiClient.siteUrl() + "rules.php");
                startActivity(intent);
            }
        });
        messageList.setAdapter(adapter);
        messageList.setOnScrollListener(this);
        // Capture listview menu item click
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, final int listPosition, long id) {
                // Row 0 is the history header; taps are ignored there and while editing.
                if (listPosition > 0 && !inEditMode) {

                    final ChatMessage message = (ChatMessage) adapter.getItem(listPosition - 1);
                    selectEditPosition(message.id);

                    MessageDialog.DialogBuilder builder;
                    // Status 0 is still sending; 5 is a failed send, retried at once with action 3
                    // and a clock icon; 3 is rejected, and its text can be put back into the
                    // input.
                    if (message.status == 0) {
                        showToast("Отправляется...", Toast.LENGTH_SHORT);
                        selectEditPosition(-1);
                        return;
                    } else if (message.status == 5) {
                        ((ImageView) itemView.findViewById(R.id.err_send)).setImageResource(0);
                        ImageView view = (ImageView) itemView.findViewById(R.id.convo);
                        view.setImageResource(R.drawable.convolist_clock);
                        sendRequest(3, 0, message);
                        selectEditPosition(-1);
                        return;
                    } else if (message.status == 3 ) {
                        builder = new MessageDialog.DialogBuilder(MessengerActivity.this)
                                .content("Данное сообщение отправить не удалось. Возможно, пользователь запретил ему писать.")
                                .positiveText("Вернуть текст")
                                .negativeText("Закрыть")
                                .cancelable(true)
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        String restoreText = message.body;
                                        // The rejected text is inserted at the start of the input,
                                        // before any text already typed.
                                        messageInput.getText().replace(0, 0, restoreText, 0, restoreText.length());
                                        if (!emojiKeyboard.isShowing() && !emojiKeyboard.isSoftKeyboardShown()) {
                                            focusInput();
                                        }
                                    }

                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                    }
                                })
                                .onCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        selectEditPosition(-1);
                                    }
                                });
                    } else {
                        int optionsArray = 0;
                        // Own text (type 1) gets the outgoing2 list when it is read or older than
                        // 24 hours (86400 s), else the outgoing list; partner text (0) and images
                        // (7, 8, 2, 9) have their own lists; every other type uses the voice list.
                        if(message.type == 1){
                            if(message.status == 2 || message.date < (System.currentTimeMillis() / 1000L) - 86400){
                                optionsArray = R.array.im_item_options_outgoing2;
                            } else {
                                optionsArray = R.array.im_item_options_outgoing;
                            }
                        } else if(message.type == 0){
                            optionsArray = R.array.im_item_options_incoming;
                        } else if(message.type == 7 || message.type == 8 || message.type == 2 || message.type == 9){
                            optionsArray = R.array.im_item_options_imagephoto;
                        } else {
                            optionsArray = R.array.im_item_options_voice;
                        }

                        builder = new MessageDialog.DialogBuilder(MessengerActivity.this)
                                .cancelable(true)
                                .items(optionsArray)
                                .itemsCallback(new MessageDialog.DialogListCallback() {
                                    @Override
                                    public void onSelection(MessageDialog dialog, View view, int position, CharSequence s) {

                                        // Options are matched by their visible label, so the
                                        // option text in the resource arrays must match these
                                        // strings.
                                        if (s.equals("Ответить")) {
                                            setReplyTarget(message);
                                            if (!emojiKeyboard.isShowing() && !emojiKeyboard.isSoftKeyboardShown()) {
                                                focusInput();
                                            }
                                            // When the list is already at its end, only the
                                            // highlight is cleared and the method returns early
                                            // without restoring the scroll position.
                                            if (messageList.getLastVisiblePosition() + 1
                                                    == messageList.getCount()) {
                                                adapter.selectMessage(-1);
                                                return;
                                            }
                                        } else if (s.equals("Редактировать")) {
                                            startEditing(message.body);
                                            return;
                                        } else if (s.equals("Копировать")) {
                                            ClipboardManager clipboard = (ClipboardManager)
                                                    getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("msg_body",
                                                    message.body);
                                            clipboard.setPrimaryClip(clip);
                                            showToast("Скопировано в буфер", Toast.LENGTH_SHORT);
                                        } else if (s.equals("Удалить")) {
                                            showDeleteMessageDialog(message, listPosition);
                                            return;
                                        } else if (s.equals("Непристойное содержание")) {
                                            showReportDialog(message, listPosition);
                                            return;
                                        } else if (s.equals("Статус")) {
                                            dialog.dismiss();
                                            showStatusDialog(message.status);
                                            return;
                                        } else {
                                            return;
                                        }
                                        // Reached after a reply that is not at the list end, and
                                        // after a copy: both clear the highlight.
                                        selectEditPosition(-1);
                                    }

                                })
                                .onCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling clears the highlight unless the input text
                                        // equals the message body.
                                        if (!messageInput.getText().toString().equals(message.body)) {
                                            selectEditPosition(-1);
                                        }
                                    }
                                });
                    }
                    builder.show();
                }
            }
        });
        // Header buttons
        loadHistoryButton.setOnClickListener( new View.OnClickListener() {

            @Override

            public void onClick(View view) {

                loadMoreHistory();

            }

        });

        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(0, 0, null);
            }
        });
    }

    /**
     * Sets up the toolbar title, the status views used by setStatusText and a rounded partner
     * photo; tapping the toolbar opens the partner's profile.
     */
    public void setupToolbar(String profileUsername) {
        RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.im_toolbar_layout);
        TextView toolbarText = (TextView) findViewById(R.id.im_toolbar_title);
        toolbarText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/rmedium.ttf"));
        statusText = (TextView) findViewById(R.id.im_toolbar_status);
        onlineText = (TextView) findViewById(R.id.im_toolbar_online);
        dotsText = (DotsTextView) findViewById(R.id.dots);
        ImageView toolbarThumb = (ImageView) findViewById(R.id.im_toolbar_thumb);
        if (profileUsername != null) {
            toolbarText.setText(profileUsername);
        }
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide
                .with(this)
                .load(userPhoto)
                .placeholder(R.drawable.profile_thumb_empty))
                .error(R.drawable.profile_thumb_empty))
                .transform(new RoundedCornersTransform(90)))
                .into(toolbarThumb);
        toolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                intent.putExtra("profile_id", userId);
                intent.putExtra("profile_age", userAge);
                intent.putExtra("profile_username", userName);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Tells the caller which partner this was, whether anything was sent, and, when unread partner
     * messages were found after the first load, that they are now read along with a preview of the
     * last message.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("profile_id", userId);
        if (!firstLoad && unreadCount > 0) {
            intent.putExtra("read_newpm", 1);
            intent.putExtra("last_bodypm", adapter.getPreviewText());
        }
        intent.putExtra("sended_pm", messageSent);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 (photo screen) returns either file names, each sent as a photo message, or ids
        // of photos to mark as deleted in the list.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getStringArrayListExtra("pmfile_filename") != null) {
                        ArrayList<String> arrayFile = data.getStringArrayListExtra("pmfile_filename");
                        for (int i = 0; i < arrayFile.size(); i++) {
                            sendNewMessage(arrayFile.get(i).toString(), 1);
                            AppUtils.log("sendNewMessage", "1");
                        }
                    } else if (data.getStringArrayListExtra("pmfile_delete") != null) {
                        ArrayList<String> selectedArray = data.getStringArrayListExtra("pmfile_delete");
                        saveScrollPosition();
                        adapter.markDeleted(selectedArray);
                        scrollToPosition(scrollFirstPosition);
                    }
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                resetChat();
            }

        } else if (requestCode == 4 && resultCode == RESULT_OK && data != null) {
            imagePath = data.getStringExtra("path");
            backgroundDrawableId = data.getIntExtra("path_drawable", 0);
            if (imagePath != null) {
                toolbar.startActionMode(actionModeCallback);
                loadChatBackground(0, "file:///" + imagePath, 0);
            } else {
                if (backgroundDrawableId == 0) {
                    return;
                }
                toolbar.startActionMode(actionModeCallback);
                loadChatBackground(0, null, backgroundDrawableId);
            }
            if (optionsDialog != null) {
                optionsDialog.dismiss();
                optionsDialog = null;
            }
        }
    }


    /**
     * Back first closes edit mode, then the reply form; only then does it leave, and it asks first
     * while a send or edit is still waiting for the server.
     */
    @Override
    public void onBackPressed() {
        if (inEditMode) {
            exitEditMode();
        } else if (isReplying) {
            closeReply();
        } else if (readyToExit) {
            if (fromActivity.equals("dialog_list")) {
                finishWithResult();
            } else {
                super.onBackPressed();
            }
            hideKeyboard();
            if (emojiKeyboard.isShowing()) {
                emojiKeyboard.dismiss();
            }

        } else {
            new MessageDialog.DialogBuilder(this)
                    .title("Прерывается процесс")
                    .content("Последние ваши сообщения в процессе отправки или еще не отправлены. Вы уверены, что хотите отменить и выйти?")
                    .positiveText("Подождать")
                    .negativeText("Прервать и выйти")
                    .cancelable(true)
                    .callback(new MessageDialog.DialogCallback() {

                        @Override
                        public void onNegative(MessageDialog dialog) {
                            readyToExit = true;
                            // After the user agrees to leave, readyToExit is set and the method
                            // runs again, which now takes the exit branch.
                            onBackPressed();
                        }
                    })
                    .show();
        }
    }

    /**
     * Phones get the orientation's soft-input mode; the keyboard and popup are closed and the
     * popup is laid out for the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isTablet(this)) {
            applyOrientation(newConfig);
        }
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        emojiKeyboard.dismiss();
        emojiKeyboard.updateLayout();
    }

    /**
     * Reads the partner from the intent extras, builds the toolbar and views, shows the cached
     * dialog when allowed and present, then always sends the first live request and starts the
     * presence timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        userId = getIntent().getIntExtra("profile_id", 0);
        userAge = getIntent().getIntExtra("profile_age", 0);
        userGender = getIntent().getIntExtra("profile_pol", 0);
        userName = getIntent().getStringExtra("profile_username");
        userPhoto = getIntent().getStringExtra("profile_photo");
        fromActivity = getIntent().getStringExtra("from_activity");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back,null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.im_toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        setupToolbar(userName);
        initViews();
        // from_cache defaults to true, so cached rows are shown unless the caller passes false.
        if (getIntent().getBooleanExtra("from_cache", true)) {
            JSONObject cachedData = AppUtils.loadCache(getApplicationContext(), "im_" + userId);
            if (cachedData != null) {
                // Cached rows are applied with firstLoad still true, so the live reply is also
                // handled as a first load and replaces them.
                applyServerData(cachedData, 0, true);
                loadedFromCache = true;
            }
        }
        sendRequest(0, 0, null);
        startPresenceTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.im, menu);
        optionsMenu = menu;
        // The loyalty item is a view with its mark and word (menu_im_vernost): a tap on it is the
        // item's tap.
        final MenuItem vernostItem = menu.findItem(R.id.action_im_vernost);
        vernostItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(vernostItem);
            }
        });
        // The loyalty item is expected to be the first menu item; applyServerData may have set
        // isVernostOn before the menu existed.
        if(isVernostOn){
            ((TextView) optionsMenu.getItem(0).getActionView()).setCompoundDrawablesWithIntrinsicBounds(R.drawable.toolbar_im_vrnst1_on, 0, 0, 0);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops timers and pending requests and frees the sound pool.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelAllTimers();
        isResumed = false;
        soundPool.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_im_vernost:
                Intent intent = new Intent(this, VernostActivity.class);
                intent.putExtra("profile_id", userId);
                intent.putExtra("profile_username", userName);
                intent.putExtra("profile_photo", userPhoto);
                intent.putExtra("profile_pol", userGender);
                intent.putExtra("from_activity", "im");
                startActivityForResult(intent, 2);
                break;
            case R.id.action_im_hidedialog:
                showArchiveDialog();
                break;
            case R.id.action_im_deletepms:
                showClearHistoryDialog();
                break;
            case R.id.action_im_block:
                showBlockDialog(false);
                break;
            case R.id.action_im_complaint:
                intent = new Intent(this, ComplaintActivity.class);
                intent.putExtra("profile_id", userId);
                intent.putExtra("profile_username", userName);
                intent.putExtra("profile_age", userAge);
                startActivity(intent);
                break;
            case R.id.action_im_settings:
                showSettingsDialog();
                break;
            default:
                break;
        }
        // The superclass call runs for every item, including home and the items handled above.
        return (super.onOptionsItemSelected(item));
    }

    /**
     * Stops all timers and requests, saves non-empty input as a draft, resets the chat counter to
     * 0, and pauses the record view and any playing voice message.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelAllTimers();
        isResumed = false;
        if (!messageInput.getText().toString().equals("")) {
            try {
                saveDraft();
            } catch (TransactionTooLargeException e) {
                AppUtils.log("TransactionTooLargeException", " in MessengerActivity");
            }
        }
        ((MyApplication) getApplicationContext()).setChatCount(0);
        isVisibleChat = false;
        if(recordView != null){
            recordView.onHostPause();
        }
        adapter.pauseVoice();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A denial either explains and asks again or, when
        // the system no longer shows the request, points to app settings.
        if (requestCode == 10009) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                showRecordPermissionRationale();
            } else {
                showRecordPermissionSettings();
            }
        } else if (requestCode == 10010) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRecordPermissionRationale();
            } else {
                showRecordPermissionSettings();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sends to the login screen when no user id is stored. Polling restarts here only after the
     * first load, because the first-load path starts it in applyServerData. The counter gets the
     * partner id while the chat is open.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorToolbar));
        if(!prefs.contains("user_id")){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        ((MyApplication) getApplicationContext()).setChatCount(userId);
        if (!firstLoad) {
            startHistoryPolling();
        }
        startPresenceTimer();
        if (!isTablet(this)) {
            applyOrientation(getResources().getConfiguration());
        }
        // Draft text is restored only during the first load and only into an empty field, then
        // removed, so it is restored once.
        if (firstLoad && messageInput.getText().toString().equals("") && !prefs.getString("im_text_" + Integer.toString(userId), "").equals("")) {
            messageInput.setText(prefs.getString("im_text_" + Integer.toString(userId), ""));
            messageInput.setSelection(messageInput.getText().length());
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("im_text_" + Integer.toString(userId));
            edit.apply();
        }
        isVisibleChat = true;
    }

    /**
     * hasMoreBelow needs at least one screenful below and the list not at its top. Example: 100
     * rows, first 40, 10 visible: 100 - 40 - 10 = 50 >= 10, so true. With automatic paging on and
     * idle, a first visible row of 10 or less loads another page.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        hasMoreBelow = (totalItemCount - firstVisibleItem - visibleItemCount >= visibleItemCount) && firstVisibleItem != 0;
        if (firstVisibleItem <= 10 && visibleItemCount != 0 && isLoadingHistory && canLoadHistory && !historyFailed) {
            loadMoreHistory();
        } else {
            updateDateHeader(firstVisibleItem);
        }
    }

    /**
     * When scrolling stops with the header visible, it is hidden after 2 s; when scrolling starts
     * again, the pending hide is removed and the header shown. Near the bottom the header is
     * hidden at once.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (hasMoreBelow) {
            if (scrollState == SCROLL_STATE_IDLE && dividerTop.getVisibility() == View.VISIBLE) {
                uiHandler.postDelayed(hideDividerTask, 2000);
                dateHeaderShown = true;
            } else if (dateHeaderShown || dividerTop.getVisibility() == View.GONE) {
                //Remove the callbacks if we need to show the view, so it's not hidden twice
                uiHandler.removeCallbacks(hideDividerTask);
                dividerTop.setVisibility(View.VISIBLE);
                dateHeaderShown = false;
            }
        } else if (dividerTop.getVisibility() == View.VISIBLE) {
            dividerTop.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops timers and requests; when the server state changed, both cached copies are cleared so
     * the next opening fetches fresh data.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelAllTimers();
        isResumed = false;
        // Drop cached data if it changed
        if (needsSave) {
            AppUtils.clearCache(getApplicationContext(), "im_" + userId);
            AppUtils.clearCache(getApplicationContext(), "fragment_my_msg");
        }
        if (recordView != null) {
            recordView.onHostStop();
        }
        adapter.stopAndReset();
    }


    /**
     * Applies one server reply or a cached copy in a fixed order: typing, read receipts, edits,
     * online status, dialog-level results, first-load settings, edit and send confirmations, then
     * the message list. Any JSON error ends parsing early, but rows already collected are still
     * added below.
     */
    public void applyServerData(JSONObject result, int action, boolean fromCache) {
        JSONArray array = new JSONArray();
        int loadHistoryLastId = 0;
        try {
            if (!result.isNull("write")) {
                String statusWrite = result.getString("write");
                // The typing field is compared with a fixed script string; only an exact match
                // starts the 5.5-second typing indicator.
                if (statusWrite.equals("fncObrivikGetUserOfStatus(1);status_status=1;")) {
                    showWritingIndicator();
                }
            }
            if (!result.isNull("read")) {
                JSONObject readJSON = result.getJSONObject("read");
                // Read ids mark own messages as read, play the read sound and switch the toolbar
                // to the read text.
                if (!readJSON.isNull("ids")) {
                    JSONArray idsJSON = (JSONArray) readJSON.get("ids");
                    ArrayList<Integer> readArray = new ArrayList<>(idsJSON.length());
                    for (int i = 0; i < idsJSON.length(); i++) {
                        readArray.add(idsJSON.getInt(i));
                    }
                    adapter.markRead(readArray);
                    // Play read sound
                    playSound(readSoundId);
                    setStatusText("readed");
                }
            }
            if (!result.isNull("edit")) {
                JSONObject editJSON = result.getJSONObject("edit");
                // The three arrays are parallel: entry i of each belongs to the same message, and
                // the ids array sets the length.
                if (!editJSON.isNull("mess_edit") && !editJSON.isNull("mess_body") && !editJSON.isNull("mess_status")) {

                    JSONArray idsJSON = (JSONArray) editJSON.get("mess_edit");
                    JSONArray textJSON = (JSONArray) editJSON.get("mess_body");
                    JSONArray statusJSON = (JSONArray) editJSON.get("mess_status");

                    ArrayList<Integer> idsArray = new ArrayList<>(idsJSON.length());
                    ArrayList<String> textArray = new ArrayList<>(idsJSON.length());
                    ArrayList<Integer> statusArray = new ArrayList<>(idsJSON.length());

                    for (int i = 0; i < idsJSON.length(); i++) {
                        idsArray.add(idsJSON.getInt(i));
                        textArray.add(textJSON.getString(i));
                        statusArray.add(statusJSON.getInt(i));

                    }
                    adapter.updateTexts(idsArray, textArray, statusArray);
                }
            }
            if (!result.isNull("online")) {
                onlineStatus = result.getString("online");
                // Online text from the cache may be outdated, so a connecting placeholder is shown
                // until the live reply arrives.
                if (fromCache == true) {
                    onlineStatus = "Подключение...";
                }
                setStatusText("");
            }
            // Without hide_dialog the reply may report a new block (block panel with an unblock
            // button), a block with hiding (finish), a cleared history or a removed block (write
            // panel). With hide_dialog the dialog was archived and the activity finishes with
            // delete_dialog=1.
            if (result.isNull("hide_dialog")) {
                if (!result.isNull("list_added")) {
                    showToast(userName + " больше не будет Вам писать", 1);
                    setFooterPanel("panel_block",
                            new String[]{userName + " не может Вам писать. Вы заблокировали этого человека.", "разблокировать"});
                } else if (!result.isNull("block_user_and_hide")) {
                    showToast(userName + " больше не будет Вам писать", 1);
                    Intent intent = new Intent();
                    intent.putExtra("profile_id", userId);
                    intent.putExtra("delete_dialog", 1);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (!result.isNull("clear_history")) {
                    adapter.clearItems();
                    showToast("История переписки очищена", Toast.LENGTH_LONG);
                } else if (!result.isNull("delete_list")) {
                    setFooterPanel("", null);
                    showToast("Пользователь разблокирован", Toast.LENGTH_SHORT);
                }
            } else {
                showToast("Диалог архивирован", Toast.LENGTH_LONG);
                Intent intent = new Intent();
                intent.putExtra("profile_id", userId);
                intent.putExtra("delete_dialog", 1);
                setResult(RESULT_OK, intent);
                finish();
            }
            // Fields that only matter on the first load: the hash for later checks, a full error
            // page, and the footer mode or newcomer notice, where the first present key wins.
            if (firstLoad) {
                if (!result.isNull("hash")) {
                    hash = result.getString("hash");
                }
                if (!result.isNull("error_page")) {
                    Intent intent = new Intent(this, ErrorActivity.class);
                    intent.putExtra("error_header_text", result.getString("error_header_text"));
                    intent.putExtra("error_message_text", result.getString("error_message_text"));
                    intent.putExtra("error_submit_btn", result.getString("error_submit_btn"));
                    startActivity(intent);
                    finish();
                }
                if (!result.isNull("panel_block_text")) {
                    setFooterPanel("panel_block", new String[]{result.getString("panel_block_text"), result.getString("panel_block_btn")});
                } else if (!result.isNull("answer_start")) {
                    setFooterPanel("answer_start",null);
                } else if (!result.isNull("notice_newreg")) {
                    rulesText.setText(Html.fromHtml(result.getString("notice_newreg")));
                    rulesText.setBackgroundColor(getResources().getColor(R.color.im_txt_rules_newbie_bg));
                } else if (!result.isNull("vernost_on")) {
                    if(result.getInt("vernost_on") != 0){
                        if (optionsMenu != null) {
                            ((TextView) optionsMenu.getItem(0).getActionView()).setCompoundDrawablesWithIntrinsicBounds(R.drawable.toolbar_im_vrnst1_on, 0, 0, 0);
                        }
                        isVernostOn = true;
                    } else {
                        if (optionsMenu != null) {
                            ((TextView) optionsMenu.getItem(0).getActionView()).setCompoundDrawablesWithIntrinsicBounds(R.drawable.style_toolbar_im_vrnst, 0, 0, 0);
                        }
                        isVernostOn = false;
                    }
                }

                // A block panel from earlier is replaced by the write panel when the live reply no
                // longer asks for a block or answer panel.
                if(!fromCache
                        && (panelState.equals("panel_block")
                        && (result.isNull("panel_block_text")
                        && result.isNull("answer_start")))){
                    setFooterPanel("", null);
                }
            }
            // An edit reply updates the row only when error is absent or 0, but edit mode ends in
            // both cases.
            if (!result.isNull("mess_edit")) {
                if (result.isNull("error") || result.getInt("error") == 0) {
                    readyToExit = true;
                    adapter.updateText(result.getInt("mess_edit"), result.getString("mess_body"),
                            result.getInt("mess_status"));
                }
                exitEditMode();
            }
            // A send confirmation swaps the temporary id for new_id and plays the sent sound;
            // without new_id the adapter gets 0 for the new id.
            if (!result.isNull("tmp_id")) {
                readyToExit = true;
                if (!result.isNull("new_id")) {
                    adapter.updateStatus(result.getInt("new_id"), result.getInt("tmp_id"), onlineStatus);
                    playSound(sentSoundId);
                } else {
                    adapter.updateStatus(0, result.getInt("tmp_id"), onlineStatus);
                }
                setStatusText("");
            }
            if (!result.isNull("msg")) {
                if (!result.isNull("hlastId")) {
                    loadHistoryLastId = result.getInt("hlastId");
                }
                // pm_type maps to the same codes used as sFile when sending: partner 1, 2, 3, 4
                // become 5, 3, 8, 11 and own become 6, 4, 8, 10; anything else is text, type 0 for
                // the partner and 1 for own. A body containing "<b>" becomes type 7.
                array = (JSONArray) result.get("msg");
                messages = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jObj = array.getJSONObject(i);
                    ChatMessage item = new ChatMessage();
                    item.id = jObj.getInt("pm_id");
                    // History pages hold older messages, so they must not move the polling cursor.
                    if (action != 1) {
                        lastMessageId = item.id;
                    }
                    item.profileId = jObj.getInt("profile_id");
                    item.status = jObj.getInt("pm_status");
                    item.edited = jObj.getInt("pm_edit");
                    String cleanString = "";
                    // userId is the partner's id from the intent, so a match means the partner
                    // wrote the message.
                    if (item.profileId == userId) { // message from the chat partner
                        // Both branches count unread (status 1) partner messages; the result
                        // decides whether finishWithResult reports them as read.
                        if (firstLoad && item.status == 1) {
                            unreadCount++;
                        } else if (item.status == 1) {
                            unreadCount++;
                        }
                        // Before the first unread partner message of a live first load, one type-9
                        // divider is added; sendNewMessage removes it after the user sends.
                        if (firstLoad && item.status == 1 && !greetingSent && !fromCache) {
                            greetingSent = true;
                            ChatMessage greetingItem = new ChatMessage();
                            greetingItem.type = 9;
                            messages.add(greetingItem);
                        }
                        if (jObj.getInt("pm_type") == 1) {
                            item.type = 5;
                            cleanString = jObj.getString("pm_body");
                        } else if (jObj.getInt("pm_type") == 2) {
                            item.type = 3;
                            cleanString = jObj.getString("pm_body");
                        } else if (jObj.getInt("pm_type") == 3) {
                            item.type = 8;
                            cleanString = jObj.getString("pm_body");
                        } else if (jObj.getInt("pm_type") == 4) {
                            item.type = 11;
                            cleanString = jObj.getString("pm_body");
                        } else {
                            item.type = 0;
                            cleanString = messageCodec.replaceSmileys(jObj.getString("pm_body"));
                        }
                    }
                    else { // own message
                        if (jObj.getInt("pm_type") == 1) {
                            item.type = 6;
                            cleanString = jObj.getString("pm_body");
                        } else if (jObj.getInt("pm_type") == 2) {
                            item.type = 4;
                            cleanString = jObj.getString("pm_body");
                        } else if (jObj.getInt("pm_type") == 3) {
                            item.type = 8;
                            cleanString = jObj.getString("pm_body");
                        } else if (jObj.getInt("pm_type") == 4) {
                            item.type = 10;
                            cleanString = jObj.getString("pm_body");
                        } else {
                            item.type = 1;
                            cleanString = messageCodec.replaceSmileys(jObj.getString("pm_body"));
                        }
                    }
                    item.body = cleanString;
                    if (item.body.contains("<b>")) {
                        item.type = 7;
                    }
                    // pm_date is in seconds; multiplying by 1000L makes the product a long, so it
                    // does not overflow int.
                    Date msgDate = new Date(jObj.getInt("pm_date") * 1000L);
                    item.timeText = timeFormat.format(msgDate);
                    item.date = jObj.getInt("pm_date");
                    //Add a reply portion if necessary
                    if (!jObj.isNull("pm_reply_id")) {
                        item.replyId = jObj.getInt("pm_reply_id");
                        item.replyFrom = jObj.getInt("pm_reply_from");
                        String replyText = jObj.getString("pm_reply_body");
                        //Strip formatting tags for the preview
                        if (replyText.contains("<i>") || replyText.contains("<b>")) {
                            // The non-greedy pattern removes each tag separately: "<b>hi</b>
                            // there" becomes "hi there".
                            replyText = replyText.replaceAll("<.*?>", "");
                        }
                        item.replyBody = replyText;
                    }
                    // History rows are compared with oldestDay and live rows with newestDay, so a
                    // divider goes in at each day change. The first row of each history page
                    // always gets one, and removeDividers drops the existing divider with the same
                    // label so a day that spans two pages is not labelled twice.
                    if ( !(action == 1 ? oldestDay : newestDay).equals(dayFormat.format(msgDate))
                            || (action == 1 && i == 0) ) {
                        updateDateLabels(msgDate, action);
                        if(action == 1){
                            adapter.removeDividers(dateLabel);
                        }
                        ChatMessage itemDate = new ChatMessage();
                        itemDate.type = 2;
                        itemDate.dateHeader = dateLabel;
                        messages.add(itemDate);
                    }
                    item.dateHeader = dateLabel;
                    messages.add(item);
                } // end for
            }
        } catch (JSONException e) {
            AppUtils.log("JSONException", e.toString());
            e.printStackTrace();
        }
        // On the live first load after cached rows, the cached rows and the cached file are
        // dropped before the fresh rows are added.
        if (loadedFromCache && firstLoad) {
            adapter.clearItems();
            AppUtils.clearCache(getApplicationContext(), "im_" + userId);
        }

        if (array.length() > 0) {
            // Older rows go on top, and the list jumps to the first row that was visible before,
            // counting only the messages in the reply, not the dividers added to it.
            if( action == 1 ){	// load history
                lastHistoryId = loadHistoryLastId;
                saveScrollPosition();

                adapter.addItems(messages, true);	// true for older messages, add to top of list
                scrollToPosition(array.length());

                canLoadHistory = true;

            } else if( !firstLoad ){	//load new
                adapter.addItems(messages, false);
                playSound(newMessageSoundId);
                setStatusText("write_end");
            }else { // first load
                adapter.addItems(messages, true);
            }
        }

        if (firstLoad) {//end first load
            // More than 14 rows suggest older history exists, so the load button replaces the
            // rules text.
            if (adapter.getCount() > 14) {
                loadHistoryButton.setVisibility(View.VISIBLE);
                rulesText.setVisibility(View.GONE);
            } else {
                loadHistoryButton.setVisibility(View.GONE);
                rulesText.setVisibility(View.VISIBLE);
            }
            if (adapter.getCount() != 0) {
                lastHistoryId = loadHistoryLastId;
            }
            // A cached reply keeps firstLoad true, so sending stays blocked and the live reply is
            // still handled as the first load.
            if (!fromCache) {
                firstLoad = false;
            }
            loadingBar.setVisibility(View.GONE);
            messageList.setVisibility(View.VISIBLE);
            startHistoryPolling();
        }
    }

    /**
     * The server returns the stored file name and duration; they are sent as one "name|time" voice
     * message (mType 4). The local recording is then deleted.
     */
    public void handleVoiceResponse(final JSONObject response) {

        try {
            if (!response.isNull("voice_name") && !response.isNull("voice_time")) {
                sendNewMessage(response.getString("voice_name") + "|" + response.getString("voice_time"), 4);
            }

        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
        if(recordingPath != null){
            File file = new File(recordingPath);
            file.delete();
            recorder = null;
        }
    }

    /**
     * Every typing signal restarts a 5.5-second timer; when it fires, TimerAction mode 2 sets the
     * status back to online.
     */
    public void showWritingIndicator() {
        if (writingTimer != null) {
            writingTimer.cancel();
            writingTimer = null;
        }
        writingTimer = new Timer();
        writingTimer.schedule(new TimerAction(2), 5500); // after 5500ms call run method
        setStatusText("write");
    }

    protected void playSound(int resId) {
        if (resId > 0 && soundsOff == 0) {
            soundPool.play(resId, 1, 1, 1, 0, 1);
        }
    }

    /**
     * The preview text depends on the type: text for 0 and 1, "voice message" for 10 and 11,
     * "picture" for 3 and 4, and "photo" for every other type. The sender line shows the partner's
     * name when the message is theirs, otherwise "Вы".
     */
    public void setReplyTarget(final ChatMessage message) {
        if(inEditMode){
            exitEditMode();
        }
        if(!panelState.equals("write_panel")){
            setFooterPanel("", null);
        }
        if (replyLayout != null) {
            //Set reply title text
            String replyBody = "Фотография";
            if (message.type == 0 || message.type == 1) {
                replyBody = message.body;
            } else if( message.type == 10 || message.type == 11){
                replyBody = "Голосовое сообщение";
            } else if (message.type == 3 || message.type == 4) {
                replyBody = "Картинка";
            }

            replyMessage = new ChatMessage();
            isReplying = true;
            //Strip formatting tags for the preview
            if (replyBody.contains("<i>") || replyBody.contains("<b>")) {
                replyBody = replyBody.replaceAll("<.*?>", "");
            }
            replyMessage.replyId = message.id;
            replyMessage.replyFrom = message.profileId;
            replyMessage.replyBody = replyBody;
            replyFromText.setText(userId == replyMessage.replyFrom ? userName : "Вы");
            editBodyText.setText(replyBody);
            replyLayout.setVisibility(LinearLayout.VISIBLE);
            messageInput.requestFocus();
            inputMethodManager.toggleSoftInputFromWindow(messageInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }


    /**
     * readyToExit stays false until applyServerData receives the mess_edit reply, so leaving
     * before that asks for confirmation.
     */
    public void sendEditedMessage(final String msgText, int msgId) {
        if (!firstLoad) {
            readyToExit = false;
            messageSent = true;
            ChatMessage message = new ChatMessage();
            message.id = msgId;
            message.body = msgText;
            message.profileId = myUserId;
            // Clear saved draft
            if (!prefs.getString("im_text_" + Integer.toString(userId), "").equals("")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove("im_text_" + Integer.toString(userId));
                edit.apply();
            }
            sendRequest(11, 0, message);
            if(isReplying){
                closeReply();
            }

        } else {
            showToast("Дождитесь подключения", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Adds the message to the list at once with status 0, then sends it as action 2. The temporary
     * id is the current time in milliseconds narrowed to int, and the server reply replaces it
     * with new_id. mType 2 becomes type 4, 1 becomes 6, 4 becomes 10, anything else text type 1.
     */
    public void sendNewMessage(String msgText, int mType) {
        if (!firstLoad) {
            readyToExit = false;
            messageSent = true;
            Date msgDate = new Date();
            ChatMessage item = new ChatMessage();
            messages = new ArrayList<>(1);
            item.id = (int) new Date().getTime();
            item.body = msgText;
            item.profileId = myUserId;
            if(greetingSent){
                adapter.removeNewMessageDivider();
            }
            // Clear saved draft
            if (!prefs.getString("im_text_" + Integer.toString(userId), "").equals("")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove("im_text_" + Integer.toString(userId));
                edit.apply();
            }

            if (mType == 2) {
                item.type = 4; // Message with image
            } else if( mType == 1) {
                item.type = 6;
            } else if( mType == 4) {
                item.type = 10;
            }
            else {
                item.type = 1; // Normal message
            }
            Long tsLong = System.currentTimeMillis() / 1000L;
            item.status = 0;
            item.timeText = timeFormat.format(msgDate);
            item.date = tsLong.intValue();
            //Check if message is a reply and add reply data
            if (isReplying) {
                item.replyId = replyMessage.replyId;
                item.replyFrom = replyMessage.replyFrom;
                item.replyBody = replyMessage.replyBody;
            }
            // A message on a new calendar day gets a divider first, and newestDay moves to today.
            if (!newestDay.equals(dayFormat.format(msgDate))) {
                // Date divider before the new message
                ChatMessage itemDate = new ChatMessage();
                updateDateLabels(msgDate, 0);
                itemDate.type = 2; // Date divider
                itemDate.dateHeader = dateLabel;
                messages.add(itemDate);
            }
            // Only the displayed copy may be turned into an emoji image; item, with the original
            // text, is what gets sent.
            ChatMessage readyItem = new ChatMessage(item);
            // Display emojis as images in the sent message
            if(msgText.length() <= 28){
                if(EmojiUtils.isEmoji(msgText)){

                    String codeResult = "";
                    int length = msgText.length();
                    int codeValue = msgText.codePointAt(0);
                    int index = 0;
                    while (index < length) {
                        int codePoint = msgText.codePointAt(index);
                        if(!codeResult.toString().equals("")){
                            codeResult += "_";
                        }
                        codeResult += Integer.toHexString(codePoint);
                        index += Character.charCount(codePoint);
                    }
                    if (index == length
                            && ((!codeResult.contains("_") && (EmojiUtils.getResourceId(getApplicationContext(), codeValue) != 0))
                            || EmojiUtils.hasResource(getApplicationContext(), codeResult))) {
                        readyItem.type = 4; // switch to image placeholder
                        readyItem.body = "emoji160/" + codeResult.replace("_", "-");
                    }
                }
            }
            messages.add(readyItem);
            adapter.addItems(messages, false);
            // Clear textfield
            if (mType != 2 && mType != 1 && mType != 4) {
                messageInput.setText("");
            }
            //Send the message to the server asynchronously
            sendRequest(2, 0, item);
            // Close reply form
            if (isReplying) {
                closeReply();
            }

        } else {
            showToast("Дождитесь подключения", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs on a Timer thread and posts its work to a Handler created when the task is constructed,
     * which is the UI thread for every start method here. Mode 0 ends the typing window, 1 polls
     * unless a request is pending, 2 ends the partner typing indicator, 3 checks online status.
     */
    class TimerAction extends TimerTask {
        final Handler handler = new Handler();
        int mode;

        public TimerAction(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mode == 0) {
                        if (typingTimer != null) {
                            typingTimer.cancel();
                            typingTimer = null;
                        }
                    } else if (mode == 1) {
                        if (!requestInFlight) {
                            sendRequest(0, 0, null);
                        }
                    } else if (mode == 2) {
                        setStatusText("write_end");
                        if (writingTimer != null) {
                            writingTimer.cancel();
                            writingTimer = null;
                        }
                    }else if (mode == 3) {
                        sendRequest(6, 0, null);
                    }
                }
            });
        }
    }
}
