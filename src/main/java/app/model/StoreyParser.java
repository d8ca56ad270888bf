/*
 * Parses an XML string into a list of Storey objects, one per Geschoss element, using a
 * namespace-aware pull parser. The constructor runs parse at once and ignores XML and I/O errors,
 * so storeys then keeps every storey that was closed before the error. While a storey is open, the
 * name of the latest start tag is kept so the following text goes to the field for Niveau, Typ,
 * Aktiv or Bezeichnung. Tag names match case-insensitively.
 */
package app.model;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StoreyParser {
    public ArrayList<Storey> storeys;

    public StoreyParser(final String xml) {
        super();
        storeys = new ArrayList<Storey>();
        try {
            parse(xml);
        }
        catch (XmlPullParserException ex) {

        }
        catch (IOException ex) {

        }
    }

    public void parse(final String xml) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        int eventType = parser.getEventType();
        String tag = "";
        Storey storey = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String value;
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    // A Geschoss start tag opens a storey only when none is open. For a Geschoss
                    // element holding a Niveau element with text 2.5, the steps are: open the
                    // storey, remember Niveau, set level to 2.5, clear tag at the Niveau end tag,
                    // then add the storey at the Geschoss end tag.
                    if (storey == null) {
                        if (name.equalsIgnoreCase("Geschoss")) {
                            storey = new Storey();
                        }
                    } else {
                        // Only tags inside a storey are remembered for the following text
                        tag = name;
                    }
                }
                break;

                case XmlPullParser.END_TAG: {
                    // Text after a closed tag belongs to no field.
                    tag = "";
                    // tag is only non-empty while a storey is open, and it is cleared before
                    // storey becomes null, so the text branch never sees a set tag without a
                    // storey.
                    if (parser.getName().equalsIgnoreCase("Geschoss")) {
                        if (storey != null) {
                            storeys.add(storey);
                        }
                        storey = null;
                    }
                }
                break;

                case XmlPullParser.TEXT: {
                    value = parser.getText();
                    if (tag.equalsIgnoreCase("Niveau")) {
                        storey.level = Float.parseFloat(value);
                    }
                    else if (tag.equalsIgnoreCase("Typ")) {
                        storey.type = Integer.parseInt(value);
                    }
                    else if (tag.equalsIgnoreCase("Aktiv")) {
                        // parseBoolean gives true only for the text true in any letter case; any
                        // other text gives false.
                        storey.active = Boolean.parseBoolean(value);
                    }
                    else if (tag.equalsIgnoreCase("Bezeichnung")) {
                        // Text belongs to the tag that is open inside the storey.
                        storey.label = value;
                    }
                }
                break;
            }
            eventType = parser.next();
        }
    }
}
