package it.velrofen.app;

import com.journeyapps.barcodescanner.CaptureActivity;

/** Capture activity used for scanning menu QR codes. */
public class MenuQrCaptureActivity extends CaptureActivity {}
