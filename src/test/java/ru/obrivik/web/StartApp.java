package ru.obrivik.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import api.ApiClient;
import ru.obrivik.web.testutil.Screen;
import server.SiteServer;

/**
 * The start (README): starts the site stand-in, launches the app's launcher screen (FirstActivity)
 * under Robolectric against it, saves a screenshot of the screen as start-screen.png in the build
 * folder (target/) and prints the screen's visible texts. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        SiteServer.start();
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // the build folder is the one that holds the test classes (target/, or -DbuildDir)
        File buildDir = new File(ClassLoader.getSystemResource("ru/obrivik/web/StartApp.class").toURI())
                .getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
        File file = new File(buildDir, "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Site stand-in: " + ApiClient.siteUrl());
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", screenshot: " + file);
        System.out.println("Visible texts:");
        for (String text : Screen.texts(screen)) {
            System.out.println("  " + text);
        }
        assertTrue(file.length() > 0);
    }
}
