/*
 * A value type for one threat record, made of a type, a name and a status. Equality, hashing and
 * the text form are all built from these three fields only.
 */
package com.brabelio.bezsvyazi;

import java.util.Objects;

public final class ThreatEntry {
    private String type;
    private String name;
    private String status;
    public String getName() { return name; }
    public String getStatus() { return status; }
    @Override
    public int hashCode() {
        // All three fields go into the hash, so two entries that are equal always hash the same.
        return status.hashCode() + (name.hashCode() + type.hashCode() * 31) * 31;
    }
    @Override
    public String toString() {
        return "ThreatEntry(type=" + type + ", name=" + name + ", status=" + status + ")";
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ThreatEntry)) return false;
        ThreatEntry other = (ThreatEntry) obj;
        return Objects.equals(type, other.type) && Objects.equals(name, other.name) && Objects.equals(status, other.status);
    }
}
