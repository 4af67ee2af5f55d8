/*
 * Signals a persistence failure as a ServiceException, with or without a cause.
 */
package persistence;

import app.di.ServiceException;

public class PersistenceException extends ServiceException {
	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Exception e) {
		super(message, e);
	}
}
