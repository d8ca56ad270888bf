/*
 * Holds the values of one model-list row in public fields that ItemAdapter and the tests read
 * directly; the constructor only assigns them.
 */
package app.model;

import android.graphics.Bitmap;

/**
 * One row of the model list, as ItemAdapter shows it.
 */
public class ListItem {
    public Bitmap icon;
    public String title;
    public String fileName;
    public String created;
    public String fileId;

    public ListItem(final Bitmap icon, final String title, final String fileName, final String created, final String fileId) {
        this.icon     = icon;
        this.title    = title;
        this.fileName = fileName;
        this.created  = created;
        this.fileId   = fileId;
    }
}
