/*
 * Declares a single callback with no arguments, so it carries no detail of what changed.
 */
package persistence;

/**
 * Told by PersistenceService when data was written (at once, or when the writing thread's scope
 * ends).
 */
public interface PersistenceListener {

    void onDataChanged();
}
