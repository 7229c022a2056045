/*
 * Shows recently used emoji in a grid backed by the RecentStore for the root view's context. As a
 * RecentEmojiListener it also adds newly picked emoji to the store it gets for the given context,
 * and it forwards grid clicks to the click listener in the panel's EmojiConfig.
 */
package emoji;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import emoji2.Emoji;

import ru.obrivik.web.R;

public class RecentEmojiPanel extends EmojiPanel implements RecentEmojiListener {

    RecentAdapter adapter;

    public RecentEmojiPanel(Context context, Emoji[] emojis, RecentEmojiListener listener, EmojiConfig config, LinearLayout recentLL) {
        super(context, emojis, listener, config, recentLL);


        final RecentStore mRecentManager = RecentStore.get(rootView.getContext());
        adapter = new RecentAdapter(rootView.getContext(), mRecentManager);
        // The config's listener is read on every click, so a listener set after construction is
        // still used, and clicks are dropped while it is null.
        adapter.setOnEmojiClickListener(new OnEmojiClickListener() {

            @Override
            public void onEmojiClick(Emoji emoji) {
                OnEmojiClickListener listener = emojiConfig.emojiClickListener;
                if (listener != null) {
                    listener.onEmojiClick(emoji);
                }
            }
        });

        GridView recentsGridView = (GridView) rootView.findViewById(R.id.Emoji_GridView);
        recentsGridView.setAdapter(adapter);
    }

    @Override
    public void addRecent(Context context, Emoji emoji) {
        // An emoji already in the store is not pushed again, so there are no duplicates, and the
        // grid is refreshed only when something was added.
        final RecentStore mRecentManager = RecentStore.get(context);
        if (!mRecentManager.contains(emoji)) {
            mRecentManager.push(emoji);
            BaseAdapter adapter = this.adapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


}
