/*
 * Checked exception whose fixed message says a record cannot be aggregated.
 */
package healthconnect;

public final class AggregationNotSupportedException extends Exception {
  public AggregationNotSupportedException() {
    super("Aggregation is not supported for this record");
  }
}
