/*
 * A value type for a timestamped list of ThreatEntry records. Two documents are equal when the
 * update time is the same and their lists are equal entry by entry.
 */
package com.brabelio.bezsvyazi;

import java.util.List;
import java.util.Objects;

public final class ThreatStatusDocument {
    private long updated_at;
    private List<ThreatEntry> entries;
    public List<ThreatEntry> getEntries() { return entries; }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ThreatStatusDocument)) return false;
        ThreatStatusDocument other = (ThreatStatusDocument) obj;
        // The list comparison relies on ThreatEntry's own field-by-field equals.
        return updated_at == other.updated_at && Objects.equals(entries, other.entries);
    }
    @Override
    public int hashCode() {
        return entries.hashCode() + Long.hashCode(updated_at) * 31;
    }
    @Override
    public String toString() {
        return "ThreatStatusDocument(updated_at=" + updated_at + ", entries=" + entries + ")";
    }
}
