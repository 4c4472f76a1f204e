/*
 * Checked exception with a fixed message rejecting a velocity value.
 */
package healthconnect;

public final class InvalidVelocityException extends Exception {
  public InvalidVelocityException() {
    super("Velocity is not valid");
  }
}
