/*
 * Holds the parsed reply to a client version check: success flag, response code, whether an update
 * exists with its version and download URL, and an error code and message. The nested enum turns
 * an error-code string into a constant.
 */
package com.velronor.activetextbook.reader.network.client.response;

public class ValidateVersionResponse {
	// Error code constants
	public static enum ValidateResult {
		OK,
		VALIDATED_NEW_AVAILABLE,
		MISSING_PARAMETERS, 
		UNRECOGNIZED_CLIENT, 
		INVALID_VERSION;
		
		/**
		 * Matches the code against each constant name ignoring case, so "invalid_version" yields
		 * INVALID_VERSION; a null code or one matching no constant returns null.
		 */
		public static ValidateResult parse(String errCode) {
			if (errCode == null) {
				return null;
			}
			
			for (ValidateResult type : ValidateResult.values()) {
				if (type.name().equalsIgnoreCase(errCode)) {
					return type;
				}
			}
			return null;
		}
	}
	
	public boolean 	mIsSuccess;
	public int		mRespCode;
	
	public String message;
   	public boolean update_available;
   	public String latest_version;
   	public String latest_version_url;
	
    public String error_code;
    public String error_message;

    /**
     * Overwrites all eight fields of this object with the values from src, which must not be null;
     * string fields end up referring to the same objects as src.
     */
    public void copyFrom(ValidateVersionResponse src) {
    	this.mIsSuccess = src.mIsSuccess;
    	this.message = src.message;
    	this.update_available = src.update_available;
    	this.latest_version = src.latest_version;
    	this.latest_version_url = src.latest_version_url;
    	this.mRespCode = src.mRespCode;
    	this.error_code = src.error_code;
    	this.error_message = src.error_message;
    }
}
