/*
 * Process-wide, thread-safe registries of call ids: calls that have ended, calls with a running
 * incoming service, and calls whose service holds ownership. Ids are trimmed before use, and null
 * or blank ids are never stored and always read as absent. Marking a call terminal removes it from
 * both active sets. A terminal call cannot claim a new incoming service until clearTerminal is
 * called.
 */
package com.jallador.dialogeon;

import androidx.annotation.Nullable;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CallRuntimeGuards {
  private static final Set<String> TERMINAL_CALLS = ConcurrentHashMap.newKeySet();
  private static final Set<String> ACTIVE_INCOMING_SERVICE_CALLS = ConcurrentHashMap.newKeySet();
  private static final Set<String> ACTIVE_SERVICE_OWNER_CALLS = ConcurrentHashMap.newKeySet();

  private CallRuntimeGuards() {
  }

  @Nullable
  private static String norm(@Nullable String callId) {
    return callId == null ? null : callId.trim();
  }

  public static boolean isTerminal(@Nullable String callId) {
    String cid = norm(callId);
    return cid != null && !cid.isEmpty() && TERMINAL_CALLS.contains(cid);
  }

  public static boolean isServiceOwnerActive(@Nullable String callId) {
    String cid = norm(callId);
    return cid != null && !cid.isEmpty() && ACTIVE_SERVICE_OWNER_CALLS.contains(cid);
  }

  public static boolean isIncomingServiceActive(@Nullable String callId) {
    String cid = norm(callId);
    return cid != null && !cid.isEmpty() && ACTIVE_INCOMING_SERVICE_CALLS.contains(cid);
  }

  public static void markServiceOwnerActive(@Nullable String callId) {
    String cid = norm(callId);
    if (cid != null && !cid.isEmpty()) {
      ACTIVE_SERVICE_OWNER_CALLS.add(cid);
    }
  }

  public static void releaseServiceOwner(@Nullable String callId) {
    String cid = norm(callId);
    if (cid != null && !cid.isEmpty()) {
      ACTIVE_SERVICE_OWNER_CALLS.remove(cid);
    }
  }

  /**
   * Lets an ended call id be used again, including by tryStartIncomingService.
   */
  public static void clearTerminal(@Nullable String callId) {
    String cid = norm(callId);
    if (cid != null && !cid.isEmpty()) {
      TERMINAL_CALLS.remove(cid);
    }
  }

  /**
   * Terminal state must dominate everything else.
   * As soon as call is terminal, remove it from active ownership sets.
   */
  public static synchronized void markTerminal(@Nullable String callId) {
    String cid = norm(callId);
    if (cid != null && !cid.isEmpty()) {
      TERMINAL_CALLS.add(cid);
      ACTIVE_INCOMING_SERVICE_CALLS.remove(cid);
      ACTIVE_SERVICE_OWNER_CALLS.remove(cid);
    }
  }

  /**
   * Checks and claims the incoming-service slot in one step. It returns false for a terminal or
   * already-claimed call and true on first claim; a blank id is not tracked and always returns
   * true. Sharing the lock with markTerminal keeps a terminal mark from landing between the check
   * and the add.
   */
  public static synchronized boolean tryStartIncomingService(@Nullable String callId) {
    String cid = norm(callId);
    if (cid == null || cid.isEmpty()) return true;
    if (TERMINAL_CALLS.contains(cid)) return false;
    return ACTIVE_INCOMING_SERVICE_CALLS.add(cid);
  }

  public static void releaseIncomingService(@Nullable String callId) {
    String cid = norm(callId);
    if (cid != null && !cid.isEmpty()) {
      ACTIVE_INCOMING_SERVICE_CALLS.remove(cid);
    }
  }
}
