package com.ixnovio.passwordvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		activity = controller.get();
	}

	@Test
	public void start() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		ShadowWebView web1 = shadowOf(activity.webView1);
		assertEquals("file:///android_asset/web/index.html", web1.getLastLoadedUrl());
		assertTrue(activity.webView1.getSettings().getJavaScriptEnabled());
		assertSame(activity, web1.getJavascriptInterface("native"));

		assertEquals(View.INVISIBLE, activity.webView2.getVisibility());
		assertTrue(shadowOf(activity.webView2).getJavascriptInterface("s10pv") instanceof MainActivity.SiteInterface);
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals((int)(45 * density), ((ViewGroup.MarginLayoutParams)activity.webView2.getLayoutParams()).topMargin);
	}
}
