package ru.drasazo.ordermachine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the stand-in API server, then OrderActivity from the launcher intent with
 * the host's part of AccountManager. Logs in when start.login and start.password are given, and
 * writes what is on screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.freshServer();
        String login = System.getProperty("start.login");
        Activity shown;
        if (login == null) {
            TestHost.launch();
            shown = TestHost.openLoginScreen();
        } else {
            shown = TestHost.launchAndLogin(login, System.getProperty("start.password", ""));
            // Let the list load its orders before the picture is taken.
            long until = System.currentTimeMillis() + 3000;
            TestHost.idleUntil(() -> System.currentTimeMillis() > until);
        }
        View screen = shown.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png");
    }
}
