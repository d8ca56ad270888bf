/*
 * Lists the model files held in a VisuDatabase, lets the user sort, delete and open them, and
 * imports a file when the activity is started with a data URI. An import first goes through
 * importFromUri, which works out a file name, and then through readUriContent, which reads every
 * byte and hands the bytes to the store. When a file: URI needs storage permission first, the
 * resolver, URI and name are parked in the pending fields, and readUriContent runs later from
 * onRequestPermissionsResult. That callback is shared with DisplayActivity:
 * requestStoragePermission stores the wanted action and the requesting activity in static fields,
 * so the result can lead to an import, a gallery export or an e-mail export. Both ways of opening
 * a file start DisplayActivity with the path of "<fileId>.jonny" in the private "Jonny" directory
 * and the file's row id.
 */
package de.garlevan.mbplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.model.ItemAdapter;
import app.model.ListItem;
import app.model.PermissionChecker;
import app.model.VisuDatabase;
import app.model.VisuFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

@SuppressLint("SimpleDateFormat") public class MainActivity extends Activity
{
    /**
     * Chooses which store query refreshList uses, by name or by modification time;
     * onCreateOptionsMenu maps each value to a fixed menu position.
     */
    public enum SortOrder {
        Sort_Name,
        Sort_Erstellt
    }
    private ListView listView;
    /**
     * Built in onCreate. refreshList does nothing while it is null, and otherwise replaces it with
     * a new adapter on each call.
     */
    private ItemAdapter adapter;
    private VisuDatabase visuObjectStore;
    /**
     * File id of the row the context menu was opened on; it is reset to empty each time the menu
     * opens.
     */
    private String selectedFileId;
    private SortOrder sortOrder;
    /**
     * Kept in the same order as the rows below the header, so a list position minus one indexes
     * it.
     */
    private ArrayList<VisuFile> visuObjects;
    /**
     * Set in onCreate to the latest instance and used as the context for the private directory and
     * the DisplayActivity intents.
     */
    public static MainActivity instance;
    /**
     * The pending fields hold the import arguments while a storage permission request is
     * outstanding; onRequestPermissionsResult consumes them.
     */
    private ContentResolver pendingResolver;
    private Uri pendingUri;
    private String pendingPath;
    /**
     * Static so that the static requestStoragePermission can use it; onCreate replaces it each
     * time it runs.
     */
    private static PermissionChecker permissionHelper;
    /**
     * Decoded once per process from a drawable and copied for each list row that has no stored
     * preview.
     */
    private static Bitmap placeholderBitmap = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.mainactivity_menu, menu);
        boolean res = super.onCreateOptionsMenu(menu);
        MenuItem item = null;
        // Picks the checked entry by position, index 1 for name sort and index 2 for date sort, so
        // reordering the menu resource changes which entry is marked.
        switch(sortOrder){
            case Sort_Name:
                item = menu.getItem(1);
                break;
            case Sort_Erstellt:
                item = menu.getItem(2);
                break;
        }

        if (item != null) item.setChecked(true);
        return res;
    }

    /**
     * Imports the stream under the given name and returns the stored file id, or an empty string
     * when the stream is null, reading fails or the import throws. The permission callback passes
     * bDirectOpen true so the file opens at once; importFromUri passes false and leaves the
     * opening to onCreate.
     */
    private String readUriContent(ContentResolver contentResolver, Uri androidUri, String path, boolean bDirectOpen){
        try{
            InputStream is = contentResolver.openInputStream(androidUri);
            if (is == null) return "";
            // Read until the end: available() and a single read() may give only a part of it.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int iLength;
            while ((iLength = is.read(chunk)) != -1) content.write(chunk, 0, iLength);
            byte[] buffer = content.toByteArray();
            is.close();
            try {
                // The returned name is what openVisuObject later passes to getFileByFileId; an
                // empty result is never opened.
                String fileName = visuObjectStore.importFile(androidUri, buffer, path);
                if ((bDirectOpen)&&(fileName.length() > 0)) openVisuObject(fileName);
                return(fileName);
            } catch (IOException e) {
                Log.d("IOException: ", e.getMessage());
            }
        }catch(Exception e){
            Log.d("Exception: ", e.getMessage());
        }
        return("");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Sort entries store the new order and rebuild the list at once, the information entry
        // starts InformationActivity, and any other id goes to the superclass.
        switch(item.getItemId()) {
            case R.id.menu_sort_name:
                sortOrder = SortOrder.Sort_Name;
                item.setChecked(true);
                refreshList();
                return true;
            case R.id.menu_sort_date:
                sortOrder = SortOrder.Sort_Erstellt;
                item.setChecked(true);
                refreshList();
                return true;
            case R.id.menu_information:
                Intent settingsIntent = new Intent(this, InformationActivity.class);
                startActivity(settingsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    enum RenderMode{
        JAVA,
        NATIVE,
    }

    public static RenderMode renderMode = RenderMode.NATIVE;

    static {
        // Loads the native mbPlayer library when the class is first initialised, before any
        // instance exists.
        System.loadLibrary("mbPlayer");
    }

    /**
     * Tells the next storage permission result which action to run; it defaults to model import.
     */
    public static BitmapExporter.ExportTarget pendingAction = BitmapExporter.ExportTarget.Import_Model;
    /**
     * Activity that asked for an export permission; the import path passes null.
     */
    public static DisplayActivity displayActivity;

    public static final String storagePermissions[] = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Records the action and the requester before checking, so a later onRequestPermissionsResult
     * knows what to run. It returns true only when write permission is already held. Otherwise it
     * starts a request with code 2 and returns false; it also returns false when no checker
     * exists, without recording anything.
     */
    public static boolean requestStoragePermission(PermissionChecker permissionHelper, BitmapExporter.ExportTarget action, DisplayActivity requestingActivity){
        if (permissionHelper == null) return false;
        pendingAction = action;
        displayActivity = requestingActivity;
        if (permissionHelper.hasPermissions(storagePermissions)) return true;
        permissionHelper.requestPermissions(storagePermissions, 2);
        return false;
    }

    /**
     * Starts DisplayActivity only if the store knows the id and its file exists, and otherwise
     * does nothing; for example, the id "abc" resolves to "abc.jonny" in the private "Jonny"
     * directory.
     */
    private void openVisuObject(String fileName){
        if (fileName.length() > 0){
            VisuFile visuFile = visuObjectStore.getFileByFileId(fileName);
            if (visuFile != null){
                File filesDir = instance.getDir("Jonny", Context.MODE_PRIVATE);
                File objectFile = new File(filesDir, visuFile.fileId + ".jonny");
                if (objectFile.exists()) {
                    Intent intent = new Intent(instance, DisplayActivity.class);
                    intent.putExtra("VisuObjectPath", objectFile.getPath());
                    intent.putExtra("VisuObject", visuFile.rowId);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Reloads the files in the current sort order and installs a fresh adapter; the header view
     * added in onCreate stays on the ListView. A row whose file is null stays null in the array.
     */
    private void refreshList(){
        if (adapter != null) {
            if (sortOrder == MainActivity.SortOrder.Sort_Name){
                visuObjects = visuObjectStore.getFilesByName();
            }else if (sortOrder == MainActivity.SortOrder.Sort_Erstellt){
                visuObjects = visuObjectStore.getFilesByModified();
            }

            int iCount = visuObjects.size();
            ListItem objects[] = new ListItem[iCount];
            if ((iCount > 0) && (visuObjects != null) && (visuObjects.size() == iCount)) {
                for (int i = 0; i < iCount; i++) {
                    VisuFile obj = visuObjects.get(i);
                    if (obj != null) {
                        // Each row shows the modification time in day.month.year hours:minutes
                        // form.
                        SimpleDateFormat ft = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        String Datum = "Erstellt am: " + ft.format(obj.modified);
                        String Dateiname = "Dateiname: " + obj.fileName;
                        Bitmap preview = null;
                        if (obj.preview != null){
                            InputStream imageStream = new ByteArrayInputStream(obj.preview);
                            preview = BitmapFactory.decodeStream(imageStream);
                        }else{
                            // While a debugger is attached, no placeholder copy is made and the
                            // row gets a null preview.
                            if (!Debug.isDebuggerConnected()) {
                                preview = Bitmap.createBitmap(placeholderBitmap);
                            }
                        }
                        objects[i] = new ListItem(preview, obj.name, Dateiname, Datum, obj.fileId);
                    }
                }
            }
            adapter = new ItemAdapter(this, R.layout.listview_item_row, objects);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Takes the display name from the first row; returns null when there is no cursor or that
     * column is absent.
     */
    @SuppressWarnings("null")
    private static String queryDisplayName(ContentResolver contentResolver, Uri androidUri){
        String retval = null;
        Cursor cur = contentResolver.query(androidUri, null, null, null, null);
        if (cur == null) return retval;
        cur.moveToFirst();
        int columnIndex = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (columnIndex >= 0) retval = cur.getString(columnIndex);
        cur.close();
        return retval;
    }

    /**
     * Works out a file name for the URI, imports the file and returns the stored file id or an
     * empty string. It first asks the provider for the MediaStore DATA column and keeps that
     * column's last path segment only if it contains ".jonny" in any letter case. Otherwise a
     * content: URI uses its display name and a file: URI uses its own last segment. A file: URI
     * also triggers the permission check; without permission nothing is read, the arguments are
     * parked and "" is returned.
     */
    private String importFromUri(String scheme, Uri androidUri) {
        try{
            String path = "";
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                boolean bDirectOpen = true;
                Cursor myCursor = contentResolver.query(androidUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (myCursor != null) {
                    if (myCursor.moveToNext()) {
                        int idx = myCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (idx >= 0) {
                            String filePath = myCursor.getString(idx);
                            if (filePath != null) {
                                Uri systemPath = Uri.parse(filePath);
                                path = systemPath.getLastPathSegment();
                                // For example, "/sdcard/Plan.JONNY" keeps "Plan.JONNY", while
                                // "/sdcard/photo.jpg" clears the name so the scheme-based lookup
                                // runs.
                                if (path.toLowerCase().lastIndexOf(".jonny") < 0){
                                    path = "";
                                }
                            }
                        }
                    }
                    myCursor.close();
                }
                if (path.isEmpty()) {
                    if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
                        path = queryDisplayName(contentResolver, androidUri);
                    } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
                        path = androidUri.getLastPathSegment();
                        bDirectOpen = requestStoragePermission(permissionHelper, BitmapExporter.ExportTarget.Import_Model, null);
                    } else if (scheme.compareTo("http") == 0) {
                        ;
                    } else if (scheme.compareTo("ftp") == 0) {
                       ;
                    }
                }
                if (bDirectOpen){
                    return(readUriContent(contentResolver, androidUri, path, false));
                }else{
                    pendingResolver = contentResolver;
                    pendingUri = androidUri;
                    pendingPath = path;
                }
            }
        }catch(Exception e){
            Log.d("Exception: ", e.getMessage());
        }

        return("");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Cleared first, so a menu opened without a resolvable row leaves delete with nothing to
        // remove.
        selectedFileId = "";
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        Adapter list = listView.getAdapter();
        if ((list != null) && (info != null)){
            // The ListView's adapter wraps the header, so info.position can be used as is; the
            // header row gives a null item and leaves the id empty.
            Object x = list.getItem(info.position);
            if (x != null) selectedFileId = ((ListItem)x).fileId;
        }
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Delete removes the remembered file id from the store and rebuilds the list only when the
        // store reports success.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                if ((listView != null) && (visuObjectStore != null)){
                    if (selectedFileId.length() > 0) {
                        if (visuObjectStore.deleteByFileId(selectedFileId)) refreshList();
                    }
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    // Replaces an outdated bundled example file, recognised by its size, with the current raw resource.
    protected void restoreExampleFile(String alreadyImported, String expectedFileName, int expectedSize, int rawId){
        if (alreadyImported.equalsIgnoreCase(expectedFileName)) {
            File filesDir = getDir("Jonny", Context.MODE_PRIVATE);
            File objectFile = new File(filesDir, alreadyImported);
            if (objectFile.exists()) {
                // Only a file whose length equals expectedSize exactly is overwritten. onCreate
                // passes two known sizes for each example name, so a match with either size
                // replaces the file with the raw resource.
                if (objectFile.length() == expectedSize) {
                    try {
                        InputStream is = getResources().openRawResource(rawId);
                        int iLength = is.available();
                        byte[] buffer = new byte[iLength];
                        is.read(buffer);
                        is.close();
                        objectFile.delete();
                        File outFile = new File(filesDir, alreadyImported);
                        FileOutputStream f = new FileOutputStream(outFile);
                        f.write(buffer);
                        f.close();
                    } catch (IOException e) {
                        ;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (placeholderBitmap == null) placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.visu_128);
    	instance = this;
        sortOrder = SortOrder.Sort_Name;
    	MainActivity.this.setContentView(R.layout.activity_main);
    	listView = (ListView) findViewById(R.id.listViewVisuObjects);
    	if (listView != null) registerForContextMenu(listView);
        visuObjectStore = new VisuDatabase(this);
        permissionHelper = new PermissionChecker(this);

        // Receives the imported file id, which is opened once the list is built if it is not
        // empty.
        String path = "";
        Intent intent = getIntent();
        if (intent != null) {
            String scheme = intent.getScheme();
            Uri uri = intent.getData();
            if (uri != null) {
                getIntent().setData(null);
                try {
                    path = importFromUri(scheme, uri);
                } catch (Exception e) {
                    MainActivity.this.finish();
                    return;
                }
            }
        }

    	// The first build always sorts by name, matching the sortOrder set above.
    	visuObjects = visuObjectStore.getFilesByName();

        int iCount = visuObjects.size();
    	ListItem objects[] = new ListItem[iCount];
        if (iCount > 0) {
            for (int i = 0; i < iCount; i++) {
                VisuFile obj = visuObjects.get(i);
                if (obj != null) {
                    // Every row is checked against each example name with two sizes;
                    // restoreExampleFile ignores names that don't match.
                    restoreExampleFile(obj.fileName, "Beispiel 1 Entwurf.jonny", 4676323, R.raw.beispielentwurf);
                    restoreExampleFile(obj.fileName, "Beispiel 2 Korpus.jonny", 1917411, R.raw.beispielkorpus);
                    restoreExampleFile(obj.fileName, "Beispiel 3 EG.jonny", 1132803, R.raw.beispieleg);
                    restoreExampleFile(obj.fileName, "Beispiel 4 OG.jonny", 1941499, R.raw.beispielog);

                    restoreExampleFile(obj.fileName, "Beispiel 1 Entwurf.jonny", 1302828, R.raw.beispielentwurf);
                    restoreExampleFile(obj.fileName, "Beispiel 2 Korpus.jonny", 760066, R.raw.beispielkorpus);
                    restoreExampleFile(obj.fileName, "Beispiel 3 EG.jonny", 565744, R.raw.beispieleg);
                    restoreExampleFile(obj.fileName, "Beispiel 4 OG.jonny", 755540, R.raw.beispielog);

                    SimpleDateFormat ft = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    String Datum = "Erstellt am: " + ft.format(obj.modified);
                    String Dateiname = "Dateiname: " + obj.fileName;
                    Bitmap preview = null;
                    if (obj.preview != null) {
                        InputStream imageStream = new ByteArrayInputStream(obj.preview);
                        preview = BitmapFactory.decodeStream(imageStream);
                    } else {
                        preview = Bitmap.createBitmap(placeholderBitmap);
                    }
                    objects[i] = new ListItem(preview, obj.name, Dateiname, Datum, obj.fileId);
                }
            }
        }

        adapter = new ItemAdapter(this, R.layout.listview_item_row, objects);
        // The header takes list position 0, so item clicks subtract one to index visuObjects.
        View header = getLayoutInflater().inflate(R.layout.listview_header_row, null);
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // For example, a click at position 3 opens visuObjects.get(2), while position
                    // 0 is the header and is ignored.
                    int iIndex = position - 1;
                    if (iIndex != -1) {
                        if ((visuObjects != null) && (iIndex < visuObjects.size())) {
                            VisuFile obj = visuObjects.get(iIndex);
                            if (obj != null) {
                                File filesDir = instance.getDir("Jonny", Context.MODE_PRIVATE);
                                File objectFile = new File(filesDir, obj.fileId + ".jonny");
                                if (objectFile.exists()) {
                                    Intent intent = new Intent(instance, DisplayActivity.class);
                                    intent.putExtra("VisuObjectPath", objectFile.getPath());
                                    intent.putExtra("VisuObject", obj.rowId);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                    System.out.println("The selected index");
                } catch (Exception e) {
                    System.out.println("Nay, cannot get the selected index");
                }
            }
        });
        // An empty id means there was no URI, the import failed, or the import waits for
        // permission.
        if (path.length() > 0){
            openVisuObject(path);
        }
    }
    
    @Override  
    protected void onResume(){  
        super.onResume();
        // Rebuilds the list each time the screen comes back, which picks up imports finished in
        // the permission callback and other changes to the store.
        refreshList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the code requestStoragePermission uses. When permission is granted,
        // pendingAction decides whether to finish the parked import, opening it at once, or to
        // call the stored DisplayActivity for a gallery or e-mail export. When it is refused, a
        // long toast names the refused action; any other action returns silently.
        switch (requestCode) {
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (pendingAction == BitmapExporter.ExportTarget.Import_Model){
                        readUriContent(pendingResolver, pendingUri, pendingPath, true);
                    }else if (pendingAction == BitmapExporter.ExportTarget.Export_Gallerie) {
                        if (displayActivity != null) displayActivity.exportToGallery();
                    }else if (pendingAction == BitmapExporter.ExportTarget.Export_Email) {
                        if (displayActivity != null) displayActivity.exportEmail();
                    }
                } else {
                    String strFehler = "";
                    if (pendingAction == BitmapExporter.ExportTarget.Import_Model){
                        strFehler = "Jonny wurde nicht erlaubt Modelle aus dem Dateisystem zu lesen";
                    }else if ((pendingAction == BitmapExporter.ExportTarget.Export_Gallerie)||(pendingAction == BitmapExporter.ExportTarget.Export_Email)) {
                        strFehler = "Jonny wurde nicht erlaubt das aktuelle Bild in der Gallerie abzulegen";
                    }else{
                        return;
                    }
                    Toast.makeText(this, strFehler, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
