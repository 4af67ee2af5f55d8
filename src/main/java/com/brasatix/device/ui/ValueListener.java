/*
 * Callback that receives a field's new value as text.
 */
package com.brasatix.device.ui;

public interface ValueListener
{
    public void onValueChanged(final String newValue);
}
