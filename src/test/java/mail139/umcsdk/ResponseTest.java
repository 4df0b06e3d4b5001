/*
 * Feeds canned JSON replies, or none, into LoginHandler and DescResponse and records what their
 * callbacks receive. This checks reply parsing without a network. Each reply is parsed by
 * org.json, wrapped in a JsonResponse and handed to onResponse.
 */
package mail139.umcsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.net.JsonResponse;
import mail139.umcsdk.net.response.DescResponse;
import mail139.umcsdk.net.response.LoginHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseTest {

    /**
     * One array per callback call, in call order, holding the seven arguments by position.
     */
    private final List<Object[]> calls = new ArrayList<>();

    private final AuthCallback callback = new AuthCallback() {
        @Override
        public void onCallback(boolean success, String resultCode, String desc, String uniqueId,
                String accessToken, String expiresin, String account) {
            calls.add(new Object[] {success, resultCode, desc, uniqueId, accessToken, expiresin, account});
        }
    };

    /**
     * A null reply is not parsed; it is passed on as a JsonResponse over a null object.
     */
    private void login(String reply) throws Exception {
        new LoginHandler(callback).onResponse(new JsonResponse(reply == null ? null : new JSONObject(reply)));
    }

    @Test
    public void loginReplyReachesTheCallbackOnce() throws Exception {
        login("{resultcode:'000',desc:'ok',uniqueid:'u1',accesstoken:'t1',expiresin:'7200',account:'13800000000'}");
        login("{resultcode:'000',uniqueid:'u1',accesstoken:'t1',expiresin:'7200'}");
        login("{resultcode:'103101',desc:'refused',uniqueid:'u1',accesstoken:'t1',expiresin:'7200'}");
        login("{resultcode:'000',desc:'ok',uniqueid:'u1',expiresin:'7200'}");
        login(null);

        // Five replies give five calls, so every reply, even a missing one, must reach the
        // callback exactly once.
        assertEquals(5, calls.size());
        assertArrayEquals(new Object[] {true, "000", "ok", "u1", "t1", "7200", "13800000000"}, calls.get(0));
        // A missing desc arrives as an empty string, while a missing account arrives as null.
        assertArrayEquals(new Object[] {true, "000", "", "u1", "t1", "7200", null}, calls.get(1));
        // On a refusal the identity fields stay null even though the reply carries them.
        assertArrayEquals(new Object[] {false, "103101", "refused", null, null, null, null}, calls.get(2));
        // Code 000 alone does not count as success: without an accesstoken the login fails, and
        // only the code and desc are passed on.
        assertArrayEquals(new Object[] {false, "000", "ok", null, null, null, null}, calls.get(3));
        assertArrayEquals(new Object[] {false, null, "", null, null, null, null}, calls.get(4));
    }

    @Test
    public void descReplyGivesSuccessOnlyFor000() throws Exception {
        List<String> seen = new ArrayList<>();
        for (String reply : new String[] {"{resultcode:'000',desc:'ok'}", "{resultcode:'200',desc:'no'}",
                "{desc:'no code'}", null}) {
            new DescResponse((success, code, desc) -> seen.add(success + " " + code + " " + desc))
                    .onResponse(new JsonResponse(reply == null ? null : new JSONObject(reply)));
        }
        // A reply with a desc but no resultcode is expected to give an empty desc, the same as no
        // reply at all.
        assertEquals(List.of("true 000 ok", "false 200 no", "false null ", "false null "), seen);
    }
}
