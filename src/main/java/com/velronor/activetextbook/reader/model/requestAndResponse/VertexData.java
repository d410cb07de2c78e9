/*
 * One point of a scribble path, starting at 0,0.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public class VertexData
{
  public double x = 0.0;
  public double y = 0.0;
}
