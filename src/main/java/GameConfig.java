/**
 * Holds two mutable static settings, sound off and 30 by default.
 */
final class GameConfig {
    public static boolean soundOn = false;
    public static int frameRate = 30;

}
