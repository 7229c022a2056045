package emoji;

import android.content.Context;

/**
 * Emoji checks for the chat: whether a text is made of emojis only, and whether the app bundles
 * an image for an emoji (drawable "emoji_" + its code points in hex joined by "_").
 */
public class EmojiUtils {

    /** True when the text is not empty and every code point is an emoji or joins emojis. */
    public static boolean isEmoji(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            if (!isEmojiCodePoint(codePoint)) {
                return false;
            }
            index += Character.charCount(codePoint);
        }
        return true;
    }

    private static boolean isEmojiCodePoint(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)   // pictographs, emoticons, transport, flags, skin tones
                || (cp >= 0x2600 && cp <= 0x27BF)  // symbols and dingbats
                || (cp >= 0x2300 && cp <= 0x23FF)
                || (cp >= 0x2B00 && cp <= 0x2BFF)
                || (cp >= 0x2190 && cp <= 0x21FF)
                || cp == 0x200D || cp == 0xFE0F || cp == 0x20E3
                || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049
                || cp == 0x2122 || cp == 0x2139 || cp == 0x3030 || cp == 0x303D
                || cp == 0x3297 || cp == 0x3299;
    }

    /** The bundled image of one code point, or 0. */
    public static int getResourceId(Context context, int codePoint) {
        return drawableId(context, Integer.toHexString(codePoint));
    }

    /** Whether an image is bundled for a sequence written as "1f600_200d_...". */
    public static boolean hasResource(Context context, String codes) {
        return drawableId(context, codes) != 0;
    }

    private static int drawableId(Context context, String codes) {
        return context.getResources().getIdentifier("emoji_" + codes, "drawable", context.getPackageName());
    }
}
