package de.garlevan.mbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.model.ListItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class MainActivityTest {

    @Test
    public void firstStartListsTheFourExamplesByName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewVisuObjects);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(null, list.getAdapter().getItem(0));
        ListItem first = (ListItem) list.getAdapter().getItem(1);
        assertEquals("Beispiel 1 Entwurf", first.title);
        assertEquals("Dateiname: Beispiel 1 Entwurf.jonny", first.fileName);
        assertNotNull(first.icon);
        assertEquals("Beispiel 4 OG", ((ListItem) list.getAdapter().getItem(4)).title);
    }
}
