/**
 * The type of GameCanvas's scene fields; nothing calls a member of it.
 */
public class Scene {
}
