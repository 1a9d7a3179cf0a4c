// Stand-in for the ZBarScanner library's camera scanner, which no registry serves: with no camera
// here, it finishes at once with RESULT_CANCELED, as the scanner does on a device without one.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
