/*
 * Holds a player's viewing and start settings and converts them to and from a flat XML string
 * rooted at mbPlayerSettings. The constructor sets defaults and then overlays whatever parseXml
 * finds, so a fragment replaces only the fields whose elements it contains. toXml writes every
 * field back under the element names parseXml reads, plus two fixed elements whose values come
 * from no field. The two sides match element names case-insensitively and share the words used for
 * the start mode and the ramp flag.
 */
package app.joystick;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlayerSettings {

	public enum ViewAngle {
		Blickwinkel_Tele,
		Blickwinkel_Normal,
		Blickwinkel_Weitwinkel,
		Blickwinkel_Superweitwinkel,
	}

	public enum EyeHeight {
		Augenhoehe_Frosch,
		Augenhoehe_Kindergarten,
		Augenhoehe_Grundschule,
		Augenhoehe_Erwachsener,
		Augenhoehe_Riese,
	}

	public enum HeadTilt {
		Kopfneigung_N15,
		Kopfneigung_N10,
		Kopfneigung_N5,
		Kopfneigung_0,
		Kopfneigung_5,
		Kopfneigung_10,
		Kopfneigung_15,
		Kopfneigung_20,
		Kopfneigung_25,
	}

	public enum StartMode {
		Startmodus_Flying,
		Startmodus_Walking,
		Startmodus_Rotation,
	}

	public enum NavigationSpeed {
		Navigation_Schnell,
		Navigation_Normal,
		Navigation_Langsam,
	}

	public enum RenderMode {
		Darstellung_Alle_Effekte,
		Darstellung_Ohne_Texturen,
		Darstellung_Flach,
	}

	public enum InteractionMode {
		Interaktion_Daumensteuerung,
		Interaktion_Gyrometer,
	}

	public int viewAngle;
	public float eyeHeight;
	public float headTilt;

	public boolean rampFollow;
	public StartMode startMode;
	public float level;

	public float eyeX;
	public float eyeY;
	public float gazeX;
	public float gazeY;

	public PlayerSettings(String playerSettings) {
		viewAngle = 0;
		eyeHeight = 0.0f;
		headTilt = 0.0f;

		rampFollow = true;
		startMode = StartMode.Startmodus_Walking;

		level = 0.0f;

		eyeX =0;
		eyeY=0;
		gazeX=0;
		gazeY=0;

		// Checked parse errors are dropped. The object keeps its defaults plus any fields read
		// before the error. A malformed number throws NumberFormatException, which is unchecked
		// and not caught here.
		try {
			parseXml(playerSettings);
		} catch (XmlPullParserException ex) {
		} catch (IOException ex2) {
		}
	}

	public String toXml() {
		// <mbPlayerSettings>
		String playerSettings = "";
		playerSettings += "<mbPlayerSettings>";
		// String.format uses the default locale, which may write a decimal comma. Replacing commas
		// lets output such as 1,5000000000 come back as 1.5000000000, which Float.parseFloat
		// reads. Floats are written with ten decimal places.
		playerSettings += String.format("<Blickwinkel>%d</Blickwinkel>", viewAngle).replace(',','.');
		playerSettings += String.format("<Augenhoehe>%.10f</Augenhoehe>", eyeHeight).replace(',','.');
		playerSettings += String.format("<Kopfneigung>%.10f</Kopfneigung>", headTilt).replace(',','.');
		playerSettings += rampFollow ? "<RampenFolgen>ja</RampenFolgen>" : "<RampenFolgen>nein</RampenFolgen>";
		// Only Startmodus_Walking and Startmodus_Rotation have their own word. Any other value,
		// including null, is written as Fliegen.
		playerSettings += startMode == StartMode.Startmodus_Walking ? "<Startmodus>Durchwandern</Startmodus>" : startMode == StartMode.Startmodus_Rotation ? "<Startmodus>Drehen</Startmodus>" : "<Startmodus>Fliegen</Startmodus>";
		playerSettings += "<Interaktion>Daumensteuerung</Interaktion>";
		playerSettings += String.format("<Niveau>%.10f</Niveau>", level).replace(',','.');
		playerSettings += String.format("<Auge><x>%.10f</x><y>%.10f</y></Auge>", eyeX, eyeY).replace(',','.');
		playerSettings += String.format("<Blickpunkt><x>%.10f</x><y>%.10f</y></Blickpunkt>", gazeX, gazeY).replace(',','.');
		playerSettings += "<ShadingMode>AllEffects</ShadingMode>";
		playerSettings += "</mbPlayerSettings>";

		return playerSettings;
	}

	/**
	 * Walks the pull-parser events once. It remembers the last non-axis start tag in element and
	 * the last x or y tag in axis, and assigns each text event to the field named by element;
	 * unknown elements are ignored. Example: <Auge><x>2.0</x><y>3.0</y></Auge> sets element to
	 * Auge, then axis x gives eyeX 2.0, then axis y gives eyeY 3.0.
	 */
	public void parseXml(String playerSettings) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput( new StringReader ( playerSettings) );
		int eventType = xpp.getEventType();
		String element = "";
		String axis = "";
		// END_TAG does not reset element, so text after a closing tag still counts for the last
		// opened tag. Whitespace between elements would then reach the number parsers. toXml never
		// writes any.
		while (eventType != XmlPullParser.END_DOCUMENT)  { 
			 switch(eventType)  { 
				case XmlPullParser.START_DOCUMENT: 
					break;

				case XmlPullParser.START_TAG: 
					String tagName = xpp.getName();
					// x/y tags keep the enclosing element (Auge, Blickpunkt) as the current name
					if (tagName.equalsIgnoreCase ("x") || tagName.equalsIgnoreCase ("y")) {
						axis = tagName;
					} else {
						axis = "";
						element = tagName;
					}
					break;

				case XmlPullParser.END_TAG: 
					break;
	
				case XmlPullParser.TEXT: 
					String text = xpp.getText();
					if (element.equalsIgnoreCase("Blickwinkel")) {
						viewAngle = Integer.parseInt(text);
					} else if (element.equalsIgnoreCase("Augenhoehe")) {
						eyeHeight = Float.parseFloat(text);
					} else if (element.equalsIgnoreCase("Kopfneigung")) {
						headTilt = Float.parseFloat(text);
					} else if (element.equalsIgnoreCase("RampenFolgen")) {
						// Any text other than ja, in any case, turns ramp following off.
						rampFollow = text.equalsIgnoreCase("ja");
					} else if (element.equalsIgnoreCase("Startmodus")) {
						// Unrecognised words fall through to Startmodus_Flying.
						startMode = text.equalsIgnoreCase("Durchwandern") ? StartMode.Startmodus_Walking : text.equalsIgnoreCase("Drehen") ? StartMode.Startmodus_Rotation : StartMode.Startmodus_Flying;
					} else if (element.equalsIgnoreCase("Niveau")) {
						level = Float.parseFloat(text);
					} else if (element.equalsIgnoreCase("Auge")) {
						// Only axis x selects the x field. Any other axis, including an empty one,
						// writes the y field.
						boolean x = axis.equalsIgnoreCase("x");					
						float v = Float.parseFloat(text);
						if (x) { eyeX = v; } else { eyeY = v; }
					} else if (element.equalsIgnoreCase("Blickpunkt")) {
						boolean x = axis.equalsIgnoreCase("x");					
						float v = Float.parseFloat(text);
						if (x) { gazeX = v; } else { gazeY = v; }
					}
					break;
			} 
			eventType = xpp.next(); // move to next element 
		} 
	}
}
