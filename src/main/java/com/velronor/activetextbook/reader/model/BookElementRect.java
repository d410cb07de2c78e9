package com.velronor.activetextbook.reader.model;

/** rectangle in book contents. */  
public class BookElementRect {
	/** The x-coordinate of the origin of the rectangle. */
	public double left;

	/** The y-coordinate of the origin of the rectangle. */
	public double top;

	/** The rectangle's width. */
	public double width;

	/** The rectangle's height. */
	public double height;
}
