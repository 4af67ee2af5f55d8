/*
 * Carries a reply element that was not the expected response: the element type received, plus a
 * title, description and error code. The exception message is the title, a colon, then the
 * description.
 */
package app.sync;

import java.io.IOException;

public class ErrorResponseException extends IOException {
	
	final String title;
	final String description;
	final String responseType;
	final String errorCode;

	public ErrorResponseException(String responseType, String title, String description, String errorCode) {
		super(title + ": " + description);
		this.title = title;
		this.description = description;
		this.responseType = responseType;
		this. errorCode = errorCode;		
	}

	public String getErrorCode() {		
		return errorCode;
	}	
	
	public String getDescription() {
		
		return description;
	}
	
	public String getResponseType() {
		
		return responseType;
	}
}
