/*
 * Checked exception with a fixed message rejecting a temperature value.
 */
package healthconnect;

public final class InvalidTemperatureException extends Exception {
  public InvalidTemperatureException() {
    super("Temperature is not valid");
  }
}
