package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

/**
 * The states of the playlist manager's most recent request.
 */
public enum DownloadStatus
{
  /**
   * Loading, expanding and saving each have an error state; saving alone has no cancelled state.
   */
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
} // end enum DownloadStatus
