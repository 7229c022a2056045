/*
 * Builds an on-screen keyboard panel from an inflated layout: a letter keyboard and a symbol
 * keyboard, shown one at a time in a single KeyboardView. Key events go through keyActionListener.
 * Letters are uppercased while shifted and sent to the config's text listener, delete goes to the
 * delete listener, and code 46000 calls hideKeyboard. Shift cycles between unshifted, one-shot
 * shift and caps lock, and a space typed after '.', '!' or '?' turns shift on for the next letter.
 * setKeyIcon always acts on the keyboard that keyboardMode names, so the mode must be set before
 * icons are changed; setKeyHeight scales both keyboards from a height the caller supplies.
 */
package emoji;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.util.AppUtils;
import model.EmojiGroup;

import java.util.List;

import ru.obrivik.web.R;
import ru.obrivik.web.view.TatKeyboard;
import ru.obrivik.web.view.TatKeyboardView;

public class KeyboardPanel extends EmojiPanel {

    private Keyboard normalKeyboard;
    private Keyboard symbolKeyboard;
    private TatKeyboardView keyboardView;

    /**
     * shifted alone means a one-shot shift that the next typed key clears; shifted together with
     * capsLocked means caps lock. capsLocked is never true while shifted is false.
     */
    private boolean shifted = false;
    private boolean capsLocked = false;
    /**
     * Set once the preview popup's parent and offset are configured; refreshKeyboard clears it so
     * the next key press configures them again.
     */
    private boolean popupReady = false;

    /**
     * Code of the last character key typed, used to spot a sentence end followed by space; delete,
     * shift, mode change and 46000 never overwrite it.
     */
    private int lastKeyCode;
    /**
     * Holds one of the two R.integer keyboard resource ids as a mode tag; the code compares the
     * ids themselves, not the integers' values.
     */
    private int keyboardMode = R.integer.keyboard_normal;
    /**
     * Last height passed to setKeyHeight; 0 means none yet, which makes the next setKeyHeight call
     * recompute.
     */
    private int keyHeight = 0;
    /**
     * Makes the next setKeyHeight call recompute after refreshKeyboard has replaced both
     * keyboards.
     */
    private boolean keyHeightStale = false;

    private Context context;

    /**
     * The config given to the constructor; showPreview reads the emoji button and the popup parent
     * from it.
     */
    EmojiConfig config;


    public KeyboardPanel(Context context,
                         List<EmojiGroup> data,
                         RecentEmojiListener listener,
                         final EmojiConfig config,
                         LinearLayout recentLL) {
        super(context, null, listener, config, recentLL);

        this.config = config;
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout must contain the TatKeyboardView with id keyboardview that is looked
        // up below.
        rootView = inflater.inflate(R.layout.emojicon_keyb2, null, false);

        // Create normal alphabetic keyboard
        normalKeyboard = new TatKeyboard(context, R.xml.keybtat, R.integer.keyboard_normal);

        // Setup keyboardView
        keyboardView = (TatKeyboardView) rootView.findViewById(R.id.keyboardview);
        keyboardView.setKeyboard(normalKeyboard);
        keyboardView.setOnKeyboardActionListener(keyActionListener);
        // Previews start off; onPress turns them on only while a character key is held.
        keyboardView.setPreviewEnabled(false);

        // From the initial unshifted state this moves to one-shot shift, so the first typed letter
        // comes out uppercase.
        toggleShift(true); // Initialize the look of the shift key
    }

    /**
     * Cycles the keyboard shift state and sets the matching image on the "shift" key
     * based on whether the keyboard is unshifted (unshift image), shifted (shift
     * image), or capsLocked (caps lock image)
     */
    private void toggleShift(boolean sendCue) {
        // Cycles unshifted to shifted, shifted to caps lock, and caps lock back to unshifted.
        if (shifted && !capsLocked) {
            capsLocked = true;
        } else if (shifted && capsLocked) {
            capsLocked = false;
            shifted = false;
        } else {
            shifted = true;
        }

        // The icon goes on the keyboard that keyboardMode names, which is the symbol keyboard
        // while symbols are showing, but setShifted below always acts on the letter keyboard.
        setKeyIcon(Keyboard.KEYCODE_SHIFT,
                shifted && !capsLocked ? R.drawable.keyb_fun_shift_f1 :
                        shifted && capsLocked ? R.drawable.keyb_fun_shift_fa :
                                R.drawable.keyb_fun_shift_fn);

        normalKeyboard.setShifted(shifted);
        keyboardView.invalidateAllKeys();
    }

    /**
     * Applies the automatic shift: sendCue true turns one-shot shift on and false turns it off.
     * Caps lock blocks both, and a call that matches the current state does nothing.
     */
    private void autoShift(boolean sendCue) {
        if (!capsLocked) {
            if (!shifted && sendCue) {
                setKeyIcon(Keyboard.KEYCODE_SHIFT, R.drawable.keyb_fun_shift_f1);
                normalKeyboard.setShifted(true);
                keyboardView.invalidateAllKeys();
                shifted = true;
            } else if (shifted && !sendCue) {
                setKeyIcon(Keyboard.KEYCODE_SHIFT, R.drawable.keyb_fun_shift_fn);
                normalKeyboard.setShifted(false);
                keyboardView.invalidateAllKeys();
                shifted = false;
            }
        }
    }

    /**
     * Loads a drawable resource using the current theme.
     */
    private Drawable loadDrawable(final int resId) {
        // Uses the theme-aware getDrawable overload, which needs API level 21 or later.
        return context.getResources().getDrawable(resId, context.getTheme());
    }

    /**
     * Get the surrounding rectangle of a view on screen.
     *
     * @param view View whose surrounding rectangle is to be returned.
     * @return Rect Surrounding rectangle.
     */
    private Rect getKeyRect(View view) {
        int[] loc = new int[2];

        // Returns null for a null view, or if getLocationOnScreen throws NullPointerException.
        // Otherwise the rect spans the screen position plus width and height, e.g. a 100 by 50
        // view at (20, 300) gives left 20, top 300, right 120, bottom 350.
        if (view == null)
            return null;
        try {
            view.getLocationOnScreen(loc);
        } catch (java.lang.NullPointerException e) {
            return null;
        }

        Rect rect = new Rect();
        rect.left = loc[0];
        rect.top = loc[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();

        return rect;
    }

    public interface TextListener {
        void onText(String text);
    }

    /**
     * Receives every key event from keyboardView: onPress and onRelease control the preview popup,
     * and onKey does the typing and the state changes.
     */
    private KeyboardView.OnKeyboardActionListener keyActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onPress(int primaryCode) {
            // showPreview sets up the popup only on the first press after construction or
            // refreshKeyboard, before preview is enabled for this key.
            showPreview();
            // Function keys and code 46000 get no preview; any other key shows one until onRelease
            // turns it off.
            if (primaryCode != Keyboard.KEYCODE_MODE_CHANGE  // "&?123"
                    && primaryCode != Keyboard.KEYCODE_DELETE  // Delete
                    && primaryCode != Keyboard.KEYCODE_SHIFT  // Shift
                    && primaryCode != 10  // Enter
                    && primaryCode != 32  // Space
                    && primaryCode != 46000
                    ) {

                keyboardView.setPreviewEnabled(true);
            }
        }

        @Override
        public void onRelease(int primaryCode) {
            keyboardView.setPreviewEnabled(false);
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Without a text listener every key is ignored, including delete, shift and mode
            // change, and lastKeyCode is left unchanged.
            if (emojiConfig.textListener == null) return;

            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                emojiConfig.deleteListener.onBackspace(rootView);

            } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                toggleShift(true);
            } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {

                if (keyboardView != null) {
                    // keyboardMode is switched before setKeyIcon, so the icon lands on the
                    // keyboard about to be shown.
                    if (keyboardMode == R.integer.keyboard_normal) {
                        keyboardMode = R.integer.keyboard_symbol;
                        // The symbol keyboard is built on the first switch and scaled to the last
                        // known height; while keyHeight is still 0 the computed scale is 0, and no
                        // scale is applied.
                        if (symbolKeyboard == null) {
                            symbolKeyboard = new TatKeyboard(context, R.xml.keybtat, R.integer.keyboard_symbol);
                            setKeyHeight(keyHeight, true);
                        }
                        setKeyIcon(Keyboard.KEYCODE_MODE_CHANGE, R.drawable.keyb_sym_tatar_f);
                        keyboardView.setKeyboard(symbolKeyboard);

                    } else {
                        keyboardMode = R.integer.keyboard_normal;
                        if (normalKeyboard == null) {
                            normalKeyboard = new TatKeyboard(context, R.xml.keybtat, R.integer.keyboard_normal);
                            setKeyHeight(keyHeight, true);
                        }
                        setKeyIcon(Keyboard.KEYCODE_MODE_CHANGE, R.drawable.keyb_sym_num_f);
                        keyboardView.setKeyboard(normalKeyboard);
                        // A toggleShift made while symbols were showing set its icon on the symbol
                        // keyboard, so the icon of the current shift state is re-applied here.
                        setKeyIcon(Keyboard.KEYCODE_SHIFT, !shifted ? R.drawable.keyb_fun_shift_fn
                                : capsLocked ? R.drawable.keyb_fun_shift_fa : R.drawable.keyb_fun_shift_f1);
                        keyboardView.invalidateAllKeys();
                    }
                }
            } else {

                // Code 46000 hides the keyboard and types nothing.
                if (primaryCode == 46000) {

                    emojiConfig.hideKeyboard();

                } else {

                    // The key code is treated as a single UTF-16 char. Because capsLocked implies
                    // shifted, letters are uppercased in both one-shot shift and caps lock.
                    char code = (char)primaryCode;
                    if (Character.isLetter(code) && shifted) {
                        code = Character.toUpperCase(code);
                    }

                    // The case above was chosen with the shift state from before this update.
                    // Typing '.', space, 'a' gives '.', ' ', 'A': the space after '.' turns shift
                    // on, and 'a' then turns one-shot shift off again.
                    if ((lastKeyCode == 46 || lastKeyCode == 33 || lastKeyCode == 63)
                            && primaryCode == 32) {
                        autoShift(true);
                    } else if (shifted && !capsLocked)
                        autoShift(false);

                    emojiConfig.textListener.onText(Character.toString(code));
                }
            }

            // Function keys and 46000 are not recorded, so a sentence end followed by shift or a
            // mode switch and then space still triggers the automatic shift.
            if (primaryCode != Keyboard.KEYCODE_MODE_CHANGE    // Mode has been changed
                    && primaryCode != 46000
                    && primaryCode != Keyboard.KEYCODE_DELETE  // Delete
                    && primaryCode != Keyboard.KEYCODE_SHIFT)  // Shift key has been pressed
                lastKeyCode = primaryCode;

        }

        @Override
        public void onText(CharSequence cs) {
            // Not needed
        }

        @Override
        public void swipeLeft() {
            // Not needed

        }

        @Override
        public void swipeDown() {
            // Not needed
        }

        @Override
        public void swipeRight() {
            // Not needed
        }

        @Override
        public void swipeUp() {
            // Not needed
        }

    };

    /**
     * Replaces the icon of every key whose first code matches, on the keyboard keyboardMode names,
     * and loads a separate drawable for each matching key.
     */
    private void setKeyIcon(int keyCode, int drawable) {
        Keyboard keyboard = keyboardMode == R.integer.keyboard_normal ? normalKeyboard : symbolKeyboard;
        List<Keyboard.Key> keys = keyboard.getKeys();
        for (Keyboard.Key key : keys) {
            if (key.codes[0] == keyCode)
                key.icon = loadDrawable(drawable);
        }
    }

    /**
     * Runs once until refreshKeyboard clears popupReady. It points the preview popup at
     * config.popupParent, offset by the emoji button's left and top screen coordinates.
     */
    private void showPreview() {
        if (!popupReady) {
            popupReady = true;
            Rect emojiButtonRect = getKeyRect(config.emojiButton);
            keyboardView.setPreviewEnabled(false);
            keyboardView.setPopupParent(config.popupParent);
            keyboardView.setPopupOffset(emojiButtonRect.left, emojiButtonRect.top);
        }
    }

    /**
     * Replaces both keyboards with new instances and reapplies the mode and shift icons.
     * setKeyHeight isn't called here; keyHeightStale makes its next call rescale the new keyboards
     * even when recalculate is false.
     */
    public void refreshKeyboard() {
        if (keyboardView != null) {
            keyHeightStale = true;
            popupReady = false;

            // Recreate both keyboards
            symbolKeyboard = new TatKeyboard(context, R.xml.keybtat, R.integer.keyboard_symbol);
            normalKeyboard = new TatKeyboard(context, R.xml.keybtat, R.integer.keyboard_normal);

            // In symbol mode only the letter keyboard's shift state is restored; its shift icon is
            // set again when the mode-change key switches back.
            if (keyboardMode == R.integer.keyboard_symbol) {
                setKeyIcon(Keyboard.KEYCODE_MODE_CHANGE, R.drawable.keyb_sym_tatar_f);
                keyboardView.setKeyboard(symbolKeyboard);
                normalKeyboard.setShifted(shifted);
            } else {
                setKeyIcon(Keyboard.KEYCODE_MODE_CHANGE, R.drawable.keyb_sym_num_f);
                keyboardView.setKeyboard(normalKeyboard);
                // The rebuilt keyboard takes the current shift state, caps lock included.
                normalKeyboard.setShifted(shifted);
                setKeyIcon(Keyboard.KEYCODE_SHIFT, !shifted ? R.drawable.keyb_fun_shift_fn
                        : capsLocked ? R.drawable.keyb_fun_shift_fa : R.drawable.keyb_fun_shift_f1);
                keyboardView.invalidateAllKeys();
            }
        }
    }

    /**
     * Recomputes only when no height is stored yet, when recalculate is true, or after
     * refreshKeyboard; otherwise the call only logs.
     */
    public void setKeyHeight(int height, boolean recalculate) {


        AppUtils.log("setKeyHeight", Integer.toString(height));

        if (keyHeight == 0 || recalculate || keyHeightStale) {
            keyHeightStale = false;
            keyHeight = height;
            double keyPercent;
            double defaultKeyHeight = context.getResources().getDimensionPixelOffset(R.dimen.key_height);
            // All three branches work out to (height/5) / defaultKeyHeight, with height/5 as
            // integer division. With a default of 150, a height of 1000 gives 200/150, about 1.33,
            // and 500 gives 100/150, about 0.67.
            if (height/5 > defaultKeyHeight) {
                double diff = (double)(height/5) - defaultKeyHeight;
                keyPercent = (diff + defaultKeyHeight) / defaultKeyHeight;
            } else if (height/5 < defaultKeyHeight) {
                double diff = defaultKeyHeight - (double) (height/5);
                keyPercent = (defaultKeyHeight - diff) / defaultKeyHeight;
            } else {
                // An exact match scales back to the layout's own key height.
                keyPercent = 1D;
            }
            
            // A height below 5 makes height/5 zero, so the scale is 0 and setHeightScale is not
            // called; a keyboard not yet built is skipped.
            if (keyPercent != 0) {
                if (normalKeyboard != null) {
                    ((TatKeyboard)normalKeyboard).setHeightScale(keyPercent);
                }
                if (symbolKeyboard != null) {
                    ((TatKeyboard)symbolKeyboard).setHeightScale(keyPercent);
                }
            }

        }
    }

}
