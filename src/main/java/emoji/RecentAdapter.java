/*
 * Shows the shared RecentStore in a grid. The count and the items are read from the store on every
 * call, each position serves as the item id, and each cell's icon carries its own click handler.
 * That handler passes the cell's Emoji to the listener given through setOnEmojiClickListener.
 */
package emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import emoji2.Emoji;

import ru.obrivik.web.R;

/**
 * The grid of recent emojis over the RecentStore; a tap goes to the emoji click listener.
 */
public class RecentAdapter extends BaseAdapter {
    private final Context context;
    private final RecentStore store;
    /**
     * This may stay null, and taps are then ignored; since it is read at tap time, it can be set
     * after the cells exist.
     */
    private EmojiPanel.OnEmojiClickListener listener;

    public RecentAdapter(Context context, RecentStore store) {
        this.context = context;
        this.store = store;
    }

    public void setOnEmojiClickListener(EmojiPanel.OnEmojiClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return store.size();
    }

    @Override
    public Emoji getItem(int position) {
        return store.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the store puts a new emoji first.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.emojicon_item, parent, false);
        final Emoji emoji = getItem(position);
        TextView icon = (TextView) view.findViewById(R.id.emojicon_icon);
        icon.setText(emoji.getValue());
        // The handler is set again on every bind, so a recycled cell reports the emoji it now
        // shows, not the one it first showed.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmojiClick(emoji);
                }
            }
        });
        return view;
    }
}
