/*
 * Robolectric tests that drive DisplayActivity's remote connection against a real TLS WebSocket
 * relay, started once for the whole class. Each test opens a display and confirms the remote
 * dialog from its menu. An empty id makes that display a sender, and an id makes it a receiver
 * that follows that sender. While the relay's and the clients' network threads run in real time,
 * waitFor moves the paused main looper forward in simulated steps. The relay and the list of
 * connected displays are shared across tests, and every display in that list is disconnected after
 * each test. Tests run in name order so that the one that stops the relay comes last.
 */
package de.garlevan.mbplayer;

import static de.garlevan.mbplayer.DisplayActivityTest.build;
import static de.garlevan.mbplayer.DisplayActivityTest.open;
import static de.garlevan.mbplayer.DisplayActivityTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import app.joystick.PlayerSettings;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.RelayServer;
import stubs.ShadowDisplayActivity;

// By name, so that the test without a relay runs last: a new relay would make a new certificate,
// which the JVM's default SSL context, made on the first connection, does not trust.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest {
    /**
     * The one relay for all tests. The last test stops it early, so every earlier test finds it
     * listening.
     */
    static RelayServer relay;
    /**
     * Every display connected through connect(DisplayActivity, String) is recorded here so that
     * endConnections can end its socket after the test, whether the test passed or not.
     */
    final List<DisplayActivity> connected = new ArrayList<>();

    @BeforeClass
    public static void startRelay() throws Exception {
        // start returns only once the relay listens, or throws the bind error. The follower's wss
        // address carries no port, so it uses 443, the default port for wss.
        relay = RelayServer.start(443);
    }

    @AfterClass
    public static void stopRelay() throws Exception {
        relay.stop(1000);
    }

    @Before
    public void loadTasksRunAtOnce() {
        // AsyncTask work then runs at once on the thread that starts it, so a model load started
        // by the activity is done before the test's next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void endConnections() {
        for (DisplayActivity activity : connected) {
            // The relay outlives each test, so a connection left open would otherwise keep
            // receiving messages during the next test.
            activity.disconnect();
        }
    }

    /** Lets the host's clock run in 50 ms steps while the network works, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, and there are at most 1000 rounds. That is
        // about 10 s of real sleep and 50 s of looper time, so retry timers of several seconds can
        // fire. If the condition never holds, the assertTrue below fails without a message.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the remote connection from the display menu with the given sender id ("" to send). */
    DisplayActivity connect(String id) throws InterruptedException {
        // Uses a fresh display built by DisplayActivityTest.open with the argument 1.
        return connect(open(1), id);
    }

    /**
     * The display is recorded before anything can fail, so it is disconnected even if the wait
     * times out.
     */
    DisplayActivity connect(DisplayActivity activity, String id) throws InterruptedException {
        connected.add(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_remote);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(id);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // For a sender this waits until JS_verbunden. For a non-empty id the condition is already
        // true, so it returns at once, and callers wait for their own sign: positionReceived, a
        // toast or the abort dialog.
        waitFor(() -> activity.connectionState == DisplayActivity.ConnectionState.JS_verbunden || !id.isEmpty());
        return activity;
    }

    /**
     * idle() runs what the key handler posted to the main looper, so a state() right after it sees
     * the camera after the step.
     */
    static void stepForward(DisplayActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares seven camera fields exactly with ==, so a pose that went through text must parse
     * back to the very same floats. Any other PlayerSettings fields are not compared.
     */
    static boolean sameCamera(PlayerSettings a, PlayerSettings b) {
        return a.eyeX == b.eyeX && a.eyeY == b.eyeY && a.gazeX == b.gazeX && a.gazeY == b.gazeY
                && a.level == b.level && a.headTilt == b.headTilt && a.viewAngle == b.viewAngle;
    }

    /**
     * A raw WebSocketClient takes the follower's part here, so the sender's outgoing pose can be
     * read as text.
     */
    @Test
    public void senderGetsAnIdAndSendsItsPoseAfterMoving() throws Exception {
        DisplayActivity sender = connect("");
        waitFor(() -> sender.sessionId.length() > 0);
        waitFor(() -> ("ID: " + sender.sessionId + "\nverbunden").equals(String.valueOf(sender.getActionBar().getSubtitle())));

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocketClient follower = new WebSocketClient(new URI("wss://server.example/jonnyconnect")) {
            @Override public void onOpen(ServerHandshake handshake) { send("getpos&id=" + sender.sessionId); }
            @Override public void onMessage(String message) { received.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        assertTrue(follower.connectBlocking(10, TimeUnit.SECONDS));
        // Drops the relay's answer to getpos, waiting up to 2 s. The relay only answers if a pose
        // is already stored, so this takes either that old pose or nothing, and the next message
        // queued is the pose sent after the step.
        received.poll(2, TimeUnit.SECONDS);

        stepForward(sender);
        PlayerSettings moved = state();
        waitFor(() -> !received.isEmpty());
        // Strips "pos=" and splits at "/". Fields 4 and 5 must carry eyeX and eyeY, and the zero
        // delta means their text must give back the exact floats.
        String[] pose = received.take().substring("pos=".length()).split("/");
        assertEquals(moved.eyeX, Float.parseFloat(pose[4]), 0f);
        assertEquals(moved.eyeY, Float.parseFloat(pose[5]), 0f);
        follower.closeBlocking();
    }

    @Test
    public void receiverTakesAndFollowsTheSendersCamera() throws Exception {
        DisplayActivity sender = connect("");
        waitFor(() -> sender.sessionId.length() > 0);
        stepForward(sender);
        // Gives the sender 200 ms of looper time after the step before its camera is read as the
        // pose to expect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PlayerSettings sent = state();

        // Opening the model puts the one camera of the renderer stand-in back to the start view.
        DisplayActivity receiver = connect(sender.sessionId);
        // Right after connecting, the receiver has not yet applied a pose, so the camera must
        // differ from the sender's.
        assertFalse(sameCamera(sent, state()));
        waitFor(() -> receiver.positionReceived);
        assertTrue(sameCamera(sent, state()));
        assertEquals("ID: " + sender.sessionId + "\nverbunden", String.valueOf(receiver.getActionBar().getSubtitle()));

        // A later, larger lastPosTimestamp shows that a second pose arrived, not just the first
        // one given on getpos.
        long first = receiver.lastPosTimestamp;
        stepForward(sender);
        PlayerSettings again = state();
        waitFor(() -> receiver.lastPosTimestamp > first);
        assertTrue(sameCamera(again, state()));
    }

    @Test
    public void anUnknownIdShowsTheServersErrorAndGoesPassive() throws Exception {
        // The relay hands out ids counting up from 4711, so 999 is never known and it answers with
        // fehler.
        DisplayActivity receiver = connect("999");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the text after "fehler=" exactly as the relay sent it.
        assertEquals("Unbekannte ID 999", ShadowToast.getTextOfLatestToast());
        assertEquals(DisplayActivity.ConnectionState.JS_passiv, receiver.connectionState);
        assertNull(receiver.getActionBar().getSubtitle());
    }

    @Test
    public void clickingTheTitleEndsTheConnection() throws Exception {
        DisplayActivity sender = connect("");
        // The action bar title is looked up through the platform's "action_bar_title" id in the
        // android package, since the app does not declare that view.
        sender.findViewById(sender.getResources().getIdentifier("action_bar_title", "id", "android")).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sender.getString(R.string.remote_verbindung_beenden), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sender.getActionBar().getSubtitle());
        assertEquals(DisplayActivity.ConnectionState.JS_beenden, sender.connectionState);
    }

    @Test
    public void aReconnectKeepsTheNewClientWhenTheOldOneCloses() throws Exception {
        DisplayActivity sender = connect("");
        WebSocketClient old = sender.socketClient;
        // as after a failed send: the next check tick connects anew and closes the old client
        sender.setState(DisplayActivity.ConnectionState.JS_verbindungUnterbrochen);
        // All three must hold together: the old client closed, a different client in place, and
        // the state back at JS_verbunden.
        waitFor(() -> old.isClosed() && sender.socketClient != old && sender.connectionState == DisplayActivity.ConnectionState.JS_verbunden);
        WebSocketClient current = sender.socketClient;
        // Three seconds of looper time plus 200 ms of real time let the old client's late close
        // callbacks and further check ticks run. The same, still open client afterwards shows
        // those callbacks did not replace or drop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(200);
        assertSame(current, sender.socketClient);
        assertTrue(current.isOpen());
        assertEquals(DisplayActivity.ConnectionState.JS_verbunden, sender.connectionState);
    }

    @Test
    public void closingTheDisplayEndsItsConnection() throws Exception {
        // The controller is kept so the test can drive the lifecycle itself, where connect(String)
        // would only give the activity.
        ActivityController<DisplayActivity> display = build(1).setup();
        DisplayActivity sender = connect(display.get(), "");
        WebSocketClient client = sender.socketClient;
        display.pause().stop().destroy();
        waitFor(client::isClosed);
        // After the socket closes, 2 s of looper time let the posted close handling run before
        // socketClient is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(sender.socketClient);
    }

    /** Returns from connect() only after the refused socket's onError and onClose have run, as they may on a device. */
    @Implements(DisplayActivity.class)
    public static class ShadowRefusedBeforeConnectReturns extends ShadowDisplayActivity {
        /**
         * The DisplayActivity instance this shadow belongs to.
         */
        @RealObject DisplayActivity activity;

        @Implementation
        protected void connect() throws InterruptedException {
            // The @Direct reflector call runs DisplayActivity's own connect(), not this shadowed
            // one, which would call itself without end.
            reflector(Connect.class, activity).connect();
            // Waits at most 100 × 10 ms = 1 s of real time for socketClient to go back to null.
            for (int i = 0; i < 100 && activity.socketClient != null; i++) {
                Thread.sleep(10);
            }
        }
    }

    @ForType(DisplayActivity.class)
    interface Connect {
        @Direct
        void connect();
    }

    @Test
    @Config(shadows = ShadowRefusedBeforeConnectReturns.class)
    public void withoutARelayTheTenthRefusedAttemptShowsTheAbortDialogAndBeendenEndsIt() throws Exception {
        relay.stop(1000);
        DisplayActivity receiver = connect("4711");
        String abortText = receiver.getString(R.string.remote_verbindung_abbruch_text);
        // The dialog must be showing and must hold the abort text. An earlier dialog, such as the
        // remote dialog, also satisfies getLatestAlertDialog().
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && abortText.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Exactly ten refused attempts come before the dialog, no more.
        assertEquals(10, receiver.failedAttempts);

        // The negative button ends the connection: the subtitle goes and the state becomes
        // JS_beenden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(receiver.getActionBar().getSubtitle());
        assertEquals(DisplayActivity.ConnectionState.JS_beenden, receiver.connectionState);
    }
}
