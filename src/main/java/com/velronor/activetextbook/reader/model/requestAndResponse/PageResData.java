/*
 * Base for page data owned by a user; create_at is set to the formatted current time when each
 * instance is constructed.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

import com.velronor.activetextbook.reader.resource.util.DefaultDateFormatUtil;

import java.util.Date;

public abstract class PageResData extends PageBaseData {
  public String user = null;
  public int user_id = 0;
  public String create_at= DefaultDateFormatUtil.format(new Date());
}
