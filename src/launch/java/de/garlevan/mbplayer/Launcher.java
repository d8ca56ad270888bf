/*
 * Starts MainActivity under Robolectric with a MAIN intent, or with a VIEW intent on the -Dmodel
 * file after granting storage access, then idles the main looper so queued work finishes before
 * anything is read. Next it reads the result back and prints it: the window title, each non-null
 * ListItem of the model list, and the path extra of any activity the main activity started. Last
 * it draws the decor view into a bitmap of the same size and writes it as a PNG.
 */
package de.garlevan.mbplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import app.model.ListItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, the Android host here, as the launcher would: MainActivity,
 * with an ACTION_VIEW intent on the file named by -Dmodel when one is given (the user allows the
 * storage access it asks for). Prints the window title and the list rows and writes the window
 * as a PNG to -Dscreenshot (target/mbplayer.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String model = System.getProperty("model");
        // An empty -Dmodel counts as no model, so the app starts as it would from the launcher.
        if (model != null && !model.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(model)));
            Application app = RuntimeEnvironment.getApplication();
            // The grant is recorded on the application before the activity is built, so a
            // permission check during creation already finds it held.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Titel: " + activity.getTitle());
        Adapter rows = ((ListView) activity.findViewById(R.id.listViewVisuObjects)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            ListItem item = (ListItem) rows.getItem(i);
            // Rows without an item are skipped; the tests show that position 0 of this adapter
            // holds none.
            if (item != null) {
                System.out.println(item.title + " | " + item.fileName + " | " + item.created);
            }
        }
        // Robolectric records started activities instead of running them, so this is the intent
        // the list or a viewed model produced, or null if none.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) {
            System.out.println("Geöffnet: " + opened.getStringExtra("VisuObjectPath"));
        }

        View window = activity.getWindow().getDecorView();
        // The width and height come from the layout that setup() ran, and the bitmap matches them
        // one to one.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/mbplayer.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Bild: " + png.getAbsolutePath());
    }
}
