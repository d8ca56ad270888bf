/*
 * Shows a help screen: a WebView with built-in zoom controls loads an inline HTML page of two help
 * images from the app's assets. The German image pair is chosen when the device language is
 * German, and the English pair otherwise.
 */
package de.garlevan.mbplayer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class HelpActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        setTitle(R.string.hilfe);
        WebView webView = (WebView) findViewById(R.id.webView);


        webView.getSettings().setBuiltInZoomControls(true);

        String mime = "text/html";
        String encoding = "utf-8";
        String pseudoUrl = null;
        String htmlString = null;

        // Only the language code of the configuration locale is compared, so every German regional
        // variant selects the German images.
        boolean switchGerman = getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage());

        String htmlGerman = "<html><head></head><body bgcolor=\"#474747\"><img src=\"file:///android_asset/help/jonny_anleitung_trans_dt_1.png\" width=\"100%\"><img src=\"file:///android_asset/help/jonny_anleitung_trans_dt_3.png\" width=\"100%\"></body></html>";
        String htmlEnglish = "<html><head></head><body bgcolor=\"#474747\"><img src=\"file:///android_asset/help/jonny_anleitung_trans_en_1.png\" width=\"100%\"><img src=\"file:///android_asset/help/jonny_anleitung_trans_en_3.png\" width=\"100%\"></body></html>";

        if(switchGerman){
            htmlString = htmlGerman;
        }else{
            htmlString = htmlEnglish;
        }

        // Both the base URL and the history URL are null, so the images are found through their
        // absolute asset URLs rather than relative to a base.
        webView.loadDataWithBaseURL(pseudoUrl, htmlString, mime, encoding, null);

    }
}
