package com.brasatix.device.ui;

import app.forms.FormField;

/**
 * A source of actions for form fields.
 */
public interface ActionSource {
    /**
     * Resolves the action for the given field.
     */
    public IdentifiedValue resolveAction(FormField field);

    /**
     * Whether the source currently supplies actions.
     */
    boolean isEnabled();
};
