package ru.obrivik.web.view;

import android.content.Context;
import android.inputmethodservice.Keyboard;

import java.util.List;

/**
 * The chat's Tatar keyboard layout (R.xml.keybtat, one row set per mode), whose key heights can be
 * scaled to fit the panel's height.
 */
public class TatKeyboard extends Keyboard {
    private int[] baseHeights;
    private int[] baseTops;
    private int baseTotalHeight;
    private int totalHeight;

    public TatKeyboard(Context context, int xmlLayoutResId, int modeId) {
        super(context, xmlLayoutResId, modeId);
    }

    /** Scales every key's height and top from the layout's own sizes (1 = as in the XML). */
    public void setHeightScale(double scale) {
        List<Key> keys = getKeys();
        if (baseHeights == null) {
            baseHeights = new int[keys.size()];
            baseTops = new int[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                baseHeights[i] = keys.get(i).height;
                baseTops[i] = keys.get(i).y;
            }
            baseTotalHeight = super.getHeight();
        }
        for (int i = 0; i < keys.size(); i++) {
            keys.get(i).height = (int) Math.round(baseHeights[i] * scale);
            keys.get(i).y = (int) Math.round(baseTops[i] * scale);
        }
        totalHeight = (int) Math.round(baseTotalHeight * scale);
    }

    @Override
    public int getHeight() {
        return totalHeight > 0 ? totalHeight : super.getHeight();
    }
}
