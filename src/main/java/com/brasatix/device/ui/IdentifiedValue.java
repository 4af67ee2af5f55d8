/*
 * Read-only accessors for a checkable item with id, title, description and string value.
 */
package com.brasatix.device.ui;

public interface IdentifiedValue {
    boolean isChecked();

    String getTitle();

    String getDescription();

    int getId();

    String getValue();
}
