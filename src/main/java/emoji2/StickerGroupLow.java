/*
 * Supplies the fourteen stickers numbered 96 through 109, each key n paired with the drawable
 * resource sticker_n; together with StickerGroupHigh it covers 95 to 128 apart from 118.
 * toStickerEntries wraps each pair in an EmojiGroup.
 */
package emoji2;

import model.EmojiGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.obrivik.web.R;

public class StickerGroupLow {
    /**
     * Same conversion as in StickerGroupHigh: a fresh map, with each entry passed unboxed to
     * EmojiGroup in HashMap order rather than numeric order.
     */
    public static List<EmojiGroup> toStickerEntries() {
        List<EmojiGroup> result = new ArrayList();
        for (Map.Entry<Integer, Integer> body : stickerDrawableMap().entrySet()) {
            result.add(new EmojiGroup(body.getKey().intValue(), body.getValue().intValue()));
        }
        return result;
    }

    /**
     * Returns a new mutable map with fourteen entries on each call; every R.drawable.sticker_n
     * named here must exist among the resources or the class will not compile.
     */
    public static Map<Integer, Integer> stickerDrawableMap() {
        Map<Integer, Integer> drawables = new HashMap();
        drawables.put(Integer.valueOf(96), Integer.valueOf(R.drawable.sticker_96));
        drawables.put(Integer.valueOf(97), Integer.valueOf(R.drawable.sticker_97));
        drawables.put(Integer.valueOf(98), Integer.valueOf(R.drawable.sticker_98));
        drawables.put(Integer.valueOf(99), Integer.valueOf(R.drawable.sticker_99));
        drawables.put(Integer.valueOf(100), Integer.valueOf(R.drawable.sticker_100));
        drawables.put(Integer.valueOf(101), Integer.valueOf(R.drawable.sticker_101));
        drawables.put(Integer.valueOf(102), Integer.valueOf(R.drawable.sticker_102));
        drawables.put(Integer.valueOf(103), Integer.valueOf(R.drawable.sticker_103));
        drawables.put(Integer.valueOf(104), Integer.valueOf(R.drawable.sticker_104));
        drawables.put(Integer.valueOf(105), Integer.valueOf(R.drawable.sticker_105));
        drawables.put(Integer.valueOf(106), Integer.valueOf(R.drawable.sticker_106));
        drawables.put(Integer.valueOf(107), Integer.valueOf(R.drawable.sticker_107));
        drawables.put(Integer.valueOf(108), Integer.valueOf(R.drawable.sticker_108));
        drawables.put(Integer.valueOf(109), Integer.valueOf(R.drawable.sticker_109));
        return drawables;
    }
}
