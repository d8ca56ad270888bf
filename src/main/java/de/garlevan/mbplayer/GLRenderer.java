package de.garlevan.mbplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;

import app.model.Storey;
import app.model.StoreyParser;
import app.model.VisuFile;
import app.joystick.PlayerSettings;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLRenderer:
 *
 * A renderer for the render view.
 *
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Selects which queue queueTouch feeds. MOVE goes to the move queue. ROTATE goes to the rotate
     * queue with both axes. ROTATE_Z keeps only x, and ROTATE_X keeps only y.
     */
    enum TouchMode {
        MOVE,ROTATE,
        ROTATE_X, ROTATE_Z
    }

    /**
     * View angles that applySettings writes into the scene settings. Their unit matches the head
     * tilt, which this class treats as degrees.
     */
    private static int TELE_ANGLE             =  20 ;
    private static int NORMAL_ANGLE           =  65 ;
    private static int WIDE_ANGLE             =  80 ;
    private static int SUPER_WIDE_ANGLE       = 120 ;
    /**
     * Eye heights that applySettings writes into the scene settings, from lowest to highest.
     */
    private static float FROG_HEIGHT           =  0.1f;
    private static float KINDERGARTEN_HEIGHT   =  0.8f;
    private static float PRIMARY_HEIGHT        =  1.5f;
    private static float ADULT_HEIGHT          =  1.7f;
    private static float GIANT_HEIGHT          =  1.9f;



    private VisuFile visuFile;
    private PointF touchPoint;
    private Context context;
    private TouchMode touchMode;
    private GLSurfaceView glView;
    /**
     * Both queues are filled by queueTouch/queueDrag and drained by onDrawFrame, so they must
     * tolerate access from two threads. clearQueues can also empty them at any time.
     */
    private ConcurrentLinkedQueue<PointF> moveQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<PointF> rotateQueue = new ConcurrentLinkedQueue<>();
    float ambientLight[] = new float[] { 0.2f, 0.2f, 0.2f, 1.0f };
    float diffuseLight[] = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
    float lightPosition[] = new float[] { 0f, 10f, 0f, 1.0f };
    float specularLight[] = new float[] { 0.3f, 0.3f, 0.3f, 1.0f };
    float materialDiffuse[] = new float[] { 0.5f, 0.2f, 0.2f, 1.0f };;
    float materialSpecular[] = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };;

    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Only the duration of the moveCamera call is timed, not the whole frame. frameTimes is a ring
     * buffer of the last frameHistory values.
     */
    public int lastFrameMs = 0;
    public int frameIndex = 0;
    public final int frameHistory = 20;
    public int frameTimes[] = new int[frameHistory];

    /**
     * The average always divides by all 20 slots, including slots still zero. For example, after 5
     * frames of 10 ms it is 50/20 = 2.5 ms. fps stays 0 while the average is 0.
     */
    public float averageFrameMs = 0,fps = 0;

    public Boolean flagged;
    public boolean dirty, paused;
    public boolean autoSpin;
    private StoreyParser storeyParser;

    /**
     * Flag indicating whether the native scene has been initialized.
     * Set to false when the surface changes, prompting a re-init on the next frame.
     */
    public boolean initialized;

    /**
     * Flag indicating an upcoming re-initialization of the native scene.
     * Set by onSurfaceChanged() and consumed at the next onDrawFrame().
     */
    public boolean pendingInit;

    private int floorIndex;

    /**
     * Optional one-shot sink for the next rendered frame. If set, onDrawFrame
     * hands the frame to it together with the surface size and clears this
     * reference afterwards.
     */
    public BitmapExporter bitmapExporter = null;

    /**
     * Constructor:
     *
     * Stores the VisuFile, context and gl view.
     *
     * @param visuFile the visufile to be rendered
     * @param context the context to use
     * @param glView the glview to draw into
     */
    public GLRenderer(VisuFile visuFile,Context context,GLSurfaceView glView){
        this.dirty = true;
        this.visuFile = visuFile;
        this.touchPoint = new PointF();
        this.context = context;
        this.touchMode = TouchMode.MOVE;
        this.glView = glView;
        this.flagged = false;
        this.paused = false;
        this.pendingInit = false;
        this.initialized = false;
        this.floorIndex = 0;
        this.bitmapExporter = null;
    }

    /**
     * onSurfaceCreated:
     *
     * Interface implementation.
     * No implementation.
     *
     * @param gl the GL instance
     * @param config the GL config
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

    /**
     * onSurfaceChanged:
     *
     * Interface implementation.
     * A changed surface should get redrawn.
     *
     * @param gl the GL instance
     * @param width the width of the surface
     * @param height the height of the surface
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The native surface size is set at once on the GL thread. The scene reset itself waits
        // for the next unpaused onDrawFrame.
        GLRenderer.setSurface(width, height, 1.0f, 1.0f, 1.0f, 1.0f);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // Clearing initialized stops moveCamera and exports until pendingInit has been consumed.
        this.pendingInit = true;
        this.initialized = false;
    }

    /**
     * Enters flying mode from the current state. Eye height is taken from the scene settings
     * instead. readViewValues must return at least six values. The new eye stands in front of the
     * extent and above it and looks at its centre. For values [0,0,0,10,20,5], that gives eye
     * (5,-20), gaze (5,10), level 5+5 = 10 and gaze level 2.5.
     */
    private void flying(){

        // clear all points because we change settings
        this.clearQueues();

        // the next steps require the settings from the scene (this is what is allowed!
        PlayerSettings sceneSettings = new PlayerSettings(GLRenderer.getSettings());
        PlayerSettings flyingSettings = new PlayerSettings(GLRenderer.getState());
        flyingSettings.eyeHeight = sceneSettings.eyeHeight;
        flyingSettings.startMode = PlayerSettings.StartMode.Startmodus_Flying;

        // apply camera
        float[] viewValues = GLRenderer.readViewValues();
        PointF startEye = new PointF(flyingSettings.eyeX, flyingSettings.eyeY);
        PointF startGaze = new PointF(flyingSettings.gazeX, flyingSettings.gazeY);
        PointF endEye = new PointF((float) ((viewValues[3] + viewValues[0]) / 2.0), viewValues[1] - Math.abs(viewValues[4] - viewValues[1]));
        PointF endGaze = new PointF((float) ((viewValues[3] + viewValues[0]) / 2.0), (float) ((viewValues[4] + viewValues[1]) / 2.0));

        float endLevel = viewValues[5] + Math.abs(viewValues[5] - viewValues[2]);
        float startLevel = flyingSettings.level;
        float endGazeLevel = (float) ((viewValues[2] + viewValues[5]) / 2.0);
        this.applyCamera(flyingSettings,startEye,endEye,startGaze,endGaze,startLevel,endLevel,startLevel,endGazeLevel);
    }

    /**
     * Same camera derivation as flying(), stored with the rotation start mode.
     */
    private void rotation(){

        // clear all points because we change settings
        this.clearQueues();

        // the next steps require the settings from the scene (this is what is allowed!
        PlayerSettings sceneSettings = new PlayerSettings(GLRenderer.getSettings());
        PlayerSettings rotationSettings = new PlayerSettings(GLRenderer.getState());
        rotationSettings.eyeHeight = sceneSettings.eyeHeight;
        rotationSettings.startMode = PlayerSettings.StartMode.Startmodus_Rotation;

        // apply camera
        float[] viewValues = GLRenderer.readViewValues();
        PointF startEye = new PointF(rotationSettings.eyeX, rotationSettings.eyeY);
        PointF startGaze = new PointF(rotationSettings.gazeX, rotationSettings.gazeY);
        PointF endEye = new PointF((float) ((viewValues[3] + viewValues[0]) / 2.0), viewValues[1] - Math.abs(viewValues[4] - viewValues[1]));
        PointF endGaze = new PointF((float) ((viewValues[3] + viewValues[0]) / 2.0), (float) ((viewValues[4] + viewValues[1]) / 2.0));

        float endLevel = viewValues[5] + Math.abs(viewValues[5] - viewValues[2]);
        float startLevel = rotationSettings.level;
        float endGazeLevel = (float) ((viewValues[2] + viewValues[5]) / 2.0);
        this.applyCamera(rotationSettings,startEye,endEye,startGaze,endGaze,startLevel,endLevel,startLevel,endGazeLevel);

    }

    /**
     * Returns the camera to the scene's start eye, gaze, level and head tilt. The current eye
     * height is replaced by the scene's.
     */
    private void walking(){

        // clear all points because we change settings
        this.clearQueues();

        // select second setting object
        PlayerSettings sceneSettings = new PlayerSettings(GLRenderer.getSettings());
        PlayerSettings walkingSettings = new PlayerSettings(GLRenderer.getState());
        walkingSettings.eyeHeight = sceneSettings.eyeHeight;
        walkingSettings.startMode = PlayerSettings.StartMode.Startmodus_Walking;

        // apply camera
        PointF eyeStart = new PointF(walkingSettings.eyeX, walkingSettings.eyeY);
        PointF eyeEnd = new PointF(sceneSettings.eyeX, sceneSettings.eyeY);
        PointF gazeStart = new PointF(walkingSettings.gazeX, walkingSettings.gazeY);
        PointF gazeEnd = new PointF(sceneSettings.gazeX, sceneSettings.gazeY);
        float levelStart = walkingSettings.level;
        float levelEnd = sceneSettings.level;

        this.applyCameraWithTilt(walkingSettings,eyeStart,eyeEnd,gazeStart,gazeEnd,levelStart,levelEnd,walkingSettings.headTilt,sceneSettings.headTilt);

    }

    /**
     * Drops pending drags so they are not applied on top of the camera set by a mode switch.
     */
    private void clearQueues(){
        this.moveQueue.clear();
        this.rotateQueue.clear();
    }

    /**
     * onDrawFrame:
     *
     * Interface implementation.
     * Get all values and queue them to the native GL renderer.
     *
     * @param gl the GL instance
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Re-initialize the scene if we just got a new surface
        if (!paused && pendingInit) {
            // pendingInit is consumed only while not paused. A reset requested during a pause runs
            // on the first frame after resuming.
            pendingInit = false;
            GLRenderer.reset();
            initialized = true;
        }

        // All deltas queued since the last frame are summed into one movement. For example, (2,1)
        // and (3,-1) become (5,0).
        PointF moveValue = new PointF();
        PointF rotateValue = new PointF();
        try {
            // The queues are drained even when paused or uninitialized, so input arriving then is
            // discarded. clearQueues on another thread can empty the queue between isEmpty and
            // poll, so poll may return null. The catch ends the loop and keeps the sum gathered so
            // far.
            while (!this.moveQueue.isEmpty()) {
                PointF movePoint = this.moveQueue.poll();
                moveValue.x+=movePoint.x;
                moveValue.y+=movePoint.y;
            }
        }catch(Exception ignored){
        }

        try {
            while (!this.rotateQueue.isEmpty()) {
                PointF rotatePoint = this.rotateQueue.poll();
                rotateValue.x+=rotatePoint.x;
                rotateValue.y+=rotatePoint.y;
            }
        }catch(Exception ignored){
        }

        // Nothing is moved, timed or exported until the scene has been reset after the last
        // surface change.
        if (!paused && initialized) {
            long before = System.currentTimeMillis();
            GLRenderer.moveCamera(moveValue.x,moveValue.y,rotateValue.x,rotateValue.y);
            long after = System.currentTimeMillis();
            this.lastFrameMs = (int) (after-before);

            this.frameTimes[this.frameIndex]=this.lastFrameMs;
            this.frameIndex++;
            if(this.frameIndex>=this.frameHistory){
                this.frameIndex=0;
            }
            long sum = 0;
            // Summed as long, so 20 int durations cannot overflow.
            for(int i =0;i<this.frameHistory;i++){
                sum+=this.frameTimes[i];
            }
            this.averageFrameMs = sum/(float)this.frameHistory;
            if(this.averageFrameMs>0){
                this.fps=1000f/this.averageFrameMs;
            }else{
                this.fps=0;
            }

            // One-shot export: hand the frame to the requested exporter once
            // and clear the slot afterwards.
            BitmapExporter exp = this.bitmapExporter;
            // The exporter is read once into a local, so the check and the call use the same
            // reference. It only fires on a frame that actually passes the paused/initialized
            // gate.
            if (exp != null) {
                exp.captureAndDispatch(gl, surfaceWidth, surfaceHeight);
                this.bitmapExporter = null;
            }
        }
    }

    /**
     * markDirty:
     *
     * Marks the player to be "dirty",
     * means that the state has changed.
     */
    public void markDirty(){
        this.dirty = true;
        // glView may be null, in which case only the flag is set.
        if(this.glView!=null) {
            // Ask the GLSurfaceView for a single render frame.
            this.glView.requestRender();
        }
    }

    /**
     * getTouchMode:
     *
     * Get the current TouchMode.
     */
    public TouchMode getTouchMode(){
        return this.touchMode;
    }

    /**
     * Native method: get the settings string of the scene.
     */
    private static native String o();

    /**
     * Scene defaults, parsed with PlayerSettings. Mode switches copy the eye height from here,
     * while position comes from getState.
     */
    static String getSettings() {
        return o();
    }

    /**
     * Native method: get the settings string of the current state.
     */
    private static native String p();

    static String getState() {
        return p();
    }

    /**
     * Native method: get the storey list of the scene.
     */
    private static native String c();

    static String getStoreys() {
        return c();
    }

    /**
     * Native method: load the scene settings.
     *
     * @return true on success
     */
    private static native boolean r(String xmlState);

    /**
     * applySettings passes the changed scene settings here, then reads the current state back with
     * getState.
     */
    static boolean loadState(String xmlState){
        return r(xmlState);
    }

    /**
     * Native method: store the state settings.
     *
     * @return true on success
     */
    private static native boolean d(String xmlSettings);

    static boolean saveState(String xmlSettings) {
        return d(xmlSettings);
    }

    /**
     * moveCamera:
     *
     * Native method: move the camera about the reported parameters.
     *
     * @param xMove translation about the x axis
     * @param yMove translation about the y axis
     * @param xRotate rotation about the x axis
     * @param yRotate rotation about the y axis
     */
    private static native boolean l(float xMove,float yMove,float xRotate,float yRotate);

    /**
     * Receives the per-frame sums of the move and rotate queues.
     */
    static boolean moveCamera(float xMove,float yMove,float xRotate,float yRotate){
        return l(xMove,yMove,xRotate,yRotate);
    }

    /**
     * reset:
     *
     * Native method: reset the state to its default position.
     */
    private static native boolean e();

    static boolean reset(){
        return e();
    }

    /**
     * setSurface:
     *
     * Native method: set the surface and dimensions for
     * the current render process.
     *
     * @param width the width of the surface
     * @param height the height of the surface
     */
    private static native boolean f(int width,int height,float x,float y,float eye,float ref);

    /**
     * onSurfaceChanged always passes 1.0 for the four float arguments.
     */
    static boolean setSurface(int width,int height,float x,float y,float eye,float ref){
        return f(width,height,x,y,eye,ref);
    }

    /**
     * setEyeHeight:
     *
     * Native method: setzt die Augenhoehe
     *
     * @param height Augenhoehe
     */
    private static native void g(float height);

    static void setEyeHeight(float height){
        g(height);
    }

    /**
     * setEyeLook:
     *
     * Native method: setzt die Blickrichtung
     *
     * @param eyeX      Blickpunktkoordinate x
     * @param eyeY      Blickpunktkoordinate y
     * @param gazeX     Punkt in X-Richtung
     * @param gazeY     Punkt in Y-Richtung
     */
    private static native void k(float eyeX, float eyeY,float gazeX,float gazeY);

    /**
     * Eye and gaze are horizontal coordinates. Their heights are set separately through setLevel
     * and setHeadTilt.
     */
    static void setEyeLook(float eyeX, float eyeY, float gazeX, float gazeY){
        k(eyeX, eyeY, gazeX, gazeY);
    }

    /**
     * setHeadTilt:
     *
     * Native method: setzt den Neigungswinkel
     *
     * @param headTilt     Neigungswinkel
     */
    private static native void h(float headTilt);

    static void setHeadTilt(float headTilt){
        h(headTilt);
    }

    /**
     * setLevel:
     *
     * Native method: setzt die Hoehe
     *
     * @param level     Hoehe
     */
    private static native void j(float level);

    static void setLevel(float level){
        j(level);
    }

    /**
     * getAngle:
     *
     * Native method: get the current camera angle.
     *
     * @return the camera angle as float
     */
    private static native float i();

    /**
     * adjustTilt treats this value as the current head tilt in degrees.
     */
    static float getAngle(){
        return i();
    }

    /**
     * Native function: get the current values for the view reference.
     *
     * @return the current values for the view reference
     */
    private static native float[] b();

    /**
     * Callers index up to position 5, so the array must have at least six elements.
     */
    static float[] readViewValues(){
        return b();
    }

    /**
     * Queue a touch operation for the current move mode.
     *
     * @param x the detected x position of the touch
     * @param y the detected y position of the touch
     */
    public void queueTouch(float x, float y){
        // The values are summed per frame in onDrawFrame, so they act as increments.
        PointF queuePoint = new PointF(x,y);
        switch(this.touchMode){
            case MOVE:
                this.moveQueue.offer(queuePoint);
                break;
            case ROTATE:
                this.rotateQueue.offer(queuePoint);
                break;
            case ROTATE_Z:
                queuePoint.y = 0;
                this.rotateQueue.offer(queuePoint);
                break;
            case ROTATE_X:
                queuePoint.x = 0;
                this.rotateQueue.offer(queuePoint);
                break;
            default:
                // Not reached with the current four modes.
                return;
        }
    }

    /**
     * Queue a drag operation for the MOVE mode.
     *
     * @param x the detected x position of the touch
     * @param y the detected y position of the touch
     * @param rx the detected x position of the rotation about the x axis
     * @param ry the detected y position of the rotation about the y axis
     */
    public void queueDrag(float x, float y,float rx,float ry){
        // Feeds both queues regardless of touchMode.
        PointF queueMove = new PointF(x,y);
        PointF queueRotate = new PointF(rx,ry);
        this.moveQueue.offer(queueMove);
        this.rotateQueue.offer(queueRotate);
    }

    /**
     * Set the touch mode for the player view.
     *
     * @param touchMode the MoveMode to bind
     */
    public void setTouchMode(GLRenderer.TouchMode touchMode){
        this.touchMode = touchMode;
    }

    /**
     * Adjust the current tilt of the renderer (up / down)
     *
     * @param dy the dy value of the user input
     */
    public void adjustTilt(float dy){
        // The tilt changes by 0.1 degree per input unit, opposite to dy. For example, dy = 50
        // lowers the angle by 5 degrees.
        float currentAngle = GLRenderer.getAngle();

        // Inkrement auf Basis der Bewegung (kleiner Faktor für feine Steuerung)
        double angleStep = dy * 0.1; // Faktor anpassen für gewünschte Empfindlichkeit

        float newAngle = (float)(currentAngle - angleStep);

        // Begrenzung: -85° bis 85°
        if(newAngle < 0) {
            newAngle = Math.max(-85f, newAngle);
        } else {
            newAngle = Math.min(85f, newAngle);
        }

        GLRenderer.setHeadTilt(newAngle);
    }

    /**
     * apply the eyepoint and view directions
     *
     */
    public void moveEye(PointF newEyePosition) {

        // Hier werden alle Daten in die 3 Aufgaben reingeholt und verteilt
        PlayerSettings stateSettings = new PlayerSettings(GLRenderer.getState());
        float gazeLevel = stateSettings.level;

        // gazeLevel becomes the absolute gaze height, while stateSettings.level stays the eye
        // level. Example: eye (0,0), gaze (10,0), level 1, tilt 45 gives a gaze height of 11.
        float gazeDistance = (float) Math.sqrt(
                Math.pow(stateSettings.gazeX - stateSettings.eyeX, 2) +
                        Math.pow(stateSettings.gazeY - stateSettings.eyeY, 2)
        );
        if (gazeDistance > 0.00001f) {
            gazeLevel += (float) (gazeDistance * Math.tan(stateSettings.headTilt * Math.PI / 180.0));
        }

        // neue Augenposition setzen
        stateSettings.eyeX = newEyePosition.x;
        stateSettings.eyeY = newEyePosition.y;

        // headTilt fuer die neue Augenposition neu berechnen
        gazeDistance = (float) Math.sqrt(
                Math.pow(stateSettings.gazeX - stateSettings.eyeX, 2) +
                        Math.pow(stateSettings.gazeY - stateSettings.eyeY, 2)
        );
        // After moving the eye to (5,0), the tilt is atan((11-1)/5), about 63.4 degrees. If the
        // eye lands on the gaze point (distance ≤ 1e-5), the old tilt is kept.
        if (gazeDistance > 0.00001f) {
            double angleRad = Math.atan((gazeLevel - stateSettings.level) / gazeDistance);
            stateSettings.headTilt = (float) (angleRad * 180 / Math.PI);
        }

        // es wird neu gesetzt um die Level Bewegung sorgfältig auszuführen
        setHeadTilt(stateSettings.headTilt);
        setEyeHeight(stateSettings.eyeHeight);
        setLevel(stateSettings.level);
        GLRenderer.setEyeLook(stateSettings.eyeX,stateSettings.eyeY,stateSettings.gazeX,stateSettings.gazeY);
        markDirty();
    }

    /**
     *  apply the eyepoint level and view directions
     *
     * @param currentSettings  current settings instance
     * @param startEye  alter Blickpunkt des Auges
     * @param endEye  neuer Blickpunkt des Auges
     * @param startGaze   alter Punkt in Blickrichtung
     * @param endGaze  neuer Punkt in Blickrichtung
     * @param startLevel  alte Hoehe des Augenpunktes
     * @param endLevel  neue Hoehe des Augenpunktes
     * @param startGazeLevel  alte Hoehe des Punktes in Blickrichtung
     * @param endGazeLevel  neue Hoehe des Punktes in Blickrichtung
     */
    public void applyCamera(PlayerSettings currentSettings,PointF startEye,PointF endEye, PointF startGaze, PointF endGaze,float startLevel, float endLevel, float startGazeLevel, float endGazeLevel) {
        // All camera changes that go through saveState pass through here.
        this.applyCameraInternal(currentSettings, startEye, endEye, startGaze, endGaze, startLevel, endLevel, startGazeLevel, endGazeLevel);
    }

    /**
     *  apply the eyepoint and view directions
     *  the gaze levels are derived from the levels and the tilt angles
     *
     * @param currentSettings  current settings instance
     * @param startEye  alter Blickpunkt des Auges
     * @param endEye  neuer Blickpunkt des Auges
     * @param startGaze   alter Punkt in Blickrichtung
     * @param endGaze  neuer Punkt in Blickrichtung
     * @param startLevel  alte Hoehe des Augenpunktes
     * @param endLevel  neue Hoehe des Augenpunktes
     * @param startTilt  alter Neigungswinkel
     * @param endTilt  neuer Neigungswinkel
     */
    public void applyCameraWithTilt(PlayerSettings currentSettings,PointF startEye,PointF endEye, PointF startGaze, PointF endGaze,float startLevel, float endLevel, float startTilt, float endTilt) {
        // Abstand Auge - Blickpunkt am Anfang
        float startDistance = (float) Math.sqrt(Math.pow((startGaze.x - startEye.x), 2) + Math.pow((startGaze.y - startEye.y), 2));
        float startGazeLevel = startLevel;
        if(startDistance > 0.001f){ // Mindestabstand vorhanden
            double startTiltRad = startTilt * Math.PI / 180.0;
            startGazeLevel = startLevel + (float)(startDistance * Math.tan(startTiltRad));
        }
        // Abstand Auge - Blickpunkt am Ende
        float endDistance = (float) Math.sqrt(Math.pow((endGaze.x - endEye.x), 2) + Math.pow((endGaze.y - endEye.y), 2));
        float endGazeLevel = endLevel;
        if(endDistance > 0.001f){ // Mindestabstand vorhanden
            double endTiltRad = endTilt * Math.PI / 180.0;
            endGazeLevel = endLevel + (float)(endDistance * Math.tan(endTiltRad));
        }
        // apply camera
        this.applyCamera(currentSettings,startEye,endEye,startGaze,endGaze,startLevel,endLevel,startGazeLevel,endGazeLevel);
    }

    /**
     *  apply the eyepoint level and view directions
     *
     * @param currentSettings  current settings instance
     * @param endEye  neuer Blickpunkt des Auges
     * @param endGaze  neuer Punkt in Blickrichtung
     * @param endLevel  neue Hoehe des Augenpunktes
     * @param endGazeLevel  neue Hoehe des Punktes in Blickrichtung
     */
    private void applyCameraInternal(PlayerSettings currentSettings,PointF startEye,PointF endEye, PointF startGaze, PointF endGaze,float startLevel, float endLevel, float startGazeLevel, float endGazeLevel) {

        // Hier werden alle Daten in die 3 Aufgaben reingeholt und verteilt
        PlayerSettings setSettings = new PlayerSettings(GLRenderer.getState());
        setSettings.eyeHeight = currentSettings.eyeHeight;
        // Hier sind nur neue Werte gesetzt
        setSettings.eyeX = endEye.x;
        setSettings.eyeY = endEye.y;
        setSettings.gazeX = endGaze.x;
        setSettings.gazeY = endGaze.y;
        setSettings.level = endLevel;
        // Tilt = atan(height difference / horizontal eye-to-gaze distance). For example, distance
        // 10 with the gaze 2 higher gives about 11.3 degrees. Equal end and gaze levels give 0.
        float distance = (float)Math.sqrt(Math.pow((setSettings.gazeX - setSettings.eyeX),2) + Math.pow((setSettings.gazeY - setSettings.eyeY),2));

        // If the end eye and gaze are within 0.001 of each other, nothing is saved and no redraw
        // is requested.
        if(distance>0.001f) {
            double angleInRadians = Math.atan((endGazeLevel - endLevel) / distance);
            setSettings.headTilt = (float)(angleInRadians * 180.0 / Math.PI);
            boolean success = saveState(setSettings.toXml());
            // A redraw is requested only when the native side accepts the state.
            if(success){markDirty();}
        }
    }

    /**
     *  set the camera level setting
     *
     * @param level  bis Hoehe des Augenpunktes
     */
    public void setEyeLevel(float level) {

        // Hier werden alle Daten in die 3 Aufgaben reingeholt und verteilt
        PlayerSettings setSettings = new PlayerSettings(GLRenderer.getState());
        // Raising the eye by d over horizontal distance s lowers the tilt by atan(d/s). For
        // example, s = 10 and d = 10 lowers it by 45 degrees. Below a distance of 0.001 the tilt
        // is kept, but the level is still applied.
        float distance = (float)Math.sqrt(Math.pow((setSettings.gazeX - setSettings.eyeX),2) + Math.pow((setSettings.gazeY - setSettings.eyeY),2));
        if(distance>0.001f) {
            double angleInRadians = Math.atan((level - setSettings.level) / distance);
            setSettings.headTilt = (float)(setSettings.headTilt - angleInRadians * 180.0 / Math.PI);
        }
        setSettings.level = level;

        // update via Native Interface
        GLRenderer.setHeadTilt(setSettings.headTilt);
        GLRenderer.setEyeHeight(setSettings.eyeHeight);
        GLRenderer.setLevel(setSettings.level);
        GLRenderer.setEyeLook(setSettings.eyeX,setSettings.eyeY,setSettings.gazeX,setSettings.gazeY);
        markDirty();
    }

    /**
     * Apply all settings.
     *
     * @param viewAngle the value for the zoom factor
     * @param eyeHeight the value for the eye height
     * @param headTilt the value for the head tilt
     * @param mode the rendering mode
     * @param backgroundColor the background color
     */
    public void applySettings(
            PlayerSettings.ViewAngle viewAngle,
            PlayerSettings.EyeHeight eyeHeight,
            PlayerSettings.HeadTilt headTilt,
            PlayerSettings.RenderMode mode,
            Color backgroundColor
    ){
        // get scene settings
        PlayerSettings sceneSettings = new PlayerSettings(GLRenderer.getSettings());

        // Viewangle
        // Any of the four enums being null throws here. A value with no case leaves the scene
        // value unchanged.
        switch(viewAngle){
            case Blickwinkel_Tele:
                sceneSettings.viewAngle = GLRenderer.TELE_ANGLE;
                break;
            case Blickwinkel_Normal:
                sceneSettings.viewAngle = GLRenderer.NORMAL_ANGLE;
                break;
            case Blickwinkel_Weitwinkel:
                sceneSettings.viewAngle = GLRenderer.WIDE_ANGLE;
                break;
            case Blickwinkel_Superweitwinkel:
                sceneSettings.viewAngle = GLRenderer.SUPER_WIDE_ANGLE;
                break;
            default:
                break;
        }

        // Eye height value
        switch(eyeHeight){
            case Augenhoehe_Frosch:
                sceneSettings.eyeHeight = GLRenderer.FROG_HEIGHT;
                break;
            case Augenhoehe_Kindergarten:
                sceneSettings.eyeHeight = GLRenderer.KINDERGARTEN_HEIGHT;
                break;
            case Augenhoehe_Grundschule:
                sceneSettings.eyeHeight = GLRenderer.PRIMARY_HEIGHT;
                break;
            case Augenhoehe_Erwachsener:
                sceneSettings.eyeHeight = GLRenderer.ADULT_HEIGHT;
                break;
            case Augenhoehe_Riese:
                sceneSettings.eyeHeight = GLRenderer.GIANT_HEIGHT;
                break;
            default:
                break;
        }

        // Head tilt value
        switch(headTilt){
            case Kopfneigung_N15:
                sceneSettings.headTilt = -15f;
                break;
            case Kopfneigung_N10:
                sceneSettings.headTilt = -10f;
                break;
            case Kopfneigung_N5:
                sceneSettings.headTilt = -5f;
                break;
            case Kopfneigung_0:
                sceneSettings.headTilt = 0f;
                break;
            case Kopfneigung_5:
                sceneSettings.headTilt = 5f;
                break;
            case Kopfneigung_10:
                sceneSettings.headTilt = 10f;
                break;
            case Kopfneigung_15:
                sceneSettings.headTilt = 15f;
                break;
            case Kopfneigung_20:
                sceneSettings.headTilt = 20f;
                break;
            case Kopfneigung_25:
                sceneSettings.headTilt = 25f;
                break;
            default:
                break;
        }

        // the rendering mode has no effect yet
        mode.ordinal();

        // The scene settings are written first so the state read afterwards reflects them.
        GLRenderer.loadState(sceneSettings.toXml());
        PlayerSettings stateSettings = new PlayerSettings(GLRenderer.getState());

        // was set is only for walking mode allowed
        if(stateSettings.startMode == PlayerSettings.StartMode.Startmodus_Walking){
            stateSettings.viewAngle = sceneSettings.viewAngle;
            stateSettings.eyeHeight = sceneSettings.eyeHeight;
            stateSettings.headTilt = sceneSettings.headTilt;
        }else{
            stateSettings.viewAngle = sceneSettings.viewAngle;
        }
        GLRenderer.saveState(stateSettings.toXml());
        markDirty();
    }

    /**
     * Returns the current view values of the native renderer.
     *
     * @return float array with the view values
     */
    public float[] getViewValues(){
        return GLRenderer.readViewValues();
    }

    /**
     * Returns the vector (PointF) for the current eye position
     *
     * @return PointF of eye position
     */
    public PointF getEyePosition(){
        String stateXml = GLRenderer.getState();
        PlayerSettings stateSettings = new PlayerSettings(stateXml);
        PointF eyePoint = new PointF(stateSettings.eyeX,stateSettings.eyeY);
        return eyePoint;
    }

    /**
     * Returns the settings object for the current state
     *
     * @return the player object
     */
    public PlayerSettings getSettingsObject(){
        return new PlayerSettings(GLRenderer.getState());
    }

    /**
     * Restore the state of the renderer (Walking / Flying / Rotating (usually)
     */
    public void restoreMode(){
        // get the current settings
        String stateXml = GLRenderer.getState();
        // deparse the xml
        PlayerSettings stateSettings = new PlayerSettings(stateXml);
        // Re-applies the camera of the stored mode. An unknown start mode leaves the camera
        // untouched.
        if(stateSettings.startMode == PlayerSettings.StartMode.Startmodus_Rotation){
            this.rotation();
        }else if(stateSettings.startMode == PlayerSettings.StartMode.Startmodus_Flying){
            this.flying();
        }else if(stateSettings.startMode == PlayerSettings.StartMode.Startmodus_Walking){
            this.walking();
        }
    }


    /**
     * Initialize the floor levels
     */
    public void loadStoreys(){
        // load data from scene
        this.floorIndex = 0;

        String xml = GLRenderer.getStoreys();
        // getStoreys must not return null. floorIndex ends at the last active storey, or stays 0
        // if none is active or the list is empty.
        if(!xml.isEmpty()) {
            this.storeyParser = new StoreyParser(xml);
            for (int i = 0; i < this.storeyParser.storeys.size(); i++) {
                Storey storey = this.storeyParser.storeys.get(i);
                if (storey != null && storey.active == true) {
                    this.floorIndex = i;
                }
            }
        }
    }

    /**
     * Announce the floor title through the caption task bar
     */
    private void showFloorTitle(String titleString){
        // The view's context must be an Activity, or the cast throws. The title becomes "name
        // (label)", or just the name when the label is empty.
        Activity contentActivity = (Activity) this.glView.getContext();
        if (null != contentActivity && this.visuFile != null) {
            if(titleString!=null && titleString.length()>0){
                contentActivity.setTitle(this.visuFile.name + " (" + titleString + ")");
            }else{
                contentActivity.setTitle(this.visuFile.name);
            }
        }
    }

    /**
     * Move the eye to the previous floor in the storey level list
     */
    public void previousFloor(){
        // load current settings
        String stateXml = GLRenderer.getState();
        // deparse the xml
        PlayerSettings currentSettings = new PlayerSettings(stateXml);

        float nextLevel = 0.0f;

        boolean switchFloors = false;
        String switchMessage = "";


        float levelStep = 3f;
        // With storeys, the camera moves to the storey below and at index 0 nothing happens,
        // including no title change. Without storeys, each call lowers the level by 3. Eye and
        // gaze positions stay put, and equal eye and gaze levels set the tilt to 0.
        if(this.storeyParser != null && this.storeyParser.storeys.size()>0) {
            int levelNumber = this.storeyParser.storeys.size();

            if (this.floorIndex != 0 && this.floorIndex - 1 < levelNumber ) {

                nextLevel = this.storeyParser.storeys.get(this.floorIndex - 1).level;
                switchMessage = this.storeyParser.storeys.get(this.floorIndex - 1).label;

                PointF startEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
                PointF endEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
                PointF startGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
                PointF endGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
                float startLevel = currentSettings.level;
                this.applyCamera(currentSettings, startEye, endEye, startGaze, endGaze, startLevel, nextLevel, startLevel, nextLevel);
                this.floorIndex--;
                switchFloors = true;
            }
        }else{
            switchFloors = true;
            nextLevel = currentSettings.level - levelStep;

            PointF startEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
            PointF endEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
            PointF startGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
            PointF endGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
            float startLevel = currentSettings.level;
            this.applyCamera(currentSettings, startEye, endEye, startGaze, endGaze, startLevel, nextLevel, startLevel, nextLevel);

        }


        if (switchFloors && this.glView != null) {
            if(switchMessage != null && switchMessage.length()>0){
                this.showFloorTitle(switchMessage);
            }else {
                this.showFloorTitle("");
            }
        }

    }

    /**
     * Move the eye to the next floor in the storey level list
     */
    public void nextFloor(){
        // load current settings
        String stateXml = GLRenderer.getState();
        // deparse the xml
        PlayerSettings currentSettings = new PlayerSettings(stateXml);

        float nextLevel = 0.0f;

        boolean switchFloors = false;
        String switchMessage = "";

        float levelStep = 3;
        if(this.storeyParser != null && this.storeyParser.storeys.size()>0) {
            int levelNumber = this.storeyParser.storeys.size();

            // Steps to the storey above, while one exists.
            if (this.floorIndex != levelNumber - 1 && this.floorIndex + 1 < levelNumber ) {

                nextLevel = this.storeyParser.storeys.get(this.floorIndex + 1).level;
                switchMessage = this.storeyParser.storeys.get(this.floorIndex + 1).label;

                PointF startEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
                PointF endEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
                PointF startGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
                PointF endGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
                float startLevel = currentSettings.level;
                this.applyCamera(currentSettings, startEye, endEye, startGaze, endGaze, startLevel, nextLevel, startLevel, nextLevel);
                this.floorIndex++;

                switchFloors = true;
            } else if (this.floorIndex == levelNumber - 1) {

                float stepBack = levelStep;
                if (levelNumber > 1) {
                    stepBack = this.storeyParser.storeys.get(this.floorIndex).level - this.storeyParser.storeys.get(this.floorIndex - 1).level;
                }
                nextLevel = this.storeyParser.storeys.get(this.floorIndex).level + stepBack;

                PointF startEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
                PointF endEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
                PointF startGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
                PointF endGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
                float startLevel = currentSettings.level;
                this.applyCamera(currentSettings, startEye, endEye, startGaze, endGaze, startLevel, nextLevel, startLevel, nextLevel);
                this.floorIndex++;

                switchFloors = true;
                switchMessage = "Über Geschoss";
            }
        }else{
            // Without storeys, each call raises the level by 3.
            switchFloors = true;

            nextLevel = currentSettings.level + levelStep;

            PointF startEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
            PointF endEye = new PointF(currentSettings.eyeX, currentSettings.eyeY);
            PointF startGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
            PointF endGaze = new PointF(currentSettings.gazeX, currentSettings.gazeY);
            float startLevel = currentSettings.level;
            this.applyCamera(currentSettings, startEye, endEye, startGaze, endGaze, startLevel, nextLevel, startLevel, nextLevel);

        }

        if (switchFloors &&  this.glView != null) {
            if(switchMessage != null && switchMessage.length()>0){
                this.showFloorTitle(switchMessage);
            }else {
                this.showFloorTitle("");
            }
        }

    }

    /**
     * Moves eye and gaze point along the view direction.
     * The level follows the head tilt.
     *
     * @param value the movement factor (negative moves backwards)
     * @param factorX the factor for the x component
     * @param factorY the factor for the y component
     */
    public void moveBy(float value, float factorX, float factorY) {

        // Hier werden alle Daten in die 3 Aufgaben reingeholt und verteilt
        PlayerSettings setSettings = new PlayerSettings(GLRenderer.getState());

        // Distance-Vector holen: von Augpunkt zum Blickpunkt
        PointF gazeVector = new PointF();
        gazeVector.x =    (setSettings.gazeX - setSettings.eyeX);
        gazeVector.y =    (setSettings.gazeY - setSettings.eyeY);


        // Bewegung ermitteln (ohne Level):
        PointF eyeMovement = new PointF();
        eyeMovement.x = (gazeVector.x * value * factorX);
        eyeMovement.y = (gazeVector.y * value * factorY);

        // Auge und Blickpunkt verschieben
        setSettings.eyeX = setSettings.eyeX + eyeMovement.x;
        setSettings.eyeY = setSettings.eyeY + eyeMovement.y;
        setSettings.gazeX = setSettings.gazeX + eyeMovement.x;
        setSettings.gazeY = setSettings.gazeY + eyeMovement.y;

        float distance = (float) Math.sqrt(Math.pow(eyeMovement.x, 2) + Math.pow(eyeMovement.y, 2));
        // Below 0.001 of movement nothing is written, so the horizontal shift is dropped as well.
        if(distance > 0.001f) { // Mindestbewegung vorhanden
            double tiltRad = setSettings.headTilt * Math.PI / 180.0;
            float levelChange = (float)(distance * Math.tan(tiltRad)); // ohne level!
            if(value<0){
                setSettings.level = setSettings.level - levelChange;
            }else{
                setSettings.level = setSettings.level + levelChange;
            }

            // es wird neu gesetzt um die Level Bewegung sorgfältig auszuführen
            GLRenderer.setHeadTilt(setSettings.headTilt);
            GLRenderer.setEyeHeight(setSettings.eyeHeight);
            GLRenderer.setLevel(setSettings.level);
            GLRenderer.setEyeLook(setSettings.eyeX, setSettings.eyeY, setSettings.gazeX, setSettings.gazeY);
            markDirty();
        }
    }

    /**
     * Switch the renderer to flying mode
     */
    public void switchFlying(){
        PlayerSettings flyingSettings = new PlayerSettings(GLRenderer.getState());
        // Switching to the current mode is a no-op and keeps the camera.
        if(flyingSettings.startMode == PlayerSettings.StartMode.Startmodus_Flying){
            return;
        }
        flyingSettings.startMode = PlayerSettings.StartMode.Startmodus_Flying;
        // The mode is stored before the camera is moved, because applyCameraInternal saves nothing
        // when eye and gaze coincide.
        saveState(flyingSettings.toXml());
        this.flying();
    }

    /**
     * Switch the renderer to rotation mode
     */
    public void switchRotation(){
        PlayerSettings rotationSettings = new PlayerSettings(GLRenderer.getState());
        if(rotationSettings.startMode == PlayerSettings.StartMode.Startmodus_Rotation){
            return;
        }
        rotationSettings.startMode = PlayerSettings.StartMode.Startmodus_Rotation;
        GLRenderer.saveState(rotationSettings.toXml());
        this.rotation();
    }

    /**
     * Switch the renderer to walking mode
     */
    public void switchWalking(){
        PlayerSettings walkingSettings = new PlayerSettings(GLRenderer.getState());
        if(walkingSettings.startMode == PlayerSettings.StartMode.Startmodus_Walking){
            return;
        }
        walkingSettings.startMode = PlayerSettings.StartMode.Startmodus_Walking;
        GLRenderer.saveState(walkingSettings.toXml());
        this.walking();
    }

}
