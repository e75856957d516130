/*
 * Sixteen constants with no fields or methods. UNKNOWN comes last, after CANCELLED and SEARCH.
 */
package com.selverix.blur.model;

public enum Source
{
  SELECT_PAGE,
  EXIT_DIALOG,
  INTRO_DIALOG,
  PRO_DOUBLE_DIALOG,
  BACK_DIALOG,
  WATERMARK_DIALOG,
  EFFECTS_DIALOG,
  AFTER_SPLASH_DIALOG,
  AFTER_INTRO_FULL,
  PROCESSING_BANNER,
  WATERMARK_SETTINGS_DIALOG,
  PRO_WAIT_WATERMARK_DIALOG,
  BEFORE_SAVE,
  CANCELLED,
  SEARCH,
  UNKNOWN;
}
