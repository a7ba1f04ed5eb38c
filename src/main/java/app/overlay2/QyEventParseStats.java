/*
 * Holds the counts from one pass of event parsing: events received, events rendered, and events
 * skipped for each of four reasons. Instances are immutable, and equality, hashing and the text
 * form cover all six counts in declaration order.
 */
package app.overlay2;

public final class QyEventParseStats {
    public final int received;
    public final int rendered;
    public final int skippedUnknownKind;
    public final int skippedMissingId;
    public final int skippedMissingTime;
    public final int skippedBadShape;

    /**
     * Counts are stored exactly as given, and nothing checks that rendered plus the four skip
     * counts adds up to received.
     */
    public QyEventParseStats(int received, int rendered, int skippedUnknownKind, int skippedMissingId, int skippedMissingTime, int skippedBadShape) {
        this.received = received;
        this.rendered = rendered;
        this.skippedUnknownKind = skippedUnknownKind;
        this.skippedMissingId = skippedMissingId;
        this.skippedMissingTime = skippedMissingTime;
        this.skippedBadShape = skippedBadShape;
    }

    // Default-argument constructor: all counters start at 0; bit 0x20 of the mask marks skippedBadShape as defaulted too
    public QyEventParseStats(int skippedBadShape, int defaultsMask) {
        // For example, (5, 32) gives all zeros, while (5, 0) keeps 5 as skippedBadShape; the other
        // five counts are 0 either way.
        this(0, 0, 0, 0, 0, (defaultsMask & 32) != 0 ? 0 : skippedBadShape);
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof QyEventParseStats)) {
            return false;
        }
        QyEventParseStats qyEventParseStats = (QyEventParseStats) other;
        // All six counts must match, and an object of any other class, or null, is never equal.
        if (this.received != qyEventParseStats.received || this.rendered != qyEventParseStats.rendered || this.skippedUnknownKind != qyEventParseStats.skippedUnknownKind || this.skippedMissingId != qyEventParseStats.skippedMissingId || this.skippedMissingTime != qyEventParseStats.skippedMissingTime || this.skippedBadShape != qyEventParseStats.skippedBadShape) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Folds the counts with the multiplier 31 in field order, so equal objects hash alike and
        // swapped counts usually hash differently.
        return (((((((((Integer.hashCode(this.received) * 31) + Integer.hashCode(this.rendered)) * 31) + Integer.hashCode(this.skippedUnknownKind)) * 31) + Integer.hashCode(this.skippedMissingId)) * 31) + Integer.hashCode(this.skippedMissingTime)) * 31) + Integer.hashCode(this.skippedBadShape);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "QyEventParseStats(received=" + this.received + ", rendered=" + this.rendered + ", skippedUnknownKind=" + this.skippedUnknownKind + ", skippedMissingId=" + this.skippedMissingId + ", skippedMissingTime=" + this.skippedMissingTime + ", skippedBadShape=" + this.skippedBadShape + ")";
    }
}
