/*
 * Drives the SDK's screens under Robolectric: the quick-login AuthActivity that
 * getAccessTokenOnDisplay starts, and the UserOauthrizeDialog web page. Each test builds a screen
 * through a helper. It then advances the main looper's clock, clicks views, or calls the
 * WebViewClient callbacks directly. Its checks read the JSONObjects gathered in results, where
 * success carries result 0 and failure an errorCode.
 */
package mail139.umcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;

import mail139.umcsdk.activity.AuthActivity;
import mail139.umcsdk.auth.AuthDialog;
import mail139.umcsdk.auth.UserOauthrizeDialog;
import mail139.umcsdk.util.AccountStore;
import mail139.umcsdk.util.ResourceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends HostTest {

    private AuthActivity openLoginScreen() {
        // A kept account is saved first so that the login screen has an account to show and a
        // token to return.
        AccountStore.getInstance(app).save("kept-token", "kept-uuid", "13800000000", "7200");
        device(ConnectivityManager.TYPE_MOBILE, true);
        helper.getAccessTokenOnDisplay("app1", "key1", listener);
        // Robolectric only records the intent of a started activity, so the screen is built from
        // that intent here instead of being launched.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, started).setup().get();
    }

    private String text(AuthActivity screen, String id) {
        return ((TextView) screen.findViewById(ResourceUtils.getResourceId(screen, id))).getText().toString();
    }

    @Test
    public void loginScreenShowsTheKeptAccountAndLogsIn() throws Exception {
        AuthActivity screen = openLoginScreen();
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                text(screen, "umc_app_name"));
        assertEquals("13800000000", text(screen, "umc_account_info"));
        // Nothing is reported while the screen is shown; the login reply waits on a delayed
        // main-looper task.
        assertTrue(results.isEmpty());

        // Advancing the paused main looper by 3200 ms runs the delayed task. The screen then
        // reports the kept token and uuid and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getInt("result"));
        assertEquals("kept-token", results.get(0).getString("accessToken"));
        assertEquals("kept-uuid", results.get(0).getString("uniqueid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginScreenBackButtonCancels() throws Exception {
        AuthActivity screen = openLoginScreen();
        // A short idle lets the screen settle before the click, while staying well below the 3200
        // ms login delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        screen.findViewById(ResourceUtils.getResourceId(screen, "umc_back_bt")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        // Exactly one result means that a back press also keeps the delayed login from reporting
        // after the cancel.
        assertEquals(1, results.size());
        assertEquals("102121", results.get(0).getString("errorCode"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginScreenOtherAccountOpensOauth() {
        AuthActivity screen = openLoginScreen();
        screen.findViewById(ResourceUtils.getResourceId(screen, "umc_auth_account")).performClick();
        // Choosing another account hands over to an AuthDialog and closes the login screen at
        // once.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AuthDialog);
        assertTrue(screen.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
    }

    private WebView showAuthorizeDialog() {
        UserOauthrizeDialog dialog = new UserOauthrizeDialog(host, "app1", "1", "key1",
                "http://app.test/cb", "relay", "seq", "api1", "read,write", "应用", "", "", listener);
        dialog.show();
        return findWebView(dialog.getWindow().getDecorView());
    }

    @Test
    public void authorizeDialogLoadsItsAddressAndReturnsTheRedirect() throws Exception {
        device(ConnectivityManager.TYPE_MOBILE, true);
        WebView page = showAuthorizeDialog();
        String address = shadowOf(page).getLastLoadedUrl();
        assertTrue(address, address.contains("appId=app1&authtype=1"));
        // IMSI is the value the test device reports. The page address must carry it as the imsi
        // parameter.
        assertTrue(address, address.contains("&imsi=" + IMSI + "&"));
        // The scope list is sent as NO_WRAP Base64 of its bytes, then URL-encoded with UTF-8.
        assertTrue(address, address.contains("&authlist=" + URLEncoder.encode(
                Base64.encodeToString("read,write".getBytes(), Base64.NO_WRAP), "utf-8") + "&"));

        // Calling the client directly stands in for the page redirecting to the callback address.
        // Its query values are copied into the result under the same names.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "http://app.test/cb?accesstoken=T1&uuid=U1&overdue=3600&clientseq=S1");
        JSONObject result = results.get(0);
        assertEquals(0, result.getInt("result"));
        assertEquals("T1", result.getString("accesstoken"));
        assertEquals("U1", result.getString("uuid"));
        // Values stay strings; overdue comes back as "3600", not a number.
        assertEquals("3600", result.getString("overdue"));
        assertEquals("S1", result.getString("clientseq"));
    }

    @Test
    public void authorizeDialogReadsRedirectsWithoutValues() throws Exception {
        device(ConnectivityManager.TYPE_MOBILE, true);
        WebView page = showAuthorizeDialog();
        // A bare callback address with no query is reported as error 102199.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://app.test/cb");
        page = showAuthorizeDialog();
        // An empty accesstoken still counts as success and is passed on as an empty string.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://app.test/cb?accesstoken=&uuid=U1");

        assertEquals(2, results.size());
        assertEquals("102199", results.get(0).getString("errorCode"));
        assertEquals(0, results.get(1).getInt("result"));
        assertEquals("", results.get(1).getString("accesstoken"));
        assertEquals("U1", results.get(1).getString("uuid"));
    }

    @Test
    public void authorizeDialogReportsBackAndLoadErrors() throws Exception {
        device(ConnectivityManager.TYPE_MOBILE, true);
        WebView page = showAuthorizeDialog();
        // With a network present, the WebView's own error code -2 is passed through as the string
        // "-2".
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", "http://x.test");
        // After device(null, true), the same load error is expected as 102101 instead.
        device(null, true);
        page = showAuthorizeDialog();
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", "http://x.test");
        // Only the back press matters for this dialog, so its page is not fetched.
        showAuthorizeDialog();
        ShadowDialog.getLatestDialog().onBackPressed();

        assertEquals(3, results.size());
        assertEquals("-2", results.get(0).getString("errorCode"));
        assertEquals("102101", results.get(1).getString("errorCode"));
        assertEquals("102121", results.get(2).getString("errorCode"));
        // Every failure path must leave result at a value other than 0.
        for (JSONObject result : results) {
            assertTrue(result.getInt("result") != 0);
        }
    }
}
