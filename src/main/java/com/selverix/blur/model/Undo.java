/*
 * Records one brush stroke for undo: its point set, its ImageEngine.Mode and its radius. The
 * references are kept as passed, not copied, so later changes to the caller's set show through
 * getPoints. Radius may be null.
 */
package com.selverix.blur.model;

import android.graphics.PointF;

import java.util.Set;

import app.segmentation.ImageEngine;

public class Undo 
{
	private Set<PointF> points;
	private ImageEngine.Mode brushMode;
	private Integer radius;
	
	public Undo(Set<PointF> points, ImageEngine.Mode brushMode, Integer radius) {
		this.points = points;
		this.brushMode = brushMode;
		this.radius = radius;
	}
	
	public ImageEngine.Mode getBrushMode() {
		return brushMode;
	}
	
	public Set<PointF> getPoints() {
		return points;
	}
	
	public Integer getRadius() {
		return radius;
	}
}
