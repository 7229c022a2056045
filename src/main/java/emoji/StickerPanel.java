/*
 * Shows sticker groups in a grid inside its own inflated layout and passes a tapped sticker to the
 * sticker click listener in the panel's EmojiConfig. It also listens to the grid's scrolling. When
 * the first visible item moves further down the list, hideableView animates out and is set GONE;
 * when it moves back up, the view is made visible and animates in.
 */
package emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;

import model.EmojiGroup;

import java.util.List;

import ru.obrivik.web.R;

public class StickerPanel extends EmojiPanel {

    StickerAdapter stickerAdapter;

    public StickerPanel(Context context, List<EmojiGroup> data, RecentEmojiListener listener, EmojiConfig config, LinearLayout recentLL) {
        // Passes null for the emoji array; the stickers come from the EmojiGroup list given to
        // StickerAdapter.
        super(context,  null, listener, config, recentLL);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.emojicon_grid_stickers, null);

        stickerAdapter = new StickerAdapter(rootView.getContext(), data);
        // The config's listener is read on every click, so clicks are dropped while none is set.
        stickerAdapter.setOnStickerClickListener(new OnStickerClickListener() {

            @Override
            public void onStickerClick(int sticker) {
                OnStickerClickListener listener = emojiConfig.stickerClickListener;
                if (listener != null) {
                    listener.onStickerClick(sticker);
                }
            }
        });

        GridView mRecentGridView = (GridView)rootView.findViewById(R.id.Emoji_GridView);
        // The panel registers itself as the scroll listener so that onScroll can show or hide
        // hideableView.
        mRecentGridView.setOnScrollListener(this);
        mRecentGridView.setAdapter(stickerAdapter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Not needed

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Acts only when the first visible index changes: 3 to 5 hides, 5 to 3 shows. The
        // visibility checks stop a repeat from restarting an animation that already ran.
        if (lastFirstVisibleItem != firstVisibleItem) {
            if (lastFirstVisibleItem < firstVisibleItem) {
                // If the view isn't already hidden, then hide it
                if (hideableView.getVisibility() != View.GONE) {
                    // Hiding starts the animation before setting GONE, while showing sets VISIBLE
                    // first and then starts the animation.
                    hideableView.startAnimation(hideAnimation);
                    hideableView.setVisibility(View.GONE);
                }

            } else if (lastFirstVisibleItem > firstVisibleItem) {
                // If the view isn't already visible, then show it
                if (hideableView.getVisibility() != View.VISIBLE) {
                    hideableView.setVisibility(View.VISIBLE);
                    hideableView.startAnimation(showAnimation);
                }
            }
            lastFirstVisibleItem = firstVisibleItem;
        }
    }
}
