/**
 * Named timing constants for the game loop.
 *
 * FRAME_DELAY is three quarters of 1000 / GameConfig.frameRate milliseconds.
 */
public interface TimingConstants {
    long FRAME_DELAY = 1000 / GameConfig.frameRate * 3 / 4;
}
