/*
 * Holds one VisuObject row as VisuDatabase reads and writes it. The defaults are rowId -1, empty
 * strings, no preview and the creation time as modified.
 */
package app.model;

import java.sql.Date;

public class VisuFile {
    public int    rowId;
    public String fileId;
    public String fileName;
    public Date   modified;
    public String name;
    public byte[] preview;

    public VisuFile() {
        rowId    = -1;
        fileId   = "";
        fileName = "";
        modified = new Date(System.currentTimeMillis());
        name     = "";
        preview  = null;
    }
}
