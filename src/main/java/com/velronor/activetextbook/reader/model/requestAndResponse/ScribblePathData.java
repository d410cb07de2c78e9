/*
 * The stroke style and vertex list of one scribble path, with opacity and width defaulting to 1.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

import java.util.List;

public class ScribblePathData
{
  public String linecap = null;
  public String linejoin = null;
  public double opacity = 1;
  public String stroke = null;
  public double width = 1;
  public List<VertexData> path = null;
}
