/*
 * A value type for one threat record, made of a type, a name and a status. Equality, hashing and
 * the text form are all built from these three fields only.
 */
package com.brabelio.bezsvyazi;

import unnamed.Checks;
import unnamed.HashCodes;
import unnamed.StringConcat;

public final class ThreatEntry {
    private String type;
    private String name;
    private String status;
    @Override
    public int hashCode() {
        // All three fields go into the hash, so two entries that are equal always hash the same.
        return status.hashCode() + HashCodes.accumulate(name, type.hashCode() * 31, 31);
    }
    @Override
    public String toString() {
        String t = type, n = name, s = status;
        return StringConcat.end(StringConcat.begin("ThreatEntry(type=", t, ", name=", n, ", status="), s, ")");
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ThreatEntry)) return false;
        ThreatEntry other = (ThreatEntry) obj;
        return Checks.areEqual(type, other.type) && Checks.areEqual(name, other.name) && Checks.areEqual(status, other.status);
    }
}
