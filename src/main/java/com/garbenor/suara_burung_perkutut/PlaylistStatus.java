package com.garbenor.suara_burung_perkutut;

/**
 * The state of the shared playlist that Audioplayer_1587183409_1bdcb107da_PlaylistManager stores
 * and broadcasts.
 */
public enum PlaylistStatus {
  /**
   * Reordering the constants changes their ordinal() values; renaming them changes name() and
   * valueOf.
   */
  UNKNOWN,
  LOADING,
  SAVING,
  EXPANDING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  SAVED,
  ERROR_SAVING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING
}
