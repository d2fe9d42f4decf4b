package com.galdalia.ramezgalal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app as a fresh install under Robolectric: launches the player, runs the services it
 * starts, prints the titles that the grid shows and saves a screenshot to target/screenshot.png.
 * Run with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        final StartedServices services = new StartedServices();
        // Registered before the activity is built because setup runs onCreate, onStart and
        // onResume, and a bind made there must already find the binder.
        services.allowBinding(AudioCacheService.class);
        final Audioplayer_Main activity = Robolectric.buildActivity(Audioplayer_Main.class).setup().get();
        // The titles appear only after started services have run and the main looper has idled;
        // await repeats both until the grid is non-empty or 10 s pass.
        services.await(() -> !PlayerTest.titles(activity).isEmpty());
        final List<String> titles = PlayerTest.titles(activity);
        System.out.println("The grid shows: " + String.join(", ", titles));

        final View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with the xhdpi qualifier each dp is 2
        // px, so the 411 dp width gives 822 px.
        final Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        services.destroyAll();
    }
}
