package app.util;

import android.content.Context;

/**
 * Пересчет единиц для правильного отображения интерфейса на разных экранах.
 */
public class DensityUtils {
    /**
     * Получает плотность пикселей экрана.
     */
    private static float getDensity(Context context) {
        // Scale is the logical density factor (density bucket over DENSITY_DEFAULT, 160), e.g. 320 dpi bucket gives 2.0.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Конвертирует DP единицы в эквивалентные единицы пикселей, для масштабирования под разные плотности экрана.
     * @param dp     DP значение.
     */
    public static int dpToPx(Context context, int dp) {
        // At scale 2.0, 10 dp gives 20 px; 1.5 scale rounds 3 dp (4.5) to 5 px.
        return Math.round(dp * getDensity(context));
    }

    /**
     * Конвертирует пиксели единицы в эквивалентные единицы DP, для масштабирования под разные плотности экрана.
     * @param pixel     пиксели значение.
     */
    public static int pxToDp(Context context, int pixel) {
        // Float division, then rounded: 15 px at scale 2.0 gives 8 dp.
        return Math.round(pixel / getDensity(context));
    }
}
