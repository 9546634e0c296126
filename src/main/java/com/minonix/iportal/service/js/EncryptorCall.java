/*
 * RSA-encrypts the "data" parameter with the Base64 X.509 public key in "pubKey" and sends the
 * Base64 ciphertext to page script as {"code": ...}. Only the "RSA" action is handled, and call
 * always returns null.
 */
package com.minonix.iportal.service.js;

import android.util.Base64;
import android.webkit.WebView;

import com.minonix.iportal.util.SeuLogUtil;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class EncryptorCall implements JsCall {
	public static final String KEY_ALGORTHM = "RSA";
	@Override
	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		String pubKey = params.get("pubKey");
		String data = params.get("data");

		if ("RSA".equals(action)) {
			JSONObject json = new JSONObject();
			try {
				byte[] bytes = encryptByPublicKey(data.getBytes(), pubKey);
				// NO_WRAP gives a single line with no inserted newlines.
				String code = Base64.encodeToString(bytes, Base64.NO_WRAP);
				json.put("code", code);
				Result result = new Result(1, "", json);
				callback.sendResult(result);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
				String msg = e.toString();
				// The failure Result carries the exception text along with the still-empty json
				// object.
				Result result = new Result(0, msg, json);
				callback.sendResult(result);
			}
		}
		return null;
	}

	/**
	 * The key is decoded from Base64 and read as an X.509 public key, then used with PKCS#1 v1.5
	 * padding. Input may be at most the key size minus 11 bytes, for example 245 bytes for a
	 * 2048-bit key. Longer input throws and becomes a failure Result.
	 */
	private byte[] encryptByPublicKey(byte[] data, String key) throws Exception {
		byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORTHM);
		Key publicKey = keyFactory.generatePublic(x509KeySpec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}
}
