/*
 * Reports whether this app's own process is foreground or visible. It scans ActivityManager's
 * running-process list for the entry whose process name equals the package name.
 */
package com.jallador.dialogeon;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/** Process state helpers. */
public final class AppState {
  private AppState() {}

  public static boolean isAppInForeground(Context ctx) {
    try {
      ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
      if (am == null) return false;
      List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
      if (procs == null) return false;
      String pkg = ctx.getPackageName();
      for (ActivityManager.RunningAppProcessInfo p : procs) {
        if (p == null) continue;
        if (pkg.equals(p.processName)) {
          // Only these two importance levels count. A null service or list, no matching entry, or
          // any thrown error all yield false.
          return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
              || p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        }
      }
      return false;
    } catch (Throwable ignored) {
      return false;
    }
  }
}
