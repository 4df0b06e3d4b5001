/*
 * Immutable holder that AccountStore.getAccountInfo fills from saved preferences. Token and mobile
 * keep the stored encrypted text and uuid is plain; uuid or mobile is null if never saved.
 */
package mail139.umcsdk.model;

/**
 * 本地保存的账号信息，令牌与号码为密文
 */
public class AccountInfo {

	private final String encryptedToken;

	private final String uuid;

	private final String encryptedMobile;

	public AccountInfo(String encryptedToken, String uuid, String encryptedMobile) {
		this.encryptedToken = encryptedToken;
		this.uuid = uuid;
		this.encryptedMobile = encryptedMobile;
	}

	public String getEncryptedToken() {
		return encryptedToken;
	}

	public String getUuid() {
		return uuid;
	}

	public String getEncryptedMobile() {
		return encryptedMobile;
	}
}
