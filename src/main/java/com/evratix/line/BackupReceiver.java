/*
 * Re-arms the next-midnight backup job on any broadcast it receives.
 */
package com.evratix.line;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackupReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) { AutoBackup.schedule(context); }
}
