/*
 * Enumerates playlist statuses: UNKNOWN, then groups for loading, expanding and saving, with
 * progress, outcome, error and cancel values.
 */
package com.bellaro.SneezingSounds;

/**
 * The statuses the PlaylistManager services store in their preferences and send in their broadcasts.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
