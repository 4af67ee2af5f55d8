/*
 * Base for navigation strategies: dispatch sends a request with no destination to
 * onMissingDestination and any other request to executeRoute. onFinished does nothing unless
 * overridden.
 */
package app.directions;

public abstract class NavigationHandler  {

	protected abstract void executeRoute(NavigationRequest location);
	
	public void dispatch(NavigationRequest navigationRequest)
	{
	    if (null==navigationRequest.getDestination() ) {
			onMissingDestination();
		} else {
			executeRoute(navigationRequest);
	    }
	}
	
	protected abstract void onMissingDestination();

	public void onFinished(NavigationRequest request)
	{
		
	}
	
}
