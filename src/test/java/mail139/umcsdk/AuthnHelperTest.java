/*
 * Checks AuthnHelper's setup and the UmcUtils helpers on Robolectric, through HostTest. Each test
 * calls device to fix the network and SIM state, which also re-runs AuthnHelper.init. It then
 * asserts on the returned instance, the SMS receivers registered with the application, the
 * listener results or a decoded client sequence.
 */
package mail139.umcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;

import mail139.umcsdk.auth.AuthnHelper;
import mail139.umcsdk.util.UmcUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import sdk.common.crypto.digest.MacUtils;

public class AuthnHelperTest extends HostTest {

    @Test
    public void initKeepsTheHelperAndListensForSmsOnlyWithASim() {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The SIM-less state is checked first, since nothing here removes a receiver once one is
        // registered.
        device(ConnectivityManager.TYPE_WIFI, false);
        assertSame(helper, AuthnHelper.getInstance());
        assertTrue(shadowOf(app).getReceiversForIntent(sms).isEmpty());

        device(ConnectivityManager.TYPE_WIFI, true);
        assertSame(helper, AuthnHelper.getInstance());
        assertFalse(shadowOf(app).getReceiversForIntent(sms).isEmpty());
    }

    @Test
    public void loginTypeFollowsTheNetworkAndTheSim() {
        device(null, true);
        assertEquals(AuthnHelper.LOGIN_TYPE_NONE, UmcUtils.getLoginType(app));
        device(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(AuthnHelper.LOGIN_TYPE_WAP, UmcUtils.getLoginType(app));
        device(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(AuthnHelper.LOGIN_TYPE_SMS, UmcUtils.getLoginType(app));
        device(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(AuthnHelper.LOGIN_TYPE_OATUH, UmcUtils.getLoginType(app));
    }

    @Test
    public void noNetworkFailsImplicitAndOauthLogins() throws Exception {
        device(null, true);
        helper.getAccessTokenOnImplicit("app1", "key1", false, listener);
        helper.getAccessTokenOnOuth("app1", "key1", listener);
        // Results are counted right after the calls with no looper idling, so both failures must
        // reach the listener before the calls return.
        assertEquals(2, results.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(1, results.get(i).getInt("result"));
            assertEquals("102101", results.get(i).getString("errorCode"));
        }
    }

    @Test
    public void helpersSignAndMakeIds() {
        // RFC 4231, test case 2
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
                UmcUtils.signHmac("Jefe", "what do ya want for nothing?"));
        String id = UmcUtils.randomUuid();
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertFalse(id.equals(UmcUtils.randomUuid()));
    }

    @Test
    public void clientSeqCarriesTimeImsiRandAndMac() {
        device(ConnectivityManager.TYPE_MOBILE, true);
        String seq = new String(Base64.decode(helper.getClientSeqByBase64("access", "secret"),
                Base64.DEFAULT));
        // The decoded text is four ;-separated fields. The first is a 10-digit time beginning with
        // today's yyyyMMdd, then come HostTest's IMSI and the fixed "012345". The last is
        // MacUtils.compute over the access key, time, IMSI, that value and the secret, in that
        // order.
        String[] parts = seq.split(";");
        assertEquals(4, parts.length);
        assertTrue(parts[0].matches("\\d{10}"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), parts[0].substring(0, 8));
        assertEquals(IMSI, parts[1]);
        assertEquals("012345", parts[2]);
        assertEquals(MacUtils.compute("access" + parts[0] + IMSI + "012345" + "secret"), parts[3]);
    }

    @Test
    public void latestServiceHasTheHighestVersionElseTheFirst() {
        device(ConnectivityManager.TYPE_WIFI, false);
        Intent sso = new Intent("com.cmcc.sso.service.SsoService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addResolveInfoForIntent(sso, service("first", null));
        packages.addResolveInfoForIntent(sso, service("second", null));
        // With no service_version metadata, the first resolved service is chosen.
        assertEquals("first", helper.getLatestService(app).serviceInfo.name);

        packages.addResolveInfoForIntent(sso, service("v1", 1.5f));
        packages.addResolveInfoForIntent(sso, service("v2", 2.0f));
        packages.addResolveInfoForIntent(sso, service("v18", 1.8f));
        // Once versions exist, the highest float wins whatever the order: v2 at 2.0 beats v18 at
        // 1.8 and v1 at 1.5, and the unversioned first entry loses too.
        assertEquals("v2", helper.getLatestService(app).serviceInfo.name);
    }

    private static ResolveInfo service(String name, Float version) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.cmcc.sso";
        info.serviceInfo.name = name;
        // A null version leaves metaData unset, so the service carries no version at all.
        if (version != null) {
            info.serviceInfo.metaData = new Bundle();
            info.serviceInfo.metaData.putFloat("service_version", version);
        }
        return info;
    }
}
