/*
 * Starts the main screen, draws its whole window into a bitmap, saves that as a PNG under target
 * and prints each shown button with its resource name and text. It asserts nothing; its output is
 * the image file and the printed list.
 */
package com.rennenia.drawingboardforkids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app: opens MainActivity, writes its screen to target/main-screen.png and prints the
 * buttons on it. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Screens.startMain().get();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size, so setup must have run layout before this
        // line.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // FileOutputStream does not create folders, so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printButtons(root);
    }

    private static void printButtons(View view) {
        // getResourceEntryName throws for a view without a resource id, so each shown button needs
        // one.
        if (view instanceof Button && view.isShown()) {
            System.out.println("Button on screen: " + view.getResources().getResourceEntryName(view.getId())
                    + " \"" + ((Button) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            // Recurses depth first, so the buttons are printed in the order of the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
