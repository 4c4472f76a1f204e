/*
 * Checked exception with a fixed message rejecting a mass value.
 */
package healthconnect;

public final class InvalidMassException extends Exception {
  public InvalidMassException() {
    super("Mass is not valid");
  }
}
