/*
 * Supplies one subset of stickers: nineteen numbers, 95 and 110 through 128 except 118, each
 * paired with the drawable resource named sticker_ plus that number. stickerDrawableMap builds the
 * pairs and toStickerEntries turns each pair into an EmojiGroup.
 */
package emoji2;

import model.EmojiGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.obrivik.web.R;

public class StickerGroupHigh {
    /**
     * Calls stickerDrawableMap afresh and passes each key and drawable id, unboxed, to
     * EmojiGroup's two-int constructor. The list follows HashMap iteration order, so entries are
     * not guaranteed to come out sorted by number; sort the result if order matters.
     */
    public static List<EmojiGroup> toStickerEntries() {
        List<EmojiGroup> result = new ArrayList();
        for (Map.Entry<Integer, Integer> body : stickerDrawableMap().entrySet()) {
            result.add(new EmojiGroup(body.getKey().intValue(), body.getValue().intValue()));
        }
        return result;
    }

    /**
     * A new HashMap is built on every call, so a caller that edits the returned map changes no
     * other caller's copy. All keys are distinct, so no put overwrites an earlier one.
     */
    public static Map<Integer, Integer> stickerDrawableMap() {
        Map<Integer, Integer> drawables = new HashMap();
        drawables.put(Integer.valueOf(95), Integer.valueOf(R.drawable.sticker_95));
        drawables.put(Integer.valueOf(110), Integer.valueOf(R.drawable.sticker_110));
        drawables.put(Integer.valueOf(111), Integer.valueOf(R.drawable.sticker_111));
        drawables.put(Integer.valueOf(112), Integer.valueOf(R.drawable.sticker_112));
        drawables.put(Integer.valueOf(113), Integer.valueOf(R.drawable.sticker_113));
        drawables.put(Integer.valueOf(114), Integer.valueOf(R.drawable.sticker_114));
        drawables.put(Integer.valueOf(115), Integer.valueOf(R.drawable.sticker_115));
        drawables.put(Integer.valueOf(116), Integer.valueOf(R.drawable.sticker_116));
        drawables.put(Integer.valueOf(117), Integer.valueOf(R.drawable.sticker_117));
        drawables.put(Integer.valueOf(119), Integer.valueOf(R.drawable.sticker_119));
        drawables.put(Integer.valueOf(120), Integer.valueOf(R.drawable.sticker_120));
        drawables.put(Integer.valueOf(121), Integer.valueOf(R.drawable.sticker_121));
        drawables.put(Integer.valueOf(122), Integer.valueOf(R.drawable.sticker_122));
        drawables.put(Integer.valueOf(123), Integer.valueOf(R.drawable.sticker_123));
        drawables.put(Integer.valueOf(124), Integer.valueOf(R.drawable.sticker_124));
        drawables.put(Integer.valueOf(125), Integer.valueOf(R.drawable.sticker_125));
        drawables.put(Integer.valueOf(126), Integer.valueOf(R.drawable.sticker_126));
        drawables.put(Integer.valueOf(127), Integer.valueOf(R.drawable.sticker_127));
        drawables.put(Integer.valueOf(128), Integer.valueOf(R.drawable.sticker_128));
        return drawables;
    }
}
