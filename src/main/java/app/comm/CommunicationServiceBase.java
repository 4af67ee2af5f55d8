package app.comm;

import app.di.Service2;

/**
 * Base service built with a null argument to Service2.
 */
public class CommunicationServiceBase extends Service2
{
	protected CommunicationServiceBase()
	{
		super(null);
	}
}
