/*
 * Tests MainActivity under Robolectric: the activity is the native side of a password vault whose
 * interface is a web page in one WebView, while a second WebView shows outside sites. Each test
 * gets a fresh, fully started activity from setUp. It then calls the activity's methods or feeds
 * it simulated results and reads the outcome through shadows. Most checks read the last URL loaded
 * into webView1, because the activity answers the page by loading javascript: URLs into it. The
 * tests cover crypto round trips and failures, files, imports, QR scanning, RSA, clipboard,
 * keyboard, site browsing and lifecycle.
 */
package com.ixnovio.passwordvault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import net.iharder.Base64;
import net.sourceforge.zbar.Symbol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The asset page the main WebView loads at start; tests compare against it to show that no
	 * callback URL has replaced it.
	 */
	static final String PAGE = "file:///android_asset/web/index.html";

	/**
	 * Kept alongside the activity so that pauseResumeAndBack can drive lifecycle steps after
	 * setup.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() {
		// setup() runs create, start, postCreate, resume and visible, so the activity is resumed
		// and its page is loaded before each test.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Callbacks to the page appear here as javascript: URLs, so each check sees only the newest
	 * call.
	 */
	String page() {
		return shadowOf(activity.webView1).getLastLoadedUrl();
	}

	@Test
	public void start() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		ShadowWebView web1 = shadowOf(activity.webView1);
		assertEquals(PAGE, web1.getLastLoadedUrl());
		assertTrue(activity.webView1.getSettings().getJavaScriptEnabled());
		// The activity instance itself is exposed to page script under the name "native".
		assertSame(activity, web1.getJavascriptInterface("native"));

		assertEquals(View.INVISIBLE, activity.webView2.getVisibility());
		// The site WebView starts hidden and has its own bridge object named s10pv, not the
		// activity.
		assertTrue(shadowOf(activity.webView2).getJavascriptInterface("s10pv") instanceof MainActivity.SiteInterface);
		float density = activity.getResources().getDisplayMetrics().density;
		// 45 dp converted to pixels and truncated; for example, at density 1.5 it is 67.
		assertEquals((int)(45 * density), ((ViewGroup.MarginLayoutParams)activity.webView2.getLayoutParams()).topMargin);
	}

	@Test
	public void vaultCrypto() {
		String key = activity.hash("master");
		// iv 00..0f, then "site: pässword" in AES-256-CBC under SHA-256("master")
		String stored = "AAECAwQFBgcICQoLDA0OD2XqsPO4qyCyBlab0WvuTXo=";
		assertEquals("site: pässword", activity.aesDecrypt(stored, key));
		// A wrong key or input that is not Base64 gives null rather than an exception.
		assertNull(activity.aesDecrypt(stored, activity.hash("wrong")));
		assertNull(activity.aesDecrypt("not base64!", key));

		String sealed = activity.aesEncrypt("site: pässword", key);
		assertEquals("site: pässword", activity.aesDecrypt(sealed, key));
		// Encrypting the same text twice gives different output, so each ciphertext carries some
		// per-call randomness, such as the leading IV in the stored value, and both still decrypt.
		assertNotEquals(sealed, activity.aesEncrypt("site: pässword", key));
	}

	@Test
	public void hash() {
		// Pins the exact Base64 text of the digest for a fixed input, so any change in the digest
		// or its encoding fails here.
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", activity.hash("abc"));
	}

	@Test
	public void vaultFiles() {
		assertNull(activity.fileRead("vault"));
		// Reads turn CRLF into LF and drop the trailing newline; writing an empty string reads
		// back as null, the same as a missing file.
		activity.fileWrite("vault", "one\r\ntwo\n");
		assertEquals("one\ntwo", activity.fileRead("vault"));
		activity.fileWrite("vault", "");
		assertNull(activity.fileRead("vault"));

		activity.fileWrite("vault", "one");
		activity.fileDelete("vault");
		assertNull(activity.fileRead("vault"));
	}

	@Test
	public void importVault() {
		ShadowActivity shadow = shadowOf(activity);
		// 7 is a callback id: after a successful import the page receives handleNativeCallback(7).
		activity.fileSelect("vault", 7);
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
		assertEquals("*/*", getContent.getType());

		// Cancelling writes no file and sends no callback, so the page URL is still the start
		// page.
		shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertNull(activity.fileRead("vault"));
		assertEquals(PAGE, page());

		Uri uri = Uri.parse("content://downloads/vault.txt");
		// Registers content for the URI in the shadow resolver so the activity can open it; the
		// import stores that text unchanged under "vault".
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("c2VhbGVk".getBytes()));
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("c2VhbGVk", activity.fileRead("vault"));
		assertEquals("javascript:handleNativeCallback(7)", page());
	}

	@Test
	public void scanQR() {
		ShadowActivity shadow = shadowOf(activity);
		String[] camera = {Manifest.permission.CAMERA};
		activity.scanQR();
		assertArrayEquals(camera, shadow.getLastRequestedPermission().requestedPermissions);
		// Requesting a permission starts the system request activity for a result, which is how
		// its request code 1001 is read here.
		assertEquals(1001, shadow.getNextStartedActivityForResult().requestCode);
		// A denied result starts nothing.
		activity.onRequestPermissionsResult(1001, camera, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadow.getNextStartedActivityForResult());

		activity.onRequestPermissionsResult(1001, camera, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent scanner = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ZBarScannerActivity.class.getName(), scanner.getComponent().getClassName());
		assertArrayEquals(new int[] {Symbol.QRCODE}, scanner.getIntArrayExtra("SCAN_MODES"));

		// The scanned text reaches the page as a quoted string literal, and the embedded quote in
		// otp"1 is escaped as \" so that it cannot end the string early.
		shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "otp\"1"));
		assertEquals("javascript:window.handleQR(\"otp\\\"1\")", page());

		shadowOf(activity.getApplication()).grantPermissions(camera);
		// Once the permission is held, scanQR skips the request and opens the scanner directly.
		activity.scanQR();
		assertEquals(ZBarScannerActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void rsaKeyExchange() throws Exception {
		String publicKey = activity.rsaGetPublicKey();
		// The key string holds the modulus and the exponent, each the Base64 of an unsigned
		// big-endian number, joined by an underscore.
		String[] parts = publicKey.split("_");
		BigInteger modulus = new BigInteger(1, Base64.decode(parts[0]));
		BigInteger exponent = new BigInteger(1, Base64.decode(parts[1]));

		byte[] key = new byte[32];
		for(int i = 0; i < key.length; i++) key[i] = (byte)(0xff - i);
		// Raw RSA with no padding: the 32-byte key raised to the exponent mod the modulus, so a
		// match from rsaDecrypt shows that it handles unpadded blocks.
		byte[] wrapped = new BigInteger(1, key).modPow(exponent, modulus).toByteArray();
		// toByteArray can drop leading zeros or add a sign byte; copying the result right-aligned
		// into 129 bytes gives a fixed width, so a 128-byte result gets one zero byte in front.
		byte[] sent = new byte[129];
		System.arraycopy(wrapped, 0, sent, sent.length - wrapped.length, wrapped.length);

		assertEquals(Base64.encodeBytes(key), activity.rsaDecrypt(Base64.encodeBytes(sent)));
		// A second call returns the same key, so the key pair stays fixed for the activity's
		// lifetime.
		assertEquals(publicKey, activity.rsaGetPublicKey());
	}

	@Test
	public void rsaVerifySignature() throws Exception {
		String publicKey = activity.rsaGetPublicKey();
		Signature signer = Signature.getInstance("SHA1withRSA");
		// Signing with the activity's own private key, so verifying against its public key should
		// succeed.
		signer.initSign(activity.privateKey);
		signer.update("vault data".getBytes("utf-8"));
		String sign = Base64.encodeBytes(signer.sign());

		// Results come back as text: "true" or "false", and a key that cannot be parsed gives text
		// starting with "err" instead of an exception.
		assertEquals("true", activity.rsaVerifySignature("vault data", sign, publicKey));
		assertEquals("false", activity.rsaVerifySignature("other data", sign, publicKey));
		assertTrue(activity.rsaVerifySignature("vault data", sign, "malformed").startsWith("err"));
	}

	@Test
	public void clipboardKeyboardBrowserAndClose() {
		activity.copyToClipboard("s3cret");
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("s3cret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		ShadowInputMethodManager keyboard = shadowOf((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		activity.keyboardShow();
		assertTrue(keyboard.isSoftInputVisible());
		activity.keyboardHide();
		assertFalse(keyboard.isSoftInputVisible());

		activity.browse("https://example.com/");
		// browse hands the URL to another app through an ACTION_VIEW intent rather than loading it
		// in either WebView.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/", view.getDataString());

		activity.closeApp();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void siteBrowser() {
		WebView site = activity.webView2;
		ShadowWebView shadow = shadowOf(site);
		activity.siteShow("https://example.com/");
		assertEquals(View.VISIBLE, site.getVisibility());
		assertEquals("https://example.com/", shadow.getLastLoadedUrl());

		// Fills the shadow's history so that going back and forward has entries to move between;
		// getOriginalUrl then follows the current entry.
		shadow.pushEntryToHistory("https://example.com/a");
		shadow.pushEntryToHistory("https://example.com/b");
		activity.siteGoBack();
		assertEquals("https://example.com/a", site.getOriginalUrl());
		activity.siteGoForward();
		assertEquals("https://example.com/b", site.getOriginalUrl());

		activity.siteBringToFront();
		// Front order is child order: with two children, the one at index 1 is drawn on top.
		assertSame(site, activity.webParent.getChildAt(1));
		activity.siteSendToBack();
		assertSame(activity.webView1, activity.webParent.getChildAt(1));

		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(site, "https://example.com/b", null);
		assertEquals("javascript:onsiteloading()", page());
		client.onPageFinished(site, "https://example.com/b");
		// onsiteload gets the URL as an escaped string literal, with slashes written as \/,
		// followed by three flags.
		assertEquals("javascript:onsiteload(\"https:\\/\\/example.com\\/b\", true, false, true)", page());
		// A second start and finish for the same URL sends no onsiteload, so onsiteloading stays
		// the last call.
		client.onPageStarted(site, "https://example.com/b", null);
		client.onPageFinished(site, "https://example.com/b");
		assertEquals("javascript:onsiteloading()", page());
		client.onReceivedError(site, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/c");
		assertEquals("javascript:onsiteloadfail()", page());

		activity.siteHide();
		assertEquals(View.INVISIBLE, site.getVisibility());
		// Hiding also loads about:blank, so the hidden view no longer holds the last site.
		assertEquals("about:blank", shadow.getLastLoadedUrl());
	}

	@Test
	public void siteScripting() {
		ShadowWebView site = shadowOf(activity.webView2);
		activity.siteExecute("fill()");
		assertEquals("javascript:fill()", site.getLastLoadedUrl());
		activity.siteExecuteWithReturn("document.title", 3);
		// The expression runs inside setTimeout, and its value returns through the s10pv bridge
		// tagged with id 3.
		assertEquals("javascript:setTimeout(function() { window.s10pv.setReturnValue(3,document.title); }, 1)", site.getLastLoadedUrl());

		MainActivity.SiteInterface s10pv = (MainActivity.SiteInterface)site.getJavascriptInterface("s10pv");
		// The value is forwarded to the main page as handleNativeCallback with the id and a quoted
		// string, or a bare null.
		s10pv.setReturnValue(3, "x");
		assertEquals("javascript:handleNativeCallback(3,\"x\")", page());
		s10pv.setReturnValue(3, null);
		assertEquals("javascript:handleNativeCallback(3,null)", page());
	}

	@Test
	public void pauseResumeAndBack() {
		controller.pause();
		// Moving pausedAt back 90,000 ms makes the resume report 90, so the elapsed time reaches
		// the page in whole seconds.
		activity.pausedAt -= 90 * 1000;
		controller.resume();
		assertEquals("javascript:window.onresume(90)", page());

		// Back is sent as a full press, down then up, before the page is expected to receive
		// onback().
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:onback()", page());
	}
}
