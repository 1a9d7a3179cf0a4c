/*
 * Hosts two WebViews: the first runs a bundled HTML app and exposes this activity's
 * @JavascriptInterface methods to it as "native", and the second shows external sites and stays
 * hidden until the app asks for it. The app calls into Java for AES and RSA operations, SHA-256
 * hashing, files in the private files directory, the clipboard, the keyboard, QR scanning and
 * control of the site view. Results that arrive later (activity results, site page events, values
 * returned by site scripts) are pushed back by loading "javascript:" URLs into the first view,
 * which call global functions such as handleNativeCallback, handleQR and onsiteload. fileSelect
 * stores a target name and call id in fields that onActivityResult reads later, so only one file
 * selection can be pending at a time.
 */
package com.ixnovio.passwordvault;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import net.iharder.Base64;
import net.sourceforge.zbar.Symbol;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends Activity {
	/**
	 * Used as the context for findViewById, the scanner Intent and the permission request.
	 */
	MainActivity self = this;

	LinearLayout mainView = null;

	RelativeLayout webParent = null;
	WebView webView1 = null;
	WebView webView2 = null;

	/**
	 * Both keys are set only together, by rsaGetPublicKey, so rsaDecrypt returns null until that
	 * method has run: init with a null key throws, and the exception is caught.
	 */
	RSAPrivateKey privateKey = null;
	RSAPublicKey publicKey = null;

	/**
	 * fileSelect sets this and fileSelectCallId, and onActivityResult reads them; a second
	 * fileSelect before the first result arrives overwrites both.
	 */
	String vaultFileName = null;
	int fileSelectCallId = 0;

	/**
	 * Stays zero until the first pause, which is how onResume skips the first resume after
	 * creation.
	 */
	long pausedAt = 0;

	private static final int REQUEST_CODE_SCAN_QR = 1;
	private static final int REQUEST_CODE_CHOOSE_FILE = 2;

	private static final int PERMISSIONS_REQUEST_CAMERA = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		mainView = self.findViewById(R.id.mainView);
		webParent = self.findViewById(R.id.webParent);

		// WebView1
		webView1 = findViewById(R.id.webView1);
		webView1.clearHistory();
		webView1.clearCache(true);

		webView1.getSettings().setJavaScriptEnabled(true);
		webView1.getSettings().setDomStorageEnabled(true);

		// Exposes this activity's annotated methods to the bundled page as window.native.
		webView1.addJavascriptInterface(this, "native");
		webView1.loadUrl("file:///android_asset/web/index.html");

		webView1.setBackgroundColor(Color.TRANSPARENT);
		webView1.getSettings().setAllowUniversalAccessFromFileURLs(true);

		// WebView2
		webView2 = findViewById(R.id.webView2);

		webView2.getSettings().setJavaScriptEnabled(true);
		webView2.setInitialScale(1);
		webView2.getSettings().setLoadWithOverviewMode(true);
		webView2.getSettings().setUseWideViewPort(true);
		webView2.getSettings().setSupportZoom(true);
		webView2.getSettings().setBuiltInZoomControls(true);
		webView2.getSettings().setDisplayZoomControls(false);
		// The site view gets only SiteInterface, whose one method forwards a value to the first
		// view.
		webView2.addJavascriptInterface(new SiteInterface(), "s10pv");
		webView2.setWebViewClient(createSiteWebViewClient());
		webView2.setVisibility(View.INVISIBLE);

		float scale = getApplicationContext().getResources().getDisplayMetrics().density;
		// Converts 45 dp to pixels, e.g. density 2.0 gives 90 px, the top margin left above the
		// site view.
		int dpAsPixels = (int) (45*scale);

		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)webView2.getLayoutParams();

		p.topMargin = dpAsPixels;
		webView2.setLayoutParams(p);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are dropped, so the page gets no callback for them.
		if(resultCode != RESULT_OK) return;

		switch(requestCode) {
			case REQUEST_CODE_SCAN_QR:
				String result = data.getStringExtra("SCAN_RESULT");
				// JSONObject.quote turns the scanned text into an escaped JS string literal, so
				// quotes in the code cannot break the call.
				webView1.loadUrl("javascript:window.handleQR(" + JSONObject.quote(result) + ")");

				break;

			case REQUEST_CODE_CHOOSE_FILE:
				Uri fileUri = data.getData();

				StringBuilder buf = new StringBuilder();

				try (InputStream fis = getContentResolver().openInputStream(fileUri)) {
					BufferedReader in = new BufferedReader(new InputStreamReader(fis));
					String line = null;

					while ((line = in.readLine()) != null) {
						// readLine strips line terminators and nothing is added between lines, so
						// a multi-line file reaches fileWrite joined into one line; a read error
						// returns without calling back.
						buf.append(line);
					}
				} catch (Exception e) {return;}

				// Write file
				if(!fileWrite(vaultFileName, buf.toString())) return;

				// Post results
				webView1.loadUrl("javascript:handleNativeCallback(" + fileSelectCallId + ")");

				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		pausedAt = System.currentTimeMillis();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(pausedAt == 0) return;

		long now = System.currentTimeMillis();
		// Whole seconds by integer division, e.g. a pause of 90,500 ms reports 90.
		long pausedFor = (now - pausedAt) / 1000;

		webView1.loadUrl("javascript:window.onresume(" + pausedFor + ")");
	}

	// Back button event
	@Override
	public void onBackPressed() {
		// Back handling is left to the page, and super is not called, so the activity does not
		// finish here; closeApp does that.
		webView1.loadUrl("javascript:onback()");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startScanner();
			}
		}
	}

	// Javascript interface methods
	@JavascriptInterface
	public String aesDecrypt(String encryptedData64, String key64) {
		// The input is Base64 of a 16-byte IV followed by the ciphertext, the same layout
		// aesEncrypt produces. Input shorter than 16 bytes, a wrong key or bad padding all throw,
		// and the method returns null.
		try {
			// Decode from base64
			byte[] key = Base64.decode(key64);
			byte[] data = Base64.decode(encryptedData64);

			// Extract iv
			byte[] iv = new byte[16];
			System.arraycopy(data, 0, iv, 0, 16);

			// Extract cipherText
			byte[] cipherText = new byte[data.length - 16];
			System.arraycopy(data, 16, cipherText, 0, cipherText.length);

			// Do decrypt
			data = doAES(cipherText, key, iv, false);

			return new String(data, "utf-8");
		} catch (Exception e) {
			return null;
		}
	}

	@JavascriptInterface
	public String aesEncrypt(String data, String key64) {
		// Each call draws a fresh random IV and puts it in front of the ciphertext. The key must
		// decode to 16, 24 or 32 bytes, or init throws and null is returned.
		try {
			// Decode key from base64
			byte[] key = Base64.decode(key64);
			byte[] data2 = data.getBytes("utf-8");

			// Generate iv
			byte[] iv = new byte[16];
			Random rnd = new SecureRandom();
			rnd.nextBytes(iv);

			// Do encrypt
			data2 = doAES(data2, key, iv, true);

			// Generate final data
			byte[] final_data = new byte[data2.length + 16];

			System.arraycopy(iv, 0, final_data, 0, 16);
			System.arraycopy(data2, 0, final_data, 16, data2.length);

			return Base64.encodeBytes(final_data);
		} catch (Exception e) {
			return null;
		}
	}

	@JavascriptInterface
	public void browse(String url) {
		// Hands the URL to whatever external app handles ACTION_VIEW; if none does, startActivity
		// throws to the calling page.
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(myIntent);
	}

	@JavascriptInterface
	public void closeApp() {
		this.finish();
	}

	@JavascriptInterface
	public void copyToClipboard(String data) {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", data);
		clipboard.setPrimaryClip(clip);
	}

	@JavascriptInterface
	public void fileDelete(String fileName) {
		try {
			File f = getFile(fileName);
			// The result of delete is ignored, so a missing file causes no error.
			f.delete();
		} catch(Exception e) {}
	}

	@JavascriptInterface
	public String fileRead(String fileName) {
		// readData returns null for a missing or unreadable file.
		return readData(getFile(fileName));
	}

	@JavascriptInterface
	public void fileSelect(String fileName, int callId) {
		vaultFileName = fileName;
		fileSelectCallId = callId;

		Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
		chooseFileIntent.setType("*/*");

		// The chosen file comes back in onActivityResult under REQUEST_CODE_CHOOSE_FILE.
		startActivityForResult(Intent.createChooser(chooseFileIntent, "Choose a file"), REQUEST_CODE_CHOOSE_FILE);
	}

	@JavascriptInterface
	public boolean fileWrite(String fileName, String data) {
		try {
			// An empty string deletes the file instead of writing zero bytes and still returns
			// true. A null data throws, which is caught, and false is returned.
			if(data.equals("")) {
				File f = getFile(fileName);
				f.delete();
			} else {
				// Truncates and replaces the whole file.
				try (FileOutputStream fos = new FileOutputStream(getFile(fileName))) {
					fos.write(data.getBytes("utf-8"));
				}
			}
			return true;
		} catch(Exception e) {return false;}
	}

	@JavascriptInterface
	public String hash(String data) {
		try {
			byte[] data2 = data.getBytes("utf-8");
			MessageDigest digester = MessageDigest.getInstance("SHA-256");
			data2 = digester.digest(data2);
			// The 32-byte digest always encodes to 44 Base64 characters.
			return Base64.encodeBytes(data2);
		} catch(Exception e) {
			return null;
		}
	}

	@JavascriptInterface
	public void keyboardHide() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(webView1.getWindowToken(), 0);
	}

	@JavascriptInterface
	public void keyboardShow() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(webView1, InputMethodManager.SHOW_IMPLICIT);
	}

	@JavascriptInterface
	public String rsaDecrypt(String encryptedData64) {
		try {
			// RSA decrypt
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);

			byte[] cipherData = Base64.decode(encryptedData64);
			// Decrypts exactly 128 bytes starting at offset 1, skipping the first decoded byte;
			// 128 matches the 1024-bit modulus. With no padding, the whole block comes back, and
			// its last 32 bytes are taken as the key. Input shorter than 129 bytes throws, and
			// null is returned.
			byte[] data = cipher.doFinal(cipherData, 1, 128);

			int offset = data.length - 32;
			byte[] key = new byte[32];

			for(int i = 0; i < key.length; i++) {
				key[i] = data[offset + i];
			}

			return Base64.encodeBytes(key);
		} catch (Exception e) {
			return null;
		}
	}

	@JavascriptInterface
	public String rsaGetPublicKey() {
		try {
			// The pair is generated once per activity instance and kept only in fields, so a
			// recreated activity makes a new pair.
			if(publicKey == null) {
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");

				kpg.initialize(1024);

				KeyPair kp = kpg.generateKeyPair();

				publicKey = (RSAPublicKey)kp.getPublic();
				privateKey = (RSAPrivateKey)kp.getPrivate();
			}

			// Output is Base64(modulus) + "_" + Base64(exponent). toByteArray may add a leading
			// zero sign byte, which rsaVerifySignature ignores because it parses with signum 1.
			return Base64.encodeBytes(publicKey.getModulus().toByteArray()) + "_" + Base64.encodeBytes(publicKey.getPublicExponent().toByteArray());
		} catch (Exception e) {
			return null;
		}
	}

	@JavascriptInterface
	public String rsaVerifySignature(String data, String sign, String publicKeyStr) {
		try {
			// Expects the same "modulus_exponent" format; a string without "_" throws, and the
			// catch returns "err" plus the message.
			String[] parts = publicKeyStr.split("_");

			BigInteger modulus = new BigInteger(1, Base64.decode(parts[0]));
			BigInteger exponent = new BigInteger(1, Base64.decode(parts[1]));

			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpec);

			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(publicKey);
			signature.update(data.getBytes("utf-8"));

			boolean success = signature.verify(Base64.decode(sign));

			// Returns strings, not booleans, so callers must tell apart "true", "false" and the
			// "err" prefix.
			return (success) ? "true" : "false";
		} catch (Exception e) {
			return "err" + e.getMessage();
		}
	}

	@JavascriptInterface
	public void scanQR() {
		// Without permission the scan starts later, from onRequestPermissionsResult, and only if
		// permission is granted.
		if(hasPermission(Manifest.permission.CAMERA)) {
			startScanner();
		} else {
			ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
		}
	}

	@JavascriptInterface
	public void siteBringToFront() {
		// These calls arrive off the UI thread, so view changes are posted through runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView2.bringToFront();
				// The first view gets a hardware layer while the site is in front and a software
				// layer when siteSendToBack raises it again.
				webView1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		});
	}

	@JavascriptInterface
	public void siteExecute(final String javascript_code) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView2.loadUrl("javascript:" + javascript_code);
			}
		});
	}

	@JavascriptInterface
	public void siteExecuteWithReturn(String javascript_code, int callId) {
		// The code is inserted as an expression whose value goes to setReturnValue. For example,
		// callId 7 and "document.title" give "setTimeout(function() {
		// window.s10pv.setReturnValue(7,document.title); }, 1)", and the value then reaches
		// handleNativeCallback(7, ...).
		siteExecute(
			"setTimeout(function() { window.s10pv.setReturnValue(" + callId + "," + javascript_code + "); }, 1)"
		);
	}

	@JavascriptInterface
	public void siteGoBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView2.goBack();
			}
		});
	}

	@JavascriptInterface
	public void siteGoForward() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView2.goForward();
			}
		});
	}

	@JavascriptInterface
	public void siteHide() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView2.setVisibility(View.INVISIBLE);
				// Blanking the page, clearing history and removing all cookies means the next
				// siteShow starts without the previous site's state.
				webView2.loadUrl("about:blank");
				webView2.clearHistory();
				CookieManager.getInstance().removeAllCookie();
			}
		});
	}

	class SiteInterface {
		@JavascriptInterface
		public void setReturnValue(final int callId, final String val) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null becomes the JS literal null and anything else a quoted string;
					// file-select callbacks pass only the call id.
					String val2 = (val == null) ? "null" : JSONObject.quote(val);
					webView1.loadUrl("javascript:handleNativeCallback(" + callId + "," + val2 + ")");
				}
			});
		}
	}

	@JavascriptInterface
	public void siteSendToBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView1.bringToFront();
				webView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		});
	}

	@JavascriptInterface
	public void siteShow(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView2.clearHistory();
				webView2.loadUrl(url);
				webView2.setVisibility(View.VISIBLE);
			}
		});
	}

	private WebViewClient createSiteWebViewClient() {
		return new WebViewClient() {
			// Holds the last reported URL, so each new URL is reported once even if onPageFinished
			// fires again. Reloading the same URL is not reported, while onsiteloading fires on
			// every start.
			String prevUrl = null;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				webView1.loadUrl("javascript:onsiteloading()");

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				webView1.loadUrl("javascript:onsiteloadfail()");

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if(!url.equals(prevUrl)) {
					prevUrl = url;

					boolean canBack = view.canGoBack();
					boolean canForward = view.canGoForward();

					webView1.loadUrl("javascript:onsiteload(" + JSONObject.quote(url) + ", " + canBack + ", " + canForward + ", true)");
				}

				super.onPageFinished(view, url);
			}
		};
	}

	// Static methods
	private static byte[] doAES(byte[] input, byte[] key, byte[] iv, boolean encrypt) throws Exception {
		// CBC with PKCS5 padding always rounds up to whole 16-byte blocks, e.g. a 20-byte
		// plaintext becomes 32 bytes.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		IvParameterSpec ips = new IvParameterSpec(iv);
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ips);

		return cipher.doFinal(input);
	}

	private File getFile(String fileName) {
		// The name is appended to the files directory path as given, so a name containing
		// separators addresses a subpath.
		String path = getFilesDir().getPath() + File.separator + fileName;
		return new File(path);
	}

	private boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private String readData(File f) {
		FileInputStream fin = null;

		try {
			fin = new FileInputStream(f);

			StringBuilder ret = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			String line = "";

			while ((line = reader.readLine()) != null) {
				// Lines are rejoined with '\n' only between them, so a trailing newline is lost
				// and "\r\n" becomes "\n".
				if (ret.length() != 0) {
					ret.append('\n');
				}

				ret.append(line);
			}

			return ret.toString();
		} catch (Exception e) {
			try { if(fin != null) fin.close(); } catch(Exception e2) {}
			return null;
		} finally {
			try { if(fin != null) fin.close(); } catch(Exception e3) {}
		}
	}

	private void startScanner() {
		Intent i = new Intent(self, ZBarScannerActivity.class);
		// Limits the scanner to QR symbols; the text comes back in the "SCAN_RESULT" extra.
		i.putExtra("SCAN_MODES", new int[] {Symbol.QRCODE});

		startActivityForResult(i, REQUEST_CODE_SCAN_QR);
	}
}
