package app.comm;

import app.di.Service;

/**
 * Base service built with a null argument to Service.
 */
public class CommunicationServiceBase extends Service
{
	protected CommunicationServiceBase()
	{
		super(null);
	}
}
