/*
 * Checked exception with a fixed message rejecting an energy value.
 */
package healthconnect;

public final class InvalidEnergyException extends Exception {
  public InvalidEnergyException() {
    super("Energy is not valid");
  }
}
