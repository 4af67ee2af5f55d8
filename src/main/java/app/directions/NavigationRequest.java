/*
 * Carries a label and a destination address for one navigation. The route is attached later
 * through setRoute, as RouteHandler does with the downloaded steps.
 */
package app.directions;

import app.collect.SortableList;
import app.location.Address;

public class NavigationRequest {
	private String label;
	private Address destination;
	private SortableList route;

	public NavigationRequest(String label, Address destination) {
		this.label = label;
		this.destination = destination;
	}

	public Address getDestination() {
		return destination;
	}

	public void setRoute(SortableList route) {
		this.route = route;
	}

}
