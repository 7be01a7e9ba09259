/**
 * One playing animation of a sprite, drawn at its position on MathUtil.graphics.
 */
public final class Player2 {
    private Sprite sprite;
    private int anim = -1;
    private int loops;
    private int step;
    private int time;
    /**
     * The step the last advance began at; nextPathStep counts forward from it, so callers can
     * visit each step passed during that advance.
     */
    private int passed;
    /**
     * Percent scale on elapsed time: 100 plays in real time, 50 halves it, so advance(30) adds
     * only 15 ms.
     */
    private int speed = 100;
    private int x;
    private int y;
    private boolean finished = true;

    void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    Sprite getSprite() {
        return sprite;
    }

    /**
     * Plays animation anim (-1: none) loops times; -1 repeats it.
     */
    void setAnimation(int anim, int loops) {
        this.anim = anim;
        this.loops = loops;
        step = 0;
        time = 0;
        passed = 0;
        // A negative animation starts finished, so advance does nothing and paint draws the
        // sprite's fixed frame.
        finished = anim < 0;
    }

    void advance(int ms) {
        passed = step;
        if (finished) {
            return;
        }
        time += ms * speed / 100;
        int[] steps = sprite.anims[anim];
        // Each step is three ints with the duration at step*3+1; whole durations are spent until
        // one no longer fits, and a duration of zero or less holds that step for good.
        for (int duration; (duration = steps[step * 3 + 1]) > 0 && time >= duration;) {
            time -= duration;
            if (++step * 3 == steps.length) {
                // A positive loops counts down each pass; reaching zero stops on the last step, so
                // loops 2 plays twice. Loops of zero or less wrap to step 0 forever.
                if (loops > 0 && --loops == 0) {
                    finished = true;
                    step--;
                    return;
                }
                step = 0;
            }
        }
    }

    boolean isFinished() {
        return finished;
    }

    int getIndex() {
        return anim;
    }

    int getFrame() {
        return step;
    }

    /**
     * The sprite frame of the next step passed since the last advance began.
     */
    int nextPathStep() {
        return sprite.getFrameIndex(anim, ++passed);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setSpeed(int percent) {
        speed = percent;
    }

    void paint() {
        if (anim < 0) {
            sprite.drawFrame(MathUtil.graphics, sprite.frame, x, y, 0);
        } else {
            sprite.drawFrame(MathUtil.graphics, sprite.getFrameIndex(anim, step), x, y, sprite.getFlags(anim, step));
        }
    }
}
