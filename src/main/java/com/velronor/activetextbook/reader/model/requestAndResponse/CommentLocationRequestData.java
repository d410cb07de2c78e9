/*
 * Request body for creating a comment location: the rectangle geometry, the page (default 1), the
 * cfi, the on-page rectangles and the initial comments to attach.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

import com.velronor.activetextbook.reader.model.BookElementRect;

import java.util.List;

public class CommentLocationRequestData {
  public double x_coord = 0;
  public double y_coord = 0;
  public double width = 0;
  public double height = 0;
  public int page = 1;
  public String cfi = null;
  public List<CommentAttribute> comments_attributes = null;
  public List<BookElementRect> rectangles=null;
}
