/*
 * Text span that draws an image resource as a square of the given pixel size. It loads the
 * drawable on first request and reuses it on later calls.
 */
package emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

class EmojiDrawableSpan extends DynamicDrawableSpan {
    private final Context context;
    private final int resourceId;
    private final int size;

    private Drawable drawable;

    public EmojiDrawableSpan(Context context, int resourceId, int size) {
        this.context = context;
        this.resourceId = resourceId;
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        // If loading throws, the field stays null, so getDrawable returns null and the next call
        // tries the load again.
        if (drawable == null) {
            try {
                drawable = context.getResources().getDrawable(resourceId);
                drawable.setBounds(0, 0, size, size);
            } catch (Exception e) {
            }
        }
        return drawable;
    }
}
