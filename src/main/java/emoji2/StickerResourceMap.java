/*
 * Maps every sticker number from 95 through 128, thirty-four in all, to the drawable resource id
 * named sticker_ plus that number, in one flat map with no grouping. Unlike StickerGroupLow and
 * StickerGroupHigh, it includes 118, so it is the table to use when a number may be any in that
 * range.
 */
package emoji2;

import java.util.HashMap;
import java.util.Map;

import ru.obrivik.web.R;

public class StickerResourceMap {
    /**
     * Builds a new HashMap on each call, so callers own the returned map and may change it freely.
     * Looking up a number outside 95 to 128 returns null, and unboxing that to int throws
     * NullPointerException. Iteration order is HashMap's, not numeric.
     */
    public static Map<Integer, Integer> stickerDrawables() {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(Integer.valueOf(95), Integer.valueOf(R.drawable.sticker_95));
        map.put(Integer.valueOf(96), Integer.valueOf(R.drawable.sticker_96));
        map.put(Integer.valueOf(97), Integer.valueOf(R.drawable.sticker_97));
        map.put(Integer.valueOf(98), Integer.valueOf(R.drawable.sticker_98));
        map.put(Integer.valueOf(99), Integer.valueOf(R.drawable.sticker_99));
        map.put(Integer.valueOf(100), Integer.valueOf(R.drawable.sticker_100));
        map.put(Integer.valueOf(101), Integer.valueOf(R.drawable.sticker_101));
        map.put(Integer.valueOf(102), Integer.valueOf(R.drawable.sticker_102));
        map.put(Integer.valueOf(103), Integer.valueOf(R.drawable.sticker_103));
        map.put(Integer.valueOf(104), Integer.valueOf(R.drawable.sticker_104));
        map.put(Integer.valueOf(105), Integer.valueOf(R.drawable.sticker_105));
        map.put(Integer.valueOf(106), Integer.valueOf(R.drawable.sticker_106));
        map.put(Integer.valueOf(107), Integer.valueOf(R.drawable.sticker_107));
        map.put(Integer.valueOf(108), Integer.valueOf(R.drawable.sticker_108));
        map.put(Integer.valueOf(109), Integer.valueOf(R.drawable.sticker_109));
        map.put(Integer.valueOf(110), Integer.valueOf(R.drawable.sticker_110));
        map.put(Integer.valueOf(111), Integer.valueOf(R.drawable.sticker_111));
        map.put(Integer.valueOf(112), Integer.valueOf(R.drawable.sticker_112));
        map.put(Integer.valueOf(113), Integer.valueOf(R.drawable.sticker_113));
        map.put(Integer.valueOf(114), Integer.valueOf(R.drawable.sticker_114));
        map.put(Integer.valueOf(115), Integer.valueOf(R.drawable.sticker_115));
        map.put(Integer.valueOf(116), Integer.valueOf(R.drawable.sticker_116));
        map.put(Integer.valueOf(117), Integer.valueOf(R.drawable.sticker_117));
        // Entry 118 appears only here among the three sticker tables; a lookup through the group
        // classes will not find it.
        map.put(Integer.valueOf(118), Integer.valueOf(R.drawable.sticker_118));
        map.put(Integer.valueOf(119), Integer.valueOf(R.drawable.sticker_119));
        map.put(Integer.valueOf(120), Integer.valueOf(R.drawable.sticker_120));
        map.put(Integer.valueOf(121), Integer.valueOf(R.drawable.sticker_121));
        map.put(Integer.valueOf(122), Integer.valueOf(R.drawable.sticker_122));
        map.put(Integer.valueOf(123), Integer.valueOf(R.drawable.sticker_123));
        map.put(Integer.valueOf(124), Integer.valueOf(R.drawable.sticker_124));
        map.put(Integer.valueOf(125), Integer.valueOf(R.drawable.sticker_125));
        map.put(Integer.valueOf(126), Integer.valueOf(R.drawable.sticker_126));
        map.put(Integer.valueOf(127), Integer.valueOf(R.drawable.sticker_127));
        map.put(Integer.valueOf(128), Integer.valueOf(R.drawable.sticker_128));
        return map;
    }
}
