/*
 * Service exception that also carries an integer status code; GpsProvider throws it with codes 1
 * and 3.
 */
package app.gps;

import app.di.ServiceException;

public class GpsException extends ServiceException {
	int statusCode;
 
	public GpsException(String message, int status) {
		super(message);
		statusCode = status;
	}
}
