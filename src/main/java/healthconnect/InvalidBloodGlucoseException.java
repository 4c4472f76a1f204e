/*
 * Checked exception with a fixed message rejecting a blood glucose level.
 */
package healthconnect;

public final class InvalidBloodGlucoseException extends Exception {
  public InvalidBloodGlucoseException() {
    super("Blood glucose level is not valid");
  }
}
