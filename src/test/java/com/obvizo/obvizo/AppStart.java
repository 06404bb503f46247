/*
 * Starts MainActivity under Robolectric, lets network replies come in, switches to the tab named
 * by the "tab" property, and waits again. It then lays out and draws the whole window into a
 * bitmap of fixed size, writes it out as a PNG, and prints the text of every visible TextView in
 * tree order.
 */
package com.obvizo.obvizo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvizo.obvizo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as its users do, in its host. The backend stand-in starts and the app
 * is pointed at it (TestApp), MainApplication and MainActivity run, the network answers; then a
 * picture of the screen is saved and the texts on it are printed. Not part of the test run:
 * mvn -B test -Dtest=AppStart [-Dtab=0..4] [-Dscreen=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup runs the activity through its start-up lifecycle up to visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Defaults to tab 0; a value that is not a number throws NumberFormatException.
        int tab = Integer.parseInt(System.getProperty("tab", "0"));
        // Waits before and after the switch so both the first screen and the chosen tab can load
        // their data.
        TestApp.settle(1500);
        activity.switchTab(tab);
        TestApp.settle(1500);

        View root = activity.getWindow().getDecorView();
        // 720x1440 pixels matches the configured 360dp x 720dp at xhdpi, which is 2 pixels per dp.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1440);
        Bitmap bitmap = Bitmap.createBitmap(720, 1440, Bitmap.Config.ARGB_8888);
        // Native graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // A relative path is resolved against the working directory; the default is
        // target/screen.png.
        File file = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + file);
        System.out.println("texts on screen:");
        printTexts(root);
    }

    static void printTexts(View view) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth first, in child order, so texts print roughly from top to bottom of the tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
