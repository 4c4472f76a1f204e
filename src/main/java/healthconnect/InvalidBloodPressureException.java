/*
 * Checked exception with a fixed message rejecting a blood pressure value.
 */
package healthconnect;

public final class InvalidBloodPressureException extends Exception {
  public InvalidBloodPressureException() {
    super("Blood pressure is not valid");
  }
}
