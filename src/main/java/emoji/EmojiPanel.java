/*
 * Builds one grid page of emojis and sends each tapped cell to two places in turn: first the click
 * listener held in the shared EmojiConfig, then the recent-emoji listener together with the
 * constructor's context. The constructor sets all of the panel's state. It loads the fade
 * animations, stores the hideable view and inflates rootView before it binds any data. With null
 * data, the grid gets no adapter and no click handling, and only these shared fields are set. The
 * scroll callbacks are empty.
 */
package emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import emoji2.Emoji;

import ru.obrivik.web.R;

/**
 * One page of the emoji popup: a grid of emojis. A click goes to the popup's emoji click listener
 * and to the recent list. The recent, sticker and keyboard pages extend it and replace rootView.
 */
public class EmojiPanel implements AbsListView.OnScrollListener {

    public interface OnEmojiClickListener {
        void onEmojiClick(Emoji emoji);
    }

    public interface OnStickerClickListener {
        void onStickerClick(int sticker);
    }

    protected View rootView;
    protected EmojiConfig emojiConfig;
    /** The popup's tab bar, hidden while a long grid scrolls down. */
    protected View hideableView;
    protected Animation hideAnimation, showAnimation;
    protected int lastFirstVisibleItem;

    private final RecentEmojiListener recents;

    public EmojiPanel(Context context, Emoji[] data, RecentEmojiListener listener, EmojiConfig config, LinearLayout recentLL) {
        this.emojiConfig = config;
        this.recents = listener;
        this.hideableView = recentLL;
        hideAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        showAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        // The layout is inflated without a parent, so its root layout params take effect only once
        // a host adds rootView to a container.
        rootView = LayoutInflater.from(context).inflate(R.layout.emojicon_grid, null);
        if (data != null) {
            final Context ctx = context;
            GridView grid = (GridView) rootView.findViewById(R.id.Emoji_GridView);
            grid.setAdapter(new EmojiArrayAdapter(context, data));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Emoji emoji = (Emoji) parent.getItemAtPosition(position);
                    // emojiConfig is read on every tap, not at construction, so a listener set on
                    // the config later still gets taps. When it is null, a tap only updates the
                    // recents.
                    if (emojiConfig.emojiClickListener != null) {
                        emojiConfig.emojiClickListener.onEmojiClick(emoji);
                    }
                    // The recents update runs after the click listener, so the listener sees the
                    // tap before the recent list changes.
                    if (recents != null) {
                        recents.addRecent(ctx, emoji);
                    }
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /** Shows each emoji as its character in the item layout. */
    static class EmojiArrayAdapter extends ArrayAdapter<Emoji> {
        EmojiArrayAdapter(Context context, Emoji[] data) {
            super(context, R.layout.emojicon_item, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is and only its text is reset, so the item layout
            // must hold a TextView with the id emojicon_icon.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.emojicon_item, parent, false);
            ((TextView) view.findViewById(R.id.emojicon_icon)).setText(getItem(position).getValue());
            return view;
        }
    }
}
