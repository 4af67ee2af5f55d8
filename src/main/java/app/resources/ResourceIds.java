/*
 * Holds one fixed integer constant, ICON, in a final class.
 */
package app.resources;

public final class ResourceIds
{
    public static final int ICON = 2131165368;
}
