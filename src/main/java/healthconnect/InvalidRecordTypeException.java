/*
 * Checked exception with a fixed message rejecting a record type.
 */
package healthconnect;

public final class InvalidRecordTypeException extends Exception {
  public InvalidRecordTypeException() {
    super("Record type is not valid");
  }
}
