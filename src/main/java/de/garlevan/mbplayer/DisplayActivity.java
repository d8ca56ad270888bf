/*
 * Displays one loaded scene in an OpenGL view and turns touch, D-pad, menu and device-tilt input
 * into camera changes queued on the GLRenderer. onCreate reads stored settings, builds the view
 * stack (GL view, NavigationOverlay, splash), picks an orientation sensor and starts loading the
 * scene. Overlay callbacks and sensor samples scale their raw deltas by the speeds from
 * applyMoveSpeeds before handing them to the renderer, so a change to the speed preference affects
 * every input path at once. A WebSocket link shares the camera pose: setState drives the
 * connection states, and Handler loops on the main thread send, poll and check the connection. The
 * socket thread and the UI thread share the connection fields, and sending is guarded by one lock.
 */
package de.garlevan.mbplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.joystick.ControlCallback;
import app.joystick.NavigationOverlay;
import app.joystick.PlayerSettings;
import app.joystick.SplashView;
import app.model.ContentLayout;
import app.model.PermissionChecker;
import app.model.SettingsRecord;
import app.model.VisuDatabase;
import app.model.VisuFile;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Zeigt eine geladene Szene an und verarbeitet Touch-, Tasten- und Sensornavigation
 * sowie die Remote-Verbindung.
 */
public class DisplayActivity
        extends Activity
        implements ControlCallback, SensorEventListener,
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Static and reassigned by every onCreate, so it holds the checker of the most recently
     * created display.
     */
    public static PermissionChecker permissionHelper;

    private GLRenderer renderer;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    /**
     * Milliseconds derived from System.nanoTime(), so it only measures intervals.
     * updateSensorOrientation uses it to scale movement by the time between samples.
     */
    private long lastSensorTime;
    float rawYaw = 0;
    float rawPitch = 0;
    float rawRoll = 0;
    float smoothYaw = 0;
    float smoothPitch = 0;
    float smoothRoll = 0;
    /**
     * SensorKein means no sensor navigation is active. setSensorMode accepts a new mode only from
     * this state, so at most one mode runs at a time.
     */
    private ControlCallback.SensorMode sensorMode;

    /**
     * Aktueller Startmodus; wird in den Einstellungen gespeichert.
     */
    private PlayerSettings.StartMode startMode;
    /**
     * Comes from the "VisuObjectPath" extra. It is used as the native scene path, as the
     * ModelLoadTask source and as the file that shareFile sends.
     */
    public String visuPath;
    private GLSurfaceView glView;
    private NavigationOverlay navigationOverlay;
    private SplashView loadingView;
    /**
     * Looked up by the "VisuObject" extra id. It stays null without extras, and the title, splash
     * text, sharing and all exports are then skipped.
     */
    private VisuFile visuObject;
    private VisuDatabase settingsStore;
    private long lastTouchTime = 0;
    /**
     * panBy ignores calls made within this many milliseconds of lastTouchTime, which zoomBy and
     * moveTo stamp.
     */
    private long touchThrottleMs = 170;
    /**
     * The four speeds are 0 until applyMoveSpeeds receives non-null settings. They are recomputed
     * whenever a preference changes.
     */
    private float moveSpeedX;
    private float moveSpeedY;
    private float rotateSpeed;
    private float zoomSpeed;
    /**
     * Set only by the sensor menu item. It decides the overlay's sensor display and whether
     * onPause unregisters the listener.
     */
    private boolean sensorEnabled;
    private MenuItem sensorMenuItem = null;
    private boolean debugFlag = false;

    /**
     * Lets anonymous listeners and dialogs below reach the activity without writing
     * DisplayActivity.this.
     */
    final DisplayActivity activity = this;

    /**
     * Stops registerSensors from adding the listener twice. unregisterSensors clears it.
     */
    private boolean sensorsRegistered;

    /**
     * The accumulators hold the ±360/±180 corrections that wrapAngleDelta adds. The base values
     * are the zero point taken at the last reset, and the last values are the previous raw
     * samples.
     */
    private float pitchAccum = 0;
    private float rollAccum = 0;
    private float basePitch;
    private float lastPitch;
    private float baseRoll;
    private float lastRoll;
    /**
     * The previous outputs of wrapAngleDelta. The roll output is needed to get the per-sample
     * change deltaRoll.
     */
    private float unwrappedPitch;
    private float unwrappedRoll;

    /**
     * 180/π, about 57.2958; it turns the atan2 results of the accelerometer path into degrees.
     */
    private float degreesPerRadian = (float) (180.0f / Math.PI);

    /**
     * Bound to the main looper, so a message carrying a BitmapExporter may be sent from any thread
     * and shareOrSave still runs on the UI thread.
     */
    public Handler messageHandler;
    /**
     * True only when there is no rotation vector sensor but an accelerometer exists. It selects
     * the atan2 branch in onSensorChanged.
     */
    private boolean useAccelerometer = false;
    /**
     * Set by every registerSensors call. The next sample then becomes the new zero point and
     * causes no movement.
     */
    private boolean resetBaseline;

    /**
     * Together with hasRotationVector, it selects the ±90 roll variant in updateSensorOrientation.
     */
    private boolean wideRollRange = false;
    // Rotation Vector verfügbar?
    private boolean hasRotationVector = false;
    private boolean paused = false;
    /**
     * setSensorMode sets one of these five flags at a time. updateSensorOrientation checks them in
     * this order to decide how a tilt sample moves the camera.
     */
    private boolean walkLeftGaze = false;
    private boolean walkLeftStep = false;
    private boolean walkRight = false;
    private boolean rotateMode = false; // Drehen
    private boolean rotateZoomMode = false; // Drehen Zoomen
    private int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The listener is registered for the whole life of the activity, so edits made in
        // SettingsActivity reach this view. onDestroy removes it.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        this.settingsStore = new VisuDatabase(this);
        permissionHelper = new PermissionChecker(this);
        // Speeds must be set before the first touch. A null settings record leaves them at 0.
        SettingsRecord settings = settingsStore.getSettings();
        applyMoveSpeeds(settings);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            visuPath = extras.getString("VisuObjectPath");
            visuObject = settingsStore.getFileById(extras.getInt("VisuObject"));
        }

        if (visuObject != null)
        {
            setTitle(visuObject.name);
        }

        ViewGroup layout = new ContentLayout(this);
        glView = new GLSurfaceView(this);
        // The renderer receives the scene object, this activity and its own view. It is created
        // before setRenderer because GLSurfaceView allows setRenderer only once.
        renderer = new GLRenderer(this.visuObject, this, glView);
        glView.setRenderer(renderer);
        // Frames are drawn only on request, so the touch and key handlers follow each queued
        // change with renderer.markDirty().
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.setDrawingCacheEnabled(true);

        layout.addView(glView);

        messageHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                // Called in UI thread
                BitmapExporter exp = (BitmapExporter) message.obj;
                // A message without an exporter is ignored.
                if (exp != null)
                {
                    exp.shareOrSave();
                }
            }
        };

        // Listener dynamisch registrieren
        final int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        final View title = findViewById(titleId);
        // The connection dialog only appears while a connection is active, that is, neither
        // JS_beenden nor JS_passiv. An action bar without that title view gets no dialog.
        if (title != null) title.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (connectionState != ConnectionState.JS_beenden
                        && connectionState != ConnectionState.JS_passiv)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(R.string.menu_remote_verbindung);
                    alert.setMessage(R.string.remote_verbindung_beenden);
                    alert.setPositiveButton(R.string.dialog_ja, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            disconnect();
                        }
                    });
                    alert.setNegativeButton(R.string.dialog_nein, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Canceled.
                        }
                    });
                    alert.show();
                }
            }
        });

        // Sensor navigation starts switched off in every newly created display. A sensor is only
        // selected here and is not registered until a mode or the menu asks for it.
        this.sensorEnabled = false;
        this.sensorMode = ControlCallback.SensorMode.SensorKein;
        sensorsRegistered = false;
        lastSensorTime = 0;
        rawYaw = 0f;
        rawPitch = 0f;
        rawRoll = 0f;
        smoothYaw = 0f;
        smoothPitch = 0f;
        smoothRoll = 0f;
        // Prefers the rotation vector and uses the accelerometer only if it is missing. With
        // neither, orientationSensor stays null.
        sensorManager =
                (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null)
        {
            // 1. Rotation Vector (beste Wahl)
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // hasRotationVector also widens the roll handling in updateSensorOrientation and
            // changes the walkRight scale.
            if (orientationSensor != null)
            {
                hasRotationVector = true;
            }

            // 2. Accelerometer fallback
            if (orientationSensor == null)
            {
                orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (orientationSensor != null)
                {
                    useAccelerometer = true;
                }
            }
        }

        // The overlay gets this activity both as its context and as the ControlCallback that
        // receives its gestures.
        navigationOverlay = new NavigationOverlay(this, this);
        layout.addView(navigationOverlay);

        loadingView = new SplashView(this);
        // Without a scene object the splash keeps whatever default text SplashView has.
        if (visuObject != null) loadingView.text = String.format("'%s' %s", visuObject.name, getString(R.string.wird_geladen));
        layout.addView(loadingView);
        // Added last and brought to the front, so it covers the GL view and the overlay until
        // setLoadingVisible(false) hides it.
        loadingView.bringToFront();

        setContentView(layout);

        navigationOverlay.updateActive(true);
        // The path goes to the native side first. A model load task starts only for a non-empty
        // path.
        loadScene(visuPath);
        if (visuPath.length() > 0)
        {
            // Neue Szene
            ModelLoadTask task = new ModelLoadTask(this, visuPath, visuObject);
            task.execute();
        }

        // The splash starts visible. Menu items stay disabled while it shows, as
        // onOptionsItemSelected checks.
        setLoadingVisible(true);
    }

    /**
     * Builds the nine slash-separated fields that handleResponse parses back in the same order,
     * with a millisecond timestamp last so the receiver can drop stale poses. For example, view
     * angle 60, eye height 1.7, eye (3, 4) and all other fields 0 give
     * "60/1.7/0.0/0.0/3.0/4.0/0.0/0.0/<ms>".
     */
    private String formatPose(PlayerSettings set)
    {
        return set.viewAngle + "/" + set.eyeHeight
                + "/" + set.headTilt + "/" + set.level + "/" + set.eyeX
                + "/" + set.eyeY + "/" + set.gazeX + "/" + set.gazeY + "/" + System.nanoTime() / 1000 / 1000;
    }

    /**
     * Schnell uses the base values 0.2 move, 0.04 rotate and 0.1 zoom. Langsam scales them by 0.25
     * to 0.05, 0.01 and 0.025. Every other speed scales them by 0.5 to 0.1, 0.02 and 0.05. Null
     * settings leave the current speeds as they are.
     */
    private void applyMoveSpeeds(SettingsRecord settings)
    {
        if (settings != null)
        {
            switch (settings.navigationSpeed)
            {
                case Navigation_Schnell:
                    this.moveSpeedX = this.moveSpeedY = 0.2f;
                    this.rotateSpeed = 0.04f;
                    this.zoomSpeed = 0.1f;
                    break;
                default:
                    double val = settings.navigationSpeed == PlayerSettings.NavigationSpeed.Navigation_Langsam ? 0.25 : 0.5;
                    this.moveSpeedX = this.moveSpeedY = (float) (0.2f * val);
                    this.rotateSpeed = (float) (0.04f * val);
                    this.zoomSpeed = (float) (0.1f * val);
                    break;
            }
        }
    }

    /**
     * Passes both counts unchanged to the native method a and returns its result. Being static, it
     * needs no display instance.
     */
    static int loadModel(int tracesCount, int pointsCount)
    {
        return a(tracesCount, pointsCount);
    }

    private static native int a(int tracesCount, int pointsCount);

    /**
     * Teilt die Szenendatei über einen Auswahldialog.
     */
    private void shareFile()
    {
        if (visuObject != null)
        {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/html");
            share.putExtra(android.content.Intent.EXTRA_SUBJECT, visuObject.name);
            String uri = visuPath;

            File f = new File(uri);
            if (f.exists())
            {

                // FileProvider turns the private file into a content URI under the authority
                // "<package>.provider". The read-grant flag lets the chosen app open it.
                Uri uriFile = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);

                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_STREAM, uriFile);
                startActivity(Intent.createChooser(share, getString(R.string.send_intent_name)));
            }
        }
    }

    /**
     * Übergibt den Pfad der Szene an die native Engine.
     */
    static int loadScene(String sData)
    {
        // Static and native-backed, so it can be called before the renderer or layout exists, as
        // onCreate does.
        return r(sData);
    }

    private static native int r(String sData);

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.display_menu, menu);
        // Kept so the sensor toggle in onOptionsItemSelected can swap the icon. It stays null
        // until the menu is first created.
        sensorMenuItem = menu.findItem(R.id.menu_sensor);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Each D-pad direction queues a unit step in renderer touch units, not scaled by the speed
        // settings. Other keys go to the default handling, and handled keys return true to consume
        // the event.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                renderer.queueTouch(0, 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                renderer.queueTouch(0, -1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                renderer.queueTouch(-1, 0);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                renderer.queueTouch(1, 0);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        renderer.markDirty();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE)
        {
            return false;
        }
        switch (item.getItemId())
        {
            case R.id.menu_settings:
                startActivity(new Intent(DisplayActivity.this, SettingsActivity.class));
                return true;
            case R.id.menu_hilfe:
                startActivity(new Intent(DisplayActivity.this, HelpActivity.class));
                return true;
            case R.id.menu_more_jonny:
                shareFile();
                return true;
            case R.id.menu_more_store:
                exportToGallery();
                return true;
            case R.id.menu_more_email:
                exportEmail();
                return true;
            case R.id.menu_rotate:
                setStartMode(PlayerSettings.StartMode.Startmodus_Rotation);
                return true;
            case R.id.menu_walk:
                setStartMode(PlayerSettings.StartMode.Startmodus_Walking);
                return true;
            case R.id.menu_fly:
                setStartMode(PlayerSettings.StartMode.Startmodus_Flying);
                return true;
            case R.id.menu_remote:
                setState(ConnectionState.JS_startDialog);
                return true;
            case R.id.menu_zoomall:
            {
                if (renderer != null)
                {
                    renderer.restoreMode();
                }
                return true;
            }
            case R.id.menu_sensor:
            {
                // The icon shows what the next tap would do: enabling switches to the off icon and
                // disabling to the on icon.
                if (!sensorEnabled)
                {
                    if (sensorMenuItem != null)
                    {
                        sensorMenuItem.setIcon(R.drawable.bewegungssensor_56_off);
                    }
                    sensorEnabled = true;
                    // registerSensors also requests a new zero point, so the current tilt becomes
                    // neutral.
                    registerSensors();
                    if (navigationOverlay != null)
                    {
                        navigationOverlay.setMode(startMode, sensorEnabled);
                    }
                }
                else
                {
                    if (sensorMenuItem != null)
                    {
                        sensorMenuItem.setIcon(R.drawable.bewegungssensor_56_on);
                    }
                    unregisterSensors();
                    if (navigationOverlay != null)
                    {
                        navigationOverlay.setMode(startMode, false);
                    }
                    sensorEnabled = false;
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        // The following call pauses the rendering thread.
        super.onPause();
        // Only the listener is removed. sensorEnabled keeps its value while the activity is
        // paused.
        glView.onPause();
        if (sensorEnabled)
        {
            unregisterSensors();
        }
    }

    @Override
    protected void onDestroy()
    {
        // A closed display ends its remote connection and its timers, and hears no more settings.
        disconnect();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 is the storage request for exports. On a grant, the export named in
        // MainActivity.pendingAction is repeated on MainActivity.displayActivity.
        switch (requestCode)
        {
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    if (MainActivity.pendingAction == BitmapExporter.ExportTarget.Export_Gallerie
                            && MainActivity.displayActivity != null)
                    {
                        MainActivity.displayActivity.exportToGallery();
                    }
                    else if (MainActivity.pendingAction == BitmapExporter.ExportTarget.Export_Email
                            && MainActivity.displayActivity != null)
                    {
                        MainActivity.displayActivity.exportEmail();
                    }
                }
                else
                {
                    if (MainActivity.pendingAction == BitmapExporter.ExportTarget.Export_Gallerie
                            || MainActivity.pendingAction == BitmapExporter.ExportTarget.Export_Email)
                    {
                        // The same message is shown whether the denied export was for the gallery
                        // or for e-mail.
                        Toast.makeText(this, "Jonny wurde nicht erlaubt das aktuelle Bild in der Gallerie abzulegen", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        // The following call resumes a paused rendering thread.
        super.onResume();
        glView.onResume();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Events from any other sensor are ignored. Both branches reduce a sample to two angles in
        // degrees, which are passed on roll first and pitch second.
        if (event.sensor == orientationSensor)
        {

            float ax = 0;
            float ay = 0;

            if (useAccelerometer)
            {
                // The gravity components give the tilt angles through atan2. Lying flat with
                // gravity (0, 0, 9.81) gives 0 for both. Standing upright with gravity (0, 9.81,
                // 0) gives ax = atan2(9.81, 0) = 90.
                float ayCalc = event.values[0];
                float axCalc = event.values[1];
                float azCalc = event.values[2];

                ax = (float) (degreesPerRadian * Math.atan2(axCalc, azCalc));
                ay = (float) (-degreesPerRadian * Math.atan2(ayCalc, azCalc));
            }
            else if (hasRotationVector)
            {
                float[] R = new float[16];
                // The rotation vector becomes a 4x4 matrix. Remapping X to X and Y to Y leaves the
                // axes unchanged, and getOrientation yields azimuth, pitch and roll in radians.
                SensorManager.getRotationMatrixFromVector(R, event.values);

                float[] remapped = new float[16];
                SensorManager.remapCoordinateSystem(
                        R,
                        SensorManager.AXIS_X,
                        SensorManager.AXIS_Y,
                        remapped
                );

                float[] orientation = new float[3];
                SensorManager.getOrientation(remapped, orientation);

                float yaw = orientation[0];
                float pitch = orientation[1];
                float roll = orientation[2];

                float yawDegrees = (float) Math.toDegrees(yaw);
                float pitchDegrees = (float) Math.toDegrees(pitch);
                float rollDegrees = (float) Math.toDegrees(roll);

                // Azimuth is not used. Roll feeds the first angle and the negated pitch the
                // second, so tilting toward the user gives a positive second angle.
                ay = rollDegrees;
                ax = -pitchDegrees;
            }

            updateSensorOrientation(ay, ax);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key)
    {
        // Each list preference stores an enum ordinal as text, so "2" selects values()[2]. The
        // record is saved, the speeds are recomputed and the renderer is updated for any key, even
        // one not handled here.
        if (settingsStore != null)
        {
            SettingsRecord settings = settingsStore.getSettings();
            if (settings != null)
            {
                if (key.compareTo("augenhoehe_preference") == 0)
                {
                    settings.eyeHeight = PlayerSettings.EyeHeight.values()[Integer.parseInt(sharedPref.getString("augenhoehe_preference", null))];
                }
                if (key.compareTo("blickwinkel_preference") == 0)
                {
                    settings.viewAngle = PlayerSettings.ViewAngle.values()[Integer.parseInt(sharedPref.getString("blickwinkel_preference", null))];
                }
                if (key.compareTo("neigung_preference") == 0)
                {
                    settings.headTilt = PlayerSettings.HeadTilt.values()[Integer.parseInt(sharedPref.getString("neigung_preference", null))];
                }
                // Vordefinierte Geschwindigkeit einsetzen
                if (key.compareTo("geschwindigkeit_preference") == 0)
                {
                    settings.navigationSpeed = PlayerSettings.NavigationSpeed.values()[Integer.parseInt(sharedPref.getString("geschwindigkeit_preference", null))];
                }

                settingsStore.updateSettings(settings);

                applyMoveSpeeds(settings);

                if (renderer != null)
                {
                    renderer.applySettings(settings.viewAngle, settings.eyeHeight, settings.headTilt, settings.rendering, null);
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consuming down and move keeps the rest of the gesture coming to this activity. Up and
        // cancel go to the default handling.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Bringt die Änderung eines Winkels in einen stetigen Verlauf: springt der Wert um mehr als
     * 180 bzw. 90 Grad, wird der Akkumulator um 360 bzw. 180 Grad korrigiert.
     *
     * @param base  Ausgangswert, von dem aus die Differenz berechnet wird.
     * @param prev  Vorheriger Sensorwert.
     * @param now   Aktueller Sensorwert.
     * @param min   Untere Bereichsgrenze (nicht ausgewertet).
     * @param max   Obere Bereichsgrenze (nicht ausgewertet).
     * @param accum Akkumulierte Korrektur, wird angepasst.
     * @return Korrigierter Wert <b>now</b> abzüglich <b>base</b>.
     */
    public float wrapAngleDelta(float base, float prev, float now,
                                float min, float max, FloatHolder accum)
    {
        // The difference is taken between raw samples, not against base. Example: base 10, prev
        // 170, now -175 gives a difference of -345, which is below -180, so 360 is added to the
        // accumulator and the result is -175 + 360 - 10 = 175 instead of a jump of 345.
        double diff = now - prev;

        if (diff > 360f * 0.5)
        {
            accum.value = accum.value - 360f;
        }
        else if (diff < -360f * 0.5)
        {
            accum.value = accum.value + 360f;
        }
        else if (diff > 180f * 0.5)
        {
            accum.value = accum.value - 180f;
        }
        else if (diff < -180f * 0.5)
        {
            accum.value = accum.value + 180f;
        }
        // base is the baseline captured at the last reset, so the result is the angle relative to
        // where the device pointed when the sensors were (re)started.
        return now + accum.value - base;
    }

    /**
     * Takes the roll (ay) and the pitch (ax) from onSensorChanged. lastRoll and lastPitch hold the
     * previous samples. baseRoll and basePitch are only set on a reset and serve as the zero point.
     */
    public void updateSensorOrientation(float roll, float pitch)
    {
        // Milliseconds from the monotonic clock. Only the difference from lastSensorTime is used.
        long curTime = System.nanoTime() / 1000 / 1000;

        if (resetBaseline)
        {
            resetBaseline = false;

            basePitch = pitch;
            baseRoll = roll;

            pitchAccum = 0;
            rollAccum = 0;

            unwrappedPitch = 0;
            unwrappedRoll = 0;
        }
        else
        {
            // The holder lets wrapAngleDelta hand back the corrected accumulator. It is reused for
            // roll after the pitch value is saved.
            FloatHolder accum = new FloatHolder(pitchAccum);
            float outPitch = wrapAngleDelta(basePitch, lastPitch, pitch, -180f, 180f, accum);

            pitchAccum = accum.value;
            // Zweiter Winkel: mit Rotation Vector im Bereich [-90, 90], sonst [-180, 180]
            float outRoll;
            if (wideRollRange || hasRotationVector)
            {
                accum.value = rollAccum;
                outRoll = wrapAngleDelta(baseRoll, lastRoll, roll, -90f, 90f, accum);
            }
            else
            {
                accum.value = rollAccum;
                outRoll = wrapAngleDelta(baseRoll, lastRoll, roll, -180f, 180f, accum);
            }

            rollAccum = accum.value;
            // The change of the unwrapped roll since the previous sample. Only rotateMode uses it,
            // turning relative roll into rotation.
            float deltaRoll = outRoll - unwrappedRoll;

            // Bewegung proportional zur seit dem letzten Ereignis vergangenen Zeit
            float elapsedMs = curTime - lastSensorTime;
            float speedFactor = elapsedMs * this.zoomSpeed * 0.5f;
            float yNeuMove = squareSigned(outPitch) * speedFactor;
            float xNeuMove = squareSigned(outRoll) * speedFactor;

            // walkRight sends roll to yMove and pitch, reduced to a quarter (rotation vector) or
            // an eighth, to xRotate.
            if (walkRight)
            {
                yNeuMove *= hasRotationVector ? 0.250f : 0.125f;
                applyMove(0f, xNeuMove, yNeuMove, 0f);
            }
            else if (walkLeftGaze)
            {
                // Walking left by gaze turns only. Roll, reversed and quartered, becomes yRotate.
                xNeuMove *= -0.25f;
                applyMove(0f, 0f, 0f, xNeuMove);
            }
            else if (walkLeftStep)
            {
                // Walking left by steps moves only. Pitch, reversed and halved, becomes xMove.
                yNeuMove *= -0.5f;
                applyMove(yNeuMove, 0f, 0f, 0f);
            }
            else if (rotateMode)
            {
                // Rotating uses halved, reversed pitch for xRotate and twice the reversed roll
                // change for yRotate.
                yNeuMove *= -0.5f;
                applyMove(0f, 0f, yNeuMove, -deltaRoll * 2f);
            }
            else if (rotateZoomMode)
            {

                // Zooming moves the eye along the line to the gaze point. distance is measured in
                // 3D, with level as the height offset from the gaze point.
                PlayerSettings set = renderer.getSettingsObject();

                float distance = (float) Math.sqrt(
                        Math.pow((double) set.eyeX - set.gazeX, 2) +
                                Math.pow((double) set.eyeY - set.gazeY, 2) +
                                Math.pow(set.level, 2));

                // speedFactor enters twice, once inside xNeuMove and once here. Example: xNeuMove
                // 4, speedFactor 0.5 and distance 10 give zoomStep = -4 * 0.5 / 10 / 64 =
                // -0.003125, so eyeX 10 with gazeX 0 becomes 9.96875.
                float zoomStep = (-xNeuMove * speedFactor / distance / 64f);
                // A negative zoomStep moves the eye toward the gaze point. This is refused within
                // distance 1, and each axis stops shrinking once its offset is 0.1 or less. A
                // positive step always applies.
                if (distance > 1 || zoomStep > 0)
                {
                    if (Math.abs(set.eyeX - set.gazeX) > 0.1 || zoomStep > 0)
                    {
                        set.eyeX += (set.eyeX - set.gazeX) * zoomStep;
                    }
                    if (Math.abs(set.eyeY - set.gazeY) > 0.1 || zoomStep > 0)
                    {
                        set.eyeY += (set.eyeY - set.gazeY) * zoomStep;
                    }
                    if (Math.abs(set.level) > 0.1 || zoomStep > 0)
                    {
                        set.level += set.level * zoomStep;
                    }

                    // The edited settings are pushed back through saveState. The zero move only
                    // triggers moveCamera and a render.
                    GLRenderer.saveState(set.toXml());
                    applyMove(0f, 0f, 0f, 0f);
                }
            }
            else
            {
                // A sample with no mode flag set removes the listener, so the sensor stops
                // delivering events.
                unregisterSensors();
            }

            // Stored only for non-baseline samples. A reset sets them to 0 itself, so the next
            // deltaRoll starts from the zero point.
            unwrappedPitch = outPitch;
            unwrappedRoll = outRoll;
        }
        lastPitch = pitch;
        lastRoll = roll;
        lastSensorTime = curTime;
    }

    /**
     * Startet das Lesen der Sensordaten.
     */
    public void registerSensors()
    {
        // The listener is added only once, at the normal sensor rate. Every call still requests a
        // new zero point.
        if (!sensorsRegistered)
        {
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorsRegistered = true;
        }
        resetBaseline = true;
    }

    public void unregisterSensors()
    {
        // Removes this listener from all sensors and marks it as not registered. It may be called
        // when nothing is registered.
        sensorManager.unregisterListener(this);

        if (sensorsRegistered && (walkRight || walkLeftStep || walkLeftGaze))
        {
        }

        sensorsRegistered = false;
    }

    public void setLoadingVisible(Boolean loading)
    {
        if (loadingView != null)
        {
            // The boxed value is passed on as is.
            loadingView.setShown(loading);
        }
    }

    /**
     * Accepts decimal commas as well as points: "1,5" and "1.5" both give 1.5. Any other malformed
     * text throws NumberFormatException.
     */
    float parseLocaleFloat(String sVal)
    {
        return Float.parseFloat(sVal.replace(',', '.'));
    }

    public void refreshView()
    {
        if (renderer != null)
        {
            renderer.loadStoreys();
        }
    }

    /**
     * Bild in die Galerie exportieren.
     */
    public void exportToGallery()
    {
        // Nothing is exported here. The exporter is handed to the renderer and a frame is
        // requested.
        if (visuObject != null)
        {
            renderer.bitmapExporter = new BitmapExporter(BitmapExporter.ExportTarget.Export_Gallerie, this, visuObject);

            renderer.markDirty();
        }
    }

    /**
     * E-Mail exportieren.
     */
    public void exportEmail()
    {
        if (visuObject != null)
        {
            renderer.bitmapExporter = new BitmapExporter(BitmapExporter.ExportTarget.Export_Email, this, visuObject);

            renderer.markDirty();
        }
    }

    @Override
    public void resetView()
    {
        // If sensors were running, they are taken off before the view is restored and put back
        // afterwards. Re-registering sets a new zero point, so the restored view is treated as
        // neutral.
        if (renderer != null)
        {
            boolean isSensorRegistered = sensorsRegistered;
            if (isSensorRegistered)
            {
                unregisterSensors();
            }
            renderer.restoreMode();
            if (isSensorRegistered)
            {
                registerSensors();
            }
        }
    }

    /**
     * Erzeuge eine Vorschau.
     */
    public void exportPreview()
    {
        // Works like exportToGallery but targets Export_Preview.
        if (visuObject != null)
        {
            renderer.bitmapExporter = new BitmapExporter(BitmapExporter.ExportTarget.Export_Preview, this, visuObject);

            renderer.markDirty();
        }
    }

    public void clearAutoSpin()
    {
        if (renderer != null)
        {
            renderer.autoSpin = false;
        }
    }

    public void setAutoSpin()
    {
        if (renderer != null)
        {
            renderer.autoSpin = true;
        }
    }

    /**
     * Without stored settings, rotation mode is used and the renderer keeps its view parameters.
     * setStartMode also writes the mode back.
     */
    public void applyCameraSettings()
    {
        SettingsRecord settings = settingsStore.getSettings();
        PlayerSettings.StartMode startM = settings != null ? settings.startMode : PlayerSettings.StartMode.Startmodus_Rotation;
        this.setStartMode(startM);

        if (renderer != null && settings != null) renderer.applySettings(settings.viewAngle, settings.eyeHeight, settings.headTilt, settings.rendering, null);
    }

    @Override
    public void rotateView(PointF center, PointF downPointer, PointF move)
    {
        // Horizontal distance from the gesture center drives rotation and vertical distance drives
        // tilt. With rotateSpeed 0.02 and a pointer 150 px right of center, the queued rotation is
        // 3.
        if (renderer != null)
        {
            renderer.setTouchMode(GLRenderer.TouchMode.ROTATE);

            float dx = move.x - center.x;

            renderer.queueTouch(rotateSpeed * dx, 0);
            float dy = move.y - center.y;

            renderer.adjustTilt(zoomSpeed * dy);
            renderer.markDirty();
        }
    }

    @Override
    public void moveEye(PointF position)
    {
        if (renderer != null)
        {
            renderer.moveEye(position);
        }
    }

    @Override
    public void levelDown()
    {
        if (renderer != null)
        {
            renderer.previousFloor();
        }
    }

    @Override
    public void panBy(PointF curPos, PointF oldPos)
    {
        // Pans are dropped for 170 ms after the last zoomBy or moveTo call.
        if (System.currentTimeMillis() - lastTouchTime < touchThrottleMs) return;

        if (renderer != null)
        {
            renderer.setTouchMode(GLRenderer.TouchMode.ROTATE);

            float dx = curPos.x - oldPos.x;
            renderer.queueTouch(moveSpeedX * 5f * dx, moveSpeedY * 5f * (oldPos.y - curPos.y));
            renderer.markDirty();
        }
    }


    /**
     * Hands the four values directly to the renderer's moveCamera and requests a frame. Sensor
     * navigation reaches the renderer only through this method.
     */
    public void applyMotion(float xMove, float yMove, float xRotate, float yRotate)
    {
        if (renderer != null)
        {
            renderer.moveCamera(xMove, yMove, xRotate, yRotate);
            renderer.markDirty();
        }
    }

    @Override
    public void setSensorMode(ControlCallback.SensorMode mode, boolean on)
    {
        // SensorKein is never a request. A mode starts only when none is active and stops only
        // when the call names the active mode. For example, while rotation runs,
        // (SensorWandernRechts, true) is ignored.
        if (mode == ControlCallback.SensorMode.SensorKein)
        {
            return;
        }
        if (this.sensorMode == ControlCallback.SensorMode.SensorKein && on)
        {
            this.sensorMode = mode;
            switch (mode)
            {
                case SensorRotieren:
                    this.rotateMode = true;
                    break;
                case SensorRotierenZoom:
                    this.rotateZoomMode = true;
                    break;
                case SensorWandernLinksBlick:
                    this.walkLeftGaze = true;
                    break;
                case SensorWandernLinksSchritte:
                    this.walkLeftStep = true;
                    break;
                case SensorWandernRechts:
                    this.walkRight = true;
                    break;
                default:
                    break;
            }
            registerSensors();
        }
        else if (this.sensorMode == mode && !on)
        {
            // All five flags are cleared, not only the one that was set, so no stale flag survives
            // a stop.
            this.sensorMode = ControlCallback.SensorMode.SensorKein;
            this.walkLeftGaze = false;
            this.walkLeftStep = false;
            this.walkRight = false;
            this.rotateMode = false;
            this.rotateZoomMode = false;
            unregisterSensors();
        }
    }

    @Override
    public void setLevel(float level)
    {
        if (renderer != null)
        {
            renderer.setEyeLevel(level);
        }
    }

    @Override
    public float[] getViewValues()
    {
        if (renderer != null)
        {
            // Callers get null while no renderer exists.
            return renderer.getViewValues();
        }
        return null;
    }

    @Override
    public PointF getPosition()
    {
        if (renderer != null)
        {
            return renderer.getEyePosition();
        }
        return null;
    }

    // Quadriert kleine Werte (|x| <= 0.5) unter Beibehaltung des Vorzeichens
    public float squareSigned(float x)
    {
        // Values beyond ±0.5 pass through. Smaller ones are squared with their sign kept, which
        // damps small tilts: 0.4 gives 0.16, -0.4 gives -0.16, 0.6 stays 0.6.
        if (x > 0.5f || x < -0.5f)
        {
            return x;
        }
        float val = (float) Math.pow(x, 2.0d);
        return x > 0f ? val : -val;
    }

    public void applyMove(float xMove, float yMove, float xRotate, float yRotate)
    {
        applyMotion(xMove, yMove, xRotate, yRotate);
    }

    @Override
    public void translateView(PointF center, PointF downPointer, PointF move)
    {
        if (renderer != null)
        {
            renderer.setTouchMode(GLRenderer.TouchMode.MOVE);

            // Offsets run from the pointer to the center on both axes, so a pointer 50 px right of
            // center with moveSpeedX 0.1 queues x = -5.
            float dx = center.x - move.x;

            renderer.queueTouch(moveSpeedX * dx, moveSpeedY * (center.y - move.y));

            renderer.markDirty();
        }
    }

    @Override
    public void levelUp()
    {
        if (renderer != null)
        {
            renderer.nextFloor();
        }
    }

    @Override
    public void zoomBy(float difference)
    {
        if (renderer != null)
        {
            // Stamping the time makes panBy ignore the pan events that follow a pinch for 170 ms.
            renderer.moveBy(difference, this.moveSpeedX, this.moveSpeedY);
            lastTouchTime = System.currentTimeMillis();
        }
    }

    @Override
    public void moveTo(PointF coord)
    {
        if (renderer != null)
        {
            // The touch mode is switched to MOVE only for this step and then set back, so the
            // gesture mode in use is not changed.
            GLRenderer.TouchMode oldMode = renderer.getTouchMode();
            renderer.setTouchMode(GLRenderer.TouchMode.MOVE);

            renderer.queueTouch(coord.x * moveSpeedX, coord.y * moveSpeedY);
            renderer.markDirty();
            renderer.setTouchMode(oldMode);
            lastTouchTime = System.currentTimeMillis();
        }
    }

    @Override
    public void setStartMode(PlayerSettings.StartMode smode)
    {
        // The mode is saved even without an overlay. The renderer is switched only when the
        // overlay exists, and that happens from onCreate onward.
        SettingsRecord settings = settingsStore.getSettings();
        if (settings != null)
        {
            settings.startMode = smode;
            settingsStore.updateSettings(settings);
        }

        this.startMode = smode;
        if (this.navigationOverlay != null)
        {
            navigationOverlay.setMode(this.startMode, sensorEnabled);

            if (smode == PlayerSettings.StartMode.Startmodus_Flying)
            {
                renderer.switchFlying();
            }
            else if (smode == PlayerSettings.StartMode.Startmodus_Rotation)
            {
                renderer.switchRotation();
            }
            else
            {
                renderer.switchWalking();
            }
        }
    }

    void onConnectedSetup()
    {

    }

    // Remote-Verbindung (Jonny)
    enum ConnectionRole
    {
        /**
         * The sender publishes its camera pose. The receiver (empfaenger) follows the pose of the
         * id it entered.
         */
        JR_sender, JR_empfaenger
    }

    enum ConnectionState
    {
        JS_passiv, JS_startDialog, JS_abbruchDialog,
        JS_verbindungsaufbau, JS_verbunden, JS_verbindungUnterbrochen,
        JS_verbindungNichtMoeglich,
        JS_beenden
    }

    /**
     * Chosen in the start dialog. It decides whether onOpen starts the send loop or the poll loop.
     */
    ConnectionRole role = ConnectionRole.JR_sender;

    /**
     * The live client. connect replaces it, and its own onClose clears it. sendMessage does
     * nothing while it is null.
     */
    WebSocketClient socketClient;

    /**
     * A receiver gets the typed id. A sender starts empty and gets its id from the server's first
     * reply, which sendPosition asks for on every tick.
     */
    String sessionId;
    String lastId;
    /**
     * Set after the first applied pose. pollPosition then stops both loops, and only connect
     * clears it.
     */
    boolean positionReceived = false;
    /**
     * Set by sendHeartbeat. The next message sent carries the heartbeat and clears the flag.
     */
    boolean heartbeatPending = false; // KeepAlive
    /**
     * Counts check ticks since the last reply of any kind. handleResponse sets it back to 0.
     */
    int missedHeartbeats = 0;
    int pollCount = 0;
    /**
     * Failed connection attempts. The tenth one opens the abort dialog, and retryConnect starts
     * the count again.
     */
    int failedAttempts = 0;
    // One lock for all senders: the socket thread's onOpen and the UI thread's timers.
    private final ReentrantLock lock = new ReentrantLock();

    // Reconnect
    int retryCounter = 0;
    ConnectionState connectionState = ConnectionState.JS_passiv;
    String statusText;

    // Zyklische Verbindungsprüfung
    private Handler reconnectHandler = new Handler();
    private Runnable reconnectTask = new Runnable()
    {
        public void run()
        {
            checkConnection();
        }
    };
    /**
     * The connection check runs once per second and also serves as the reconnect tick.
     */
    private final int checkIntervalMs = 1_000;

    private Handler cancelHandler = new Handler();
    private final int idleTimeoutMs = 1_000;
    private Runnable cancelTask = new Runnable()
    {
        public void run()
        {
        }
    };

    private Handler retryHandler = new Handler();
    private Runnable retryTask = new Runnable()
    {
        public void run()
        {
        }
    };

    // Position abfragen (Empfänger)
    private Handler pollHandler = new Handler();
    /**
     * The receiver asks for a pose every 500 ms until one arrives.
     */
    private final int pollIntervalMs = 500;
    private Runnable pollTask = new Runnable()
    {
        public void run()
        {
            pollPosition();
        }
    };

    // Position senden (Sender)
    private Handler sendHandler = new Handler();
    private Runnable sendTask = new Runnable()
    {
        public void run()
        {
            sendPosition();
        }
    };

    /**
     * The sender checks about 30 times per second whether the camera changed.
     */
    private final int sendIntervalMs = 33;

    /**
     * Newest pose timestamp applied. Poses with an equal or older stamp are dropped.
     */
    long lastPosTimestamp = 0;
    private final int timeoutMs = 1_000;

    /**
     * Reconnect after error.
     */
    void retryConnect()
    {
        // Resetting failedAttempts allows another ten attempts before the abort dialog returns.
        failedAttempts = 0;
        retryCounter = 0;
        connect();
    }

    /**
     * Start connection with the server.
     */
    void connect()
    {
        // Old loops and the previous socket are shut down before anything new starts, and all
        // counters start from zero.
        stopTimers();
        positionReceived = false;
        missedHeartbeats = 0;
        retryCounter = 0;
        pollCount = 0;
        // The check loop starts before the socket exists, so a connection that never opens is
        // still noticed and retried.
        reconnectHandler.postDelayed(reconnectTask, checkIntervalMs);
        URI uri;
        try
        {
            uri = new URI("wss://server.example/jonnyconnect");
        } catch (URISyntaxException e)
        {
            e.printStackTrace();
            return;
        }
        // The callbacks below run on the socket library's own thread, not on the UI thread.
        socketClient = new WebSocketClient(uri)
        {
            @Override
            public void onOpen(ServerHandshake handshakedata)
            {
                // Called while the state is not yet JS_verbunden, so it only marks a heartbeat as
                // pending. The first message sent afterwards carries it.
                sendHeartbeat();
                setState(ConnectionState.JS_verbunden);
                if (role == ConnectionRole.JR_sender)
                {
                    sendHandler.postDelayed(sendTask, sendIntervalMs);
                }
                else if (role == ConnectionRole.JR_empfaenger)
                {
                    // The receiver asks for the pose at once, for example
                    // "getpos&id=<id>&heartbeat", and then polls.
                    lastId = sessionId;
                    sendMessage("getpos&id=" + sessionId);
                    pollHandler.postDelayed(pollTask, pollIntervalMs);
                }
            }

            @Override
            public void onMessage(String message)
            {
                // Note that message handling takes place in the GUI main thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        handleResponse(message);
                    }
                });
            }

            @Override
            public void onError(Exception ex)
            {
                // An error before the connection opened counts as a failed attempt. An error after
                // it opened counts as an interruption. Other states are left as they are.
                if (connectionState == ConnectionState.JS_verbindungsaufbau)
                {
                    setState(ConnectionState.JS_verbindungNichtMoeglich);
                }
                else if (connectionState == ConnectionState.JS_verbunden)
                {
                    setState(ConnectionState.JS_verbindungUnterbrochen);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote)
            {
                // A close that was not requested leads to JS_verbindungUnterbrochen, so the check
                // loop reconnects. A client that connect() has already replaced changes nothing.
                if (socketClient == this
                 && connectionState != ConnectionState.JS_beenden
                 && connectionState != ConnectionState.JS_passiv)
                {
                    setState(ConnectionState.JS_verbindungUnterbrochen);
                }
                try
                {
                    if (socketClient == this)
                    {
                        socketClient = null;
                    }
                } catch (Exception e)
                {
                }
            }
        };
        // Returns at once. The connection is made on the library's thread and reported through
        // onOpen, onError or onClose.
        socketClient.connect();
    }

    void setState(ConnectionState state)
    {
        // Going passive only clears the subtitle. Loops and the socket are stopped by JS_beenden,
        // which then passes through here.
        if (state == ConnectionState.JS_passiv)
        {
            showSubtitle(false);
        }
        else if (state == ConnectionState.JS_startDialog)
        {
            // Empty id: this device sends its own camera. An id: it follows that sender.
            final EditText idField = new EditText(activity);
            idField.setHint(R.string.remote_verbindung_id);
            AlertDialog.Builder startDiag = new AlertDialog.Builder(activity);
            startDiag.setTitle(R.string.menu_remote_verbindung);
            startDiag.setView(idField);
            startDiag.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Surrounding whitespace is trimmed, so an id made only of spaces also makes
                    // this device a sender.
                    sessionId = idField.getText().toString().trim();
                    role = sessionId.isEmpty() ? ConnectionRole.JR_sender : ConnectionRole.JR_empfaenger;
                    lastId = sessionId;
                    setState(ConnectionState.JS_verbindungsaufbau);
                }
            });
            startDiag.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    setState(ConnectionState.JS_passiv);
                }
            });
            startDiag.show();
        }
        else if (state == ConnectionState.JS_abbruchDialog)
        {
            showSubtitle(false);
            // Loops and the socket stop first. The dialog is posted to the UI thread because this
            // state can be reached from the socket thread.
            stopTimers();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder errorDiag = new AlertDialog.Builder(activity);
                    errorDiag.setTitle(R.string.remote_verbindung_abbruch_title);
                    errorDiag.setMessage(R.string.remote_verbindung_abbruch_text);

                    errorDiag.setPositiveButton(R.string.remote_verbindung_abbruch_retry, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            retryConnect();
                        }
                    });
                    // Dismissing the dialog with back retries, the same as the retry button. Only
                    // the cancel button ends the link.
                    errorDiag.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            retryConnect();
                        }
                    });
                    errorDiag.setNegativeButton(R.string.remote_verbindung_abbruch_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            disconnect();
                        }
                    });
                    errorDiag.show();
                }
            });
        }
        else if (state == ConnectionState.JS_verbindungsaufbau)
        {
            setStatus(0, "Verbindungsaufbau", true);
            // Stored before connect() and not written again: the socket's onOpen, onError and
            // onClose may have set the next state before connect() returns.
            connectionState = state;
            connect();
            return;
        }
        else if (state == ConnectionState.JS_verbunden)
        {
            // Reaching the connected state drops any pending retry or cancel task.
            setStatus(2, "verbunden", true);
            onConnectedSetup();
            if (retryHandler != null)
            {
                retryHandler.removeCallbacks(retryTask);
            }
            if (cancelHandler != null)
            {
                cancelHandler.removeCallbacks(cancelTask);
            }
        }
        else if (state == ConnectionState.JS_verbindungUnterbrochen)
        {
            setStatus(1, "Verbindung unterbrochen", true);
        }
        else if (state == ConnectionState.JS_verbindungNichtMoeglich)
        {
            setStatus(1, "Verbindung nicht moeglich", true);
            // The dialog opens on exactly the tenth failure. Later failures do not open it again
            // until retryConnect resets the count.
            failedAttempts++;
            if (failedAttempts == 10)
            {
                setState(ConnectionState.JS_abbruchDialog);
            }
        }
        else if (state == ConnectionState.JS_beenden)
        {
            // Ending from the passive state does nothing but pass through JS_passiv.
            if (connectionState != ConnectionState.JS_passiv)
            {
                setStatus(1, "beenden", true);
                // Stored before the socket closes, so its onClose does not take the requested
                // close for an interruption.
                connectionState = state;
                stopTimers();
            }
            setState(ConnectionState.JS_passiv);
        }
        // The state is stored only after the branch has run, so inside a branch connectionState
        // still holds the previous state. A nested setState call is overwritten here. JS_beenden
        // first sets JS_passiv and then ends as JS_beenden. Reaching JS_abbruchDialog from
        // JS_verbindungNichtMoeglich ends as JS_verbindungNichtMoeglich. JS_verbindungsaufbau alone
        // is stored in its branch, before connect(), and never here.
        connectionState = state;
    }

    /**
     * Sendet die aktuelle Position, sobald sie sich geändert hat; ohne ID wird zuerst eine angefordert.
     */
    void sendPosition()
    {
        // Without an id, it asks for one on every tick. Once it has an id, a message such as
        // "id=<id>&setpos=<pose>" goes out only when renderer.dirty is set, and the flag is then
        // cleared so an unchanged view sends nothing.
        if (sessionId.isEmpty())
        {
           sendMessage("getid");
        }
        else if (renderer.dirty)
        {
            String pose = formatPose(renderer.getSettingsObject());
            sendMessage("id=" + sessionId + "&setpos=" + pose);
            renderer.dirty = false;
        }
        // Always schedules itself again. Only stopTimers or pollPosition removes it.
        sendHandler.postDelayed(sendTask, sendIntervalMs);
    }

    /**
     * Fragt die Position ab, bis eine gültige Position empfangen wurde.
     */
    void pollPosition()
    {
        // A request is sent only while connected. Until a pose has arrived, the loop keeps running
        // through connection states.
        if (connectionState == ConnectionState.JS_verbunden)
        {
            sendMessage("getpos&id=" + sessionId);
        }
        if (positionReceived)
        {
            sendHandler.removeCallbacks(sendTask);
            pollHandler.removeCallbacks(pollTask);
        }
        else
        {
            pollHandler.postDelayed(pollTask, pollIntervalMs);
        }
    }

    /**
     * Sendet einen Heartbeat, falls der vorherige noch aussteht.
     */
    void sendHeartbeat()
    {
        // The first call only marks a heartbeat as due. If a second call comes while it is still
        // due, an empty message is sent, which sendMessage turns into "heartbeat".
        if (heartbeatPending)
        {
            sendMessage("");
        }
        heartbeatPending = true;
    }

    /**
     * Zyklische Verbindungsprüfung (Heartbeat).
     */
    void checkConnection()
    {
        // Trace after a reply at tick 0: tick 1 sees 0 and raises it to 1. Ticks 2 and 3 send
        // heartbeats and raise it to 2 and 3. Tick 4 sees 3, which is more than 2, marks the link
        // interrupted and reconnects in the same tick.
        if (connectionState == ConnectionState.JS_verbunden)
        {
            if (missedHeartbeats > 0)
            {
                sendHeartbeat();
                if (missedHeartbeats > 2)
                {
                    setState(ConnectionState.JS_verbindungUnterbrochen);
                }
            }
        }
        // An interrupted or impossible connection is retried on every check tick by going back to
        // JS_verbindungsaufbau, which calls connect(). connect() posts the next check itself.
        if (connectionState == ConnectionState.JS_verbindungNichtMoeglich
         || connectionState == ConnectionState.JS_verbindungUnterbrochen)
        {
            setState(ConnectionState.JS_verbindungsaufbau);
            return;
        }
        missedHeartbeats++;
        reconnectHandler.postDelayed(reconnectTask, checkIntervalMs);
    }

    /**
     * Sendet eine Nachricht; ein ausstehender Heartbeat wird angehängt.
     *
     * @param message Nachricht.
     */
    void sendMessage(String message)
    {
        // Messages are dropped without a client or outside JS_verbunden, so nothing is sent while
        // connecting.
        if (socketClient == null)
        {
            return;
        }
        if (connectionState == ConnectionState.JS_verbunden)
        {
            // The lock keeps the heartbeat flag and the send together, since onOpen sends from the
            // socket thread and the loops send from the UI thread.
            lock.lock();
            try
            {
                if (heartbeatPending)
                {
                    if (message.isEmpty())
                    {
                        // A pending heartbeat is attached: "" becomes "heartbeat" and
                        // "getpos&id=7" becomes "getpos&id=7&heartbeat".
                        message = "heartbeat";
                    }
                    else
                    {
                        message = message + "&heartbeat";
                    }
                    heartbeatPending = false;
                }
                socketClient.send(message);
            }
            catch (Exception ex)
            {
                // Any send failure marks the link interrupted, and the next check tick reconnects.
                setState(ConnectionState.JS_verbindungUnterbrochen);
            }
            finally
            {
                lock.unlock();
            }
        }
    }

    /**
     * Verarbeite eine eingehende Nachricht.
     *
     * @param message Nachricht.
     */
    void handleResponse(String message)
    {
        // Any reply counts as proof that the link is alive, even one that fails to parse.
        missedHeartbeats = 0;
        try
        {
            String id = "";
            String pos = "";
            String error = "";

            // Replies are '&'-joined key=value pairs, such as "id=42&heartbeatAntwort". Keys id,
            // pos and fehler match in any case. Unknown keys and parts without exactly one '=' are
            // skipped.
            String[] pairs = message.split("&");
            for (String p : pairs)
            {
                if (p.compareToIgnoreCase("heartbeatAntwort") != 0)
                {
                    String[] keyValue = p.split("=");
                    if (keyValue.length == 2)
                    {
                        if (keyValue[0].compareToIgnoreCase("id") == 0)
                        {
                            id = keyValue[1];
                        }
                        else if (keyValue[0].compareToIgnoreCase("pos") == 0)
                        {
                            pos = keyValue[1];
                        }
                        else if (keyValue[0].compareToIgnoreCase("fehler") == 0)
                        {
                            error = keyValue[1];
                        }
                    }
                }
            }
            if (!id.isEmpty())
            {
                // For a sender, this is where its session id first gets set, which lets
                // sendPosition start sending poses.
                sessionId = id;
                lastId = id;
                updateSubtitle();
            }
            if (!pos.isEmpty())
            {
                String[] posList = pos.split("/");
                if (posList.length == 9)
                {
                    // The last of the nine fields is the sender's timestamp. A pose with fewer or
                    // more fields is ignored entirely.
                    long curPos = Long.parseLong(posList[8]);
                    if (curPos > lastPosTimestamp)
                    {
                        PlayerSettings curPlayerSettings = renderer.getSettingsObject();
                        lastPosTimestamp = curPos;
                        curPlayerSettings.viewAngle = Integer.parseInt(posList[0]);
                        curPlayerSettings.eyeHeight = parseLocaleFloat(posList[1]);
                        curPlayerSettings.headTilt = parseLocaleFloat(posList[2]);
                        curPlayerSettings.level = parseLocaleFloat(posList[3]);
                        curPlayerSettings.eyeX = parseLocaleFloat(posList[4]);
                        curPlayerSettings.eyeY = parseLocaleFloat(posList[5]);
                        curPlayerSettings.gazeX = parseLocaleFloat(posList[6]);
                        curPlayerSettings.gazeY = parseLocaleFloat(posList[7]);

                        // The settings are written back through saveState, and the zero move
                        // triggers a redraw. A bad number throws before this point and ends the
                        // whole message, while any id taken above stays applied.
                        GLRenderer.saveState(curPlayerSettings.toXml());
                        applyMove(0f, 0f, 0f, 0f);

                        positionReceived = true; // We have at least one valid position
                    }
                }
            }

            if (!error.isEmpty())
            {
                // A server error is shown as a toast and the state becomes JS_passiv.
                showError(error);
                setState(ConnectionState.JS_passiv);
            }
        }
        catch (Exception ex)
        {
        }
    }

    void showError(String error)
    {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    void showSubtitle(boolean shown)
    {
        // Clearing the subtitle is posted to the UI thread, because socket callbacks can reach
        // this method. Showing it rebuilds the text through updateSubtitle.
        if (!shown)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    getActionBar().setSubtitle(null);
                }
            });
        }
        else
        {
            updateSubtitle();
        }
    }

    void stopTimers()
    {
        // Cancels the send, poll and check loops and closes the current socket. Close errors are
        // ignored, so stopping can always finish.
        if (sendHandler != null)
        {
            sendHandler.removeCallbacks(sendTask);
        }
        if (pollHandler != null)
        {
            pollHandler.removeCallbacks(pollTask);
        }
        if (reconnectHandler != null)
        {
            reconnectHandler.removeCallbacks(reconnectTask);
        }
        if (socketClient != null)
        {
            try
            {
                WebSocketClient w = socketClient;
                w.close();
            } catch (Exception ex)
            {
            }
        }
    }

    void disconnect()
    {
        // Ending goes through the state machine, so the loops stop and the state ends as
        // JS_beenden.
        setState(ConnectionState.JS_beenden);
    }

    void updateSubtitle()
    {
        // Two lines, "ID: <lastId>" and the status text. They are built here and posted to the UI
        // thread because socket callbacks call this too.
        final String subtitle = "ID: " + lastId + "\n" + statusText;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getActionBar().setSubtitle(subtitle);
            }
        });
    }

    void setStatus(int statusId, String statusText, boolean addStatId)
    {
        // Only the text is kept. It becomes the subtitle's second line.
        this.statusText = statusText;
        updateSubtitle();
    }

    /**
     * Hält die Bilder des Renderers zurück oder gibt sie wieder frei.
     *
     * @param paused true, solange keine Bilder gezeichnet werden sollen
     */
    public void setRenderPaused(boolean paused)
    {
        if(renderer != null)
        {
            // Only sets the renderer's paused flag and requests no frame.
            renderer.paused = paused;
        }
    }

    /**
     * A mutable box that lets wrapAngleDelta hand back the changed accumulator next to its return
     * value.
     */
    public class FloatHolder
    {
        public float value;

        public FloatHolder(float value)
        {
            this.value = value;
        }
   }
}
