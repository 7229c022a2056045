/*
 * Shows a list of EmojiGroup stickers in a grid, each cell an image of the sticker's drawable. A
 * tap on the image passes only the sticker's number to the OnStickerClickListener, and the adapter
 * uses that same number, not the position, as the item id.
 */
package emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import model.EmojiGroup;

import java.util.List;

import ru.obrivik.web.R;

/**
 * The grid of stickers; a tap reports the sticker's number.
 */
public class StickerAdapter extends BaseAdapter {
    private final Context context;
    private final List<EmojiGroup> stickers;
    /**
     * Null until it is set, and taps are dropped while it is null.
     */
    private EmojiPanel.OnStickerClickListener listener;

    public StickerAdapter(Context context, List<EmojiGroup> stickers) {
        this.context = context;
        this.stickers = stickers;
    }

    public void setOnStickerClickListener(EmojiPanel.OnStickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public EmojiGroup getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are sticker numbers, so two entries with the same number share one id.
        return stickers.get(position).stickerNumber;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.emojicon_sticker_item, parent, false);
        final EmojiGroup sticker = getItem(position);
        ImageView image = (ImageView) view.findViewById(R.id.sticker_icon);
        image.setImageResource(sticker.drawableRes);
        // Each bind replaces the cell's click handler, so a recycled cell reports the number of
        // the image it now shows.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStickerClick(sticker.stickerNumber);
                }
            }
        });
        return view;
    }
}
