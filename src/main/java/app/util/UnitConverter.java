/*
 * Converts between miles and kilometres with one factor; e.g. 10 miles gives 16.09344 km.
 */
package app.util;

/**
 * Converts distances between miles and kilometres.
 */
public class UnitConverter {

	private static final double KM_PER_MILE = 1.609344;

	public static double milesToKm(double miles) {
		return miles * KM_PER_MILE;
	}

	public static double kmToMiles(double km) {
		return km / KM_PER_MILE;
	}
}
