/*
 * Robolectric tests of MainActivity: the first-start example list, sorting, the information
 * screen, importing models from content and file URIs, opening a tapped row and deleting by long
 * press. Helpers read the model list through its adapter, where position 0 holds no item and the
 * models follow. Models reach the database either by importing MODEL directly or through a viewed
 * URI, and the tests then check the recorded DisplayActivity intent and the database. Permission
 * results are fed back by hand with request code 2.
 */
package de.garlevan.mbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import app.model.ListItem;
import app.model.VisuDatabase;
import app.model.VisuFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A minimal file the import accepts as a model, used wherever a test needs valid model bytes.
     */
    static final byte[] MODEL = "<Modell><Ausdehnung>0 0 0 1 1 1</Ausdehnung></Modell>".getBytes();

    /** Answers the name queries of MainActivity for a content: URI, as a document provider does. */
    public static class NameProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { "Haus.jonny" });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Position 0 returns null; models start at 1.
     */
    static ListItem row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listViewVisuObjects);
        return (ListItem) list.getAdapter().getItem(position);
    }

    /**
     * The count includes position 0, so it is one more than the number of models.
     */
    static int rows(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.listViewVisuObjects)).getAdapter().getCount();
    }

    @Test
    public void firstStartListsTheFourExamplesByName() {
        MainActivity activity = start(new Intent());
        // Five rows on first start: the empty position 0 and the four examples, sorted by name.
        assertEquals(5, rows(activity));
        assertNull(row(activity, 0));
        ListItem first = row(activity, 1);
        assertEquals("Beispiel 1 Entwurf", first.title);
        assertEquals("Dateiname: Beispiel 1 Entwurf.jonny", first.fileName);
        assertTrue(first.created.startsWith("Erstellt am: "));
        assertNotNull(first.icon);
        assertEquals("Beispiel 4 OG", row(activity, 4).title);
    }

    @Test
    public void menuSortsByDateAndBackByName() throws Exception {
        new VisuDatabase(RuntimeEnvironment.getApplication()).importFile(Uri.parse("file:///x/Aaa.jonny"), MODEL, null);
        MainActivity activity = start(new Intent());
        // Imported before the first start, Aaa sorts ahead of the examples by name.
        assertEquals("Aaa", row(activity, 1).title);

        shadowOf(activity).clickMenuItem(R.id.menu_sort_date);
        // Sorted by date, Aaa moves to row 5, the last position.
        assertEquals("Aaa", row(activity, 5).title);
        // A fresh menu built after the click shows which sort mode is checked, so the choice
        // outlasts the click.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_sort_date).isChecked());
        assertFalse(menu.findItem(R.id.menu_sort_name).isChecked());

        shadowOf(activity).clickMenuItem(R.id.menu_sort_name);
        assertEquals("Aaa", row(activity, 1).title);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_sort_name).isChecked());
    }

    @Test
    public void informationShowsVersionAndLinks() {
        MainActivity main = start(new Intent());
        shadowOf(main).clickMenuItem(R.id.menu_information);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());

        // The information screen is built from the recorded intent, just as the system would start
        // it.
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, next).setup().get();
        assertEquals("Version 1.0", ((android.widget.TextView) info.findViewById(R.id.txtversion)).getText().toString());
        info.findViewById(R.id.buttonHomepage).performClick();
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http", view.getData().getScheme());
        info.findViewById(R.id.buttonSupport).performClick();
        assertEquals("mailto", shadowOf(info).getNextStartedActivity().getData().getScheme());

        // From here Robolectric throws ActivityNotFoundException for intents nothing resolves, and
        // the screen answers each with a toast instead of opening anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        info.findViewById(R.id.buttonHomepage).performClick();
        assertEquals("Es steht keine Browser-Anwendung zur Verfügung", ShadowToast.getTextOfLatestToast());
        info.findViewById(R.id.buttonSupport).performClick();
        assertEquals("Es steht keine Mail-Anwendung zur Verfügung", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentUriIsImportedAndOpenedUnderAFreeName() {
        // The provider answers the name query for the docs authority, so each import is named
        // Haus.
        Robolectric.setupContentProvider(NameProvider.class, "docs");
        Uri uri = Uri.parse("content://docs/document/7");
        // The database keeps the earlier imports within the test, so each new one takes the next
        // free name: Haus, then Haus-0, then Haus-1.
        for (String expected : new String[] { "Haus", "Haus-0", "Haus-1" }) {
            // The provider's stream hands the model over in two parts, as a pipe does.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                    new SequenceInputStream(new ByteArrayInputStream(MODEL, 0, 10), new ByteArrayInputStream(MODEL, 10, MODEL.length - 10)));
            MainActivity activity = start(new Intent(Intent.ACTION_VIEW, uri));
            Intent display = shadowOf(activity).getNextStartedActivity();
            assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
            VisuFile file = new VisuDatabase(activity).getFileByFileId(expected);
            // The display intent carries the database row id of the new file and the path of its
            // stored copy in the app's private directory.
            assertEquals(file.rowId, display.getIntExtra("VisuObject", -1));
            File stored = new File(activity.getDir("Jonny", 0), expected + ".jonny");
            assertEquals(stored.getPath(), display.getStringExtra("VisuObjectPath"));
            // The stored copy has exactly the model's length, so both parts of the stream were
            // written.
            assertEquals(MODEL.length, stored.length());
        }
    }

    @Test
    public void fileUriWaitsForTheStoragePermission() throws Exception {
        File model = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Garten.jonny");
        try (FileOutputStream out = new FileOutputStream(model)) {
            out.write(MODEL);
        }
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(model)));
        // A file: URI makes the activity ask for write access before reading anything.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(2, MainActivity.storagePermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Jonny wurde nicht erlaubt Modelle aus dem Dateisystem zu lesen", ShadowToast.getTextOfLatestToast());
        // After a denial only a toast appears and nothing is imported.
        assertNull(new VisuDatabase(activity).getFileByFileId("Garten"));

        // The granted result alone, without a grant on the application, makes the activity import
        // the file and open it.
        activity.onRequestPermissionsResult(2, MainActivity.storagePermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertTrue(display.getStringExtra("VisuObjectPath").endsWith("Garten.jonny"));
        assertNotNull(new VisuDatabase(activity).getFileByFileId("Garten"));
    }

    @Test
    public void tappingARowOpensItsModelAndTheHeaderNothing() {
        MainActivity activity = start(new Intent());
        ListView list = activity.findViewById(R.id.listViewVisuObjects);
        // A tap on position 0 opens nothing.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Position 2 opens the second example, with its own row id and stored path in the intent.
        list.performItemClick(null, 2, 0);
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
        assertTrue(display.getStringExtra("VisuObjectPath").endsWith("Beispiel 2 Korpus.jonny"));
        assertEquals(new VisuDatabase(activity).getFileByFileId("Beispiel 2 Korpus").rowId, display.getIntExtra("VisuObject", -1));
    }

    @Test
    public void longPressDeletesTheRow() {
        MainActivity activity = start(new Intent());
        ListView list = activity.findViewById(R.id.listViewVisuObjects);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The context menu is built for list position 3, so deleting removes the third example and
        // the fourth moves up to row 3.
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 3, 0));
        assertEquals("Löschen", menu.findItem(R.id.menu_delete).getTitle().toString());
        activity.onContextItemSelected(menu.findItem(R.id.menu_delete));

        assertEquals(4, rows(activity));
        assertEquals("Beispiel 4 OG", row(activity, 3).title);
        assertNull(new VisuDatabase(activity).getFileByFileId("Beispiel 3 EG"));
    }
}
