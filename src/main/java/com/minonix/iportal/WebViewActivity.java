/*
 * Activity that shows a SeuWebView as its whole content, pointed at a test page, and installs a
 * login redirect handler on the HTTP client behind SeuHttpClient. startSecurity opens a device
 * vendor's auto-start settings, falling back to a second screen if the first is missing.
 * getSignature reads the app's signing certificates, prints their details and MD5 and SHA-1
 * fingerprints through hexify, and returns the concatenated signatures. main builds and prints a
 * small JSONObject.
 */
package com.minonix.iportal;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.login.LoginRedirectHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends SudyActivity {

	SeuWebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new SeuWebView(this);
		webView.setCurWindowId("w:654");
		Intent iLogin = new Intent();
        iLogin.putExtra("token", "");
        iLogin.putExtra("appName", "");
        iLogin.putExtra("appBundleId", "");
        iLogin.putExtra("timestamp", "");
		ComponentName cn = new ComponentName("cn.edu.seu.iportal",
				"com.minonix.iportal.api.LoginActivity");
		iLogin.setComponent(cn);
		
		
		
		PreferenceUtil.getInstance(this).savePersistSys("login_user", "{}");
		webView.loadUrl("http://203.0.113.10:8080/TestServ/index.html");
		new JSAddress("w", String.valueOf(11));
		
		Button btn = new Button(this);
		DefaultHttpClient httpClient = (DefaultHttpClient) (SeuHttpClient
				.getClient().getHttpClient());
		// The redirect handler is set on the DefaultHttpClient behind SeuHttpClient.getClient, so
		// it stays in place for later requests made through that client.
		httpClient.setRedirectHandler(new LoginRedirectHandler(true));
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SeuHttpClient.getClient().post("http://203.0.113.11:8080/TestServ/redirect/index.jsp", new RequestParams(), new AsyncHttpResponseHandler() {	
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								// A null body logs the text null instead of reaching the String
								// constructor; UTF-8 is a charset every Java platform must
								// support, so the catch is not reached in practice.
								Log.i("onSuccess", responseBody==null? "null":new String(responseBody,"UTF-8"));
							} catch (UnsupportedEncodingException e) {
								SeuLogUtil.error(e);
								e.printStackTrace();
							}
    	 					Log.i("onSuccess", "queryIndexApps111111");
    	 					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						Log.i("onFailure", "queryIndexApps");		
					}
				});

			}
		});
		// The web view becomes the activity's entire layout.
		setContentView(webView);
		
	}
	/**
	 * Opens a vendor security app's auto-start management screen for this package in a new task.
	 * If that activity does not exist, the ActivityNotFoundException path opens another security
	 * app's auto-start list instead.
	 */
	private void startSecurity(){
		try {
			// MIUI 自启动管理
			Intent intent = new Intent("miui.intent.action.OP_AUTO_START");
			intent.setClassName("com.miui.securitycenter",
					"com.miui.permcenter.autostart.AutoStartManagementActivity");
			intent.putExtra("extra_pkgname", getApplicationContext()
					.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		} catch (ActivityNotFoundException localActivityNotFoundException) {
			SeuLogUtil.error(localActivityNotFoundException);
			// 退回到LBE安全中心的自启动列表
			Intent localIntent3 = new Intent("android.intent.action.MAIN");
			localIntent3.addCategory("android.intent.category.LAUNCHER");
			localIntent3.setClassName("com.lbe.security.miui",
					"com.lbe.security.ui.AutoStartAppList");
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					getPackageName());
			Log.e("intent", intent.getClass().getName());
			Log.e("intent", intent.toString());
			localIntent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			localIntent3.setPackage("com.lbe.security.miui");
			Log.e("intent", localIntent3.toString());
			Log.e("intent", localIntent3.getClass().getName());
			startActivity(localIntent3);
		}
	}
	
	/**
	 * Returns the hex strings of every signature the package manager reports for this app, joined
	 * in order, and prints each certificate's key, serial, subject, algorithm, fingerprints and
	 * extended key usages along the way. Returns null after a toast when the package name is
	 * empty, or when any of the caught exceptions occurs.
	 */
	public String getSignature() { 
        StringBuilder builder = new StringBuilder(); 
        /** 通过包管理器获得指定包名包含签名的包信息 **/ 
        String pkgname = getPackageName();
        boolean isEmpty = TextUtils.isEmpty(pkgname);
        if(isEmpty){
        	this.toast("应用程序的包名不能为空！");
        }else{
        try { 
                PackageInfo packageInfo = getPackageManager().getPackageInfo( 
                        pkgname, PackageManager.GET_SIGNATURES); 
                /******* 通过返回的包信息获得签名数组 *******/ 
                Signature[] signatures = packageInfo.signatures; 
                /******* 循环遍历签名数组拼接应用签名 *******/ 
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                // Each Signature holds the encoded bytes of an X.509 certificate, which the X.509
                // factory parses back into a certificate object.
                for (Signature signature : signatures) {
                	X509Certificate cert = (X509Certificate) certFactory.generateCertificate(
                			new ByteArrayInputStream(signature.toByteArray()));
                	cert.getIssuerX500Principal();
                	System.out.println("publicKey:" + cert.getPublicKey());
                    System.out.println("serialNumber:" + cert.getSerialNumber());
                    System.out.println("subjectDN:" + cert.getSubjectDN());
                    System.out.println("SigAlgName:" + cert.getSigAlgName());
                    System.out.println("SigAlgOID:" + cert.getSigAlgOID());
                    // getEncoded and getExtendedKeyUsage throw subclasses of CertificateException,
                    // so the CertificateException catch below also handles them.
                    System.out.println("MD5:" + getMD5ThumbPrint(cert.getEncoded()));
                    System.out.println("SHA1:" + getSHA1ThumbPrint(cert.getEncoded()));
                    
                    List<String> keys = cert.getExtendedKeyUsage();
                    if (null != keys) {
                          for (String key : keys) {
                        	  System.out.println(key + ":" + cert.getExtensionValue(key));
                          }
                    }
                	builder.append(signature.toCharsString()); 
                }
                return builder.toString(); 
        } catch (PackageManager.NameNotFoundException e) { 
                SeuLogUtil.error(e);
                e.printStackTrace(); 
        } catch (CertificateException e) {
        	SeuLogUtil.error(e);
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			SeuLogUtil.error(e);
			e.printStackTrace();
		}
        }
        
        return null; 
	}
	
	/**
	 * Returns the MD5 digest of the encoded certificate as 32 lowercase hex characters.
	 */
	public static String getMD5ThumbPrint(byte[] cert) throws NoSuchAlgorithmException,  CertificateEncodingException{
        MessageDigest md= MessageDigest.getInstance("MD5");
        md.update( cert);
        byte[] digest = md.digest();
        return hexify(digest);
  }
	/**
	 * SHA-1 yields 20 bytes, so the result is 40 hex characters.
	 */
	public static String getSHA1ThumbPrint(byte[] cert) throws NoSuchAlgorithmException,  CertificateEncodingException{
	MessageDigest md= MessageDigest.getInstance("SHA-1");
	 md.update( cert);
     byte[] digest = md.digest();
     return hexify(digest); 
	}	
  /**
   * Turns each byte into two lowercase hex digits, high nibble first, so the output is twice the
   * input length. Masking before the shift drops the sign bits a negative byte gets when widened
   * to int. Example: byte 0xA5 (-91) gives 0xA0 >> 4 = 10, which is a, and 0x05, which is 5, so
   * the result is a5.
   */
  public static String hexify (byte bytes[])  {
	    char[] hexDigits = {'0', '1', '2', '3', '4', '5', 
	    		'6', '7', '8', '9', 'a', 'b', 
	    		'c', 'd', 'e', 'f'};
	    StringBuffer buf = new StringBuffer(bytes.length * 2);
	    for (int i = 0; i < bytes.length; ++i)  {
	      buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
	      buf.append(hexDigits[bytes[i] & 0x0f]);
	    }
	    return buf.toString(); 
	  }
  /**
   * Standalone entry point, outside the Android lifecycle, that prints a JSON object with key abc
   * and value hllo.
   */
  public static void main(String[] args) {
	JSONObject json = new JSONObject();
	try {
		json.put("abc", "hllo");
		System.out.println(json);
	} catch (JSONException e) {
		SeuLogUtil.error(e);
		e.printStackTrace();
	}

}
}
