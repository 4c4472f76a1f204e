/*
 * Checked exception with a fixed message rejecting a length value.
 */
package healthconnect;

public final class InvalidLengthException extends Exception {
  public InvalidLengthException() {
    super("Length is not valid");
  }
}
