/*
 * Backs a chat message ListView. It holds ChatMessage items in its own list, maps each item's
 * numeric type to a row layout in getView, and binds text, images, photos, voice controls, reply
 * previews and delivery-status icons. Most public mutators, such as updateStatus, markRead,
 * updateTexts and markDeleted, look up items by id, edit them in place and call
 * notifyDataSetChanged so the rows rebind. A single MediaPlayer plays one voice message at a time:
 * the playing* fields tie it to the SeekBar, timer and button of the row that started it, and
 * progressTask polls the player through the Handler to move that SeekBar. Timer tasks run delayed
 * work, such as clearing a scroll highlight or turning a still-status-1 message into status 4, and
 * post it back through a Handler. Several paths cast the Context to Activity or MessengerActivity,
 * so the adapter must be built with a MessengerActivity.
 */
package app.adapter;

import api.ApiClient;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import app.util.AppUtils;
import app.util.GenderHelper;
import emoji2.StickerResourceMap;
import model.ChatMessage;
import image.RoundedCornersTransform;
import dialog.MessageDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.obrivik.web.ImPhotoViewActivity;
import ru.obrivik.web.MessengerActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.VernostActivity;

public class MessageAdapter extends ArrayAdapter {
    /**
     * Created on the constructing thread, so progressTask and its reposts run on that thread's
     * Looper. Because progressTask touches views, this must be the UI thread.
     */
    private Handler handler;
    /**
     * Installed on the playing row's SeekBar by playVoice and removed again in stopPlayback.
     */
    private SeekBar.OnSeekBarChangeListener seekListener;
    /**
     * Maps a sticker id to a drawable resource. getView uses it to show a type 3/4 body that
     * parses to a known key from local resources instead of loading it from the site.
     */
    private Map<Integer, Integer> emoticons;
    private GenderHelper audioResolver;
    private LayoutInflater inflater;
    /**
     * textSize is the size applied to message and reply text. readCounter counts the read
     * animations already played for the current readIds batch.
     */
    private int textSize = 16, readCounter = 0;
    /**
     * Delays in milliseconds. updateStatus picks one of them at random before StatusResetTask
     * checks the message.
     */
    private int[] retryDelays = new int[]{500, 1000, 1200, 1500, 2000};
    /**
     * Ids from the last markRead call whose status icons still get the read animation. It is set
     * back to null once readCounter reaches its size.
     */
    private ArrayList readIds = null;
    private Context context;
    /**
     * Polls the player every 100 ms while it plays; it is built in the constructor.
     */
    private Runnable progressTask;
    /**
     * At most one player exists at a time. It is null whenever nothing is loaded, and every
     * playback method checks that first.
     */
    private MediaPlayer player;
    private List<ChatMessage> items;
    /**
     * -1 means nothing is selected. getView highlights the row whose id matches this value.
     */
    private int selectedId = -1;
    private int[] profileIds;
    private String[] profileNames;
    private String selectedText = "";
    /**
     * When false, progressTask keeps polling but stops writing to the SeekBar and timer, because
     * getView found the playing row's views reused for another message.
     */
    private boolean updatingProgress = true;
    /**
     * True from a successful start or resume until the next pause or stop. getView and playVoice
     * branch on it.
     */
    private boolean playing = false;
    /**
     * playingId, the views and the url, title and holder below describe the message last passed to
     * playVoice. The holder is kept so that a seek after a stop can restart the same message.
     */
    private int playingId;
    private SeekBar playingSeek;
    private TextView playingTimer;
    private String playingUrl;
    private String playingTitle;
    private ViewHolder playingHolder;
    private ImageView playingIcon;

    /**
     * fontSize becomes textSize for message rows. profileIds and profileNames are read by index in
     * getView: index 0 of each for the reply author and VernostActivity extras, profileNames[1]
     * and profileIds[2] for further extras, and profileIds[3] to choose the text of a type 8 row.
     */
    public MessageAdapter(Context context, int resource, int[] profileIds, String[] profileNames, int fontSize) {
        super(context, resource);

        emoticons = StickerResourceMap.stickerDrawables();
        audioResolver = new GenderHelper();
        handler = new Handler();
        items = new ArrayList<>();

        // Each run reads the current position in milliseconds, moves the SeekBar and shows whole
        // seconds in the timer; for example, 65400 ms becomes 65 s and shows 1:05. It reposts
        // itself every 100 ms only while isPlaying() is true, so the loop ends on its own after a
        // pause or stop. An IllegalStateException from a released player is logged instead of
        // propagating.
        progressTask = new Runnable() {
            public void run() {
                try {
                    if (player != null && player.isPlaying()) {
                        if (updatingProgress) {
                            double curTime = player.getCurrentPosition();
                            if (playingSeek != null) {
                                playingSeek.setProgress((int) curTime);
                            }
                            if (playingTimer != null) {
                                playingTimer.setText(formatTime((int) curTime / 1000));
                            }
                        }
                        if (handler != null) {
                            handler.postDelayed(this, 100);
                        }
                    }
                } catch (IllegalStateException e) {
                    AppUtils.log("updateSeekBarTime", e.toString());
                }
            }
        };

        // Only user drags act. With a live player the drag seeks directly; otherwise it calls
        // playVoice again with the saved url, title and holder to reload the message.
        seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores the setProgress calls made by progressTask and stopPlayback, which would
                // otherwise seek the player on every poll.
                if (fromUser) {
                    ((Activity) MessageAdapter.this.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (player != null) {
                                player.seekTo(progress);
                                playingSeek.setProgress(progress);
                            } else {
                                if (playingHolder != null) {
                                    playVoice(playingUrl, playingTitle, playingHolder, playingId);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ((Activity) MessageAdapter.this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            // Releasing the thumb calls resumePlayback, which seeks to the thumb position and
            // starts the player. Letting go after a drag therefore also resumes a paused message.
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                ((Activity) MessageAdapter.this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            resumePlayback();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        this.context = context;
        this.profileIds = profileIds;
        this.profileNames = profileNames;
        textSize = fontSize;

        inflater = LayoutInflater.from(context);
    }

    /**
     * Converts whole seconds to m:ss. Minutes are taken modulo 60, so 125 s gives 2:05 and any
     * hour part is dropped.
     */
    private String formatTime(long sec) {
        long minutes = sec / 60 % 60;
        long seconds = sec % 60;
        return String.format("%01d:%02d", minutes, seconds);
    }

    /**
     * Finds the newest item with this id, selects it for highlighting and scrolls so it is
     * visible. It returns the item's index, or -1 when the item is not loaded; the reply click
     * turns -1 into a toast.
     */
    private int scrollToMessage(int messageId) {
        int position = -1;
        if (items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).id == messageId) {
                    position = i;
                    selectedId = items.get(i).id;
                    selectedText = items.get(i).body;

                    // If the target lies above the first visible row, the list scrolls straight to
                    // it. Otherwise the current scroll position is saved and restored around
                    // notifyDataSetChanged, so highlighting a row that is already reachable does
                    // not move the list.
                    if ( ((MessengerActivity)context).messageList.getFirstVisiblePosition() > i) {
                        notifyDataSetChanged();
                        ((MessengerActivity) context).scrollToPosition(i);
                    } else {
                        ((MessengerActivity) context).saveScrollPosition();
                        notifyDataSetChanged();
                        ((MessengerActivity) context).scrollToPosition(((MessengerActivity) context).scrollFirstPosition);
                    }

                    // After 1.5 s, SelectionResetTask clears the highlight. Each call creates its
                    // own Timer.
                    Timer selectionResetTimer = new Timer();
                    selectionResetTimer.schedule(new SelectionResetTask(), 1500);

                    break;
                }
            }
        }
        return position;
    }

    /**
     * Unschedules progressTask before pausing so the poll loop stops. playingIcon must already be
     * set, which playVoice ensures before it creates a player; any exception is printed.
     */
    private void pausePlayback() {
        if (player != null) {
            try {
                if (handler != null) {
                    handler.removeCallbacks(progressTask);
                }
                playingIcon.setImageResource(R.drawable.play_w);
                playing = false;
                player.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Seeks to the SeekBar's progress before starting, so a drag made while paused takes effect.
     * It then starts progressTask after 1 ms and switches the icon to pause_w.
     */
    private void resumePlayback() {
        try {
            if (player != null) {
                if (playingSeek != null) {
                    player.seekTo(playingSeek.getProgress());
                }
                if (handler != null) {
                    handler.postDelayed(progressTask, 1);
                }
                playingIcon.setImageResource(R.drawable.pause_w);
                playing = true;
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down in a fixed order: stop the player, reset the SeekBar and icon, show the full
     * duration in the timer, detach the seek listener, stop polling, then reset, release and null
     * the player. stop and getDuration can throw IllegalStateException in some player states;
     * catching it lets the release still run.
     */
    private void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (playingSeek != null) {
                playingSeek.setProgress(0);
                playingSeek.setSecondaryProgress(0);
            }
            if (playingIcon != null) {
                playingIcon.setImageResource(R.drawable.play_w);
            }
            if (playingTimer != null) {
                try {
                    playingTimer.setText(formatTime(player.getDuration() / 1000));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (playingSeek != null) {
                // With the listener gone, later drags on this SeekBar neither seek nor restart
                // playback until playVoice installs the listener again.
                playingSeek.setOnSeekBarChangeListener(null);
            }
            if (handler != null) {
                handler.removeCallbacks(progressTask);
            }
            playing = false;

            player.reset();
            player.release();
            // Other playback methods and playVoice test player == null to know that nothing is
            // loaded.
            player = null;
        }
    }

    /**
     * Tapping the message that owns the current player toggles it: pause if playing, resume if
     * paused. Tapping another message, or the same one after stopPlayback nulled the player, stops
     * any current playback, binds the playing* fields to this row's views and prepares a new
     * MediaPlayer asynchronously from link. voiceData is only stored as playingTitle for a later
     * restart from the seek listener.
     */
    private void playVoice(String link, final String voiceData, final ViewHolder holder, final int messageId) {
        // A new tap makes this row's views the live ones, so progress updates are switched back
        // on.
        updatingProgress = true;
        if (playingId != messageId) {
            stopPlayback();
        } else {
            if (player != null && playing) {
                pausePlayback();
                return;
            } else {
                if (player != null && !playing) {
                    resumePlayback();
                    return;
                }
            }
        }

        playingSeek = holder.voiceProgress;
        playingIcon = holder.voiceButton;
        playingTimer = holder.voiceTimer;

        playingId = messageId;
        playingTitle = voiceData;
        playingUrl = link;
        playingHolder = holder;

        player = new MediaPlayer();
        try {
            player.setDataSource(link);

            // A temporary range, used until onPrepared knows the duration and sets the max to it.
            playingSeek.setMax(100);
            playingSeek.setEnabled(true);
            playingSeek.setOnSeekBarChangeListener(seekListener);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // A zero or negative duration leaves the player prepared but not started, with
                    // the button still showing intro7.
                    if (mediaPlayer.getDuration() > 0) {
                        mediaPlayer.start();

                        if (playingSeek != null) {
                            playingSeek.setSecondaryProgress(0);
                            // From here on the SeekBar's units are milliseconds, matching seekTo
                            // and getCurrentPosition.
                            playingSeek.setProgress(player.getCurrentPosition());
                            playingSeek.setMax(player.getDuration());
                        }
                        if (handler != null) {
                            handler.postDelayed(progressTask, 1);
                        }

                        playing = true;
                        playingIcon.setImageResource(R.drawable.pause_w);
                    }
                }
            });
            // Preparation runs in the background, and onPrepared above starts playback. Until then
            // the button shows intro7.
            player.prepareAsync();

            playingIcon.setImageResource(R.drawable.intro7);
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
            return;
        }

        // Listeners are attached only after setDataSource succeeded.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopPlayback();
            }
        });
        // Both completion and error lead to stopPlayback, which does nothing once player is null,
        // so reaching it from both callbacks is harmless.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlayback();
                return false;
            }
        });
    }

    /**
     * Run by StatusResetTask. If the message still has status 1 when the delay ends, it becomes
     * status 4 and the rows rebind; any other status is left alone.
     */
    private void markTimedOut(int messageId) {
        if (items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).id == messageId) {
                    if (items.get(i).status == 1) {
                        items.get(i).status = 4;
                        notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Unlike clear(), this also refreshes the list view.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Indexes at or beyond the list size are ignored. selectMessage(-1) then clears any selection
     * and triggers the refresh for the removal.
     */
    public void removeItem(int index) {
        if (items.size() > 0) {
            if (items.size() > index) {
                items.remove(index);
            }
        }
        selectMessage(-1);
    }

    /**
     * Builds the text shown for the newest item: a fixed label for types 3/4, 5/6 and 10/11, a
     * system label for types 7/8 or edited == 2, and otherwise the body itself. Bodies over 100
     * characters are cut to their first 90, so a 150-character body gives 90 characters while a
     * 100-character body stays whole. A null body or an empty list gives an empty string.
     */
    public String getPreviewText() {
        String message = "";
        if (items.size() > 0) {
            int last = items.size() - 1;
            if (items.get(last).body != null) {
                if (items.get(last).type != 4 && items.get(last).type != 3) {
                    if (items.get(last).type != 6 && items.get(last).type != 5) {
                        if (items.get(last).type != 10 && items.get(last).type != 11) {
                            if (items.get(last).type != 7 && items.get(last).type != 8 && items.get(last).edited != 2) {
                                message = items.get(last).body;
                                if (message.length() > 100) {
                                    message = message.substring(0, 90);
                                }
                            } else {
                                message = "Сообщение системы";
                            }
                        } else {
                            message = "Голосовое сообщение";
                        }
                    } else {
                        message = "Прикреплена фотография";
                    }
                } else {
                    message = "Прикреплена картинка";
                }
            }
        }
        return message;
    }

    public int getSelectedId() {
        return this.selectedId;
    }

    public String getSelectedText() {
        return this.selectedText;
    }

    public void pauseVoice() {
        pausePlayback();
    }

    /**
     * Removes only the newest type 9 item and does not notify, so the list view sees the change on
     * the next notifyDataSetChanged.
     */
    public void removeNewMessageDivider() {
        if (items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).type == 9) {
                    items.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes every type 2 item whose dateHeader equals dateVal. Walking backwards keeps the
     * indexes of unvisited items valid after each removal; no notify is sent here.
     */
    public void removeDividers(String dateVal) {
        if (items.size() > 0 && dateVal != null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).type == 2) {
                    if (items.get(i).dateHeader.equals(dateVal)) {
                        items.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Matches the newest item with oldId. A non-zero newId replaces the id, sets status 1 and
     * schedules StatusResetTask; a newId of 0 sets status 3. The refresh runs whenever the list is
     * non-empty, even when nothing matched.
     */
    public void updateStatus(int newId, int oldId, String tcdid) {
        if (items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).id == oldId) {
                    if (newId != 0) {
                        items.get(i).id = newId;
                        items.get(i).status = 1;
                        Timer statusResetTimer = new Timer();
                        // The task is keyed by newId because the item's id has just been replaced.
                        // If markRead moves the item to status 2 before the delay ends,
                        // markTimedOut leaves it unchanged.
                        statusResetTimer.schedule(new StatusResetTask(newId), retryDelays[AppUtils.randomInt(0, 4)]);
                    } else {
                        items.get(i).status = 3;
                    }
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Only type 6 items are checked. Their body is looked up in ids with contains, and a match
     * gets the DELETE marker, which getView turns into a removed-photo placeholder.
     */
    public void markDeleted(ArrayList ids) {
        if (items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).type == 6) {
                    if (ids.contains(items.get(i).body)) {
                        items.get(i).body = "DELETE";
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Sets status 2 on each item whose id is in ids, newest first, and stops once it has found as
     * many matches as ids has entries. With ids [7, 9], idx is 1: the first match bumps ix to 1
     * and the second one breaks. The list is kept in readIds so getView animates those status
     * icons once. indexOf boxes the int id, so ids must hold Integer values to match.
     */
    public void markRead(ArrayList ids) {
        if (ids != null) {
            readIds = ids;
            int idx = ids.size() - 1;
            int ix = 0;
            if (items.size() > 0) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (ids.indexOf(items.get(i).id) != -1) {
                        items.get(i).status = 2;
                        if (ix == idx) {
                            break;
                        } else {
                            ix++;
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the body and edited flag of the newest item with msId, and notifies even when no
     * item matched.
     */
    public void updateText(int msId, String msText, int isEdited) {
        if (items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).id == msId) {
                    items.get(i).edited = isEdited;
                    items.get(i).body = msText;
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * ids, texts and edited are parallel lists: the index of an item's id in ids selects its new
     * text and flag. As in markRead, the scan stops after ids.size() matches. edited entries are
     * cast to int, so they must be Integers.
     */
    public void updateTexts(ArrayList ids, ArrayList texts, ArrayList edited) {
        if (ids != null) {
            int idx = ids.size() - 1;
            int ix = 0;
            if (items.size() > 0) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    int mId;
                    mId = ids.indexOf(items.get(i).id);
                    if (mId != -1) {
                        items.get(i).edited = (int) edited.get(mId);
                        items.get(i).body = (String) texts.get(mId);
                        if (ix == idx) {
                            break;
                        } else {
                            ix++;
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * getView shows status 5 as the error icon plus the retry icon. This method notifies even when
     * the list is empty.
     */
    public void markError(int msId) {
        if (items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).id == msId) {
                    items.get(i).status = 5;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * -1 or an empty list clears the selection. An id that is not found leaves the previous
     * selection in place.
     */
    public void selectMessage(int messageId) {
        if (items.size() > 0 && messageId != -1) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).id == messageId) {
                    selectedId = items.get(i).id;
                    selectedText = items.get(i).body;
                    break;
                }
            }
        } else {
            selectedId = -1;
            selectedText = "";
        }
        notifyDataSetChanged();
    }

    public void stopAndReset() {
        stopPlayback();
    }

    /**
     * Returns the dateHeader at position, or an empty string when position is past the end of the
     * list.
     */
    public String getDateText(int position) {
        String dateText = "";
        if (items.size() > position) {
            dateText = items.get(position).dateHeader;
        }
        return dateText;
    }

    /**
     * Empties the backing list without notifying the view.
     */
    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The message id doubles as the row id.
        return items.get(i).id;
    }

    @Override
    public int getItemViewType(int position) {
        // The raw message type is the view type, so a recycled row always comes from the same
        // layout.
        return items.get(position).type;
    }

    /**
     * Inflates a new row only when no recycled view is given, choosing the layout and the
     * ViewHolder fields by type, then rebinds each dynamic part. Type 2 binds only its date, type
     * 9 binds nothing, and types 7 and 8 bind time and text and return. All other types go through
     * reply, content and status binding.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder holder;
        final int itemType = items.get(position).type;
        final int itemStatus = items.get(position).status;
        final String itemText = items.get(position).body;
        final int userId = items.get(position).profileId;
        final int itemId = items.get(position).id;
        final int isEdited = items.get(position).edited;
        final byte[] itemImage = items.get(position).imageData;

        // Relies on getItemViewType: a recycled view always has the layout and holder fields of
        // the same type.
        if (convertView == null) {
            int itemLayout = 0;
            if (itemType == 1) {
                itemLayout = R.layout.im_message_right;
            } else if (itemType == 4) {
                itemLayout = R.layout.im_message_right_image;
            } else if (itemType == 6) {
                itemLayout = R.layout.im_message_right_photo;
            } else if (itemType == 10) {
                itemLayout = R.layout.im_message_right_voice;
            } else if (itemType == 0) {
                itemLayout = R.layout.im_message_left;
            } else if (itemType == 3) {
                itemLayout = R.layout.im_message_left_image;
            } else if (itemType == 5) {
                itemLayout = R.layout.im_message_left_photo;
            } else if (itemType == 11) {
                itemLayout = R.layout.im_message_left_voice;
            } else if (itemType == 2) {
                itemLayout = R.layout.im_message_divider;
            } else if (itemType == 9) {
                itemLayout = R.layout.im_message_divider_newmsg;
            } else if (itemType == 7) {
                itemLayout = R.layout.im_message_system;
            } else if (itemType == 8) {
                itemLayout = R.layout.im_message_pmvernost;
            }

            view = inflater.inflate(itemLayout, parent, false);
            holder = new ViewHolder();
            // Types 2 and 9 get no message fields, which is why the binding below handles them
            // apart.
            if (itemType == 2) {
                holder.date = (TextView) view.findViewById(R.id.txtDate);
            } else if (itemType != 9) {
                if (itemType == 4 || itemType == 3 || itemType == 6 || itemType == 5) {
                    holder.image = (ImageView) view.findViewById(R.id.imageMessage);
                } else if (itemType == 10 || itemType == 11) {
                    holder.voiceLayout = (LinearLayout) view.findViewById(R.id.voiceLayout);
                    holder.voiceButton = (ImageView) view.findViewById(R.id.voiceBtn);
                    holder.voiceProgress = (SeekBar) view.findViewById(R.id.voiceProgress);
                    holder.voiceTimer = (TextView) view.findViewById(R.id.voiceTimer);
                } else {
                    holder.message = (TextView) view.findViewById(R.id.txtMessage);
                    holder.message.setTextSize(textSize);
                }
                if (itemType == 8) {
                    holder.vernostButton = (Button) view.findViewById(R.id.btn_vernost_pm);
                }
                // In message layouts the time uses the same txtDate id that type 2 rows use for
                // their date.
                holder.time = (TextView) view.findViewById(R.id.txtDate);
                holder.root = (RelativeLayout) view.findViewById(R.id.layoutRoot);
                holder.replyLayout = (LinearLayout) view.findViewById(R.id.layout_reply);
                holder.replyFrom = (TextView) view.findViewById(R.id.txt_replyFrom);
                holder.replyBody = (TextView) view.findViewById(R.id.txt_replyBody);
            }
            // Only types 1, 4, 6 and 10 have status and retry icons, and the status block at the
            // end checks the same set.
            if (itemType == 1 || itemType == 4 || itemType == 6 || itemType == 10) {
                holder.statusIcon = (ImageView) view.findViewById(R.id.convo);
                holder.errorIcon = (ImageView) view.findViewById(R.id.err_send);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        // For these message types, the row whose id is selected gets a translucent black
        // background. Any other row's background is cleared, because a recycled row may still
        // carry the highlight.
        if (itemType == 1 || itemType == 0 || itemType == 4 || itemType == 6 || itemType == 3 || itemType == 5 || itemType == 10 || itemType == 11) {
            if (getSelectedId() != -1) {
                if (itemId == getSelectedId()) {
                    holder.root.setBackgroundColor(Color.parseColor("#40000000"));
                } else {
                    holder.root.setBackgroundColor(0);
                }
            } else {
                holder.root.setBackgroundColor(0);
                if (getSelectedId() != -1) {
                    selectMessage(-1);
                }
            }
        }
        if (itemType == 2) {
            holder.date.setText(items.get(position).dateHeader);
        } else if (itemType == 9) {
            return view;
        } else {
            if (itemType == 7) {
                holder.time.setText(items.get(position).timeText);
                // The fixed bold marker is stripped before the HTML is rendered.
                holder.message.setText(Html.fromHtml(itemText.replace("<b>(Это автоматическое сообщение системы)</b>", "")));
                return view;
            }
            if (itemType == 8) {
                holder.time.setText(items.get(position).timeText);
                // When the item's profileId equals profileIds[3], the row shows a waiting text and
                // hides the button. Otherwise it shows the offer with a visible button.
                if (items.get(position).profileId == profileIds[3]) {
                    holder.message.setText("Предложение о включении режима «Верность» было отправлено, ожидайте ответа");
                    holder.vernostButton.setVisibility(View.GONE);
                    return view;
                }
                holder.message.setText("Вам пришло предложение перейти в режим «Верность» для построения серьезных отношений. В этом режиме общаться на сайте вы сможете только друг с другом, другие не смогут вам писать.");
                holder.vernostButton.setVisibility(View.VISIBLE);
                // The click parses the body as lock_id, falling back to 0 when it is not an
                // integer. It then opens VernostActivity for a result with request code 2, passing
                // values from profileIds and profileNames.
                holder.vernostButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int lockId = 0;
                        try {
                            lockId = Integer.valueOf(itemText);
                        } catch (NumberFormatException e) {
                            System.err.println("Неверный формат строки!");
                        }

                        Intent goOver = new Intent(context, VernostActivity.class);
                        goOver.putExtra("profile_id", profileIds[0]);
                        goOver.putExtra("profile_username", profileNames[0]);
                        goOver.putExtra("profile_photo", profileNames[1]);
                        goOver.putExtra("profile_pol", profileIds[2]);
                        goOver.putExtra("from_activity", "pm");
                        goOver.putExtra("lock_id", lockId);
                        ((Activity) context).startActivityForResult(goOver, 2);
                    }
                });
                return view;
            } else {
                // Edited messages get the "редакт. " prefix before their time.
                holder.time.setText((isEdited != 0 ? "редакт. " : "") + items.get(position).timeText);
                if (items.get(position).replyId != 0) {
                    // The reply author shows profileNames[0] when replyFrom equals profileIds[0],
                    // and "Вы" otherwise.
                    holder.replyFrom.setText(profileIds[0] == items.get(position).replyFrom ? profileNames[0] : "Вы");
                    holder.replyBody.setText(items.get(position).replyBody);

                    holder.replyFrom.setTextSize(textSize);
                    holder.replyBody.setTextSize(textSize);

                    holder.replyLayout.setVisibility(View.VISIBLE);
                    // Tapping the quote scrolls to the quoted message. If that message is not in
                    // the loaded list, a toast appears and the quote expands to 30 lines.
                    holder.replyLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (scrollToMessage(items.get(position).replyId) == -1) {
                                Toast toast = Toast.makeText(context, "Загрузите историю (сообщение не найдено)", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                toast.show();
                                holder.replyBody.setMaxLines(30);
                            }
                        }
                    });
                } else {
                    // Hidden explicitly because a recycled row may have shown a quote.
                    holder.replyLayout.setVisibility(View.GONE);
                }
                if (itemType == 4 || itemType == 3) {
                    // Image
                    int drawing = 0;
                    try {
                        // A numeric body that is a key of emoticons shows the local drawable. A
                        // non-numeric or unknown body falls through to a PNG under the site's
                        // images/im/pic/ path, named after the body.
                        if (emoticons.get(Integer.parseInt(itemText)) != null) {
                            drawing = emoticons.get(Integer.parseInt(itemText));
                        }
                    } catch (NumberFormatException e) {
                    }
                    if (drawing != 0) {
                        holder.image.setImageResource(drawing);
                    } else {
                        Glide.with(context).load(ApiClient.siteUrl() + "images/im/pic/" + itemText + ".png").fitCenter().into(holder.image);
                    }
                } else if (itemType == 6 || itemType == 5) {
                    // Photo
                    if (!itemText.equals("DELETE")) {
                        // The photo URL comes from audioResolver, built from the sender id and the
                        // body. The same URL is opened in ImPhotoViewActivity on tap.
                        final String photoUrl = audioResolver.resolvePhotoUrl(userId, itemText);
                        Glide.with(context).load(photoUrl).placeholder(R.drawable.profile_thumb_empty).error(R.drawable.profile_thumb_empty).fitCenter().transform(new RoundedCornersTransform(8)).into(holder.image);

                        holder.image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent viewPhoto = new Intent(context, ImPhotoViewActivity.class);
                                viewPhoto.putExtra("photo_url", photoUrl);
                                context.startActivity(viewPhoto);
                            }
                        });
                    } else {
                        // The DELETE marker set by markDeleted shows a stock image here, and a tap
                        // shows a toast instead of opening the viewer.
                        Glide.with(context).load(ApiClient.siteUrl() + "images/new/no_photo2.png").placeholder(R.drawable.profile_thumb_empty).error(R.drawable.profile_thumb_empty).into(holder.image);

                        holder.image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(context, "Фотография удалена автором", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else if (itemType == 10 || itemType == 11) {
                    // Voice messages
                    if (!itemText.equals("DELETE")) {
                        // A recycled row whose button is still playingIcon but which now shows
                        // another message is reset, and progress drawing is paused so progressTask
                        // stops writing that message's position here. When the row of the playing
                        // message is bound again, updates are switched back on.
                        if (playing && playingIcon == holder.voiceButton && playingId != itemId) {
                            holder.voiceButton.setImageResource(R.drawable.play_w);
                            holder.voiceProgress.setProgress(0);
                            holder.voiceProgress.setSecondaryProgress(0);
                            updatingProgress = false;
                        } else {
                            if (playing && playingId == itemId) {
                                holder.voiceButton.setImageResource(R.drawable.pause_w);
                                updatingProgress = true;
                            }
                        }
                        // The part of the body before | is resolved to the audio URL, and the
                        // whole body is passed to playVoice as its title.
                        holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String localPath = audioResolver.resolveAudioUrl(userId, itemText.split("\\|")[0]);
                                playVoice(localPath, itemText, holder, itemId);
                            }
                        });
                        // The part after | is shown as the length; for example, a body name|0:42
                        // shows 0:42. Bodies without | keep whatever text the timer already has.
                        if (itemText.contains("|")) {
                            holder.voiceTimer.setText(itemText.split("\\|")[1]);
                        }
                        holder.voiceProgress.invalidate();
                        holder.voiceProgress.setEnabled(true);
                    } else {
                        // Reset the controls if this recycled view shows another message's playback
                        if (playing && playingIcon == holder.voiceButton && playingId != itemId) {
                            holder.voiceButton.setImageResource(R.drawable.play_w);
                            holder.voiceProgress.setProgress(0);
                            holder.voiceProgress.setSecondaryProgress(0);
                            updatingProgress = false;
                        }

                        // Voice rows marked DELETE show --:-- with a disabled SeekBar. A tap opens
                        // a dialog whose positive button passes the item and position + 1 to
                        // MessengerActivity.showDeleteMessageDialog.
                        holder.voiceProgress.invalidate();
                        holder.voiceTimer.setText("--:--");
                        holder.voiceProgress.setEnabled(false);

                        holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder(context);
                                builder.title("Информация").content("Данное голосовое сообщение было удалено автором или по сроку хранения").positiveText("Удалить").negativeText("Закрыть").cancelable(false).callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        try {
                                            ((MessengerActivity) context).showDeleteMessageDialog(items.get(position), position + 1);
                                        } catch (Exception e) {
                                            AppUtils.log("Delete deleted voice pm", e.toString());
                                        }
                                    }
                                }).show();

                            }
                        });
                    }
                } else {
                    // Simple
                    if (isEdited == 2 || isEdited == 1) {
                        // Text is rendered as HTML with newlines turned into <br />, followed by
                        // non-breaking-space padding. The padding is longer for edited messages
                        // and for type 1 rows.
                        if (itemType == 1) {
                            holder.message.setText(Html.fromHtml(itemText.replaceAll("(\r\n|\n)", "<br />") + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                        } else {
                            holder.message.setText(Html.fromHtml(itemText.replaceAll("(\r\n|\n)", "<br />") + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                        }
                    } else {
                        if (itemType == 1) {
                            holder.message.setText(Html.fromHtml(itemText.replaceAll("(\r\n|\n)", "<br />") + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                        } else {
                            holder.message.setText(Html.fromHtml(itemText.replaceAll("(\r\n|\n)", "<br />") + " &#160;&#160;&#160;&#160;&#160;&#160;"));
                        }
                    }
                }
                // Status codes map to icons: 1 is a check, 4 and 2 are half-check variants, 3 is
                // an error, 5 is an error plus the retry icon, and anything else is a clock. Types
                // 1 and 10 use the non-white drawables, and types 4 and 6 the white ones.
                // errorIcon is cleared in every case except 5, so a recycled row loses a stale
                // retry icon.
                if (itemType == 1 || itemType == 4 || itemType == 6 || itemType == 10) {
                    if (itemStatus == 1) {
                        if (itemType == 1 || itemType == 10) {
                            holder.statusIcon.setImageResource(R.drawable.convolist_check);
                        } else {
                            holder.statusIcon.setImageResource(R.drawable.convolist_check_white);
                        }
                        holder.errorIcon.setImageResource(0);
                    } else if (itemStatus == 4) {
                        if (itemType == 1 || itemType == 10) {
                            holder.statusIcon.setImageResource(R.drawable.convolist_halfcheck_pre);
                        } else {
                            holder.statusIcon.setImageResource(R.drawable.convolist_halfcheck_white);
                        }
                        holder.errorIcon.setImageResource(0);
                    } else if (itemStatus == 2) {
                        if (itemType == 1 || itemType == 10) {
                            holder.statusIcon.setImageResource(R.drawable.convolist_halfcheck);
                        } else {
                            holder.statusIcon.setImageResource(R.drawable.convolist_halfcheck_white);
                        }
                        // Rows in the last markRead batch play the read animation. When
                        // readCounter reaches the batch size, readIds is dropped, so later rebinds
                        // do not replay the animation.
                        if (readIds != null && readIds.indexOf(items.get(position).id) != -1) {
                            Animation message_readed = AnimationUtils.loadAnimation(context, R.anim.message_readed);
                            holder.statusIcon.startAnimation(message_readed);
                            readCounter++;
                            if (readCounter == readIds.size()) {
                                readIds = null;
                                readCounter = 0;
                            }
                        }
                        holder.errorIcon.setImageResource(0);
                    } else if (itemStatus == 3) {
                        holder.statusIcon.setImageResource(R.drawable.convo_error);
                        holder.errorIcon.setImageResource(0);
                    } else if (itemStatus == 5) {
                        holder.statusIcon.setImageResource(R.drawable.convo_error);
                        holder.errorIcon.setImageResource(R.drawable.retrysend_pm);
                    } else {
                        if (itemType == 1 || itemType == 10) {
                            holder.statusIcon.setImageResource(R.drawable.convolist_clock);
                        } else {
                            holder.statusIcon.setImageResource(R.drawable.convolist_clock_white);
                        }
                        holder.errorIcon.setImageResource(0);
                    }
                }
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every view type to be below this count; the largest type getView handles
        // is 11.
        return 14;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows of types 2 and 9 are not clickable; an empty list also returns false.
        if (items.size() != 0) {
            if (items.get(position).type != 2 && items.get(position).type != 9) {
                return true;
            }
        }
        return false;
    }

    /**
     * With cache true, listItems are prepended at index 0 and any voice playback is stopped, since
     * every existing position shifts; otherwise they are appended. A null list is ignored.
     */
    public void addItems(List<ChatMessage> listItems, boolean cache) {
        if (listItems != null) {
            if (cache) {
                items.addAll(0, listItems);
                stopAndReset();
            } else {
                items.addAll(listItems);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the highlight set by scrollToMessage. Its Handler is created when scrollToMessage
     * constructs the task, so the Runnable runs on that thread rather than on the Timer's own
     * thread. The scroll position is saved and restored around the refresh.
     */
    class SelectionResetTask extends TimerTask {
        final Handler handler = new Handler();

        private SelectionResetTask() {
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    selectedId = -1;
                    selectedText = "";
                    ((MessengerActivity) context).saveScrollPosition();
                    notifyDataSetChanged();
                    ((MessengerActivity) context).scrollToPosition(((MessengerActivity) context).messageList.getFirstVisiblePosition());
                }
            });
        }
    }

    /**
     * Posts markTimedOut for the id given by updateStatus back to the thread that created the
     * task, for the same reason as SelectionResetTask.
     */
    class StatusResetTask extends TimerTask {
        int messageId;
        final Handler handler = new Handler();

        public StatusResetTask(int messageId) {
            this.messageId = messageId;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    markTimedOut(messageId);
                }
            });
        }
    }

    /** The views of one message row, kept in the row's tag. */
    static class ViewHolder {
        RelativeLayout root;
        /**
         * date is bound only for type 2 rows; time, message and the reply fields belong to message
         * rows.
         */
        TextView date, time, message, replyFrom, replyBody, voiceTimer;
        /**
         * statusIcon and errorIcon are found only for types 1, 4, 6 and 10. voiceButton is
         * compared by identity with playingIcon to detect recycled voice rows.
         */
        ImageView image, voiceButton, statusIcon, errorIcon;
        LinearLayout voiceLayout, replyLayout;
        SeekBar voiceProgress;
        /**
         * Found only in type 8 rows.
         */
        Button vernostButton;
    }
}
