/*
 * Drives MessengerActivity under Robolectric for one chat between two accounts made fresh in each
 * test on the site started by SiteServer.start(). chat() logs one user in, tears down any earlier
 * chat screen and builds the activity with the extras a conversation list would pass, then waits
 * for its first load. The helpers read the list's rows through the wrapped MessageAdapter and pick
 * rows by their type field. The partner's side is played by posting to im_load.php as that user,
 * and the open screen picks those changes up on its next poll.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.adapter.MessageAdapter;
import dialog.MessageDialog;
import emoji.EmojiConfig;
import emoji.RecentStore;
import emoji2.Emoji;
import emoji2.StickerResourceMap;
import model.ChatMessage;
import model.EmojiGroup;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** One chat between two users made on the site stand-in, opened as the conversations list opens it. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    /**
     * Application context, used to build intents and to reach preferences, the clipboard, the
     * content resolver and granted permissions.
     */
    private Application app;
    /**
     * The two accounts from Accounts.signUp; chat() reads their user_id, user_username and
     * user_pol, and id() turns user_id into the string the site expects.
     */
    private JSONObject aidar, guzel;
    /**
     * Controllers of chat screens opened by chat(), which clears the list before adding, so it
     * holds at most one; activities built directly in a test are not tracked here.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void twoUsers() {
        SiteServer.start();
        app = ApplicationProvider.getApplicationContext();
        aidar = Accounts.signUp("Айдар", 0, "Казань");
        guzel = Accounts.signUp("Гузель", 1, "Казань");
    }

    /**
     * Runs after each test so a chat screen left open does not outlive it.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : open) {
            // Pause, stop and destroy in the order the platform uses, so each teardown callback
            // runs as it would on a device.
            controller.pause().stop().destroy();
        }
    }

    /**
     * optInt yields 0 for a missing user_id, so the id would then be "0".
     */
    private static String id(JSONObject user) {
        return String.valueOf(user.optInt("user_id"));
    }

    /**
     * The reply is ignored, and every message carries the same tmp_id "1".
     */
    private static void send(JSONObject from, JSONObject to, String text) {
        Accounts.post("im_load.php", from, "task", "im_update_save", "user_id", id(to), "tmp_id", "1", "message", text);
    }

    /** Logs me in and opens the chat with partner as MyMsgFragment does; waits for the first load. */
    private MessengerActivity chat(JSONObject me, JSONObject partner) {
        // The previous chat is destroyed before another user logs in, so only one chat screen
        // stays alive at a time.
        for (ActivityController<?> controller : open) {
            controller.pause().stop().destroy();
        }
        open.clear();
        // Must come before setup(), because building the activity starts its first load.
        Accounts.logIn(me);
        // Age 30 and the empty photo are fixed values; only the partner's id, name and pol come
        // from the account.
        Intent intent = new Intent(app, MessengerActivity.class).putExtra("profile_id", partner.optInt("user_id"))
                .putExtra("profile_age", 30).putExtra("profile_username", partner.optString("user_username"))
                .putExtra("profile_pol", partner.optInt("user_pol")).putExtra("profile_photo", "")
                .putExtra("from_activity", "dialog_list");
        ActivityController<MessengerActivity> controller = Robolectric.buildActivity(MessengerActivity.class, intent).setup();
        open.add(controller);
        MessengerActivity activity = controller.get();
        // firstLoad is private, so it is read by reflection; Wait.until retries until the activity
        // has cleared it after its first load.
        Wait.until(() -> !(boolean) ReflectionHelpers.getField(activity, "firstLoad"));
        return activity;
    }

    private static MessageAdapter adapter(MessengerActivity chat) {
        // The list adds a header for loading older history, so its adapter is a
        // HeaderViewListAdapter; the message rows sit in the wrapped MessageAdapter, one position
        // lower than in the list.
        return (MessageAdapter) ((HeaderViewListAdapter) chat.messageList.getAdapter()).getWrappedAdapter();
    }

    private static List<ChatMessage> rows(MessengerActivity chat) {
        List<ChatMessage> rows = new ArrayList<>();
        // Copies the rows in adapter order; the list is a snapshot, so a later poll does not
        // change it.
        for (int i = 0; i < adapter(chat).getCount(); i++) rows.add((ChatMessage) adapter(chat).getItem(i));
        return rows;
    }

    private static ChatMessage last(MessengerActivity chat, int type) {
        ChatMessage found = null;
        // Every match overwrites found, so the latest row of that type wins; null when there is
        // none.
        for (ChatMessage row : rows(chat)) if (row.type == type) found = row;
        return found;
    }

    private static View rowView(MessengerActivity chat, ChatMessage row) {
        // Builds a fresh row view (no view to recycle) at the row's adapter position, so its
        // widgets can be checked without scrolling.
        return adapter(chat).getView(rows(chat).indexOf(row), null, chat.messageList);
    }

    private static void tapRow(MessengerActivity chat, ChatMessage row) {
        int position = rows(chat).indexOf(row) + 1; // the history header is position 0
        // The list's item click listener opens the message's option dialog that choose() reads
        // next.
        chat.messageList.performItemClick(null, position, 0);
    }

    private static void choose(String label) {
        // Looks up the list inside the latest dialog and clicks the entry whose item equals the
        // label exactly.
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails the test when the dialog has no such entry.
        throw new AssertionError("no option " + label);
    }

    private static EmojiConfig openEmojiPopup(MessengerActivity chat) {
        chat.findViewById(R.id.openBox).performClick();
        // Advances the main looper 400 ms so the delayed work that shows the popup runs before
        // isShowing() is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        EmojiConfig popup = ReflectionHelpers.getField(chat, "emojiKeyboard");
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void historyShowsMessagesInOrderWithDatesReadMarksAndOlderPages() {
        // Aidar sends 33 numbered messages before Guzel opens the chat.
        for (int i = 1; i <= 33; i++) send(aidar, guzel, "Сообщение " + i);
        MessengerActivity chat = chat(guzel, aidar);

        // Row 0 is type 9 and row 1 is a type 2 row carrying a date header; the messages follow.
        assertEquals(9, rows(chat).get(0).type); // "new messages"
        assertEquals(2, rows(chat).get(1).type);
        assertNotNull(rows(chat).get(1).dateHeader);
        // The first page ends at the newest message, 33, and starts at 4, so it held 33 - 4 + 1 =
        // 30 messages; 1 to 3 stay behind the load button.
        assertEquals("Сообщение 4", firstText(chat));
        assertEquals("Сообщение 33", last(chat, 0).body);
        View more = chat.findViewById(R.id.im_history_load_button);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The older page is put before the loaded rows, so the first text row becomes "Сообщение
        // 1" once it arrives.
        Wait.until(() -> "Сообщение 1".equals(firstText(chat)));

        // The sender sees the messages read.
        MessengerActivity sender = chat(aidar, guzel);
        // Guzel opening the chat has marked Aidar's messages; his latest sent row now has status 2
        // and is drawn with the half-check mark.
        ChatMessage lastSent = last(sender, 1);
        assertEquals(2, lastSent.status);
        ImageView mark = rowView(sender, lastSent).findViewById(R.id.convo);
        assertEquals(R.drawable.convolist_halfcheck, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    private static String firstText(MessengerActivity chat) {
        // Returns the body of the first type 0 row, or null when there is none.
        for (ChatMessage row : rows(chat)) if (row.type == 0) return row.body;
        return null;
    }

    @Test
    public void sentTextReachesPartnersConversationsAndHistoryButEmptyIsNotSent() {
        MessengerActivity chat = chat(guzel, aidar);
        EditText input = chat.findViewById(R.id.messageBodyField);
        View send = chat.findViewById(R.id.sendButton);
        // Row count before anything is sent, used to show that an empty send adds nothing.
        int before = rows(chat).size();
        // his typing shows in her status line; later, his reading
        TextView status = chat.findViewById(R.id.im_toolbar_status);
        // Aidar reports typing in his chat with Guzel; her toolbar status line shows it on a later
        // poll.
        Accounts.post("im_load.php", aidar, "task", "im_update", "user_id", id(guzel), "user_writing", "1");
        Wait.until(() -> status.getVisibility() == View.VISIBLE && status.getText().toString().equals("Печатает"));

        send.performClick();
        // With the field empty the click adds no row.
        assertEquals(before, rows(chat).size());

        input.setText("Привет, Айдар!");
        // The send button is visible once the field holds text.
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // The field is cleared right after the click, before the site answers.
        assertEquals("", input.getText().toString());
        // The new own row reaches status 1 once the site has taken the message.
        Wait.until(() -> last(chat, 1) != null && last(chat, 1).status == 1);
        // An im_update from Aidar with bFist set is what turns Guzel's status line to the text
        // starting with "Прочитал".
        Accounts.post("im_load.php", aidar, "task", "im_update", "user_id", id(guzel), "bFist", "1");
        Wait.until(() -> status.getVisibility() == View.VISIBLE && status.getText().toString().startsWith("Прочитал"));

        // A post to im_load.php with no task, made as Aidar, returns text that includes the new
        // message.
        assertTrue(Accounts.post("im_load.php", aidar).toString().contains("Привет, Айдар!"));
        // Opening the chat as Aidar destroys Guzel's screen first, so the message is read back
        // from the site.
        MessengerActivity partner = chat(aidar, guzel);
        assertEquals("Привет, Айдар!", last(partner, 0).body);
    }

    /** A pause that catches a poll in flight does not stop the polling once the chat is resumed. */
    @Test
    public void messagesStillArriveAfterAPauseDuringAPoll() {
        MessengerActivity chat = chat(guzel, aidar);
        // The controller of the chat just opened, the only one in the list.
        ActivityController<?> controller = open.get(0);
        // Waits until the first load is over, so the next time the flag turns true is a fresh
        // poll.
        Wait.until(() -> !(boolean) ReflectionHelpers.getField(chat, "requestInFlight"));
        // a slow site: the stand-in answers nothing while its lock is held, so the next poll is still unanswered at the pause
        synchronized (SiteServer.start()) {
            // Steps the looper until a poll is sent; since the site cannot answer while the lock
            // is held, that poll is still pending when pause and resume run.
            Wait.stepUntil(() -> (boolean) ReflectionHelpers.getField(chat, "requestInFlight"));
            controller.pause();
            controller.resume();
        }

        // Sent after the lock is released; the chat shows it only if polling went on after the
        // resume.
        send(aidar, guzel, "Ты здесь?");
        Wait.until(() -> last(chat, 0) != null && "Ты здесь?".equals(last(chat, 0).body));
    }

    @Test
    public void emojiPickedIsInsertedAndRememberedAndTextSmileysShowAsEmoji() {
        // The text smiley ":-)" is sent as plain text.
        send(aidar, guzel, "Привет :-)");
        MessengerActivity chat = chat(guzel, aidar);
        // The chat shows the smiley as the single character built from this code point, so the
        // received body differs from what was sent.
        String smile = new String(Character.toChars(128522));
        assertEquals("Привет " + smile, last(chat, 0).body);

        EmojiConfig popup = openEmojiPopup(chat);
        popup.getContentView().findViewById(R.id.emojis_tab_emoji).performClick();
        GridView grid = popup.getContentView().findViewById(R.id.Emoji_GridView);
        // The first emoji on the emoji tab, whose value is expected in the field after the click.
        Emoji picked = (Emoji) grid.getItemAtPosition(0);
        grid.performItemClick(null, 0, 0);

        // The field was empty, so after the click it holds exactly the picked emoji's value.
        assertEquals(picked.getValue(), ((EditText) chat.findViewById(R.id.messageBodyField)).getText().toString());
        // The pick is also stored in RecentStore.
        assertTrue(RecentStore.get(app).contains(picked));
    }

    @Test
    public void stickerSentIsDrawnFromTheStickerTableOnTheOtherSide() {
        MessengerActivity chat = chat(guzel, aidar);
        EmojiConfig popup = openEmojiPopup(chat);
        popup.getContentView().findViewById(R.id.emojis_tab_stickers_low).performClick();
        GridView grid = popup.getContentView().findViewById(R.id.Emoji_GridView);
        // The sticker number of the first group shown on the sticker tab.
        int sticker = ((EmojiGroup) grid.getAdapter().getItem(0)).stickerNumber;
        // The click is made on the sticker_icon view inside an item view built from the adapter,
        // which is where the sticker's click listener is set.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.sticker_icon).performClick();
        // The own sticker row has type 4 here and reaches status 1 once the site accepts it.
        Wait.until(() -> last(chat, 4) != null && last(chat, 4).status == 1);

        MessengerActivity partner = chat(aidar, guzel);
        ChatMessage received = last(partner, 3);
        // On the other side the sticker arrives as a type 3 row whose body is the sticker number
        // as text.
        assertEquals(String.valueOf(sticker), received.body);
        ImageView image = rowView(partner, received).findViewById(R.id.imageMessage);
        // The image is drawn from the resource StickerResourceMap holds for that number.
        assertEquals((int) StickerResourceMap.stickerDrawables().get(sticker), shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tatarKeyboardModeTypesIntoTheInput() {
        // commit() writes at once, so the setting is in place before the activity reads it; with
        // it the popup opens in panel mode, which is asserted below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("im_keyb_on", 1).commit();
        MessengerActivity chat = chat(guzel, aidar);
        EmojiConfig popup = openEmojiPopup(chat);
        assertTrue(popup.isPanelMode());
        KeyboardView keyboard = popup.getContentView().findViewById(R.id.keyboardview);
        // The listener is reached by calling getOnKeyboardActionListener through reflection, and
        // each character is fed to it as a key code.
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
        for (char c : "сәлам".toCharArray()) keys.onKey(c, null);

        // "сәлам" was typed in lower case, yet the field holds "Сәлам" with a capital first
        // letter.
        assertEquals("Сәлам", ((EditText) chat.findViewById(R.id.messageBodyField)).getText().toString());
    }

    @Test
    public void voiceMessageIsRecordedUploadedAndPlayedByThePartner() throws Exception {
        // Recording needs RECORD_AUDIO, so it is granted before the button is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MessengerActivity chat = chat(guzel, aidar);
        View record = chat.findViewById(R.id.record_button);
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Written while the button is held, so the upload after release finds 24000 bytes in
        // recording.mp4 in the files directory.
        try (FileOutputStream out = new FileOutputStream(new File(chat.getFilesDir(), "recording.mp4"))) {
            out.write(new byte[24000]); // what the recorder wrote
        }
        // Holds the button for 3 seconds of looper time before it is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // The own voice row has type 10 and reaches status 1 once the upload is accepted.
        Wait.until(() -> last(chat, 10) != null && last(chat, 10).status == 1);

        MessengerActivity partner = chat(aidar, guzel);
        ChatMessage voice = last(partner, 11);
        // The partner's type 11 row carries the same body as the sender's row.
        assertEquals(last(chat, 10).body, voice.body);
        // Every media source reports a 4000 ms duration and no preparation delay, so playback can
        // start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        View row = rowView(partner, voice);
        row.findViewById(R.id.voiceLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView button = row.findViewById(R.id.voiceBtn);
        // The play button shows pause_w while the message plays.
        assertEquals(R.drawable.pause_w, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The partner's voice message can be deleted only for oneself.
        tapRow(partner, voice);
        choose("Удалить");
        // The neutral button, which deletes for both sides, is hidden for the partner's message.
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void photoIsSentThroughThePhotoScreenOpensFullScreenAndIsDeletedThere() {
        MessengerActivity chat = chat(guzel, aidar);
        chat.findViewById(R.id.sendPhoto).performClick();
        // The photo button starts ImPhotoSendActivity with the partner's id.
        Intent toPhotos = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImPhotoSendActivity.class.getName(), toPhotos.getComponent().getClassName());
        assertEquals(aidar.optInt("user_id"), toPhotos.getIntExtra("profile_id", 0));

        // The photo screen is built from the intent the chat started, with the extras the chat put
        // on it.
        ImPhotoSendActivity photos = Robolectric.buildActivity(ImPhotoSendActivity.class, toPhotos).setup().get();
        photos.findViewById(R.id.btn_im_photo_choose).performClick();
        Intent pick = shadowOf(photos).getNextStartedActivity();
        Uri image = Uri.parse("content://media/external/images/1");
        // Robolectric has no media store, so the picked image's Uri is backed by 5000 bytes.
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[5000]));
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Wait.until(photos::isFinishing);
        // Hands the photo screen's result back to the chat as the platform would, keyed by the
        // intent the chat started.
        shadowOf(chat).receiveResult(toPhotos, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        // The own photo row has type 6 and reaches status 1 after the upload.
        Wait.until(() -> last(chat, 6) != null && last(chat, 6).status == 1);

        rowView(chat, last(chat, 6)).findViewById(R.id.imageMessage).performClick();
        Intent full = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImPhotoViewActivity.class.getName(), full.getComponent().getClassName());
        ImPhotoViewActivity viewer = Robolectric.buildActivity(ImPhotoViewActivity.class, full).setup().get();
        assertEquals("Фотография", viewer.getSupportActionBar().getTitle());
        // The viewer's URL ends with the row's body plus ".jpg".
        assertTrue(viewer.photoUrl.endsWith(last(chat, 6).body + ".jpg"));

        // The photo screen lists the photos sent to this partner; one deleted there shows deleted in both chats.
        String sent = last(chat, 6).body;
        chat.findViewById(R.id.sendPhoto).performClick();
        Intent toDelete = shadowOf(chat).getNextStartedActivity();
        ImPhotoSendActivity list = Robolectric.buildActivity(ImPhotoSendActivity.class, toDelete).setup().get();
        GridView grid = list.findViewById(R.id.gridPhotos);
        // The grid fills from the site, so the test waits for the one photo sent above.
        Wait.until(() -> grid.getCount() == 1);
        assertEquals(sent, grid.getItemAtPosition(0));
        // Checking an item starts the grid's multi-choice action mode, kept in the AbsListView
        // field mChoiceActionMode read next.
        grid.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.deleteAll, 0);
        Wait.until(list::isFinishing);
        // The photo screen's result, handed to the chat, is what turns the photo rows into
        // "DELETE".
        shadowOf(chat).receiveResult(toDelete, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("DELETE", last(chat, 6).body);
        // On Aidar's side the photo row has type 5 and also shows "DELETE".
        assertEquals("DELETE", last(chat(aidar, guzel), 5).body);
    }

    @Test
    public void messageActionsAndChatMenu() {
        send(aidar, guzel, "Как дела?");
        MessengerActivity chat = chat(guzel, aidar);
        ChatMessage question = last(chat, 0);

        tapRow(chat, question);
        choose("Копировать");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // "Копировать" puts the message text on the clipboard as the first item of the primary
        // clip.
        assertEquals("Как дела?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tapRow(chat, question);
        choose("Ответить");
        // "Ответить" shows the reply form above the input.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_reply_form).getVisibility());
        ((EditText) chat.findViewById(R.id.messageBodyField)).setText("Хорошо");
        chat.findViewById(R.id.sendButton).performClick();
        Wait.until(() -> last(chat, 1) != null && last(chat, 1).status == 1);
        JSONObject history = Accounts.post("im_load.php", aidar, "task", "im_update", "user_id", id(guzel), "bFist", "1");
        // The site's history for Aidar holds the quoted text in pm_reply_body.
        assertTrue(history.toString().contains("\"pm_reply_body\":\"Как дела?\""));

        // Delete for everyone: own, unread, fresh.
        tapRow(chat, last(chat, 1));
        // The row is Guzel's own, unread and just sent, so the dialog offers the neutral button
        // that deletes it for both sides.
        choose("Удалить");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Polls the site as Aidar until the deleted message's text reads "Сообщение удалено".
        Wait.until(() -> Accounts.post("im_load.php", aidar, "task", "im_update", "user_id", id(guzel), "bFist", "1").toString().contains("Сообщение удалено"));

        // Chat menu: clear the history, then block.
        shadowOf(chat).clickMenuItem(R.id.action_im_deletepms);
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the history clear empties the adapter.
        Wait.until(() -> adapter(chat).getCount() == 0);
        shadowOf(chat).clickMenuItem(R.id.action_im_block);
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The footer button exists only after the block takes effect, so the test waits for it
        // before reading its label.
        Wait.until(() -> chat.findViewById(R.id.btn_im_footer_block_button) != null);
        assertEquals("разблокировать", ((android.widget.Button) chat.findViewById(R.id.btn_im_footer_block_button)).getText().toString());

        // Complaint and the chat's background.
        shadowOf(chat).clickMenuItem(R.id.action_im_complaint);
        // The complaint menu item starts ComplaintActivity with the partner's id.
        Intent complaint = shadowOf(chat).getNextStartedActivity();
        assertEquals(ComplaintActivity.class.getName(), complaint.getComponent().getClassName());
        assertEquals(aidar.optInt("user_id"), complaint.getIntExtra("profile_id", 0));
        shadowOf(chat).clickMenuItem(R.id.action_im_settings);
        // The settings dialog's background entry starts MessengerGetFonActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_im_setting_button_fon).performClick();
        Intent toBackgrounds = shadowOf(chat).getNextStartedActivity();
        MessengerGetFonActivity backgrounds = Robolectric.buildActivity(MessengerGetFonActivity.class, toBackgrounds).setup().get();
        GridView choices = backgrounds.findViewById(R.id.grid_fon);
        choices.performItemClick(null, 1, 0);
        // The chosen background is returned as path_drawable, equal to the item id at the clicked
        // position.
        assertEquals(choices.getItemIdAtPosition(1), shadowOf(backgrounds).getResultIntent().getIntExtra("path_drawable", 0));
    }
}
