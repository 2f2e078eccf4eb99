/*
 * Starts the app against a served sample file and records what the menu shows. `start` points the
 * app at the server through `TestSupport`, builds and settles the menu, walks its decor view with
 * `printTexts`, then draws that view into a bitmap and writes it as a PNG. The server is stopped
 * in a `finally`, so a failed start or a failed write does not leave it running.
 */
package com.lanrovex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import contentserver.ContentServer;

/**
 * The start (README): the content server replacement serves stubs/server/sample-content.json on
 * 127.0.0.1, then the app starts as Android starts it, with the storage permissions granted; the
 * menu's visible texts are printed and a screenshot is saved as target/menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server must be running and its URL stored before `startMenu`, so that the menu is
        // built after the app has been pointed at it.
        ContentServer server = TestSupport.serve(new File("stubs/server/sample-content.json"));
        try {
            MenuActivity menu = TestSupport.startMenu();
            View screen = menu.getWindow().getDecorView();
            printTexts(screen);
            // The bitmap takes the decor view's laid-out size. Under the class's NATIVE graphics
            // mode, `draw` produces real pixels. A zero width or height makes `createBitmap`
            // throw.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The target folder must already exist, or `FileOutputStream` throws before anything
            // is written.
            try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/menu.png");
        } finally {
            server.stop();
        }
    }

    /**
     * This is a depth-first walk in screen order. A view that is not VISIBLE (INVISIBLE or GONE)
     * stops the walk for its whole subtree, so a GONE layout holding a labelled button prints
     * nothing. Empty texts are skipped. Every other text is printed in brackets, one per line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
