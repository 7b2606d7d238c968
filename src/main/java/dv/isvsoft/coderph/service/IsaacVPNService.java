/*
 * Holds the current VPN profile and the one client link built from it. Callers reach it either by
 * binding with the decoded bind action, which returns a LocalBinder, or through start commands
 * (connect, toggle, or a wrapper that re-runs a named action). Each connect opens its link on its
 * own thread and posts the results to the main looper. There, setState updates the foreground
 * notification and notifies every listener. A posted result counts only while its client is still
 * the current link, so a link that was closed or replaced can never move the state.
 */
package dv.isvsoft.coderph.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dv.isvsoft.coderph.util.StringDecoder;

import net.openvpn.openvpn.OpenVpnClient;

/**
 * Keeps one profile and its link through the engine and reports the link's state to its listeners
 * on the main thread. Its binder is the VpnEventListener that live updates hand on.
 */
public class IsaacVPNService extends VpnService {
    private static final int NOTIFICATION_ID = 1;

    private final LocalBinder binder = new LocalBinder();
    /**
     * Bound to the main looper, so state changes, listener callbacks and the updates loop all run
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so setState can keep iterating while a listener adds or removes itself during
     * a callback.
     */
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private VpnState state = VpnState.DISCONNECTED;
    private ServiceInfo info;
    /**
     * The current client, or null after disconnect; post() compares against it by identity to drop
     * stale results.
     */
    private OpenVpnClient link;
    /**
     * An elapsedRealtime timestamp taken on entering CONNECTED; getStats subtracts it.
     */
    private long connectedAt;
    private VpnStateListener updatesListener;
    /**
     * Re-posts itself every 1000 ms until removed. The listener passed with enabled set to true
     * must be non-null, because run calls it directly.
     */
    private final Runnable updates = new Runnable() {
        @Override
        public void run() {
            updatesListener.onDataChanged(binder);
            handler.postDelayed(this, 1000);
        }
    };

    public enum VpnState {DISCONNECTED, CONNECTING, CONNECTED, ERROR}

    public interface VpnEventListener {
        VpnStats getStats();
    }

    public interface VpnStateListener {
        void onDataChanged(VpnEventListener source);

        PendingIntent createPendingIntent(int id);

        void onVpnStateChanged(VpnState state);
    }

    /**
     * Given to bound clients; its getStats reads live values from the service at each call.
     */
    public class LocalBinder extends Binder implements VpnEventListener {
        public IsaacVPNService getService() {
            return IsaacVPNService.this;
        }

        @Override
        public VpnStats getStats() {
            return IsaacVPNService.this.getStats();
        }
    }

    /**
     * A snapshot taken at one moment; it does not update afterwards.
     */
    public static class VpnStats {
        public final long bytesRead;
        public final long connectedMillis;

        VpnStats(long bytesRead, long connectedMillis) {
            this.bytesRead = bytesRead;
            this.connectedMillis = connectedMillis;
        }
    }

    public static class CertificateInfo {
        public final X509Certificate certificate;

        CertificateInfo(X509Certificate certificate) {
            this.certificate = certificate;
        }

        /**
         * Only the notAfter date is compared, against the device's wall clock.
         */
        public boolean isExpired() {
            return certificate.getNotAfter().getTime() < System.currentTimeMillis();
        }
    }

    /**
     * The profile that connectVpn sends, read with the same extra names.
     */
    public static class ServiceInfo {
        public final String name, ssid, dns, address, gateway, server, port, username, password,
                protocol, ca, cert, subject, cipher, extra, ip;
        public final boolean dnsOverride, rememberPassword;

        /**
         * A missing string extra is read as null and a missing boolean as false.
         */
        ServiceInfo(Intent intent) {
            name = intent.getStringExtra(key(-238469796388062L));
            ssid = intent.getStringExtra(key(-238508451093726L));
            dns = intent.getStringExtra(key(-238564285668574L));
            address = intent.getStringExtra(key(-238615825276126L));
            gateway = intent.getStringExtra(key(-238684544752862L));
            dnsOverride = intent.getBooleanExtra(key(-238753264229598L), false);
            server = intent.getStringExtra(key(-238864933379294L));
            port = intent.getStringExtra(key(-238899293117662L));
            username = intent.getStringExtra(key(-238929357888734L));
            password = intent.getStringExtra(key(-238955127692510L));
            protocol = intent.getStringExtra(key(-239015257234654L));
            ca = intent.getStringExtra(key(-239045322005726L));
            cert = intent.getStringExtra(key(-239088271678686L));
            rememberPassword = intent.getBooleanExtra(key(-239131221351646L), false);
            subject = intent.getStringExtra(key(-239199940828382L));
            cipher = intent.getStringExtra(key(-239255775403230L));
            extra = intent.getStringExtra(key(-239298725076190L));
            ip = intent.getStringExtra(key(-239350264683742L));
        }

        /**
         * Each extra name is the decoded shared prefix followed by the decoded id.
         */
        private static String key(long id) {
            return StringDecoder.decode(-238263637957854L) + StringDecoder.decode(id);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the decoded bind action gets the local binder. Any other intent goes to
        // VpnService.onBind, which answers only the system's VPN interface action.
        return StringDecoder.decode(-237546378419422L).equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The wrapper rewrites the intent's action to the one named in its extra and runs again.
        // All other extras ride along, so a wrapped connect still reads its profile.
        if (StringDecoder.decode(-241420438920414L).equals(action))
            return onStartCommand(intent.setAction(intent.getStringExtra(StringDecoder.decode(-241570762775774L))),
                    flags, startId);
        if (StringDecoder.decode(-238349537303774L).equals(action))
            connect(new ServiceInfo(intent));
        else if (StringDecoder.decode(-240290862521566L).equals(action)) {
            // Toggle has three outcomes. If a link is active and the boolean extra is unset, it
            // disconnects. If the extra is set, an active link is replaced by a fresh connect of
            // the kept profile. If nothing is active, it reconnects the kept profile, or does
            // nothing when no profile has been kept.
            if (isActive() && !intent.getBooleanExtra(StringDecoder.decode(-240424006507742L), false))
                disconnect();
            else if (info != null)
                connect(info);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The updates loop must be removed here, or it would keep re-posting on the main looper
        // after the service is gone.
        handler.removeCallbacks(updates);
        if (link != null)
            link.close();
        super.onDestroy();
    }

    /**
     * Opens the profile's link off the main thread. Results of a link that has since been closed
     * or replaced are dropped.
     */
    private void connect(final ServiceInfo profile) {
        // The old client is closed first, and link then points to the new one, so the old thread's
        // later posts fail the identity check in post().
        if (link != null)
            link.close();
        info = profile;
        final OpenVpnClient client = new OpenVpnClient();
        link = client;
        // Set synchronously, before the thread starts, so isActive is true as soon as connect
        // returns.
        setState(VpnState.CONNECTING);
        new Thread() {
            @Override
            public void run() {
                // The link ends in one of two states. If read returns normally (the server closed
                // the link), the result is DISCONNECTED. Any failure gives ERROR: a refused
                // connect, a read on a closed socket, or a bad port (for example "abc" or null
                // makes parseInt throw NumberFormatException before any connect).
                VpnState end = VpnState.DISCONNECTED;
                try {
                    client.connect(profile.server, Integer.parseInt(profile.port));
                    // CONNECTED is posted before read, because read blocks for as long as the link
                    // stays up.
                    post(client, VpnState.CONNECTED);
                    client.read();
                } catch (IOException | RuntimeException e) {
                    end = VpnState.ERROR;
                }
                post(client, end);
            }
        }.start();
    }

    private void post(final OpenVpnClient client, final VpnState next) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Results from a client that disconnect nulled or connect replaced are dropped
                // here.
                if (link == client)
                    setState(next);
            }
        });
    }

    private void setState(VpnState next) {
        state = next;
        // info is non-null here, because CONNECTED is only ever posted by a link that connect
        // started after setting info.
        if (next == VpnState.CONNECTED) {
            connectedAt = SystemClock.elapsedRealtime();
            // Creating a channel that already exists does not fail, so this can run on every
            // connect.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
            startForeground(NOTIFICATION_ID, new Notification.Builder(this, "vpn")
                    .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle(info.name)
                    .setContentIntent(listeners.isEmpty() ? null
                            : listeners.get(0).createPendingIntent(NOTIFICATION_ID)).build());
        } else
            stopForeground(STOP_FOREGROUND_REMOVE);
        // Listeners are told only after the state and the notification have been updated.
        for (VpnStateListener listener : listeners)
            listener.onVpnStateChanged(next);
    }

    public void disconnect() {
        if (link != null)
            link.close();
        // Nulling the link makes the closed thread's posted ERROR or DISCONNECTED fail the check
        // in post(). With no link, this still sets DISCONNECTED and notifies listeners.
        link = null;
        setState(VpnState.DISCONNECTED);
    }

    public VpnState getState() {
        return state;
    }

    public VpnState getTunnelStatus() {
        // Read from the socket rather than from state, so it can differ: while CONNECTING a link
        // exists but is not yet connected, and this gives DISCONNECTED.
        return link != null && link.isConnected() ? VpnState.CONNECTED : VpnState.DISCONNECTED;
    }

    /**
     * True while a connection is being made or is up.
     */
    public boolean isActive() {
        return state == VpnState.CONNECTING || state == VpnState.CONNECTED;
    }

    public VpnStats getStats() {
        // Bytes come from the current link and are 0 after disconnect nulls it. Time counts only
        // in CONNECTED: connectedAt 5000 with elapsedRealtime 8000 gives 3000 ms.
        return new VpnStats(link == null ? 0 : link.getBytesRead(),
                state == VpnState.CONNECTED ? SystemClock.elapsedRealtime() - connectedAt : 0);
    }

    public ServiceInfo getServiceInfo() {
        return info;
    }

    /**
     * The kept profile's certificate, or null without a profile or a readable PEM certificate.
     */
    public CertificateInfo getCertificateInfo() {
        if (info == null || info.cert == null)
            return null;
        try {
            return new CertificateInfo((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(info.cert.getBytes())));
        } catch (CertificateException e) {
            return null;
        }
    }

    public void addListener(VpnStateListener listener) {
        // Uses equals to refuse a listener that is already registered, so each listener is called
        // at most once per change.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * While enabled, hands this service's binder to the listener's onDataChanged about once a second.
     */
    public void setUpdatesEnabled(boolean enabled, VpnStateListener listener) {
        // Removing first means a repeated enable never runs two loops. post runs the first tick at
        // once; later ticks follow every 1000 ms.
        handler.removeCallbacks(updates);
        updatesListener = listener;
        if (enabled)
            handler.post(updates);
    }
}
