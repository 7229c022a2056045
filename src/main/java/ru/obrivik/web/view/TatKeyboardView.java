package ru.obrivik.web.view;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The view that draws the Tatar keyboard in the chat's keyboard panel.
 */
public class TatKeyboardView extends KeyboardView {
    public TatKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
