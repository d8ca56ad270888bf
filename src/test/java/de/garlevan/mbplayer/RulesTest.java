/*
 * Standalone checks of the rules beneath the app's features, with no state shared between tests.
 * Each test feeds a helper chosen values, including broken XML, hostile file ids and values at a
 * wrap or a boundary, and checks the exact results. Robolectric provides the Application context
 * that VisuDatabase needs and a DisplayActivity instance for the sensor-angle helpers.
 */
package de.garlevan.mbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.net.Uri;

import app.joystick.CircleGeometry;
import app.joystick.PlayerSettings;
import app.model.StoreyParser;
import app.model.VisuDatabase;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: settings XML, storeys, import names, sensor angles, joystick geometry. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void playerSettingsSurviveTheirXmlUnderAGermanLocale() {
        // Under the German locale the default decimal separator is a comma. Values such as -12.5
        // only come back intact if toXml and the XML constructor agree whatever the locale.
        Locale.setDefault(Locale.GERMANY);
        PlayerSettings settings = new PlayerSettings("");
        settings.viewAngle = 80;
        settings.headTilt = -12.5f;
        settings.level = 3.25f;
        settings.eyeX = -4.5f;
        settings.gazeY = 7.75f;
        settings.rampFollow = false;
        settings.startMode = PlayerSettings.StartMode.Startmodus_Flying;
        // Round trip: the settings are written with toXml and read back through the constructor
        // that takes XML text.
        PlayerSettings back = new PlayerSettings(settings.toXml());
        assertEquals(80, back.viewAngle);
        assertEquals(-12.5f, back.headTilt, 0f);
        assertEquals(3.25f, back.level, 0f);
        assertEquals(-4.5f, back.eyeX, 0f);
        assertEquals(7.75f, back.gazeY, 0f);
        assertFalse(back.rampFollow);
        assertEquals(PlayerSettings.StartMode.Startmodus_Flying, back.startMode);
    }

    @Test
    public void storeysAreReadUntilTheXmlBreaks() {
        // The third Geschoss never closes before </Geschosse>, so only the two complete storeys
        // count. The second storey has no Bezeichnung, so its label is null, and "nein" reads as
        // not active.
        StoreyParser parser = new StoreyParser("<Geschosse><Geschoss><Niveau>-3</Niveau><Bezeichnung>UG</Bezeichnung>"
                + "<Aktiv>TRUE</Aktiv><Typ>2</Typ></Geschoss><Geschoss><Niveau>2.5</Niveau><Aktiv>nein</Aktiv></Geschoss>"
                + "<Geschoss><Niveau>9</Niveau></Geschosse>");
        assertEquals(2, parser.storeys.size());
        assertEquals(-3f, parser.storeys.get(0).level, 0f);
        assertEquals("UG", parser.storeys.get(0).label);
        assertTrue(parser.storeys.get(0).active);
        assertEquals(2, parser.storeys.get(0).type);
        assertFalse(parser.storeys.get(1).active);
        assertNull(parser.storeys.get(1).label);

        // Line breaks and indentation between the tags must not break parsing. A storey with only
        // Typ set still counts.
        StoreyParser indented = new StoreyParser("<Geschosse>\n  <Geschoss>\n    <Niveau>3</Niveau>\n    <Bezeichnung>OG</Bezeichnung>\n"
                + "  </Geschoss>\n  <Geschoss>\n    <Typ>1</Typ>\n  </Geschoss>\n</Geschosse>\n");
        assertEquals(2, indented.storeys.size());
        assertEquals(3f, indented.storeys.get(0).level, 0f);
        assertEquals("OG", indented.storeys.get(0).label);
        assertEquals(1, indented.storeys.get(1).type);
    }

    @Test
    public void importedNamesLoseFoldersAndExtensionAndStayUnique() throws Exception {
        VisuDatabase store = new VisuDatabase(RuntimeEnvironment.getApplication());
        Uri uri = Uri.parse("content://docs/7");
        byte[] model = "<Modell/>".getBytes();
        // Folders are cut at both "/" and "\". Only the final ".jonny" is removed, so ".v2" stays.
        assertEquals("Plan.v2", store.importFile(uri, model, "a/b\\Plan.v2.jonny"));
        // "plan.V2" differs from the stored "Plan.v2" only in case, yet it still gets "-0", so the
        // uniqueness check ignores case.
        assertEquals("plan.V2-0", store.importFile(uri, model, "plan.V2.jonny"));
        // A name that is only ".jonny" is kept whole rather than left empty.
        assertEquals(".jonny", store.importFile(uri, model, ".jonny"));
        // With no name given, the last path segment of the URI, "7", is used.
        assertEquals("7", store.importFile(uri, model, null));
        // Without model bytes, nothing is stored and the empty name comes back.
        assertEquals("", store.importFile(uri, null, "Leer.jonny"));

        // The file "../evil" would reach if it escaped the Jonny directory: beside that directory,
        // in its parent.
        File outside = new File(RuntimeEnvironment.getApplication().getDir("Jonny", 0).getParentFile(), "evil.jonny");
        // The id is refused, no file is written outside, and looking the id up gives null.
        assertFalse(store.insertFile("../evil", "evil.jonny", "evil", 0, null, model));
        assertFalse(outside.exists());
        assertNull(store.getFileByFileId("../evil"));
    }

    @Test
    public void sensorAnglesRunOnAcrossTheWrapAndSmallOnesAreSquared() {
        // The activity is only built, not taken through onCreate; the two helpers tested here need
        // just an instance.
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class).get();
        DisplayActivity.FloatHolder accumulated = activity.new FloatHolder(0f);
        // Values run from -180 to 180. Going from 170 to -175 crosses the wrap, so the run-on
        // angle is -175 + 360 = 185 and the holder gains 360. Less the first argument, 10, that
        // gives 175.
        assertEquals(185f - 10f, activity.wrapAngleDelta(10f, 170f, -175f, -180f, 180f, accumulated), 0.001f);
        assertEquals(360f, accumulated.value, 0f);
        accumulated.value = 0f;
        // The range here is -90 to 90, 180 wide. The step from 0 to 100 leaves it, so 180 is taken
        // off into the holder and 100 − 180 = −80.
        assertEquals(-80f, activity.wrapAngleDelta(0f, 0f, 100f, -90f, 90f, accumulated), 0.001f);
        assertEquals(-180f, accumulated.value, 0f);

        // Below 1 in size, a value is squared and keeps its sign: 0.5 gives 0.25 and -0.4 gives
        // -0.16. At -2 the value comes back unchanged.
        assertEquals(0.25f, activity.squareSigned(0.5f), 0f);
        assertEquals(-0.16f, activity.squareSigned(-0.4f), 0.0001f);
        assertEquals(-2f, activity.squareSigned(-2f), 0f);
    }

    @Test
    public void theJoystickKnobStaysOnItsCircle() {
        // The point 3,4 lies exactly 5 from the centre, so the edge counts as inside. The point
        // 4,4 lies about 5.66 away.
        assertTrue(CircleGeometry.isPointInCircle(0, 0, 5, 3, 4));
        assertFalse(CircleGeometry.isPointInCircle(0, 0, 5, 4, 4));
        PointF a = new PointF(), b = new PointF();
        // The line from the centre 1,1 towards 1,5 is vertical at x = 1. It meets the radius-2
        // circle at 1,3, written to a, and at 1,-1, written to b.
        assertEquals(2, CircleGeometry.circleLineIntersection(new PointF(1, 1), 2, new PointF(1, 5), a, b));
        assertEquals(1f, a.x, 0f);
        assertEquals(3f, a.y, 0f);
        assertEquals(-1f, b.y, 0f);
        // When the second point equals the centre the line has no direction, and no intersection
        // is found.
        assertEquals(0, CircleGeometry.circleLineIntersection(new PointF(1, 1), 2, new PointF(1, 1), a, b));
    }
}
