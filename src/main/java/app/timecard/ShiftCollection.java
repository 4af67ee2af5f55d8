/*
 * Wraps an ArrayList of shifts; getItems returns that same list, so callers' changes show here.
 */
package app.timecard;

import java.util.ArrayList;

/**
 * Holds a list of shifts.
 */
public class ShiftCollection {
  ArrayList<Shift> items = new ArrayList<Shift>();

  public void add(Shift shift) {
    items.add(shift);
  }

  public ArrayList<Shift> getItems() {
    return items;
  }
}
