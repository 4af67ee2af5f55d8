/*
 * Narrows the token-autocomplete library's filtering adapter so that a subclass only supplies the
 * match test between an entry and the typed text.
 */
package com.brasatix.device.ui.email;

import android.content.Context;

import com.tokenautocomplete.FilteredArrayAdapter;

/**
 * Suggestion list for the recipient field; the typed text keeps the entries that matches accepts.
 */
public abstract class RecipientAdapter<T> extends FilteredArrayAdapter<T> {

    public RecipientAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    /**
     * Whether the entry is offered for the typed prefix.
     */
    protected abstract boolean matches(T item, String prefix);

    /**
     * The library's filter calls this for each entry, and it simply forwards to matches.
     */
    @Override
    protected boolean keepObject(T item, String mask) {
        return matches(item, mask);
    }
}
