/*
 * Converts typed smileys in text into emoji characters using a fixed lookup table. Two static maps
 * are filled once in the static initializer: one from smiley text to the emoji string built from a
 * code point, and one the other way round. replaceSmileys scans the input with a per-instance
 * regex and looks each match up in the text-to-emoji map. It replaces only the matches it finds
 * there and copies everything else through unchanged, while passthrough returns its input as is.
 */
package emoji2;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiReplacer {
    /**
     * Key is the smiley text exactly as typed, such as ":-)" or a lowercase Cyrillic word in
     * parentheses; value is the one-code-point emoji string. replaceSmileys only ever looks up
     * text the regex has matched, so an entry whose key falls outside the pattern would never be
     * used.
     */
    private static final Map<String, String> smileyToEmoji = new HashMap();
    /**
     * Reverse table from emoji string to smiley text; both code points listed for "(влюблен)" map
     * back to that same text, so converting back is not one-to-one.
     */
    private static final Map<String, String> emojiToSmiley = new HashMap();

    static {
        // Character.toChars turns a code point above 0xFFFF, such as 128522, into a two-char
        // surrogate pair and one below it, such as 9786, into a single char, so the value strings
        // differ in length.
        smileyToEmoji.put(":-)", new String(Character.toChars(128522)));
        smileyToEmoji.put(":-(", new String(Character.toChars(128543)));
        smileyToEmoji.put(":-D", new String(Character.toChars(128516)));
        smileyToEmoji.put("8-)", new String(Character.toChars(128526)));
        smileyToEmoji.put(":-O", new String(Character.toChars(128551)));
        smileyToEmoji.put(";-)", new String(Character.toChars(128521)));
        smileyToEmoji.put(";-(", new String(Character.toChars(128557)));
        smileyToEmoji.put("(потею)", new String(Character.toChars(128531)));
        smileyToEmoji.put("(нет слов)", new String(Character.toChars(128528)));
        smileyToEmoji.put("(целую)", new String(Character.toChars(128538)));
        smileyToEmoji.put("(показываю язык)", new String(Character.toChars(128539)));
        smileyToEmoji.put("(смущаюсь)", new String(Character.toChars(9786)));
        smileyToEmoji.put("(сомневаюсь)", new String(Character.toChars(128533)));
        smileyToEmoji.put("(засыпаю)", new String(Character.toChars(128564)));
        smileyToEmoji.put("(непонятливый)", new String(Character.toChars(128547)));
        smileyToEmoji.put("(влюблен)", new String(Character.toChars(128152)));
        // Same key as the line above; HashMap.put replaces the earlier value, so "(влюблен)"
        // becomes code point 128525 and 128152 is never produced by replaceSmileys.
        smileyToEmoji.put("(влюблен)", new String(Character.toChars(128525)));
        smileyToEmoji.put("(злобный смех)", new String(Character.toChars(128518)));
        smileyToEmoji.put("(на удачу)", new String(Character.toChars(128076)));
        smileyToEmoji.put("(зеваю)", new String(Character.toChars(128532)));
        smileyToEmoji.put("(тошнит)", new String(Character.toChars(128534)));
        smileyToEmoji.put("(точно)", new String(Character.toChars(128517)));
        smileyToEmoji.put("(злой)", new String(Character.toChars(128544)));
        smileyToEmoji.put("(это не я)", new String(Character.toChars(128527)));
        smileyToEmoji.put("(волнуюсь)", new String(Character.toChars(128513)));
        smileyToEmoji.put("(ммм)", new String(Character.toChars(128523)));
        smileyToEmoji.put("(поражен)", new String(Character.toChars(128563)));
        smileyToEmoji.put("(молчу)", new String(Character.toChars(128567)));
        smileyToEmoji.put("(не вижу)", new String(Character.toChars(128584)));
        smileyToEmoji.put("(ууу)", new String(Character.toChars(128560)));
        smileyToEmoji.put("(дьявол)", new String(Character.toChars(128121)));
        smileyToEmoji.put("(завидую)", new String(Character.toChars(9940)));
        smileyToEmoji.put("(однако)", new String(Character.toChars(9757)));
        smileyToEmoji.put("(хихи)", new String(Character.toChars(128540)));
        smileyToEmoji.put("(браво)", new String(Character.toChars(128077)));
        smileyToEmoji.put("(думаю)", new String(Character.toChars(128566)));
        smileyToEmoji.put("(очень смешно)", new String(Character.toChars(128514)));
        smileyToEmoji.put("(фух)", new String(Character.toChars(128546)));
        smileyToEmoji.put("(остановись)", new String(Character.toChars(9995)));
        smileyToEmoji.put("(умер)", new String(Character.toChars(128562)));
        smileyToEmoji.put("(с иголочку)", new String(Character.toChars(128535)));
        smileyToEmoji.put("(грущу)", new String(Character.toChars(128542)));
        smileyToEmoji.put("(безразлично)", new String(Character.toChars(128529)));
        smileyToEmoji.put("(ангел)", new String(Character.toChars(128519)));
        smileyToEmoji.put("(релакс)", new String(Character.toChars(128524)));
        smileyToEmoji.put("(удивление)", new String(Character.toChars(128561)));
        smileyToEmoji.put("(шир. улыбка)", new String(Character.toChars(128515)));
        smileyToEmoji.put("(смех с языком)", new String(Character.toChars(128541)));
        smileyToEmoji.put("(солнце)", new String(Character.toChars(127774)));
        smileyToEmoji.put("(мне плохо)", new String(Character.toChars(128555)));
        smileyToEmoji.put("(досадно)", new String(Character.toChars(128530)));
        smileyToEmoji.put("(мне плохо 2)", new String(Character.toChars(128553)));
        smileyToEmoji.put("(бомба)", new String(Character.toChars(128163)));
        smileyToEmoji.put("(разб. сердце)", new String(Character.toChars(128148)));
        smileyToEmoji.put("(кофе)", new String(Character.toChars(9749)));
        smileyToEmoji.put("(цыпленок)", new String(Character.toChars(128035)));
        smileyToEmoji.put("(сердце)", new String(Character.toChars(10084)));
        smileyToEmoji.put("(поцелуй)", new String(Character.toChars(128139)));
        smileyToEmoji.put("(рок)", new String(Character.toChars(128074)));
        smileyToEmoji.put("(полумесяц)", new String(Character.toChars(127769)));
        smileyToEmoji.put("(плохо)", new String(Character.toChars(128078)));
        smileyToEmoji.put("(пис)", new String(Character.toChars(9996)));
        // Mirror of the table above, written out by hand; a smiley added or changed there needs
        // the matching entry here to keep the two directions in step.
        emojiToSmiley.put(new String(Character.toChars(128522)), ":-)");
        emojiToSmiley.put(new String(Character.toChars(128543)), ":-(");
        emojiToSmiley.put(new String(Character.toChars(128516)), ":-D");
        emojiToSmiley.put(new String(Character.toChars(128526)), "8-)");
        emojiToSmiley.put(new String(Character.toChars(128551)), ":-O");
        emojiToSmiley.put(new String(Character.toChars(128521)), ";-)");
        emojiToSmiley.put(new String(Character.toChars(128557)), ";-(");
        emojiToSmiley.put(new String(Character.toChars(128531)), "(потею)");
        emojiToSmiley.put(new String(Character.toChars(128528)), "(нет слов)");
        emojiToSmiley.put(new String(Character.toChars(128538)), "(целую)");
        emojiToSmiley.put(new String(Character.toChars(128539)), "(показываю язык)");
        emojiToSmiley.put(new String(Character.toChars(9786)), "(смущаюсь)");
        emojiToSmiley.put(new String(Character.toChars(128533)), "(сомневаюсь)");
        emojiToSmiley.put(new String(Character.toChars(128564)), "(засыпаю)");
        emojiToSmiley.put(new String(Character.toChars(128547)), "(непонятливый)");
        emojiToSmiley.put(new String(Character.toChars(128152)), "(влюблен)");
        emojiToSmiley.put(new String(Character.toChars(128525)), "(влюблен)");
        emojiToSmiley.put(new String(Character.toChars(128518)), "(злобный смех)");
        emojiToSmiley.put(new String(Character.toChars(128076)), "(на удачу)");
        emojiToSmiley.put(new String(Character.toChars(128532)), "(зеваю)");
        emojiToSmiley.put(new String(Character.toChars(128534)), "(тошнит)");
        emojiToSmiley.put(new String(Character.toChars(128517)), "(точно)");
        emojiToSmiley.put(new String(Character.toChars(128544)), "(злой)");
        emojiToSmiley.put(new String(Character.toChars(128527)), "(это не я)");
        emojiToSmiley.put(new String(Character.toChars(128513)), "(волнуюсь)");
        emojiToSmiley.put(new String(Character.toChars(128523)), "(ммм)");
        emojiToSmiley.put(new String(Character.toChars(128563)), "(поражен)");
        emojiToSmiley.put(new String(Character.toChars(128567)), "(молчу)");
        emojiToSmiley.put(new String(Character.toChars(128584)), "(не вижу)");
        emojiToSmiley.put(new String(Character.toChars(128560)), "(ууу)");
        emojiToSmiley.put(new String(Character.toChars(128121)), "(дьявол)");
        emojiToSmiley.put(new String(Character.toChars(9940)), "(завидую)");
        emojiToSmiley.put(new String(Character.toChars(9757)), "(однако)");
        emojiToSmiley.put(new String(Character.toChars(128540)), "(хихи)");
        emojiToSmiley.put(new String(Character.toChars(128077)), "(браво)");
        emojiToSmiley.put(new String(Character.toChars(128566)), "(думаю)");
        emojiToSmiley.put(new String(Character.toChars(128514)), "(очень смешно)");
        emojiToSmiley.put(new String(Character.toChars(128546)), "(фух)");
        emojiToSmiley.put(new String(Character.toChars(9995)), "(остановись)");
        emojiToSmiley.put(new String(Character.toChars(128562)), "(умер)");
        emojiToSmiley.put(new String(Character.toChars(128535)), "(с иголочку)");
        emojiToSmiley.put(new String(Character.toChars(128542)), "(грущу)");
        emojiToSmiley.put(new String(Character.toChars(128529)), "(безразлично)");
        emojiToSmiley.put(new String(Character.toChars(128519)), "(ангел)");
        emojiToSmiley.put(new String(Character.toChars(128524)), "(релакс)");
        emojiToSmiley.put(new String(Character.toChars(128561)), "(удивление)");
        emojiToSmiley.put(new String(Character.toChars(128515)), "(шир. улыбка)");
        emojiToSmiley.put(new String(Character.toChars(128541)), "(смех с языком)");
        emojiToSmiley.put(new String(Character.toChars(127774)), "(солнце)");
        emojiToSmiley.put(new String(Character.toChars(128555)), "(мне плохо)");
        emojiToSmiley.put(new String(Character.toChars(128530)), "(досадно)");
        emojiToSmiley.put(new String(Character.toChars(128553)), "(мне плохо 2)");
        emojiToSmiley.put(new String(Character.toChars(128163)), "(бомба)");
        emojiToSmiley.put(new String(Character.toChars(128148)), "(разб. сердце)");
        emojiToSmiley.put(new String(Character.toChars(9749)), "(кофе)");
        emojiToSmiley.put(new String(Character.toChars(128035)), "(цыпленок)");
        emojiToSmiley.put(new String(Character.toChars(10084)), "(сердце)");
        emojiToSmiley.put(new String(Character.toChars(128139)), "(поцелуй)");
        emojiToSmiley.put(new String(Character.toChars(128074)), "(рок)");
        emojiToSmiley.put(new String(Character.toChars(127769)), "(полумесяц)");
        emojiToSmiley.put(new String(Character.toChars(128078)), "(плохо)");
        emojiToSmiley.put(new String(Character.toChars(9996)), "(пис)");
    }

    /**
     * Returns the argument itself, null included, with no conversion.
     */
    public String passthrough(String originalText) {
        return originalText;
    }

    // Matches word smileys in parentheses like "(целую)" or short ones like ":-)"
    private Pattern emojiPattern = Pattern.compile("((\\([а-я\\.\\s0-9]+[^\\)\\(]\\))|([:8;]{1}-[DO\\)\\(]{1}))");

    /**
     * The pattern has two alternatives inside one outer group, so group(1) is always the whole
     * match. One alternative is an opening parenthesis, one or more lowercase Cyrillic letters
     * from а to я (so not ё), dots, whitespace or digits, then any one character that is not a
     * parenthesis, then a closing parenthesis. The other is one of ':', '8' or ';', then '-', then
     * one of 'D', 'O', ')' or '('. Parenthesised text therefore needs at least two inner
     * characters, and only the last of them may fall outside that class.
     */
    public String replaceSmileys(String orig) {
        StringBuffer res = new StringBuffer();
        // A fresh Matcher on each call keeps match state out of the instance; only the compiled
        // Pattern is shared between calls.
        Matcher matcher = this.emojiPattern.matcher(orig);
        // appendReplacement copies the text from the previous append position up to this match,
        // then the emoji, and moves the position past the match. A match with no table entry, such
        // as "8-(" or "(привет)", is skipped without appending. The position stays where it was,
        // so that text is copied verbatim by the next appendReplacement or by appendTail.
        while (matcher.find()) {
            String s = smileyToEmoji.get(matcher.group(1));
            if (s != null) {
                // The emoji values contain no '$' or '\', so appendReplacement inserts them
                // literally; a new value holding either character would be read as a group
                // reference or escape.
                matcher.appendReplacement(res, s);
            }
        }
        // appendTail adds whatever follows the last replaced match. For example, "ok :-) 8-(
        // (целую)" becomes "ok " + emoji 128522 + " 8-( " + emoji 128538, and text with no match
        // at all comes back unchanged. A null orig throws NullPointerException from matcher().
        matcher.appendTail(res);
        return res.toString();
    }
}
