package emoji;

import android.content.Context;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import emoji2.Emoji;
import emoji2.StickerGroupHigh;
import emoji2.StickerGroupLow;

import ru.obrivik.web.R;

/**
 * The popup under the chat's input that holds the emoji, recent, sticker and Tatar keyboard
 * pages, toggled by the emoji button (R.id.openBox). It takes the place of the soft keyboard:
 * while the keyboard is up it covers it; otherwise it opens at the bottom and pads the root view
 * so the input stays above it. In panel mode (the chat's im_keyb_on setting) it shows the Tatar
 * keyboard page instead of the system keyboard.
 */
public class EmojiConfig extends PopupWindow {

    public interface OnBackspaceListener {
        void onBackspace(View view);
    }

    public interface OnKeyboardListener {
        void onKeyPressed(int code);

        void onDismissRequested();
    }

    /** The emojis of the emoji page, as code points. */
    static final int[] EMOJIS = {
            128522, 128516, 128513, 128518, 128517, 128521, 128523, 128526, 128525, 128538,
            128539, 128540, 9786, 128527, 128528, 128531, 128532, 128533, 128534, 128543,
            128544, 128547, 128551, 128557, 128560, 128563, 128564, 128567, 128584, 128121,
            128152, 10084, 128077, 128078, 128076, 9996, 9757, 9940, 127769
    };

    private static final int PAGE_RECENT = 0, PAGE_EMOJI = 1, PAGE_STICKERS_LOW = 2,
            PAGE_STICKERS_HIGH = 3, PAGE_KEYBOARD = 4;

    KeyboardPanel.TextListener textListener;
    OnBackspaceListener deleteListener;
    EmojiPanel.OnEmojiClickListener emojiClickListener;
    EmojiPanel.OnStickerClickListener stickerClickListener;
    View emojiButton;
    View popupParent;

    private OnKeyboardListener keyboardListener;
    private final Context context;
    private final View rootView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout tabs;
    private FrameLayout container;
    private EmojiPanel[] pages;
    private int currentPage = -1;
    private int keyboardHeight = 0;
    private boolean softKeyboardShown = false;
    private boolean pendingOpen = false;
    private boolean panelMode = false;
    private boolean rootPadded = false;

    public EmojiConfig(View rootView, Context context) {
        super(context);
        this.context = context;
        this.rootView = rootView;
        this.popupParent = rootView;
        View view = LayoutInflater.from(context).inflate(R.layout.emojicon_popup, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(defaultHeight());
        setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tabs = (LinearLayout) view.findViewById(R.id.emojis_tab);
        container = (FrameLayout) view.findViewById(R.id.emojis_container);
    }

    /** Builds the pages and the tab buttons and starts watching the soft keyboard. */
    public void setup() {
        Emoji[] emojis = new Emoji[EMOJIS.length];
        for (int i = 0; i < EMOJIS.length; i++) {
            emojis[i] = Emoji.ofCodePoint(EMOJIS[i]);
        }
        RecentEmojiPanel recentPanel = new RecentEmojiPanel(context, null, null, this, tabs);
        pages = new EmojiPanel[]{
                recentPanel,
                new EmojiPanel(context, emojis, recentPanel, this, tabs),
                new StickerPanel(context, StickerGroupLow.toStickerEntries(), recentPanel, this, tabs),
                new StickerPanel(context, StickerGroupHigh.toStickerEntries(), recentPanel, this, tabs),
                null // the keyboard page is built when first shown
        };
        int[] tabIds = {R.id.emojis_tab_recent, R.id.emojis_tab_emoji, R.id.emojis_tab_stickers_low,
                R.id.emojis_tab_stickers_high};
        for (int i = 0; i < tabIds.length; i++) {
            final int page = i;
            getContentView().findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(page);
                }
            });
        }
        getContentView().findViewById(R.id.emojis_tab_keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(Keyboard.KEYCODE_MODE_CHANGE);
            }
        });
        getContentView().findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendKey(Keyboard.KEYCODE_DELETE);
            }
        });
        panelMode = PreferenceManager.getDefaultSharedPreferences(context).getInt("im_keyb_on", 0) == 1;
        showPage(RecentStore.get(context).isEmpty() ? PAGE_EMOJI : PAGE_RECENT);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int hidden = rootView.getRootView().getHeight() - visible.bottom;
                if (hidden > dp(100)) {
                    softKeyboardShown = true;
                    if (keyboardHeight != hidden) {
                        keyboardHeight = hidden;
                        setHeight(keyboardHeight);
                        sizeKeyboard();
                    }
                    if (pendingOpen) {
                        showAtBottom();
                    }
                } else {
                    softKeyboardShown = false;
                }
            }
        });
    }

    public void setOnBackspaceListener(OnBackspaceListener listener) {
        this.deleteListener = listener;
    }

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public void setOnEmojiClickListener(EmojiPanel.OnEmojiClickListener listener) {
        this.emojiClickListener = listener;
    }

    public void setOnTextListener(KeyboardPanel.TextListener listener) {
        this.textListener = listener;
    }

    public void setOnStickerClickListener(EmojiPanel.OnStickerClickListener listener) {
        this.stickerClickListener = listener;
    }

    /**
     * A function key of the popup: delete goes to the backspace listener, the mode key switches
     * between the emoji pages and the Tatar keyboard, 46000 closes the popup. notify also tells
     * the keyboard listener.
     */
    public void pressKey(int code, boolean notify) {
        if (code == Keyboard.KEYCODE_DELETE) {
            if (deleteListener != null) {
                deleteListener.onBackspace(getContentView());
            }
        } else if (code == Keyboard.KEYCODE_MODE_CHANGE) {
            setPanelMode(!panelMode);
        } else if (code == 46000) {
            hideKeyboard();
        }
        if (notify && keyboardListener != null) {
            keyboardListener.onKeyPressed(code);
        }
    }

    private void sendKey(int code) {
        if (keyboardListener != null) {
            keyboardListener.onKeyPressed(code);
        } else {
            pressKey(code, false);
        }
    }

    /** The keyboard page's hide key. */
    void hideKeyboard() {
        if (keyboardListener != null) {
            keyboardListener.onDismissRequested();
        } else {
            dismiss();
        }
    }

    public boolean isPanelMode() {
        return panelMode;
    }

    /** Panel mode shows the Tatar keyboard page; leaving it goes back to the emoji pages. */
    public void setPanelMode(boolean on) {
        panelMode = on;
        if (pages == null) {
            return;
        }
        if (on) {
            showPage(PAGE_KEYBOARD);
        } else if (currentPage == PAGE_KEYBOARD) {
            showPage(RecentStore.get(context).isEmpty() ? PAGE_EMOJI : PAGE_RECENT);
        }
    }

    public boolean isSoftKeyboardShown() {
        return softKeyboardShown;
    }

    /** Opens the popup over the soft keyboard that is up now. */
    public void switchToPanel() {
        showAtBottom();
    }

    /**
     * Opens the popup once the soft keyboard is up. In panel mode the Tatar keyboard replaces the
     * system one, so it opens at once; it also opens when no soft keyboard comes up.
     */
    public void switchToSoftKeyboard() {
        if (panelMode) {
            hidePanel();
            softKeyboardShown = false;
            showAtBottom();
        } else if (softKeyboardShown) {
            showAtBottom();
        } else {
            pendingOpen = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pendingOpen) {
                        showAtBottom();
                    }
                }
            }, 300);
        }
    }

    /** Hides the system soft keyboard (the popup's pages take its place). */
    public void hidePanel() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /** Picks the page to open with and finds the current emoji button (the footer is rebuilt). */
    public void prepareShow() {
        emojiButton = rootView.findViewById(R.id.openBox);
        popupParent = rootView;
        if (pages == null) {
            return;
        }
        if (panelMode) {
            showPage(PAGE_KEYBOARD);
        } else if (currentPage == PAGE_KEYBOARD || currentPage < 0) {
            showPage(RecentStore.get(context).isEmpty() ? PAGE_EMOJI : PAGE_RECENT);
        }
    }

    /** Measures again after a rotation. */
    public void updateLayout() {
        keyboardHeight = 0;
        setHeight(defaultHeight());
        if (pages != null && pages[PAGE_KEYBOARD] != null) {
            ((KeyboardPanel) pages[PAGE_KEYBOARD]).refreshKeyboard();
            sizeKeyboard();
        }
    }

    @Override
    public void dismiss() {
        pendingOpen = false;
        super.dismiss();
        if (rootPadded) {
            rootPadded = false;
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), 0);
        }
    }

    private void showAtBottom() {
        pendingOpen = false;
        if (isShowing()) {
            return;
        }
        if (emojiButton == null) {
            emojiButton = rootView.findViewById(R.id.openBox);
        }
        if (!softKeyboardShown) {
            rootPadded = true;
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), getHeight());
        }
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    private void showPage(int page) {
        if (page == PAGE_KEYBOARD && pages[PAGE_KEYBOARD] == null) {
            pages[PAGE_KEYBOARD] = new KeyboardPanel(context, null, (RecentEmojiListener) pages[PAGE_RECENT], this, tabs);
            sizeKeyboard();
        }
        if (page == PAGE_RECENT) {
            ((RecentEmojiPanel) pages[PAGE_RECENT]).adapter.notifyDataSetChanged();
        }
        currentPage = page;
        container.removeAllViews();
        View view = pages[page].rootView;
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tabs.setVisibility(View.VISIBLE);
    }

    private void sizeKeyboard() {
        if (pages != null && pages[PAGE_KEYBOARD] != null) {
            ((KeyboardPanel) pages[PAGE_KEYBOARD]).setKeyHeight(getHeight() - dp(40), true);
        }
    }

    private int defaultHeight() {
        return keyboardHeight > 0 ? keyboardHeight : dp(260);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
