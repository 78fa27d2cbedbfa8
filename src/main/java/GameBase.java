/**
 * Common parent of GameCore and AnimationPlayer; it holds nothing of its own.
 */
public class GameBase {
}
