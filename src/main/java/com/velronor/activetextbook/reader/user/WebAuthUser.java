/*
 * Serializable holder of a web login name and password; both start as null.
 */
package com.velronor.activetextbook.reader.user;

import java.io.Serializable;

public class WebAuthUser implements Serializable {
	private static final long serialVersionUID = 8162340826299791285L;
	public String userName = null;
	public String password = null;
}
