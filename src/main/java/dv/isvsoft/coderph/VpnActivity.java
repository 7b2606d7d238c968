/*
 * Base activity that binds to the VPN service and the injector service, keeps their local binder
 * references, and wraps their calls so subclasses get null or a no-op while unbound. Connecting,
 * toggling and starting the injector are sent as intents through startService, while state, stats
 * and certificate info are read from the bound VPN service. The activity registers itself as the
 * service's state listener on connect and unregisters before unbinding. onCreate must run before
 * the injector methods, since they read the preferences it loads. Certificate selection goes
 * through a confirm dialog and the system key chooser and ends in an AliasCallback.
 */
package dv.isvsoft.coderph;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;

import app.pub.alotunnel.vpn.R;

import dv.isvsoft.coderph.service.InjectorService;
import dv.isvsoft.coderph.service.IsaacVPNService;
import dv.isvsoft.coderph.util.StringDecoder;

import net.openvpn.openvpn.OpenVpnSupport;
import net.openvpn.openvpn.SettingsStore;

public abstract class VpnActivity extends AppCompatActivity implements IsaacVPNService.VpnStateListener {
    /**
     * Loaded in onCreate and null before it, so stopInjector and startInjectorService must not run
     * earlier.
     */
    private SharedPreferences preferences;
    private InjectorService injectorService = null;
    /**
     * Set from the local binder on connect and cleared on disconnect or unbind; every accessor
     * below checks it for null.
     */
    private IsaacVPNService vpnService = null;
    private ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder only works when the service runs in this process and hands
            // back its binder directly.
            vpnService = ((IsaacVPNService.LocalBinder) binder).getService();
            Log.d(StringDecoder.decode(-237026687376606L),
                    StringDecoder.decode(-237103996787934L) + vpnService);
            // The hook runs only after the reference and listener are in place, so overrides can
            // call the accessors below and get live values.
            vpnService.addListener(VpnActivity.this);
            updatePendingState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(StringDecoder.decode(-237232845806814L),
                    StringDecoder.decode(-237310155218142L));
            // Android calls this only when the service's process goes away unexpectedly;
            // unbindServices clears the reference itself.
            vpnService = null;
        }
    };
    private ServiceConnection injectorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same in-process cast as the VPN connection; no listener is registered for the
            // injector.
            injectorService = ((InjectorService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            injectorService = null;
        }
    };

    static {
        StringDecoder.decode(-244130563284190L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OpenVpnSupport.update();
        preferences = MainApplication.getAppPreferences();
    }

    protected IsaacVPNService.VpnState getVpnState() {
        // Null while unbound, so callers must treat null as an unknown state, not as disconnected.
        return vpnService != null ? vpnService.getState() : null;
    }

    protected void stopInjector() {
        // Stops when the first int preference is not 0 or the second is not 6, both defaulting to
        // 0; for example 0 and 6 skips the stop, while 0 and 5 stops. An unbound injector is
        // skipped.
        if (preferences.getInt(StringDecoder.decode(-237954400312542L), 0) != 0
                || preferences.getInt(StringDecoder.decode(-237984465083614L), 0) != 6) {
            if (injectorService != null)
                injectorService.stop();
        }
    }

    /**
     * Delivers the alias through callback in one of three ways: null at once when there is no
     * expired certificate, a fixed decoded alias on the negative button, or the chooser's non-null
     * pick later via the handler.
     */
    protected void chooseCertificate(IsaacVPNService.CertificateInfo settings, final AliasCallback callback) {
        // Created on the calling thread, so it uses that thread's looper and the chosen alias
        // comes back there; call this from a thread with a looper, such as the UI thread.
        Handler handler = new Handler();
        final KeyChainAliasCallback handlerCallback = new KeyChainAliasHandler(this, handler, callback);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive opens the system private-key chooser filtered to one key type, with no
                // issuers, host or preselected alias and port -1. Negative answers at once with a
                // fixed decoded alias.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    KeyChain.choosePrivateKeyAlias(VpnActivity.this, handlerCallback, new String[]{
                                    StringDecoder.decode(-237529198550238L)}, null, null, -1,
                            null);
                } else if (which == DialogInterface.BUTTON_NEGATIVE)
                    callback.onAliasSelected(StringDecoder.decode(-237443299204318L));
            }
        };

        // If the certificate has expired.
        if (settings != null && settings.isExpired()) {
            // One listener serves both buttons and tells them apart by which.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.h3).setMessage(R.string.h1)
                    .setPositiveButton(R.string.h4, listener)
                    .setNegativeButton(R.string.h2, listener).show();
        } else
            callback.onAliasSelected(null);
    }

    /**
     * Fills in eight profile defaults, five strings then three booleans, each written only when
     * its setting is absent, so values already stored are kept. In each pair the key tested and
     * the key written are decoded from separate constants.
     */
    protected void ensureDefaultSettings(SettingsStore mProfile) {
        if (!mProfile.hasSetting(StringDecoder.decode(-242326677019870L)))
            mProfile.setString(StringDecoder.decode(-242369626692830L),
                    StringDecoder.decode(-242412576365790L));
        if (!mProfile.hasSetting(StringDecoder.decode(-242451231071454L)))
            mProfile.setString(StringDecoder.decode(-242472705907934L),
                    StringDecoder.decode(-242494180744414L));
        if (!mProfile.hasSetting(StringDecoder.decode(-242528540482782L)))
            mProfile.setString(StringDecoder.decode(-242584375057630L),
                    StringDecoder.decode(-242640209632478L));
        if (!mProfile.hasSetting(StringDecoder.decode(-242653094534366L)))
            mProfile.setString(StringDecoder.decode(-242726108978398L),
                    StringDecoder.decode(-242799123422430L));
        if (!mProfile.hasSetting(StringDecoder.decode(-242816303291614L)))
            mProfile.setString(StringDecoder.decode(-242923677474014L),
                    StringDecoder.decode(-243031051656414L));
        // The three flags default to false, false and true in that order.
        if (!mProfile.hasSetting(StringDecoder.decode(-243065411394782L)))
            mProfile.setBoolean(StringDecoder.decode(-243125540936926L), false);
        if (!mProfile.hasSetting(StringDecoder.decode(-243185670479070L)))
            mProfile.setBoolean(StringDecoder.decode(-243271569824990L), false);
        if (!mProfile.hasSetting(StringDecoder.decode(-243357469170910L)))
            mProfile.setBoolean(StringDecoder.decode(-243477728255198L), true);
    }

    protected void updateVpnState(boolean enabled) {
        // No-op while unbound, so a call made before onServiceConnected is lost and not replayed
        // later.
        if (vpnService != null)
            vpnService.setUpdatesEnabled(enabled, this);
    }

    protected void unbindServices() {
        Log.d(StringDecoder.decode(-237653752601822L),
                StringDecoder.decode(-237731062013150L));

        // The listener is removed first so the service stops calling back into an activity that is
        // going away.
        if (vpnService != null)
            vpnService.removeListener(this);
        // Call only after bindServices; unbinding a connection that was never bound throws
        // IllegalArgumentException.
        unbindService(vpnConnection);
        // Cleared by hand because onServiceDisconnected does not fire for a voluntary unbind.
        vpnService = null;
        if (injectorConnection != null)
            unbindService(injectorConnection);
    }

    protected void startVpnAction(final String action) {
        // Sent as a started-service intent rather than through the binder, so it works while
        // unbound; the action name travels as a string extra under a fixed decoded key.
        startService(new Intent(this, IsaacVPNService.class)
                .setAction(StringDecoder.decode(-241420438920414L))
                .putExtra(StringDecoder.decode(-241570762775774L), action));
    }

    /**
     * Only builds the intent; toggleVpn sends it, with the restart flag as a boolean extra.
     */
    protected Intent buildToggleIntent(boolean restart) {
        return new Intent(this, IsaacVPNService.class)
                .setAction(StringDecoder.decode(-240290862521566L))
                .putExtra(StringDecoder.decode(-240424006507742L), restart);
    }

    protected IsaacVPNService.VpnStats getVpnStats() {
        return vpnService != null ? vpnService.getStats() : null;
    }

    /**
     * When unbound this is false. When bound, the result of the service's isActive() is returned.
     */
    protected boolean isServiceRunning() {
        return vpnService != null && vpnService.isActive();
    }

    protected IsaacVPNService.ServiceInfo getServiceInfo() {
        return vpnService != null ? vpnService.getServiceInfo() : null;
    }

    protected void connectVpn(final String name, final String server, final String port, final String username,
                              final String password, final String protocol, final String ca, final String cert,
                              final boolean remember_password, final String subject, final String cipher,
                              final String extra, final String ip, final String dns, final String address,
                              final String gateway, final boolean dns_override, final String ssid) {
        // Shared prefix: each extra's key below is this value joined with a per-field suffix.
        String KEY = StringDecoder.decode(-238263637957854L);
        // Eighteen values go in, all strings except dns_override and remember_password, which are
        // booleans.
        Intent intent = new Intent(this, IsaacVPNService.class)
                .setAction(StringDecoder.decode(-238349537303774L))
                .putExtra(KEY + StringDecoder.decode(-238469796388062L), name)
                .putExtra(KEY + StringDecoder.decode(-238508451093726L), ssid)
                .putExtra(KEY + StringDecoder.decode(-238564285668574L), dns)
                .putExtra(KEY + StringDecoder.decode(-238615825276126L), address)
                .putExtra(KEY + StringDecoder.decode(-238684544752862L), gateway)
                .putExtra(KEY + StringDecoder.decode(-238753264229598L), dns_override)
                .putExtra(KEY + StringDecoder.decode(-238864933379294L), server)
                .putExtra(KEY + StringDecoder.decode(-238899293117662L), port)
                .putExtra(KEY + StringDecoder.decode(-238929357888734L), username)
                .putExtra(KEY + StringDecoder.decode(-238955127692510L), password)
                .putExtra(KEY + StringDecoder.decode(-239015257234654L), protocol)
                .putExtra(KEY + StringDecoder.decode(-239045322005726L), ca)
                .putExtra(KEY + StringDecoder.decode(-239088271678686L), cert)
                .putExtra(KEY + StringDecoder.decode(-239131221351646L), remember_password)
                .putExtra(KEY + StringDecoder.decode(-239199940828382L), subject)
                .putExtra(KEY + StringDecoder.decode(-239255775403230L), cipher)
                .putExtra(KEY + StringDecoder.decode(-239298725076190L), extra)
                .putExtra(KEY + StringDecoder.decode(-239350264683742L), ip);

        // Registers the listener only when bound; when unbound, onServiceConnected registers it
        // once binding completes. The service is started either way.
        if (vpnService != null)
            vpnService.addListener(this);
        startService(intent);
        Log.d(StringDecoder.decode(-239427574095070L),
                StringDecoder.decode(-239504883506398L) + name);
    }

    protected String formatVersionString(final String address) {
        int versionCode;
        // Fallback name used if the package lookup throws; versionCode then falls back to 0, so
        // the format always gets all three arguments.
        String versionName = StringDecoder.decode(-238014529854686L);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (Exception err) {
            Log.e(StringDecoder.decode(-238031709723870L),
                    StringDecoder.decode(-238109019135198L), err);
            versionCode = 0;
        }
        // Arguments fill the decoded format in the order address, version name, version code.
        return String.format(StringDecoder.decode(-238224983252190L), address, versionName,
                versionCode);
    }

    protected void bindServices() {
        // The injector is bound with auto-create only; the VPN binding adds BIND_IMPORTANT and
        // sets a decoded action on its intent.
        bindService(new Intent(this, InjectorService.class), injectorConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, IsaacVPNService.class)
                .setAction(StringDecoder.decode(-237546378419422L)), vpnConnection,
                BIND_AUTO_CREATE | BIND_IMPORTANT);
    }

    protected void startInjectorService() {
        // Same preference test as stopInjector, so start and stop are gated alike: with values 0
        // and 6 neither one runs.
        if (preferences.getInt(StringDecoder.decode(-237838436195550L), 0) != 0
                || preferences.getInt(StringDecoder.decode(-237868500966622L), 0) != 6) {
            startService(new Intent(this, InjectorService.class)
                    .setAction(StringDecoder.decode(-237898565737694L)));
        }
    }

    protected IsaacVPNService.VpnState getTunnelStatus() {
        return vpnService != null ? vpnService.getTunnelStatus() : null;
    }

    protected void toggleVpn(boolean restart) {
        Log.d(StringDecoder.decode(-240531380690142L), StringDecoder.decode(-240608690101470L));
        startService(buildToggleIntent(restart));
    }

    protected boolean isEnterKey(int actionId, KeyEvent event) {
        // && binds tighter than ||, so NEXT and DONE count without looking at event, while
        // IME_NULL counts only with a non-null first key-down event; a held key with repeat count
        // 1 is rejected.
        return actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_NULL && event != null
                && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
    }

    protected String getStringResource(int id) {
        return getResources().getString(id);
    }

    protected void showMessageDialog(String title, String message) {
        // The button's listener is empty; AlertDialog dismisses itself on a button click, so the
        // button just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setPositiveButton(R.string.eo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    public void disconnectVpn() {
        // Ignored while unbound; unlike the start methods, no intent is sent in that case.
        if (vpnService != null)
            vpnService.disconnect();
    }

    protected IsaacVPNService.CertificateInfo getVpnSettings() {
        // Feeds chooseCertificate, where a null result skips the expiry dialog.
        return vpnService != null ? vpnService.getCertificateInfo() : null;
    }

    /**
     * Empty default listener callbacks; subclasses override the ones they need.
     */
    @Override
    public void onDataChanged(IsaacVPNService.VpnEventListener source) {
    }

    /**
     * Hook run from onServiceConnected after the service reference and listener are set; empty
     * here.
     */
    protected void updatePendingState() {
    }

    @Override
    public PendingIntent createPendingIntent(int id) {
        // Returns null by default; subclasses override it to supply one for the given id.
        return null;
    }

    @Override
    public void onVpnStateChanged(IsaacVPNService.VpnState state) {
    }

    /**
     * Receives null when no prompt was needed, the fixed fallback alias on the negative button, or
     * the user's non-null choice from the chooser.
     */
    protected interface AliasCallback {
        /**
         * Called upon completion of finding what key to use.
         */
        void onAliasSelected(String alias);
    }
}
