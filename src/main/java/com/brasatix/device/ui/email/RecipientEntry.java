/*
 * Holds an immutable name and address, with nulls turned into empty strings, so the getters,
 * equals and hashCode never meet null.
 */
package com.brasatix.device.ui.email;

import java.io.Serializable;

/**
 * One email recipient: a display name and an address.
 */
public class RecipientEntry implements Serializable {
    private final String name;
    private final String email;

    public RecipientEntry(String name, String email) {
        this.name = (name == null) ? "" : name;
        this.email = (email == null) ? "" : email;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RecipientEntry) && this.email.equalsIgnoreCase(((RecipientEntry) o).email);
    }

    @Override
    public int hashCode() {
        return this.email.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return this.email;
    }
}
