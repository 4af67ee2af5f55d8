/*
 * Holds four optional navigation handlers in a fixed order: world-wide, US, Canadian, regional.
 * selectHandler returns the first one that is not null.
 */
package app.directions;

import app.di.Service;

public class DrivingDirectionsService extends Service{

	private final NavigationHandler[] handlers = new NavigationHandler[4];

	public DrivingDirectionsService(NavigationHandler worldWideNavigation, NavigationHandler usNavigation, 
			NavigationHandler canNavigation, NavigationHandler regionalNavigation) {
		super("Driving Directions Service");
		handlers[0] = worldWideNavigation;
		handlers[1] = usNavigation;
		handlers[2] = canNavigation;
		handlers[3] = regionalNavigation;
	}

	public NavigationHandler selectHandler()
    {
		// First configured handler wins.
		for (int index = 0; index < handlers.length; index++) {
			if (null != handlers[index]) {
				return handlers[index];
			}
		}

		// Reached only when all four slots are null, so this returns null.
		return handlers[3];
	}
    
	
}
