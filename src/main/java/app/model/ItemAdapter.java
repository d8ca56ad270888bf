/*
 * Binds an array of ListItem entries to list rows, filling one icon and three text views per row
 * from the item at that position. A row is inflated from layoutId only when no recycled row is
 * passed in. The ViewHolder stored as the row's tag keeps the looked-up views, so later binds skip
 * findViewById. The context must be an Activity, because inflation casts it to get the layout
 * inflater.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.garlevan.mbplayer.R;

public class ItemAdapter extends ArrayAdapter<ListItem> {
    public Context  context;
    public int      layoutId;
    public ListItem[] items;

    /**
     * Cached child views of one row. It is only valid for rows inflated from layoutId, whose
     * layout must contain the four ids looked up below.
     */
    static class ViewHolder {
        ImageView icon;
        TextView  title;
        TextView  fileName;
        TextView  created;
    }

    public ItemAdapter(final Context context, final int layoutId, final ListItem[] objects) {
        super(context, layoutId, objects);
        this.layoutId = layoutId;
        this.context  = context;
        this.items    = objects;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.icon     = (ImageView)row.findViewById(R.id.imgIcon);
            holder.title    = (TextView)row.findViewById(R.id.txtTitle);
            holder.fileName = (TextView)row.findViewById(R.id.txtDatei);
            holder.created  = (TextView)row.findViewById(R.id.txtErstellt);
            row.setTag(holder);
        }
        else {
            holder = (ViewHolder)row.getTag();
        }
        ListItem item = items[position];
        holder.title.setText(item.title);
        holder.fileName.setText(item.fileName);
        holder.created.setText(item.created);
        holder.icon.setImageBitmap(item.icon);
        return row;
    }
}
