/*
 * Checked exception whose fixed message reports that the Health Connect client is uninitialized.
 */
package healthconnect;

public final class HealthConnectNotInitializedException extends Exception {
  public HealthConnectNotInitializedException() {
    super("Health Connect client is not initialized");
  }
}
