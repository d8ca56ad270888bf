/*
 * Checks that HelpActivity, titled Hilfe, loads the German help page under a German locale and the
 * English one otherwise, by searching the HTML its WebView last received for the page's image
 * name.
 */
package de.garlevan.mbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    static String page() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Hilfe", activity.getTitle().toString());
        WebView web = activity.findViewById(R.id.webView);
        // Robolectric keeps the arguments of the last loadDataWithBaseURL call; the page text is
        // in its data.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    @Config(qualifiers = "de")
    public void germanLocaleGetsTheGermanPage() {
        assertTrue(page().contains("help/jonny_anleitung_trans_dt_1.png"));
    }

    @Test
    @Config(qualifiers = "en")
    public void otherLocalesGetTheEnglishPage() {
        assertTrue(page().contains("help/jonny_anleitung_trans_en_1.png"));
    }
}
