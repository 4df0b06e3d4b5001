/*
 * Base for Robolectric tests that act as a host app. setUpHost grants phone-state permission,
 * fixes the IMSI and starts an Activity. device then sets the network and SIM and re-inits
 * AuthnHelper on that Activity, and listener collects every result. idleUntil and awaitResult pump
 * the main looper until a background reply arrives, and endSmsWait cancels a pending SMS timeout
 * after each test.
 */
package mail139.umcsdk;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import mail139.umcsdk.auth.AuthnHelper;
import mail139.umcsdk.auth.TokenListener;
import mail139.umcsdk.util.TimeoutTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A host app's Activity calling the library, with the device's network and SIM set by each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected static final String IMSI = "460001234567890";

    protected Application app;
    protected Activity host;
    protected AuthnHelper helper;
    protected final List<JSONObject> results = new ArrayList<>();
    /**
     * Results are appended in arrival order; tests clear the list to look only at later ones.
     */
    protected final TokenListener listener = results::add;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Without this grant, getSubscriberId throws SecurityException and DeviceInfo would report
        // an empty IMSI.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
        // setup drives the Activity to the resumed state, so dialogs opened on it can show.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void endSmsWait() {
        // SmsHelper's Timer is static and outlives a test, so a pending timeout could otherwise
        // fire during a later test.
        TimerTask wait = TimeoutTask.getInstance();
        if (wait != null) {
            wait.cancel();
        }
    }

    /** connectivityType: ConnectivityManager.TYPE_MOBILE or TYPE_WIFI, or null for no network. */
    protected void device(Integer connectivityType, boolean sim) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                connectivityType == null ? null : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, connectivityType, 0, true,
                        NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(
                sim ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        // The state is set before init so that init sees it.
        helper = AuthnHelper.init(host);
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Replies come from TokenRequester's background thread as posts to the main looper, so the
        // loop both waits in real time and runs posted tasks. After 5 s it returns even if done is
        // still false, leaving the caller's assertion to report it.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected JSONObject awaitResult() throws InterruptedException {
        idleUntil(() -> !results.isEmpty());
        assertFalse("no result reached the listener", results.isEmpty());
        // The newest result is returned, not the first.
        return results.get(results.size() - 1);
    }

    protected static WebView findWebView(View view) {
        // Searches depth-first in child order and returns the first WebView found, or null when
        // there is none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
