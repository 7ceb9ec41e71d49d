package com.lanrevex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Registers CommitteePlugin before super.onCreate so the bridge includes it when it is built.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(CommitteePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
