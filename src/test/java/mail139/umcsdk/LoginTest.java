/*
 * Runs the login flows end to end against a local SignInServer, which startServer reaches through
 * the umcsdk.server property. Each test sets the network and SIM with device, calls AuthnHelper
 * and waits for the listener result. It then checks how many requests the server counted and what
 * the last one held. Dialog tests find the AuthDialog's WebView and drive its WebViewClient
 * directly.
 */
package mail139.umcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Telephony;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import mail139.umcsdk.auth.AuthDialog;
import mail139.umcsdk.auth.LoadingDialog;
import mail139.umcsdk.util.AccountStore;
import mail139.umcsdk.util.TimeoutTask;
import mail139.umcsdk.util.TokenRequester;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import signin.SignInServer;

public class LoginTest extends HostTest {

    private SignInServer server;

    @Before
    public void startServer() throws Exception {
        server = new SignInServer();
        // Both token paths read this property, so WAP, SMS and OAuth requests all reach the local
        // server.
        System.setProperty(TokenRequester.SERVER_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        // Cleared so that no later test in the same JVM posts to a stopped server.
        System.clearProperty(TokenRequester.SERVER_PROPERTY);
        server.stop();
    }

    private void assertToken(JSONObject result) throws Exception {
        // A success must carry the token the server issued last, a non-empty uniqueid and the
        // expiresIn of "7200" that this server answers with.
        assertEquals(0, result.getInt("result"));
        assertEquals(server.lastToken(), result.getString("accessToken"));
        assertFalse(result.getString("uniqueid").isEmpty());
        assertEquals("7200", result.getString("expiresIn"));
    }

    @Test
    public void wapLoginSendsTheImsiForAToken() throws Exception {
        device(ConnectivityManager.TYPE_MOBILE, true);
        helper.getAccessTokenByType("app1", "key1", "3", listener);
        assertToken(awaitResult());
        // Login type "3" sends HostTest's IMSI as the code.
        assertEquals(IMSI, server.lastRequest().getString("code"));
        assertEquals("3", server.lastRequest().getString("logintype"));
    }

    @Test
    public void implicitLoginShowsLoadingUntilTheToken() throws Exception {
        device(ConnectivityManager.TYPE_MOBILE, true);
        helper.getAccessTokenOnImplicit("app1", "key1", true, listener);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        assertToken(awaitResult());
        // One more idle runs whatever was queued after the listener, such as the dialog's
        // dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void implicitLoginOpensOauthWhenTheServerRefuses() throws Exception {
        device(ConnectivityManager.TYPE_MOBILE, true);
        // The empty appid is refused by the server. Instead of a failure result, the helper opens
        // the OAuth dialog after exactly one request.
        helper.getAccessTokenOnImplicit("", "key1", false, listener);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AuthDialog && dialog.isShowing());
        assertEquals(1, server.requests());
        assertTrue(results.isEmpty());
        dialog.dismiss();
    }

    @Test
    public void implicitLoginOpensOauthWhenNoSmsComesIn5s() {
        device(ConnectivityManager.TYPE_WIFI, true);
        helper.getAccessTokenOnImplicit("app1", "key1", false, listener);
        assertTrue(ShadowDialog.getLatestDialog() == null);
        // idleFor advances only the main looper's fake clock, running tasks posted up to 5 s
        // ahead. SmsHelper's 60 s Timer runs on a real thread and is unaffected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AuthDialog);
        assertTrue(results.isEmpty());
        ShadowDialog.getLatestDialog().dismiss();
    }

    private WebView openOauthDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AuthDialog);
        return findWebView(dialog.getWindow().getDecorView());
    }

    @Test
    public void oauthDialogTradesTheAuthCodeForAToken() throws Exception {
        device(ConnectivityManager.TYPE_WIFI, false);
        helper.getAccessTokenOnOuth("app1", "secret1", listener);
        WebView page = openOauthDialog();
        String authorize = shadowOf(page).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith("https://open.auth.example/omee-aus/services/oauth/authorize?"));
        assertTrue(authorize, authorize.contains("clientId=app1"));

        // The redirect is simulated by calling the WebViewClient directly; the authCode query
        // value is what reaches the server as code.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://dev.example?authCode=c0de");
        assertToken(awaitResult());
        assertEquals("c0de", server.lastRequest().getString("code"));

        // Cleared so awaitResult returns only this second flow's result.
        results.clear();
        helper.getAccessTokenByType("app1", "secret1", "5", listener);
        page = openOauthDialog();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://dev.example?state=1");
        // A redirect without authCode fails with "102199" and sends nothing, so the request count
        // stays at the first flow's 1.
        assertEquals("102199", awaitResult().getString("errorCode"));
        assertEquals(1, server.requests());
    }

    @Test
    public void sessionIsKeptUntilLogOut() throws Exception {
        device(ConnectivityManager.TYPE_MOBILE, true);
        helper.getAccessTokenOnImplicit("app1", "key1", false, listener);
        String token = awaitResult().getString("accessToken");

        results.clear();
        helper.getAccessTokenOnImplicit("app1", "key1", false, listener);
        // The saved session answers synchronously: one result right after the call, with no idling
        // and no second request.
        assertEquals(1, results.size());
        assertEquals(token, results.get(0).getString("accessToken"));
        assertEquals(1, server.requests());

        assertTrue(helper.logOut());
        results.clear();
        // logOut cleared the saved file, so this login has to ask the server again.
        helper.getAccessTokenOnImplicit("app1", "key1", false, listener);
        assertToken(awaitResult());
        assertEquals(2, server.requests());
    }

    @Test
    public void keptSessionEndsWhenItExpires() throws Exception {
        AccountStore.getInstance(app).save("t1", "u1", "13800000000", "1");
        assertNotNull(AccountStore.getInstance(app).getAccountInfo());
        // A real sleep is needed because AccountStore reads System.currentTimeMillis. 1100 ms
        // passes the 1000 ms that a lifetime of "1" allows.
        Thread.sleep(1100);
        assertNull(AccountStore.getInstance(app).getAccountInfo());
    }

    @Test
    public void smsCodeIsSentForAToken() throws Exception {
        device(ConnectivityManager.TYPE_WIFI, true);
        helper.getAccessTokenByType("app1", "key1", "4", listener);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {deliverPdu("Your code is 123456")})
                .putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        assertToken(awaitResult());
        assertEquals("123456", server.lastRequest().getString("code"));
        assertEquals("4", server.lastRequest().getString("logintype"));
    }

    @Test
    public void noSmsInTimeEndsInFailure() throws Exception {
        device(ConnectivityManager.TYPE_WIFI, true);
        helper.getAccessTokenByType("app1", "key1", "4", listener);
        // The timeout task is run directly instead of waiting 60 s; getAccessTokenByType must
        // already have scheduled one, or this throws NullPointerException.
        TimeoutTask.getInstance().run();
        JSONObject result = awaitResult();
        assertEquals(1, result.getInt("result"));
        assertEquals("102200", result.getString("errorCode"));
        // The failure comes from the timeout path alone, without contacting the server.
        assertEquals(0, server.requests());
    }

    /** A GSM SMS-DELIVER PDU from 10086 with a 7-bit text, as a phone's radio hands it on. */
    private static byte[] deliverPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        int[] head = {0x00, 0x04, 0x05, 0x81, 0x01, 0x80, 0xF6, 0x00, 0x00,
                0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00, text.length()};
        for (int b : head) {
            pdu.write(b);
        }
        // Packs each char as 7 bits, lowest bit first, writes every full byte as it fills and
        // writes the leftover bits as a last byte. For "Hi", 0x48 fills 7 bits and 0x69<<7 makes
        // 0x34C8, so 0xC8 is written. The remaining 0x34 is written after the loop.
        int bits = 0;
        int value = 0;
        for (char c : text.toCharArray()) {
            // The whole char is ORed in, so only chars below 128 pack correctly.
            value |= c << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(value & 0xFF);
                value >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(value);
        }
        return pdu.toByteArray();
    }
}
