/*
 * Checked exception whose fixed message reports a denied request for an exercise route.
 */
package healthconnect;

public final class ExerciseRouteAccessDeniedException extends Exception {
  public ExerciseRouteAccessDeniedException() {
    super("Request to access exercise route denied");
  }
}
