/*
 * Two-value enum with the constants WATERMARK and EFFECTS and no fields or methods.
 */
package com.selverix.blur.model;

public enum RewardedSource {
  WATERMARK,
  EFFECTS
}
