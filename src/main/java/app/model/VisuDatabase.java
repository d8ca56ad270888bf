/*
 * Keeps the app's data in a SQLite database with two tables. Settings holds one row of player
 * options stored as enum ordinals, and VisuObject holds one row of metadata and an optional JPEG
 * preview per imported model. The model bytes are written to a file named after the row's fileID
 * inside a private app directory, not into the table. Imports derive a base name, make it unique
 * against existing names with uniqueFileId, then call insertFile, which writes the file before
 * adding the row. Every reader maps cursor columns by position, so the column order in onCreate
 * must match the readers.
 */
package app.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import app.joystick.PlayerSettings;

import de.garlevan.mbplayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.ArrayList;

public class VisuDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Jonny.db";
    /**
     * onUpgrade is empty, so raising this number changes no table in an existing database.
     */
    private static final int DATABASE_VERSION = 1;

    private Context            context;
    private SQLiteDatabase     database;

    public VisuDatabase (final Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
        context = c;
        // Opening here lets every method use database directly. On first run this call creates the
        // tables through onCreate before it returns.
        database = this.getWritableDatabase();
    }

    /**
     * Runs only from onCreate. All four imports and the settings insert share one try block, so an
     * IOException from any import skips the remaining imports and the default settings row, and
     * getSettings then returns null.
     */
    private void seedExamples() {
        try {
            importRawResource(R.raw.beispielentwurf, "Beispiel 1 Entwurf.jonny",  "Beispiel 1 Entwurf");
            importRawResource(R.raw.beispielkorpus,  "Beispiel 2 Korpus.jonny",   "Beispiel 2 Korpus");
            importRawResource(R.raw.beispieleg,      "Beispiel 3 EG.jonny",       "Beispiel 3 EG");
            importRawResource(R.raw.beispielog,      "Beispiel 4 OG.jonny",       "Beispiel 4 OG");
            // Same defaults as the SettingsRecord constructor, stored as ordinals; treppen_rampen
            // 0 reads back as false.
            ContentValues values = new ContentValues();
            values.put("augenhoehe",                PlayerSettings.EyeHeight.Augenhoehe_Erwachsener.ordinal());
            values.put("blickwinkel",               PlayerSettings.ViewAngle.Blickwinkel_Normal.ordinal());
            values.put("darstellung",               PlayerSettings.RenderMode.Darstellung_Alle_Effekte.ordinal());
            values.put("interaktion",               PlayerSettings.InteractionMode.Interaktion_Daumensteuerung.ordinal());
            values.put("kopfneigung",               PlayerSettings.HeadTilt.Kopfneigung_N5.ordinal());
            values.put("navigationGeschwindigkeit", PlayerSettings.NavigationSpeed.Navigation_Normal.ordinal());
            values.put("sortierung",                0);
            values.put("startmodus",                PlayerSettings.StartMode.Startmodus_Rotation.ordinal());
            values.put("treppen_rampen",            0);
            database.insert("Settings", null, values);
        }
        catch (IOException e) {
            Log.d("IOException: ", e.getMessage());
        }
    }

    @SuppressLint("DefaultLocale")
    private String uniqueFileId(final String fileId) {
        String result = fileId;
        if (countFiles() > 0) {
            boolean exists = true;
            int i = 0;
            ArrayList<VisuFile> files = getFilesByName();
            while (exists) {
                exists = containsName(result, files);
                if (exists) {
                    result = String.format("%s-%d", fileId, i++);
                }
            }
        }
        return result;
    }

    /**
     * The stream is closed in the finally block even when write throws, and an existing file at
     * that path is overwritten.
     */
    private void writeFile(final byte[] bytes, final File file) throws IOException {
        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(bytes);
        } finally {
            stream.close();
        }
    }

    /**
     *  Stores the bytes as a new file, named after the last path segment of the uri
     *  or after the given name if one is set.
     *
     * @return  the new file id, or an empty string if there are no bytes
     */

    public String importFile(final Uri uri, final byte[] bytes, final String name) throws IOException {
        String result = "";
        if (bytes != null) {
            // uri is dereferenced even when a name is given, so it must not be null.
            String fileName = uri.getLastPathSegment();
            if (name != null && name.length() > 0) {
                fileName = name;
            }
            // Keeps the text after the last slash or backslash, so dir/Plan.v2.jonny becomes
            // Plan.v2.jonny.
            String baseName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            // Removes only the last extension, so Plan.v2.jonny gives Plan.v2. A name whose only
            // dot is its first character, such as .jonny, is kept whole because the index must be
            // above 0.
            String rawFileName = baseName.lastIndexOf(".") > 0 ? baseName.substring(0, baseName.lastIndexOf(".")) : baseName;
            String fileID = uniqueFileId(rawFileName);
            // The unique base name serves as both fileID and display name. modified is the current
            // time in milliseconds, and the preview stays empty until BitmapExporter stores a
            // thumbnail.
            insertFile(fileID,
                       fileName,
                       fileID,
                       System.currentTimeMillis(),
                       null,
                       bytes);
            result = fileID;
        }
        return result;
    }

    public void importRawResource(final int resourceId, final String fileName, final String displayName) throws IOException {
        // Uniqueness is checked against displayName, while fileName only goes into the filename
        // column; the data file is named after the resulting fileID.
        String fileID = uniqueFileId(displayName);
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        byte[] bytes = new byte[inputStream.available()];
        inputStream.read(bytes);
        inputStream.close();
        insertFile(fileID,
                fileName,
                fileID,
                System.currentTimeMillis(),
                null,
                bytes);
    }

    public boolean deleteByFileId(final String fileId) {
        // Removes only the table row and returns true only when exactly one row matched; the data
        // file written by insertFile is not touched here.
        final String where = "fileID=?";
        return database.delete("VisuObject", where, new String[] { String.valueOf(fileId) }) == 1;
    }

    public SettingsRecord getSettings() {
        String sql = "SELECT * FROM Settings;";
        Cursor cursor = database.rawQuery(sql, null);
        SettingsRecord settings = new SettingsRecord();
        try {
            // Columns 0 to 9 are read by position in the order onCreate declares them, and only
            // the first row is used.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                settings.rowId                = cursor.getInt(0);
                // Each stored ordinal indexes the enum's values(), so reordering enum constants
                // changes what stored rows mean. An ordinal out of range throws, and the catch
                // turns that into a null result.
                settings.eyeHeight            = PlayerSettings.EyeHeight.values()[cursor.getInt(1)];
                settings.viewAngle            = PlayerSettings.ViewAngle.values()[cursor.getInt(2)];
                settings.rendering            = PlayerSettings.RenderMode.values()[cursor.getInt(3)];
                settings.interaction          = PlayerSettings.InteractionMode.values()[cursor.getInt(4)];
                settings.headTilt             = PlayerSettings.HeadTilt.values()[cursor.getInt(5)];
                settings.navigationSpeed      = PlayerSettings.NavigationSpeed.values()[cursor.getInt(6)];
                settings.sortOrder            = cursor.getInt(7);
                settings.startMode            = PlayerSettings.StartMode.values()[cursor.getInt(8)];
                // updateSettings stores the boolean as 1 or 0, so only 1 reads back as true.
                settings.stairsAndRamps       = cursor.getInt(9) == 1;
            } else {
                // An empty table gives null rather than a default record.
                settings = null;
            }
        }
        catch (Exception ex) {
            Log.d("Exception: ", ex.getMessage());
            return null;
        }
        finally {
            cursor.close();
        }
        return settings;
    }

    /**
     * Returns null when no row has this _id or when the query fails. modified is read as epoch
     * milliseconds into a java.sql.Date.
     */
    public VisuFile getFileById(final int _id) {
        String sql = "SELECT * FROM VisuObject WHERE _id=" + _id + ";";
        Cursor cursor = database.rawQuery(sql, null);
        VisuFile result = null;
        try {
            if (cursor.moveToFirst()) {
                result = new VisuFile();
                result.rowId    = cursor.getInt(0);
                result.fileId   = cursor.getString(1);
                result.fileName = cursor.getString(2);
                result.modified = new Date(cursor.getLong(3));
                result.name     = cursor.getString(4);
                result.preview  = cursor.getBlob(5);
                cursor.close();
            }
        }
        catch (SQLiteException ex) {
            Log.d("SQLiteException: ", ex.getMessage());
            return null;
        }
        finally {
            cursor.close();
        }
        return result;
    }

    public VisuFile getFileByFileId(final String fileId) {
        // Same mapping as getFileById, but the fileID is passed as a bound argument. If several
        // rows share the fileID, only the first is returned.
        String sql = "SELECT * FROM VisuObject WHERE fileID=?;";
        Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(fileId) });
        VisuFile result = null;
        try {
            if (cursor.moveToFirst()) {
                result = new VisuFile();
                result.rowId    = cursor.getInt(0);
                result.fileId   = cursor.getString(1);
                result.fileName = cursor.getString(2);
                result.modified = new Date(cursor.getLong(3));
                result.name     = cursor.getString(4);
                result.preview  = cursor.getBlob(5);
                cursor.close();
            }
        }
        catch (SQLiteException ex) {
            Log.d("SQLiteException: ", ex.getMessage());
            return null;
        }
        finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns 0 when the query fails.
     */
    public int countFiles() {
        String sql = "SELECT COUNT(*) FROM VisuObject;";
        Cursor cursor = database.rawQuery(sql, null);
        int result = 0;
        try {
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        }
        catch (SQLiteException ex) {
            Log.d("SQLiteException: ", ex.getMessage());
        }
        finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns every VisuObject row with the oldest modified time first, or an empty list on a
     * query error.
     */
    public ArrayList<VisuFile> getFilesByModified() {
        ArrayList<VisuFile> result = new ArrayList<VisuFile>();
        /**
         * columns: _id, fileID, filename, modified, name, preview
         *
         * VisuObject(
         *      "_id"      INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
         *      "fileID"   CHAR(50),
         *      "filename" TEXT,
         *      "modified" TIMESTAMP,
         *      "name"     TEXT,
         *      "preview"  BLOB
         * );
         */
        String sql = "SELECT * FROM VisuObject ORDER BY modified;";
        Cursor cursor = database.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    VisuFile item = new VisuFile();
                    item.rowId    = cursor.getInt(0);
                    item.fileId   = cursor.getString(1);
                    item.fileName = cursor.getString(2);
                    item.modified = new Date(cursor.getLong(3));
                    item.name     = cursor.getString(4);
                    item.preview  = cursor.getBlob(5);
                    result.add(item);
                } while (cursor.moveToNext());
            }
        }
        catch (SQLiteException ex) {
            Log.d("SQLiteException: ", ex.getMessage());
        }
        finally {
            cursor.close();
        }
        return result;
    }

    public ArrayList<VisuFile> getFilesByName() {
        ArrayList<VisuFile> result = new ArrayList<VisuFile>();
        /**
         * columns: _id, fileID, filename, modified, name, preview
         *
         * VisuObject(
         *      "_id"      INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
         *      "fileID"   CHAR(50),
         *      "filename" TEXT,
         *      "modified" TIMESTAMP,
         *      "name"     TEXT,
         *      "preview"  BLOB
         * );
         */
        String sql = "SELECT * FROM VisuObject ORDER BY name COLLATE NOCASE;";
        Cursor cursor = database.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    VisuFile item = new VisuFile();
                    item.rowId    = cursor.getInt(0);
                    item.fileId   = cursor.getString(1);
                    item.fileName = cursor.getString(2);
                    item.modified = new Date(cursor.getLong(3));
                    item.name     = cursor.getString(4);
                    item.preview  = cursor.getBlob(5);
                    result.add(item);
                } while (cursor.moveToNext());
            }
        }
        catch (SQLiteException ex) {
            Log.d("SQLiteException: ", ex.getMessage());
        }
        finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The data file is written to <fileId>.jonny before the row is inserted, so a failed write
     * leaves no row.
     */
    public boolean insertFile(final String fileId, final String fileName, final String name, final long modified, final byte[] preview, final byte[] data) {
        File jonnyDirectory = context.getDir("Jonny", Context.MODE_PRIVATE);
        File jonnyFile = new File(jonnyDirectory, fileId + ".jonny");
        try {
            // Canonical paths resolve . and .. segments, and the file's parent must equal the
            // directory exactly. A fileId such as ../x or a/b is therefore refused with false
            // before anything is written.
            if (!jonnyDirectory.getCanonicalFile().equals(jonnyFile.getCanonicalFile().getParentFile())) {
                return false;
            }
            writeFile(data, jonnyFile);
        }
        catch (IOException ex) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("fileID",   fileId);
        values.put("filename", fileName);
        values.put("modified", modified);
        values.put("name",     name);
        values.put("preview",  preview);
        // insert returns -1 on failure, so true means a row was added.
        return database.insert("VisuObject", null, values) > 0;
    }

    /**
     * Matches each entry's name field case-insensitively, skipping null entries and stopping at
     * the first hit.
     */
    boolean containsName(String fileName, ArrayList<VisuFile> files) {
        boolean result = false;
        for (int i = 0; i < files.size(); i++) {
            VisuFile item = files.get(i);
            if (item != null && item.name.equalsIgnoreCase(fileName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Writes every option as its ordinal into the row whose _id equals settings.rowId. Returns
     * true only when exactly one row changed.
     */
    public Boolean updateSettings(final SettingsRecord settings) {
        ContentValues values = new ContentValues();
        values.put("augenhoehe",                settings.eyeHeight.ordinal());
        values.put("blickwinkel",               settings.viewAngle.ordinal());
        values.put("darstellung",               settings.rendering.ordinal());
        values.put("interaktion",               settings.interaction.ordinal());
        values.put("kopfneigung",               settings.headTilt.ordinal());
        values.put("navigationGeschwindigkeit", settings.navigationSpeed.ordinal());
        values.put("sortierung",                settings.sortOrder);
        values.put("startmodus",                settings.startMode.ordinal());
        values.put("treppen_rampen",            settings.stairsAndRamps);
        String where = "_id=" + settings.rowId;
        return database.update("Settings", values, where, null) == 1;
    }


    /**
     * Rewrites all columns, preview included, of the row whose _id equals file.rowId; modified
     * must be non-null and is stored as epoch milliseconds. Returns true only when exactly one row
     * changed, so a VisuFile with the default rowId -1 changes nothing.
     */
    public Boolean updateFile(final VisuFile file) {
        ContentValues values = new ContentValues();
        values.put("fileID",   file.fileId);
        values.put("filename", file.fileName);
        values.put("modified", file.modified.getTime());
        values.put("name",     file.name);
        values.put("preview",  file.preview);
        String where = "_id=" + file.rowId;
        return database.update("VisuObject", values, where, null) == 1;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs inside getWritableDatabase before the constructor assigns database, so the
        // database is stored here for seedExamples to use.
        database = db;
        try {
            database.execSQL(
                    "CREATE TABLE Settings("
                  + " _id           INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                  + " augenhoehe    INTEGER,"
                  + " blickwinkel   INTEGER,"
                  + " darstellung   INTEGER,"
                  + " interaktion   INTEGER,"
                  + " kopfneigung   INTEGER,"
                  + " navigationGeschwindigkeit INTEGER,"
                  + " sortierung    INTEGER,"
                  + " startmodus    INTEGER,"
                  + " treppen_rampen INTEGER);");
            database.execSQL(
                    "CREATE TABLE VisuObject("
                  + "_id       INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                  + "fileID    CHAR(50),"
                  + "filename  TEXT,"
                  + "modified  TIMESTAMP,"
                  + "name      TEXT,"
                  + "preview   BLOB);");
        }
        catch (SQLiteException ex) {
            Log.d("SQLiteException: ", ex.getMessage());
        }
        // Seeding runs even if table creation failed above, since that failure is only logged.
        seedExamples();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVerion, int newVerion) {
    }
}
