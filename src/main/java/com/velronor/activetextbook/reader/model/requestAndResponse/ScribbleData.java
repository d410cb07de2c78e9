/*
 * A freehand drawing on a page, deletable but not editable, holding its stroke path.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public class ScribbleData extends PageResData {
  public ScribblePathData path_data = null;
  public boolean wait=false;
  public ScribbleData(){
    deleteable=true;
    editable=false;
  }
}
