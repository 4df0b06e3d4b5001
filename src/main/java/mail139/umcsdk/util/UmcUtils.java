/*
 * Helpers for the login flow: HMAC signatures encoded as Base64 with no line breaks, compact
 * random IDs, picking a login type from the network state, and starting AuthActivity with the
 * extras it reads.
 */
package mail139.umcsdk.util;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.util.UUID;

import mail139.umcsdk.activity.AuthActivity;
import mail139.umcsdk.auth.AuthnHelper;

/**
 * UMC 工具类
 */
public class UmcUtils {

    public static String signHmac(String secret, String data) {
        byte[] signature = CryptoUtils.hmacSha256(secret.getBytes(), data
                .getBytes());
        return EncodingUtils.encode(signature, Base64.NO_WRAP);
    }

    public static String randomUuid() {
        // Dropping the hyphens leaves 32 hexadecimal characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * 返回登录类型：-1/3/4/5
     */
    public static String getLoginType(Context context) {
        // The checks run in order and the first match wins: no network gives NONE, network type 4
        // gives WAP, data SMS gives SMS, and anything else falls back to OATUH.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.i("LoginType", "无网络");
            return AuthnHelper.LOGIN_TYPE_NONE;
        }

        /* WAP接入方式 */
        if (4 == NetworkUtils.getNetworkType(context)) {
            Logger.i("LoginType", "wap接入");
            return AuthnHelper.LOGIN_TYPE_WAP;
        }
        /* 数据短信 */
        if (NetworkUtils.isDataSmsAvailable(context)) {
            Logger.i("LoginType", "数据短信");
            return AuthnHelper.LOGIN_TYPE_SMS;
        }
        Logger.i("LoginType", "UP方式");
        return AuthnHelper.LOGIN_TYPE_OATUH; // 默认为UP方式
    }

    /**
     * 开启UMC Auth 界面
     */
    public static void startAuthActivity(Context context, String loginType, String appId, String appKey, String accessToken, String uniqueid,String account) {
        // These extra keys must match the names AuthActivity.onCreate reads; a missing one arrives
        // there as null.
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra("loginType", loginType);
        intent.putExtra("appId", appId);
        intent.putExtra("appKey", appKey);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("uniqueid", uniqueid);
        intent.putExtra("account",account);
        context.startActivity(intent);
    }
}
