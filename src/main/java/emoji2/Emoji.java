/*
 * Wraps one emoji as a string, built from a given string, a single char or a Unicode code point,
 * and makes equality and hash codes follow that string so equal emoji act as one key in maps and
 * sets.
 */
package emoji2;

import java.io.Serializable;

public class Emoji implements Serializable {
    private String value;

    private Emoji() {
    }

    public Emoji(String value) {
        this.value = value;
    }

    public static Emoji ofChar(char c) {
        Emoji emojiCharacter = new Emoji();
        emojiCharacter.value = Character.toString(c);
        return emojiCharacter;
    }

    public static Emoji ofCodePoint(int codePoint) {
        Emoji emojiCharacter = new Emoji();
        emojiCharacter.value = codePointToString(codePoint);
        return emojiCharacter;
    }

    /**
     * Code points below 0x10000 fit in one char and take the direct cast; higher ones, such as
     * 128522, become a two-char surrogate pair.
     */
    public static final String codePointToString(int codePoint) {
        if (Character.charCount(codePoint) == 1) {
            return String.valueOf((char) codePoint);
        }
        return new String(Character.toChars(codePoint));
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object additionalEmoji) {
        if (additionalEmoji instanceof Emoji) {
            return this.value.equals(((Emoji) additionalEmoji).value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
