package com.miverex.wso2.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Setup Capture Activity for portrait view
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
