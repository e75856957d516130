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

  private List<GPUImageFilter> filters;


  /**
   * Builds a fixed list in insertion order. getFilters returns this same list, so a caller that
   * changes it changes it for every later reader.
   */
  public FiltersHolder() {
    filters = new ArrayList<>();
    filters.add(new GPUImageGrayscaleFilter());
    filters.add(new GPUImageSwirlFilter());

    PolarizedFilter polarized = new PolarizedFilter();
    polarized.setStrength(40f);
    filters.add(polarized);
    filters.add(new GPUImageSolarizeFilter());
    filters.add(new GPUImageHalftoneFilter());

    GPUImageCrosshatchFilter glass = new GPUImageCrosshatchFilter();
    glass.setCrossHatchSpacing(0.005f);
    glass.setLineWidth(0.003f);
    filters.add(glass);
    filters.add(new GPUImageSketchFilter());

    GPUImageEmbossFilter vignette = new GPUImageEmbossFilter();
    vignette.setIntensity(10f);
    filters.add(vignette);
    GPUImageSaturationFilter kuwahara = new GPUImageSaturationFilter();
    kuwahara.setSaturation(6f);
    filters.add(kuwahara);

    GPUImageKuwaharaFilter levelFilter = new GPUImageKuwaharaFilter();
    levelFilter.setRadius(5);
    filters.add(levelFilter);
    GPUImageMonochromeFilter sizeFilter = new GPUImageMonochromeFilter();
    sizeFilter.setIntensity(6f);
    filters.add(sizeFilter);
    GPUImageSmoothToonFilter maskTint = new GPUImageSmoothToonFilter();
    maskTint.setBlurSize(0.8f);
    maskTint.setThreshold(0.4f);
    maskTint.setQuantizationLevels(14f);
    filters.add(maskTint);
    filters.add(new GPUImageCGAColorspaceFilter());

    GPUImageThresholdEdgeDetectionFilter outline = new GPUImageThresholdEdgeDetectionFilter();
    outline.setLineSize(1.3f);
    filters.add(outline);
    GPUImageSobelEdgeDetectionFilter cartoonify = new GPUImageSobelEdgeDetectionFilter();
    cartoonify.setLineSize(2f);
    filters.add(cartoonify);

    GPUImagePixelationFilter embossing = new GPUImagePixelationFilter();
    embossing.setPixel(11f);
    filters.add(embossing);

    // Declared as GPUImageColorMatrixFilter but built as GPUImageSepiaToneFilter, so only the
    // colour-matrix members can be reached through this variable.
    GPUImageColorMatrixFilter scaleFilter = new GPUImageSepiaToneFilter();
    scaleFilter.setIntensity(10f);
    filters.add(scaleFilter);
  }

  public List<GPUImageFilter> getFilters() {
    return filters;
  }
}
