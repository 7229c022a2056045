/*
 * Callback that receives a Context and an Emoji to record as recently used.
 */
package emoji;

import android.content.Context;

import emoji2.Emoji;

public interface RecentEmojiListener {
    void addRecent(Context context, Emoji emoji);
}
