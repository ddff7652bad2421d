package com.galsanex.devices.android.mirza_appcapture;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import logging.Logger;

/**
 * Started on a virtual display by the capture session; carries the target app's launch intent onto
 * that display and finishes, showing nothing.
 */
public class ProxyActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    Intent launchIntent = intent.getParcelableExtra("launch_intent");
    int displayId = intent.getIntExtra("launch_display", 0);
    Logger.info("ProxyActivity", "launch " + intent.getStringExtra("launch_package") + " on display " + displayId);
    if (launchIntent != null) {
      // The target app gets a task of its own on the same display as this proxy.
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ActivityOptions options = ActivityOptions.makeBasic();
      options.setLaunchDisplayId(displayId);
      startActivity(launchIntent, options.toBundle());
    }
    finish();
  }
}
