/*
 * Holds one row of the Settings table as VisuDatabase reads and writes it, with each option kept
 * as a PlayerSettings enum that the database stores by ordinal.
 */
package app.model;

import app.joystick.PlayerSettings;

public class SettingsRecord {
    /**
     * Primary key of the row, which updateSettings matches on. The default 0 matches no
     * AUTOINCREMENT key, because those start at 1.
     */
    public int                   rowId;
    public PlayerSettings.EyeHeight     eyeHeight;
    public PlayerSettings.ViewAngle     viewAngle;
    public PlayerSettings.RenderMode    rendering;
    public PlayerSettings.InteractionMode interaction;
    public PlayerSettings.HeadTilt      headTilt;
    public PlayerSettings.NavigationSpeed navigationSpeed;
    public int                   sortOrder;
    public PlayerSettings.StartMode     startMode;
    public boolean               stairsAndRamps;

    /**
     * These defaults equal the settings row that VisuDatabase inserts when it first creates its
     * tables.
     */
    public SettingsRecord() {
        rowId            = 0;
        eyeHeight        = PlayerSettings.EyeHeight.Augenhoehe_Erwachsener;
        viewAngle        = PlayerSettings.ViewAngle.Blickwinkel_Normal;
        rendering        = PlayerSettings.RenderMode.Darstellung_Alle_Effekte;
        interaction      = PlayerSettings.InteractionMode.Interaktion_Daumensteuerung;
        headTilt         = PlayerSettings.HeadTilt.Kopfneigung_N5;
        navigationSpeed  = PlayerSettings.NavigationSpeed.Navigation_Normal;
        sortOrder        = 0;
        startMode        = PlayerSettings.StartMode.Startmodus_Rotation;
        stairsAndRamps   = false;
    }
}
