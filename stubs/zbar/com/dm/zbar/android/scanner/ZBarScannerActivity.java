// STAND-IN for the ZBar scanner library's ZBarScannerActivity, which no package registry serves here
// and which needs a camera, a device. It has no camera to read: it finishes at once with
// RESULT_CANCELED and an ERROR_INFO text naming the scan modes it was asked for.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

public class ZBarScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int[] arr_Modes = getIntent().getIntArrayExtra("SCAN_MODES");
        Intent result = new Intent();
        result.putExtra("ERROR_INFO", "No camera to scan with (modes: "
                + (arr_Modes == null ? "all" : Arrays.toString(arr_Modes)) + ")");
        // Always cancels, unlike the library's activity, which scans with the camera and returns
        // RESULT_OK with the decoded result.
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
