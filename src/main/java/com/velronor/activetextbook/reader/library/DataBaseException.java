/*
 * A checked exception for database failures that carries a DBErrorType category with an optional
 * message, read back through getType.
 */
package com.velronor.activetextbook.reader.library;

public class DataBaseException extends Exception {
	private static final long serialVersionUID = -1685615271450679657L;
	private final DBErrorType mType;

	public DataBaseException(DBErrorType type) {
		mType = type;
	}

	public DataBaseException(DBErrorType type, String detailedMsg) {
		super(detailedMsg);
		mType = type;
	}

	public enum DBErrorType {
		USER_NULL, DB_CONFLICT, NOT_FOUND, UNKNOWN
	}

	public DBErrorType getType() {
		return mType;
	};

}
