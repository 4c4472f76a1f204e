/*
 * Checked exception with a fixed message rejecting a power value.
 */
package healthconnect;

public final class InvalidPowerException extends Exception {
  public InvalidPowerException() {
    super("Power is not valid");
  }
}
