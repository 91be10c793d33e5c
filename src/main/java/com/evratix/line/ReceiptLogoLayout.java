/*
 * Computes a scale factor fitting a logo within a share of body width and a maximum height.
 */
package com.evratix.line;

final class ReceiptLogoLayout {
  static float scale(int width, int height, float body, float maxHeight) {
    if (width <= 0 || height <= 0 || body <= 0 || maxHeight <= 0) return 0;
    float targetWidth = width > height ? body * 0.7f : maxHeight;
    return Math.min(targetWidth / width, maxHeight / height);
  }
}
