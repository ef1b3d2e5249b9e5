package com.galranor.galranor;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the app from its splash to the main screen, in Robolectric against
 * the server replacement; prints what the main screen shows and saves a screenshot of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMainScreen extends JobHarness {

    @Test
    public void show() throws Exception {
        MainActivity main = startApp();
        View bar = main.getActionBar().getCustomView();
        System.out.println("Title and subtitle: " + texts(bar));
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View entry = drawer.getAdapter().getView(i, null, drawer);
            System.out.println("Menu entry " + i + ": " + ((TextView) entry.findViewById(R.id.txtName)).getText());
        }
        System.out.println("Screen: " + texts(main.findViewById(R.id.container)));

        idleFor(1000); // the list rows swing in
        View screen = main.getWindow().getDecorView();
        // The decor view has its laid-out size here; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws when the
        // target folder does not exist.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // compress returns false when it could not write the image, so a failed screenshot
            // fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
