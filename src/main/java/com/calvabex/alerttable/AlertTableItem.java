package com.calvabex.alerttable;

import java.util.Objects;

/**
 * An alert of the alerts feed. Two items are equal when they are the same alert (same id).
 */
public class AlertTableItem {
    public String id;
    public String title;
    public String url;

    @Override
    public boolean equals(Object other) {
        return other instanceof AlertTableItem && Objects.equals(id, ((AlertTableItem) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "alert " + id + " " + title;
    }
}
