/**
 * A thing placed in a level, at position pixels along its stage.
 */
public final class Actor {
  /**
   * Not used for drawing in FirstStage, which spaces actors by their index.
   */
  public int position;

  public Actor(int position) {
    this.position = position;
  }
}
