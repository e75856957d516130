/*
 * Builds a fixed list of seventeen GPUImage filters once per instance, setting preset parameters
 * on several of them, and hands out that same list through getFilters. The list order is the order
 * in which the constructor adds the filters. Any code that picks a filter by its position
 * therefore depends on that order.
 */
package com.selverix.blur.model;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageCGAColorspaceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSolarizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageThresholdEdgeDetectionFilter;

import app.util.PolarizedFilter;

import java.util.ArrayList;
import java.util.List;

public class FiltersHolder {

  /**
   * Filled only in the constructor. getFilters returns this list itself, not a copy, so callers
   * share its filter instances. Any change they make to the list or to a filter stays visible to
   * every later caller of the same holder.
   */
  private List<GPUImageFilter> filters;


  /**
   * Adding or removing a filter here shifts the position of every filter added after it. For
   * example, inserting one before the swirl filter moves swirl from index 1 to index 2.
   */
  public FiltersHolder() {
    filters = new ArrayList<>();
    filters.add(new GPUImageGrayscaleFilter());
    filters.add(new GPUImageSwirlFilter());

    // PolarizedFilter comes from app.util, not GPUImage. Its strength is set to 40 before it is
    // added at index 2.
    PolarizedFilter polarized = new PolarizedFilter();
    polarized.setStrength(40f);
    filters.add(polarized);
    filters.add(new GPUImageSolarizeFilter());
    filters.add(new GPUImageHalftoneFilter());

    // Each tuned filter is configured before it is added, so every instance enters the list with
    // its preset values already in place.
    GPUImageCrosshatchFilter crosshatch = new GPUImageCrosshatchFilter();
    crosshatch.setCrossHatchSpacing(0.005f);
    crosshatch.setLineWidth(0.003f);
    filters.add(crosshatch);
    filters.add(new GPUImageSketchFilter());

    GPUImageEmbossFilter emboss = new GPUImageEmbossFilter();
    emboss.setIntensity(10f);
    filters.add(emboss);
    GPUImageSaturationFilter saturation = new GPUImageSaturationFilter();
    saturation.setSaturation(6f);
    filters.add(saturation);

    GPUImageKuwaharaFilter kuwahara = new GPUImageKuwaharaFilter();
    kuwahara.setRadius(5);
    filters.add(kuwahara);
    GPUImageMonochromeFilter monochrome = new GPUImageMonochromeFilter();
    monochrome.setIntensity(6f);
    filters.add(monochrome);
    GPUImageSmoothToonFilter smoothToon = new GPUImageSmoothToonFilter();
    smoothToon.setBlurSize(0.8f);
    smoothToon.setThreshold(0.4f);
    smoothToon.setQuantizationLevels(14f);
    filters.add(smoothToon);
    filters.add(new GPUImageCGAColorspaceFilter());

    GPUImageThresholdEdgeDetectionFilter thresholdEdge = new GPUImageThresholdEdgeDetectionFilter();
    thresholdEdge.setLineSize(1.3f);
    filters.add(thresholdEdge);
    GPUImageSobelEdgeDetectionFilter sobelEdge = new GPUImageSobelEdgeDetectionFilter();
    sobelEdge.setLineSize(2f);
    filters.add(sobelEdge);

    GPUImagePixelationFilter pixelation = new GPUImagePixelationFilter();
    pixelation.setPixel(11f);
    filters.add(pixelation);

    // Declared as GPUImageColorMatrixFilter but built as GPUImageSepiaToneFilter, so only the
    // colour-matrix members can be reached through this variable.
    GPUImageColorMatrixFilter sepia = new GPUImageSepiaToneFilter();
    sepia.setIntensity(10f);
    filters.add(sepia);
  }

  public List<GPUImageFilter> getFilters() {
    return filters;
  }
}
