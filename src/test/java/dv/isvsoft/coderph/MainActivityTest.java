/*
 * Runs MainActivity under Robolectric against real service instances. Each is registered as the
 * binder for its bind intent before the activity starts. Because Robolectric does not run started
 * services, runStarted forwards the VPN service's queued intents by hand. Links go to a loopback
 * ServerSocket, and await polls while idling the main looper so the state posted from link threads
 * arrives.
 */
package dv.isvsoft.coderph;

import static android.view.inputmethod.EditorInfo.*;
import static dv.isvsoft.coderph.service.IsaacVPNService.VpnState.*;
import static dv.isvsoft.coderph.util.StringDecoder.decode;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.pub.alotunnel.vpn.R;
import dv.isvsoft.coderph.service.InjectorService;
import dv.isvsoft.coderph.service.IsaacVPNService;
import dv.isvsoft.coderph.service.IsaacVPNService.VpnState;
import net.openvpn.openvpn.SettingsStore;

/**
 * MainActivity as Robolectric hosts it, with the real services and a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Fields initialise in declaration order, so both services are registered before setup() (two
     * lines down) runs onStart and binds them.
     */
    private final IsaacVPNService vpn = bind(IsaacVPNService.class, decode(-237546378419422L));
    /**
     * A null action still matches the binding the activity makes, because the binder is registered
     * for this exact intent.
     */
    private final InjectorService injector = bind(InjectorService.class, null);
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final SharedPreferences preferences = MainApplication.getAppPreferences();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final List<String> aliases = new ArrayList<>();
    /**
     * Port 0 lets the system pick a free port. The backlog of 5 lets a connect complete before the
     * test calls accept.
     */
    private final ServerSocket server;

    public MainActivityTest() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @After
    public void closeServer() throws IOException {
        server.close();
    }

    private <T extends Service> T bind(Class<T> type, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setAction(action);
        // The binder is registered under the intent's component, so a bindService with an equal
        // intent gets this instance rather than a new service.
        T service = Robolectric.buildService(type, intent).create().get();
        app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    private void runStarted() {
        // Drains every queued start. Only intents for IsaacVPNService reach the vpn instance;
        // injector starts are discarded.
        for (Intent intent; (intent = app.getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(IsaacVPNService.class.getName()))
                vpn.onStartCommand(intent, 0, 1);
    }

    private void await(VpnState state) throws InterruptedException {
        runStarted();
        // Waits up to 500 rounds of 10 ms (about 5 s). Each round idles the main looper so handler
        // posts from the link thread run.
        for (int i = 0; i < 500 && activity.getVpnState() != state; i++) {
            Thread.sleep(10);
            looper.idle();
        }
        assertEquals(state, activity.getVpnState());
    }

    /**
     * A non-null pem names a classpath resource whose text becomes the profile's certificate. The
     * link targets the loopback server's port.
     */
    private void connect(String pem) throws IOException {
        String cert = null;
        if (pem != null)
            try (InputStream in = getClass().getResourceAsStream(pem)) {
                cert = new String(in.readAllBytes());
            }
        // The order of arguments follows connectVpn; the boolean after "subject" and the one after
        // "gateway" both pass true.
        activity.connectVpn("name", "127.0.0.1", String.valueOf(server.getLocalPort()), "user", "secret", "tcp",
                "ca", cert, true, "subject", "cipher", "extra", "ip", "dns", "address", "gateway", true, "ssid");
        runStarted();
    }

    @Test
    public void startBindsBothServicesAndStopUnbindsThem() {
        assertEquals(DISCONNECTED, activity.getVpnState());

        // Stopping unbinds both connections. After that, every getter that goes through a service
        // gives null, or false for isServiceRunning.
        controller.stop();
        assertEquals(2, app.getUnboundServiceConnections().size());
        assertNull(activity.getVpnState());
        assertNull(activity.getTunnelStatus());
        assertNull(activity.getVpnStats());
        assertNull(activity.getServiceInfo());
        assertNull(activity.getVpnSettings());
        assertFalse(activity.isServiceRunning());

        // Binding and then unbinding at once leaves no service reachable, even after queued work
        // runs.
        activity.bindServices();
        activity.unbindServices();
        looper.idle();
        assertNull(activity.getVpnState());
    }

    @Test
    public void connectReachesConnectedWithProfileAndStatsAndDisconnectEndsIt() throws Exception {
        connect(null);
        await(CONNECTED);
        assertTrue(activity.isServiceRunning());
        assertEquals(CONNECTED, activity.getTunnelStatus());
        assertEquals("name", activity.getServiceInfo().name);
        assertTrue(activity.getServiceInfo().dnsOverride);
        // Entering CONNECTED put the service in the foreground with a notification.
        assertNotNull(shadowOf(vpn).getLastForegroundNotification());

        // The read runs on the link thread, so bytesRead is polled until the 3 bytes arrive or
        // about 5 s pass.
        server.accept().getOutputStream().write(new byte[3]);
        for (int i = 0; i < 500 && activity.getVpnStats().bytesRead < 3; i++)
            Thread.sleep(10);
        assertEquals(3, activity.getVpnStats().bytesRead);

        // These checks follow with no await, so the activity's disconnect must take effect on the
        // calling thread.
        activity.disconnectVpn();
        assertEquals(DISCONNECTED, activity.getVpnState());
        assertEquals(DISCONNECTED, activity.getTunnelStatus());
        assertFalse(activity.isServiceRunning());
        assertTrue(shadowOf(vpn).isForegroundStopped());
    }

    @Test
    public void linkErrorsAndServerClose() throws Exception {
        connect(null);
        await(CONNECTED);
        // An orderly close by the server makes read return normally, which ends in DISCONNECTED,
        // not ERROR.
        server.accept().close();
        await(DISCONNECTED);

        // With the server closed, connect is refused, so the thread posts ERROR.
        server.close();
        connect(null);
        await(ERROR);
    }

    @Test
    public void toggleDisconnectsConnectsAndRestarts() throws Exception {
        connect(null);
        await(CONNECTED);
        activity.toggleVpn(false);
        await(DISCONNECTED);
        // A second toggle while disconnected reconnects the profile the service kept.
        activity.toggleVpn(false);
        await(CONNECTED);
        Socket first = server.accept();
        activity.toggleVpn(true);
        runStarted();
        // runStarted runs onStartCommand synchronously, so CONNECTING is visible before the new
        // link's thread posts anything.
        assertEquals(CONNECTING, activity.getVpnState());
        await(CONNECTED);
        // Restarting closed the first link, so the server's side of it reads end of stream (-1).
        assertEquals(-1, first.getInputStream().read());
    }

    @Test
    public void serviceActionRunsTheNamedAction() throws Exception {
        connect(null);
        await(CONNECTED);
        // Wraps the toggle action in the activity's service action; while connected, that
        // disconnects.
        activity.startVpnAction(decode(-240290862521566L));
        await(DISCONNECTED);
    }

    @Test
    public void updatesRunEverySecondUntilTurnedOff() {
        activity.updateVpnState(true);
        looper.idle();
        // After the first tick the loop's next run lies exactly 1 s ahead; once it is turned off,
        // no task stays scheduled.
        assertEquals(Duration.ofSeconds(1), looper.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis()));
        activity.updateVpnState(false);
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void onlyAnExpiredCertificateAsksForAKey() throws Exception {
        // No await is needed, because runStarted already stored the profile that
        // getCertificateInfo reads.
        connect("/valid.pem");
        activity.chooseCertificate(activity.getVpnSettings(), aliases::add);
        assertNull(ShadowAlertDialog.getLatestDialog());
        // A valid certificate calls the callback once with a null alias and shows no dialog.
        assertEquals(Arrays.asList((String) null), aliases);

        aliases.clear();
        connect("/expired.pem");
        activity.chooseCertificate(activity.getVpnSettings(), aliases::add);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("h3", shadowOf(dialog).getTitle());
        assertEquals("h1", shadowOf(dialog).getMessage());
        // The positive button launches the system KeyChain chooser. The negative button hands the
        // decoded alias to the callback.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        looper.idle();
        assertEquals("com.android.keychain.CHOOSER", shadowOf(activity).getNextStartedActivity().getAction());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        looper.idle();
        assertEquals(Arrays.asList(decode(-237443299204318L)), aliases);
    }

    @Test
    public void aliasIsHandedBackOnTheHandlersThread() {
        // new Handler() binds to the test thread's looper, the main looper here.
        KeyChainAliasHandler handler = new KeyChainAliasHandler(activity, new Handler(), aliases::add);
        handler.alias(null);
        handler.alias("alias");
        // A null alias is dropped, and "alias" is delivered only once the looper runs the handler.
        assertTrue(aliases.isEmpty());
        looper.idle();
        assertEquals(Arrays.asList("alias"), aliases);
    }

    @Test
    public void ensureDefaultSettingsWritesOnlyMissingKeys() {
        preferences.edit().putString(decode(-242326677019870L), "kept").commit();
        activity.ensureDefaultSettings(new SettingsStore(preferences));

        assertFalse(preferences.contains(decode(-242369626692830L)));
        assertEquals(decode(-242494180744414L), preferences.getString(decode(-242472705907934L), null));
        assertFalse(preferences.getBoolean(decode(-243125540936926L), true));
        assertTrue(preferences.getBoolean(decode(-243477728255198L), false));
    }

    @Test
    public void injectorIsLeftAloneOnlyForZeroAndSix() {
        // With these four stored values, neither starting nor stopping touches the injector. After
        // the preferences are cleared, it starts with its decoded start action and stopInjector
        // stops it.
        preferences.edit().putInt(decode(-237838436195550L), 0).putInt(decode(-237868500966622L), 6)
                .putInt(decode(-237954400312542L), 0).putInt(decode(-237984465083614L), 6).commit();
        app.clearStartedServices();
        activity.startInjectorService();
        activity.stopInjector();
        assertNull(app.getNextStartedService());
        assertFalse(shadowOf(injector).isStoppedBySelf());

        preferences.edit().clear().commit();
        activity.startInjectorService();
        assertEquals(decode(-237898565737694L), app.getNextStartedService().getAction());
        activity.stopInjector();
        assertTrue(shadowOf(injector).isStoppedBySelf());
    }

    @Test
    public void formatVersionStringUsesTheHiddenFormat() {
        assertEquals(decode(-238224983252190L), activity.formatVersionString("address"));
    }

    @Test
    public void isEnterKeyTakesNextDoneAndAFirstKeyDown() {
        // The checks show the rule. NEXT and DONE count without an event, IME_NULL counts only
        // with a first (non-repeated) key down, and another action does not count even with a key
        // down.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        assertTrue(activity.isEnterKey(IME_ACTION_NEXT, null));
        assertTrue(activity.isEnterKey(IME_ACTION_DONE, null));
        assertTrue(activity.isEnterKey(IME_NULL, down));
        assertFalse(activity.isEnterKey(IME_NULL, KeyEvent.changeTimeRepeat(down, 0, 1)));
        assertFalse(activity.isEnterKey(IME_NULL, null));
        assertFalse(activity.isEnterKey(IME_ACTION_GO, down));
    }

    @Test
    public void showMessageDialogShowsTitleMessageAndButton() {
        activity.showMessageDialog("title", "message");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("title", shadowOf(dialog).getTitle());
        assertEquals("message", shadowOf(dialog).getMessage());
        // The positive button's text is the string resource R.string.eo, resolved through
        // getStringResource.
        assertEquals("eo", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("eo", activity.getStringResource(R.string.eo));
    }
}
