/*
 * Runs a map piece, either a city (kind 0) or a movable unit (kind 1), as a per-tick state machine
 * that GameEngine drives. All numeric attributes live in the short array stats, which is read and
 * written through small index helpers; cities also keep byte tables for buildings and visibility.
 * Orders only stage nextState and nextStage through setNextState. Each performTurn call then
 * applies them and runs movement, combat, death, improvement work or the fly-over strike. At turn
 * boundaries endTurn and regenerate refill movement, count production down and heal, while
 * recalcStats rebuilds a city's yields from the tiles it owns and the buildings it has.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds no world data of its own. It reads and writes GameEngine statics such as tiles,
 * iconSprites, unitLevels and the selection, so the engine's tables must be loaded before any
 * instance is built.
 */
public final class Unit {
    /**
     * isCity tests 0 and isWorker and isSettler test 1. deliverTo handles kind 3 by recording a
     * status entry and merging stats instead of spawning a unit.
     */
    int kind;
    /**
     * Only performTurn assigns this, by copying nextState. An order issued during a tick therefore
     * takes effect on the next performTurn call.
     */
    int state;
    int nextState;
    /**
     * Deferred state and stage pair, with -1 meaning empty. performTurn applies them only after
     * stageChanged is set at the end of a move or fight, so a walk can be chained into an attack
     * or a capture.
     */
    int queuedStage;
    int queuedSubStage;
    /**
     * Sub-step within state. It is copied from nextStage in performTurn and is forced to 1
     * directly only when a winning melee attacker steps into the cell it emptied.
     */
    int stage;
    int nextStage;
    int type;
    /**
     * Countdown and full length of the current slide. Screen position is interpolated with
     * moveTotal - moveTimer as the elapsed part, and in the strike sequence the timer drops by
     * elapsed and is clamped at 0.
     */
    int moveTimer;
    int moveTotal;
    int reserve;
    /**
     * Map cell. The constructor feeds tileX to rowToScreenY, so tileX picks the screen row and
     * both coordinates together pick the column.
     */
    int tileY;
    int tileX;
    /**
     * Cell before the latest step, captured by rememberPosition so that both the cell left and the
     * cell entered can be refreshed.
     */
    private int savedY;
    private int savedX;
    /**
     * Slide endpoints. During a route step targetPx/Py is the cell left and anchorX/Y the cell
     * entered; the strike sequence reuses them for the entry point, the firing point and the exit
     * point.
     */
    int anchorX;
    int anchorY;
    int targetPx;
    int targetPy;
    /**
     * bufX is the x where the strike's flight line reaches world y 0. It becomes the destination
     * of the outbound leg, with anchorY set to 0.
     */
    private int bufX;
    private int bufY;
    /**
     * Current pixel position in world coordinates. isOnScreen and the inRange test subtract or
     * compare against the engine's view offset.
     */
    int screenX;
    int screenY;
    /**
     * All four start at -1, and isIdleNoOrders treats a lastTileRow other than -1 as outstanding
     * work.
     */
    int lastRow;
    int lastCol;
    int lastTileRow;
    int lastTileCol;
    int scratch;
    /**
     * Set when a move, fight or improvement ends. The next performTurn clears it and applies any
     * queued stage.
     */
    private boolean stageChanged;
    /**
     * Set on a defender that was in state 5 when a melee attack began. resolveDuel then cuts the
     * damage it takes to 70 percent.
     */
    private boolean highlighted;
    /**
     * Movement points left this turn. Cities are reset to 100; units refill from stats[32] in
     * endTurn and in beginTurn.
     */
    int moveRemaining;
    /**
     * Production item of a city, a copy of a template. Its health counts the turns left and its
     * maxHealth the total build time.
     */
    Unit attached;
    /**
     * For a production item these hold the turns remaining and the starting build time.
     * getHealthPercent and getBuyPrice divide by maxHealth, so both need it to be non-zero.
     */
    int maxHealth = 0;
    byte health = 0;
    /**
     * Stays -2 when the city has no item and becomes -1 once attachUnit starts one. recalcStats
     * checks for 0, 1 and 2 to pick its morale and bonus rules.
     */
    int supportMode;
    int lastTarget;
    /**
     * Opponent in the current fight. It is set on both sides so each can see, through isInCombat,
     * when the other has left combat.
     */
    Unit target;
    /**
     * Two-way link made by attachTo between a military unit and the piece it joins. Both ends are
     * cleared when the unit leaves state 9.
     */
    Unit escort;
    /**
     * Queued path of TreeNode cells. advanceAlongRoute takes it from the front one step at a time;
     * clearPath, setWaiting and a failed step empty it.
     */
    ObjectList route = new ObjectList();
    /**
     * Created for units in beginTurn and again when a piece starts dying. Most sprite calls check
     * it for null because cities normally have none.
     */
    Player2 animator;
    /**
     * Improvement being built while in state 10. endTurn lowers its turnsLeft each turn, and
     * performTurn places the improvement once that reaches 0.
     */
    TreeNode targetTile;
    int buildTurns;
    boolean active;
    boolean engaged;
    boolean flagged;
    boolean isMoving;
    boolean canAttack;
    boolean attackedThisTurn;
    boolean dirty;
    private String label;
    int extraTurns;
    int lastProgress = -1;
    /**
     * Values last turned into healthText and attackText, so the city panel strings are rebuilt
     * only when the shown number changes.
     */
    private int lastHealthValue = 0;
    private int lastAttackValue = 0;
    private String healthText;
    private String attackText;
    /**
     * All numeric attributes, truncated to 16 bits on every write. Index 0 is the owner
     * (getOwner), 8 is current health, 9 its cap (healBy), 1 a city's size and 4 the type used for
     * template and sound lookups.
     */
    public short[] stats = new short[55];
    /**
     * Allocated only for cities, in beginTurn, with 11 and 24 entries. The accessors index them
     * directly, so calling them on a unit, or on a city that skipped allocation, throws.
     */
    byte[] visibility;
    byte[] unitStatus;
    private Unit homeCity;
    private boolean wasAttached;
    public int animX;
    public int animY;
    /**
     * Shared by every Unit. It is set once a city panel has been drawn, so health bars below y 176
     * are hidden from then on; endTurn clears it for any city that has an item.
     */
    public static boolean inCombatView = false;
    /**
     * When set, the next panel draw clears the engine's selected piece and resets this flag.
     */
    public static boolean pendingClear = false;
    /**
     * Animator frame before the latest advance. findQueuedAttack scans the frames passed since
     * then.
     */
    private int savedFrame;
    /**
     * Gap until the next barrage projectile, and the number of projectiles fired so far (0 to 3).
     */
    private int attackDelay;
    int hits;
    public boolean inRange = false;
    /**
     * Set when a move starts so that the first step tick keeps the current pixel position instead
     * of jumping to an older anchor.
     */
    private boolean rerouting = false;
    /**
     * Counts how many times a non-player unit has had to be pushed off a blocked cell. Once the
     * count exceeds 3 the unit is removed.
     */
    private int stuckCount = 0;

    public final int getStat(int index) {
        return stats[index];
    }

    /**
     * The cast narrows the value to a short, so anything outside -32768 to 32767 wraps around.
     */
    public final void setStat(int index, int value) {
        stats[index] = (short) value;
    }

    /**
     * The compound addition narrows to short implicitly, with the same wrap as setStat.
     */
    public final void addStat(int index, int value) {
        stats[index] += value;
    }

    /**
     * Adds percent of the current value, truncating toward zero. For example, 55 boosted by 10
     * becomes 55 + 5 = 60, and 40 boosted by -75 becomes 40 - 30 = 10.
     */
    public final void boostStat(int index, int percent) {
        stats[index] += stats[index] * percent / 100;
    }

    private void rememberPosition() {
        savedY = tileY;
        savedX = tileX;
    }

    /**
     * Computes the pixel position from the cell and stages idle (state 0, stage 0). It leaves no
     * queued stage, no escort link and no item (supportMode -2). stats stays all zero until the
     * caller fills it or copy duplicates it.
     */
    public Unit(int type, int tileX, int tileY, int kind) {
        this.type = type;
        screenX = GameEngine.tileScreenXFor(tileX, tileY);
        screenY = GameEngine.rowToScreenY(tileX);
        this.tileY = tileY;
        this.tileX = tileX;
        rememberPosition();
        lastCol = -1;
        lastRow = -1;
        lastTileCol = -1;
        lastTileRow = -1;
        active = false;
        this.kind = kind;
        setNextState(0, 0);
        queuedStage = -1;
        queuedSubStage = -1;
        stageChanged = false;
        homeCity = null;
        wasAttached = false;
        lastTarget = -1;
        supportMode = -2;
    }

    /**
     * Builds a fresh piece on the same cell and copies only stats. The route, orders, animator,
     * building tables and production item are not carried over.
     */
    public final Unit copy() {
        Unit unit = new Unit(type, tileX, tileY, kind);
        System.arraycopy(stats, 0, unit.stats, 0, stats.length);
        return unit;
    }

    /**
     * Readies a piece after it is created or placed. A city takes its sprite from the era and a
     * unit gets an animator with its icon sprite. With flag set, a city claims the ring of tiles
     * around it, sets up its tables and starting buildings, and fills in its size, food and growth
     * figures. A unit instead starts its idle animation, gains 10 percent on stats 12 and 31 when
     * military and engine flag 3 is set, and refills movement.
     */
    public final void beginTurn(boolean flag) {
        if (isCity()) {
            updateType();
        } else {
            if (animator == null) {
                animator = new Player2();
            }
            animator.setSprite(GameEngine.iconSprites[type]);
        }
        if (flag) {
            if (isCity()) {
                setStat(27, 0);
                GameEngine.claimTilesAround(tileX, tileY, 1, this);
                GameEngine.refreshTile(tileX, tileY, 2);
                // Skipped while the engine is animating, which leaves unitStatus null. recalcStats
                // checks for that before walking the building table.
                if (!GameEngine.animating) {
                    visibility = new byte[11];
                    unitStatus = new byte[24];
                    for (int i = 0; i < GameEngine.startBuildings.length; i++) {
                        short building = GameEngine.startBuildings[i];
                        setUnitStatus(building, 2);
                        loadStats(building);
                    }
                }
                // Keeps a size that is already set, for example from a template or a copy, and
                // only replaces a zero size with the engine's start size.
                if (stats[1] == 0) {
                    setStat(1, GameEngine.startSize);
                }
                setStat(26, 0);
                setStat(24, 0);
                // Has to come after the size is settled, because computeGrowthFood indexes its
                // table by stats[1].
                setStat(25, computeGrowthFood());
                recalcStats();
                moveRemaining = 100;
            } else {
                // The animation index is offset by the per-type base held in stats[36].
                // beginAnimation and clearOrders use the same offset.
                setAnimTarget(0 + stats[36], -1);
                if (isMilitary() && GameEngine.isFlagSet(3)) {
                    boostStat(12, 10);
                    boostStat(31, 10);
                }
                moveRemaining = stats[32];
            }
            // Recomputed because callers such as foundCity and the capture code change tileX and
            // tileY after construction.
            screenX = GameEngine.tileScreenXFor(tileX, tileY);
            screenY = GameEngine.rowToScreenY(tileX);
            dirty = false;
        }
    }

    private void setAnimTarget(int x, int y) {
        if (animator != null) {
            animX = x;
            animY = y;
            animator.setAnimation(x, y);
        }
    }

    public final void replayAnim() {
        if (animator != null) {
            animator.setAnimation(animX, animY);
        }
    }

    /**
     * City sprite index is 8 before era 3 and 9 from era 3 on.
     */
    public final void updateType() {
        if (GameEngine.era < 3) {
            type = 8;
            return;
        }
        type = 9;
    }

    /**
     * Draws the piece's icon and nothing else. It is hidden in states 9 and 12, or when about to
     * enter 8, unless active. A city picks its frame from its size: below 6 is frame 0, 6 to 10
     * frame 1, 11 and up frame 2, so size 7 draws frame 1. A unit uses the animator's current
     * index, so a kind 1 piece needs its animator before this call.
     */
    public final void showAttackRange(int x, int y, boolean flag) {
        if ((state == 9 || state == 12 || nextState == 9 || nextState == 12 || nextState == 8) && !active) {
            return;
        }
        if (kind == 0) {
            short size = stats[1];
            GameEngine.drawSpriteOrQueue(null, GameEngine.iconSprites[type], size < 6 ? 0 : size < 11 ? 1 : 2, x, y, 0, flag);
            return;
        }
        if (kind == 1) {
            GameEngine.drawSpriteOrQueue(null, GameEngine.iconSprites[type], animator.getIndex(), x, y, 0, flag);
        }
    }

    /**
     * Moves and paints a unit's animator. It does nothing for cities, or for a unit that is in
     * state 9 or about to enter it.
     */
    public final void moveSprite(int x, int y) {
        if (state == 9 || nextState == 9) {
            return;
        }
        if (kind == 1) {
            animator.setPosition(x, y);
            animator.paint();
        }
    }

    /**
     * Draws a piece's overlays at screen point (x, y). A city that is selected, producing, or
     * playable in demo mode fills panel 12 and may render it into the bottom strip, which sets
     * inCombatView. After that come the active marker, the flag marker, a dying unit's animation
     * and the health bar. Every path except the early exit restores the map clip.
     */
    public final void paint(Graphics g, int x, int y, boolean selected) {
        if ((state == 9 || nextState == 9) && !active) {
            return;
        }
        // The trailing isCity() applies to the whole alternation, so only cities enter this block,
        // even when a unit is the selected piece.
        if ((selected && this == GameEngine.selectedUnit
                || isCity() && attached != null
                || canAttack && GameEngine.isDemo && GameEngine.isPlayer(this)) && isCity()) {
            boolean showFlag = canAttack && GameEngine.isDemo && GameEngine.isPlayer(this);
            if (showFlag) {
                // Frame 1 marks the city that the engine currently holds as its temporary unit;
                // any other demo-playable city uses frame 0.
                int frame = GameEngine.hasTempUnit && GameEngine.tempUnit == this ? 1 : 0;
                GameEngine.sprites[26].draw(g, frame, x, y - 35, 0);
            }
            // Once a panel has been rendered, later cities skip filling it again and only draw
            // their health bar.
            if (inCombatView) {
                paintHealthBar(g, x, y + 10);
                GameEngine.setMapClip();
                return;
            }
            Screen.setVisible(12, 1, isSelected());
            boolean producing = attached != null;
            if (this == GameEngine.selectedUnit || GameEngine.isPlayer(this)) {
                // Entry 3 shows strength computed with flag false, so stats[40] and the other
                // bonuses are included. Entry 7 shows the size in stats[1], even though the field
                // is named attackText.
                int strength = computeStrength(false);
                // cache the panel texts so they are only rebuilt when the values change
                if (lastHealthValue != strength) {
                    lastHealthValue = strength;
                    healthText = new StringBuffer().append("").append(lastHealthValue).toString();
                }
                if (lastAttackValue != stats[1]) {
                    lastAttackValue = stats[1];
                    attackText = new StringBuffer().append("").append(lastAttackValue).toString();
                }
                Screen.setString(12, 2, label);
                Screen.setString(12, 7, attackText);
                Screen.setString(12, 3, healthText);
                Screen.setFrame(12, 0, 1);
                if (GameEngine.isPlayer(this)) {
                    boolean hasAttached = attached != null;
                    if (hasAttached) {
                        Screen.setString(12, 11, String.valueOf(attached.health));
                    }
                    Screen.setVisible(12, 11, hasAttached);
                    Screen.setVisible(12, 9, hasAttached);
                } else {
                    Screen.setVisible(12, 11, false);
                    Screen.setVisible(12, 9, false);
                }
                // The arc sweeps the completed share. With 3 of 4 turns left, getHealthPercent
                // gives 75 and the sweep is -(360 * 25 / 100) = -90 degrees.
                if (producing) {
                    int healthPercent = attached.getHealthPercent();
                    Screen.selectEntry(12, 8);
                    Screen.colorValue = -16711936;
                    Screen.arcWidth = 90;
                    Screen.arcHeight = -(360 * (100 - healthPercent) / 100);
                    Screen.visible = true;
                    Screen.writeEntry(12, 8);
                    Screen.setVisible(12, 10, false);
                } else if (supportMode == -2) {
                    Screen.setVisible(12, 8, false);
                    Screen.setVisible(12, 10, true);
                } else {
                    Screen.setVisible(12, 8, false);
                }
            }
            // The panel is rendered only for the demo-playable city, the selected piece, or a
            // producing player city, clipped to the 176 by 32 strip that starts at y 176.
            if (showFlag || this == GameEngine.selectedUnit || GameEngine.isPlayer(this) && producing) {
                GameEngine.prepareHudClip();
                MathUtil.setClip(0, 176, 176, 32);
                GameEngine.sprites[13].draw(g, 8, 0, 176, 0);
                Screen.render(g, 12, 56, 235);
                inCombatView = true;
                GameEngine.setMapClip();
                // Keeps the cursor above the strip while the panel is visible.
                if (inCombatView && GameEngine.cursorY > 173) {
                    GameEngine.cursorY = 173;
                }
                if (pendingClear) {
                    pendingClear = false;
                    GameEngine.selectedUnit = null;
                }
                GameEngine.isPaused();
            }
        }
        // Draws the active marker for any active piece except the player's own city. It is skipped
        // under the panel strip and, while the side panel is open, below y 77.
        if (active && !(isCity() && stats[0] == GameEngine.playerOwner)
                && (!inCombatView || y <= 176) && (GameEngine.panelOffset <= 0 || y <= 77)) {
            GameEngine.sprites[15].setFrame(kind == 0 ? 2 : 0);
            GameEngine.animations[2].setPosition(x, y + 8);
            GameEngine.animations[2].paint();
        }
        // The flag marker is skipped for a unit that has an escort partner, but a city shows it
        // even when linked.
        if (flagged && (escort == null || kind != 1) && (!inCombatView || y <= 176)
                && (GameEngine.panelOffset <= 0 || y <= 77)) {
            GameEngine.sprites[15].setFrame(1);
            GameEngine.sprites[15].draw(g, 1, x, y + 8, 0);
        }
        // A dying unit keeps painting its death animation here, and its tile is marked each frame
        // while this lasts.
        if (kind == 1 && (state == 8 || nextState == 8)) {
            GameEngine.markTile(tileX, tileY, true);
            animator.setPosition(x, y);
            animator.paint();
        }
        paintHealthBar(g, x, y + 10);
        GameEngine.setMapClip();
    }

    /**
     * Draws a bar scaled by current over maximum health, in one colour for the player's pieces and
     * another for the rest, but only when health is below its cap. At full health it shows icon
     * frame 10 for other owners' pieces, or frame 11 for a player piece with pending work, and
     * nothing while active or flagged. Dying units, units on an activated tile and anything under
     * the panel get nothing.
     */
    private void paintHealthBar(Graphics graphics, int x, int y) {
        if (state == 8) {
            return;
        }
        if (GameEngine.getTile(tileX, tileY).isActivated() && !isCity()) {
            return;
        }
        if (inCombatView && y > 176) {
            return;
        }
        short hp = stats[8];
        short maxHp = stats[9];
        if (hp == maxHp) {
            if (!active && !flagged) {
                if (!GameEngine.isPlayer(this)) {
                    GameEngine.sprites[13].draw(graphics, 10, x, y - 30, 0);
                    return;
                }
                boolean hasMoved;
                if (isCity()) {
                    hasMoved = attached != null;
                } else {
                    int turns;
                    // Pending work for a unit means an improvement with turns left, or a route
                    // that needs at least one more turn.
                    if (state == 10 && targetTile != null) {
                        turns = targetTile.turnsLeft;
                    } else if (route.size == 0) {
                        turns = 0;
                    } else {
                        // number of turns needed to walk the queued route
                        int cost = ((TreeNode) route.items[0]).moveCost;
                        // count starts at 1 when no points are left now. As a trace, take
                        // moveRemaining 10, stats[32] 30 and costs 10, 10, 10: step 0 has 10 - 10
                        // <= 0, so count becomes 1 and cost resets; step 1 has 30 - 10 > 0 and
                        // cost becomes 20. The loop then ends with turns = 1.
                        int count = moveRemaining > 0 ? 0 : 1;
                        if (route.size != 1) {
                            for (int i = 0; i < route.size - 1; i++) {
                                int points = count == 0 ? moveRemaining : stats[32];
                                if (points - cost <= 0) {
                                    cost = 0;
                                    count++;
                                }
                                cost += ((TreeNode) route.items[i + 1]).moveCost;
                            }
                        }
                        turns = count;
                    }
                    // Only whether the count is positive matters here; the max keeps an
                    // improvement's negative turnsLeft at 0.
                    hasMoved = MathUtil.max(turns, 0) > 0;
                }
                if (hasMoved) {
                    GameEngine.sprites[13].draw(graphics, 11, x, y - 30, 0);
                }
            }
            return;
        }
        // The full width is read from entry 1 and scaled by hp over maxHp, so a width of 20 with
        // 15 of 30 health gives 10.
        Screen.selectEntry(13, 1);
        int width = Screen.width;
        Screen.selectEntry(13, 4);
        Screen.colorValue = GameEngine.isPlayer(this) ? -16711936 : -65536;
        Screen.width = width * hp / maxHp;
        Screen.writeEntry(13, 4);
        Screen.render(graphics, 13, x, y);
    }

    public final boolean isMilitary() {
        if (stats[11] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isCivilian() {
        if (stats[34] == 0) {
            return true;
        }
        return false;
    }

    /**
     * These category predicates split stats[34] into values 0 to 5. computeStrength treats 2, 4
     * and 5 alike when it picks stats[31] over stats[12].
     */
    public final boolean isMelee() {
        if (stats[34] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isRanged() {
        if (stats[34] == 2) {
            return true;
        }
        return false;
    }

    public final boolean isMounted() {
        if (stats[34] == 3) {
            return true;
        }
        return false;
    }

    public final boolean isSiege() {
        if (stats[34] == 4) {
            return true;
        }
        return false;
    }

    public final boolean isAircraft() {
        if (stats[34] == 5) {
            return true;
        }
        return false;
    }

    /**
     * Current health times stats[12], so 8 health with 4 gives 32.
     */
    public final int getPowerValue() {
        return stats[8] * stats[12];
    }

    /**
     * Returns value + flat bonus + escort bonus + value * percent / 100. With flag false the value
     * is stats[31] for aircraft and stats[12] otherwise, and stats[40] is added as a flat bonus.
     * With flag true the value is stats[31] for ranged, siege and aircraft and stats[12]
     * otherwise, and stats[40] is ignored. For example, value 6, bonus 1 and percent 50 give 6 + 1
     * + 0 + 3 = 10.
     */
    public final int computeStrength(boolean flag) {
        int bonus = 0;
        int terrain = 0;
        int escortBonus = 0;
        short base;
        if (!isRanged() && !isSiege() && !isAircraft()) {
            base = stats[12];
        } else {
            base = stats[31];
        }
        short value = base;
        if (!flag) {
            if (isAircraft()) {
                value = stats[31];
            } else {
                value = stats[12];
            }
            bonus = 0 + stats[40];
        }
        if (isCity()) {
            // A city adds a quarter of its escort's stats[12], plus size/4 (size 9 gives 2) and
            // the era bonus scaled by the side's count as a percentage.
            if (escort != null) {
                escortBonus = escort.stats[12] / 4;
            }
            int side = GameEngine.isPlayer(this) ? 0 : 1;
            bonus = bonus + stats[1] / 4 + GameEngine.eraBonus[GameEngine.era] * GameEngine.counts[side] / 100;
        }
        short markId = stats[39];
        if (markId != -1 && GameEngine.knowsTech(markId, GameEngine.isPlayer(this))) {
            bonus++;
        }
        // An engaged unit gets no terrain defence; a city always does. A cell that cannot be found
        // counts as 0 percent.
        if (!engaged || isCity()) {
            TreeNode tile = GameEngine.getTile(tileX, tileY);
            terrain = tile == null ? 0 : tile.defencePercent;
        }
        // unitLevels holds pairs: even slots are experience thresholds and odd slots the percent
        // bonus for that level.
        int percent = terrain + GameEngine.unitLevels[(getLevelIndex() << 1) + 1];
        if (GameEngine.isPlayer(this) && (GameEngine.difficulty == 3 || GameEngine.difficulty == 4)) {
            percent -= 30;
        }
        short owner = stats[0];
        short unitType = stats[4];
        if (GameEngine.hasUnitBonus(unitType, owner)) {
            percent += GameEngine.unitBonusOf(unitType, owner);
        }
        int strength = value + bonus + escortBonus + value * percent / 100;
        if (GameEngine.isPlayer(this) && isCity() && GameEngine.isFlagSet(7)) {
            // Applied after the sum. For a player city with flag 7, a strength of 10 becomes 10 +
            // 3 = 13.
            strength += strength * 30 / 100;
        }
        return strength;
    }

    public final int getOwner() {
        return stats[0];
    }

    /**
     * Scans the threshold pairs from the top down and returns the first level whose threshold
     * stats[38] reaches. With thresholds 0, 10 and 30 in slots 0, 2 and 4, experience 15 fails at
     * slot 4, matches at slot 2 and returns level 1. It returns 0 if nothing matches.
     */
    private int getLevelIndex() {
        short experience = stats[38];
        for (int levelIndex = GameEngine.unitLevels.length - 2; levelIndex >= 0; levelIndex -= 2) {
            if (experience >= GameEngine.unitLevels[levelIndex]) {
                return levelIndex >> 1;
            }
        }
        return 0;
    }

    /**
     * Awards experience after a fight through restoreHealth, which adds to stats[38]. The first
     * unit gets 2 if both sides live and 3 if the other died. The second unit gets 1 when
     * attackerSurvives is passed, otherwise 2 or 3 in the same way. A dead unit gets nothing.
     */
    private static void resolveSkirmish(Unit unit, Unit unit2, boolean attackerSurvives) {
        if (unit.stats[8] > 0) {
            if (unit2.stats[8] > 0) {
                unit.restoreHealth(2);
            } else {
                unit.restoreHealth(3);
            }
        }
        if (unit2.stats[8] > 0) {
            if (attackerSurvives) {
                unit2.restoreHealth(1);
                return;
            }
            if (unit.stats[8] > 0) {
                unit2.restoreHealth(2);
                return;
            }
            unit2.restoreHealth(3);
        }
    }

    /**
     * Sets experience directly to the threshold of the level above the current one. A level-0
     * unit, for example, takes the value in unitLevels[2].
     */
    private void advanceLevel(int slot) {
        int index = getLevelIndex() + 1;
        setStat(38, GameEngine.unitLevels[index << 1]);
    }

    /**
     * Adds delta experience to a unit. Cities, owner 4, and units already at the second-highest
     * level or above are skipped. Owner 5 gains an extra delta/4, rounded down. Crossing into a
     * new level heals the unit to full, because healBy clamps hp + maxHp to maxHp.
     */
    private void restoreHealth(int delta) {
        if (isCity() || stats[0] == 4) {
            return;
        }
        int levelIndex = getLevelIndex();
        if (levelIndex >= (GameEngine.unitLevels.length >> 1) - 2) {
            return;
        }
        if (stats[0] == 5) {
            delta += delta / 4;
        }
        addStat(38, delta);
        if (getLevelIndex() > levelIndex) {
            short maxHp = stats[9];
            if (stats[8] < maxHp) {
                healBy(maxHp);
                new StringBuffer().append("Unit ").append(toString()).append("HP restored");
            }
        }
    }

    /**
     * Per-tick driver. It refreshes inRange, hands idle automated units to the engine, applies
     * queued and staged transitions, advances the animation, and starts the death sequence at 0
     * health. It then runs the handler for the current state: 1 movement, 4 spending all points, 6
     * combat, 8 removal, 10 improvement work and 12 the strike. Other states do nothing here.
     */
    public final void performTurn(int elapsed) {
        inRange = GameEngine.isInPlayArea(screenX - GameEngine.offsetX, screenY - GameEngine.offsetY);
        // isIdleNoOrders returns false only for a piece that is idle with nothing queued or
        // producing. So this branch catches an isMoving piece with nothing to do, and runs engine
        // command 3 for it when it is a type 1 unit with points left. The normal state handling is
        // skipped entirely.
        if (isMoving && !isIdleNoOrders()) {
            if (moveRemaining > 0 && kind == 1) {
                switch (stats[4]) {
                    case 1:
                        GameEngine.scriptUnit = this;
                        GameEngine.setAutomationOwner(getOwner());
                        GameEngine.executeCommand(3, GameEngine.automationRadius(3));
                        GameEngine.scriptUnit = null;
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Leaving state 9 clears the escort link on both ends before the new state is applied.
        if (nextState != state && state == 9) {
            if (escort != null) {
                escort.escort = null;
            }
            escort = null;
        }
        // A queued stage waits for stageChanged, so an attack queued by queueMovement starts only
        // after the walk has finished settling.
        if (stageChanged) {
            stageChanged = false;
            if (queuedStage != -1) {
                nextState = queuedStage;
                queuedStage = -1;
                if (queuedSubStage != -1) {
                    nextStage = queuedSubStage;
                    queuedSubStage = -1;
                }
            }
        }
        if (nextState != state || stage != nextStage) {
            state = nextState;
            stage = nextStage;
        }
        if (animator != null) {
            // The frame is recorded before advancing so that findQueuedAttack can walk every frame
            // passed during this tick.
            savedFrame = animator.getFrame();
            animator.advance(elapsed);
        }
        // Death starts once health is 0 outside state 8. The piece switches to animation 8 of icon
        // sprite set 5 and stages state 8, and an opponent still fighting it is sent back to idle.
        if (state != 8 && stats[8] <= 0) {
            if (animator == null) {
                animator = new Player2();
            }
            animator.setSprite(GameEngine.iconSprites[5]);
            animator.setAnimation(8, 1);
            setNextState(8, 0);
            if (target != null && target.isInCombat()) {
                target.clearOrders();
            }
            new StringBuffer().append("Unit die: ").append(tileX).append(" ").append(tileY);
            GameEngine.refreshCell(tileX, tileY);
        }
        switch (state) {
            case 0:
                return;
            case 1:
                updateMovement();
                return;
            case 3:
                return;
            case 4:
                moveRemaining = 0;
                GameEngine.raiseEvent(18);
                setNextState(0, 0);
                return;
            case 6:
                switch (stage) {
                    case 0:
                        // An attack begins only if the target is free, hostile, alive and within
                        // stats[10] steps; otherwise orders are dropped. Ranged and siege
                        // attackers take stage 1 (4 for a city), spend all points and put the
                        // target in stage 3 to wait. Melee and mounted attackers take stage 2.
                        // Every other category just waits in stage 0.
                        if (target != null && !target.isInCombat() && engaged) {
                            short owner = stats[0];
                            if (GameEngine.isHostile(owner, target.stats[0]) && target.stats[8] > 0
                                    && GameEngine.stepsBetween(this, target) <= stats[10]) {
                                target.highlighted = target.state == 5;
                                if (!isRanged() && !isSiege()) {
                                    if (!isMelee() && !isMounted()) {
                                        return;
                                    }
                                    beginAnimation();
                                    setNextState(6, 2);
                                    // A mounted attacker pays 10 points, so 30 leaves 20, while a
                                    // melee attacker loses all of its points.
                                    moveRemaining -= isMounted() ? 10 : moveRemaining;
                                    attackedThisTurn = true;
                                    if (target.isCity()) {
                                        target.setNextState(6, 4);
                                        target.target = this;
                                        return;
                                    }
                                    // The defender's reaction stage is 4 for a city, 1 for ranged,
                                    // 2 for melee and 3 for anything else. It only animates back
                                    // when it is military and the attacker is not siege.
                                    int reaction = 3;
                                    if (target.isRanged()) {
                                        reaction = 1;
                                    } else if (target.isMelee()) {
                                        reaction = 2;
                                    }
                                    target.setNextState(6, reaction);
                                    target.target = this;
                                    if (target.isMilitary() && !isSiege()) {
                                        target.beginAnimation();
                                    }
                                    return;
                                }
                                setNextState(6, isCity() ? 4 : 1);
                                beginAnimation();
                                target.setNextState(6, 3);
                                moveRemaining = 0;
                                target.target = this;
                                attackedThisTurn = true;
                                if (GameEngine.isPlayer(this)) {
                                    GameEngine.attackMarks.add(target);
                                }
                                return;
                            }
                            clearOrders();
                            return;
                        }
                        // A target that is still fighting someone else, or an attacker that is not
                        // engaged, keeps waiting here. Only a missing target cancels the attack.
                        if (target == null) {
                            clearOrders();
                        }
                        return;
                    case 1:
                        if (animator != null) {
                            // Once the firing animation ends, an engaged shooter deals its hit and
                            // takes experience; one that is not engaged only drops its path.
                            // Either way it then returns to idle.
                            if (animator.isFinished()) {
                                if (engaged) {
                                    resolveDuel(this, target);
                                    resolveSkirmish(this, target, true);
                                } else {
                                    clearPath();
                                }
                                stageChanged = true;
                                clearOrders();
                                return;
                            }
                            // Each attack module passed this tick launches a projectile from the
                            // sprite's module offset, mirrored by the frame's flip bits. It aims
                            // at the target's x and a quarter of the way down the target's rect.
                            int module = findQueuedAttack();
                            if (module != -1) {
                                Sprite sprite = animator.getSprite();
                                int frame = animator.getFrame();
                                int offsetX = sprite.getOffsetX(module, 0);
                                int offsetY = sprite.getOffsetY(module, 0);
                                int flags = sprite.getFlags(animator.getIndex(), frame);
                                if ((flags & 1) != 0) {
                                    offsetX = -offsetX;
                                }
                                if ((flags & 2) != 0) {
                                    offsetY = -offsetY;
                                }
                                target.getScreenRect(GameEngine.moveRect, target.screenX, target.screenY);
                                int toX = target.screenX;
                                int toY = GameEngine.moveRect[1] + GameEngine.moveRect[3] / 4;
                                GameEngine.spawnProjectile(screenX + offsetX, screenY + offsetY, toX, toY, 200,
                                        GameEngine.iconSprites[5], stats[13]);
                                playHitSound();
                            }
                        }
                        return;
                    case 2:
                        if (animator != null && animator.isFinished()) {
                            // A defending city strikes first; otherwise the attacker does. After
                            // the exchange, experience is awarded with the defender as the first
                            // participant.
                            if (engaged) {
                                if (target.isCity()) {
                                    resolveDuel(target, this);
                                    resolveDuel(this, target);
                                } else {
                                    resolveDuel(this, target);
                                    resolveDuel(target, this);
                                }
                                resolveSkirmish(target, this, false);
                                if (GameEngine.sameOwner(target, this) || target.stats[8] <= 0) {
                                    // the defender is gone: move on into its tile
                                    boolean targetWasCity = target.isCity();
                                    // The attacker queues the emptied cell and gains one point,
                                    // because advanceAlongRoute needs a positive balance and melee
                                    // has just spent everything. The step's cost then brings it
                                    // back down, clamped at 0.
                                    clearPath();
                                    setAnimTarget(0 + stats[36], -1);
                                    TreeNode tile = GameEngine.getTile(target.tileX, target.tileY);
                                    route.add(tile);
                                    moveRemaining++;
                                    // A civilian left on the cell makes resumeRoute queue a
                                    // capture (stage 5) to follow the move.
                                    target = tile.findCivilian();
                                    if (target == null) {
                                        if (route.size > 0) {
                                            setNextState(1, 0);
                                            // Against a unit, the step is taken at once in this
                                            // tick with stage forced to 1; against a city, the
                                            // move starts on the next tick.
                                            if (!targetWasCity) {
                                                rememberPosition();
                                                stage = 1;
                                                updateMovement();
                                            }
                                        }
                                        return;
                                    }
                                    resumeRoute();
                                    return;
                                }
                            } else {
                                clearPath();
                            }
                            stageChanged = true;
                            clearOrders();
                        }
                        return;
                    case 3:
                        // A defender in stage 3 waits until its attacker leaves combat, then
                        // resets without changing health itself.
                        if (target != null && !target.isInCombat()) {
                            stageChanged = true;
                            clearPath();
                            clearOrders();
                        }
                        return;
                    case 4:
                        // Barrage: three projectiles spaced 50 units of elapsed time apart, then a
                        // 400 pause before the result. Each one flies from this piece's rect
                        // centre to a third of the way down the target's rect, and both ends share
                        // the same random jitter of -10 to 10.
                        attackDelay -= elapsed;
                        if (attackDelay <= 0 && hits < 3) {
                            hits++;
                            GameEngine.moveQueued = false;
                            // moveQueued is raised only when this piece's cell is explored.
                            if (GameEngine.tiles[tileX][tileY].isExplored()) {
                                GameEngine.moveQueued = true;
                            }
                            getScreenRect(GameEngine.moveRect, screenX, screenY);
                            int jitterX = MathUtil.randomBetween(-10, 10);
                            int jitterY = MathUtil.randomBetween(-10, 10);
                            int fromX = GameEngine.moveRect[0] + GameEngine.moveRect[2] / 2 + jitterX;
                            int fromY = GameEngine.moveRect[1] + GameEngine.moveRect[3] / 2 + jitterY;
                            target.getScreenRect(GameEngine.moveRect, target.screenX, target.screenY);
                            int toX = GameEngine.moveRect[0] + GameEngine.moveRect[2] / 2 + jitterX;
                            int toY = GameEngine.moveRect[1] + GameEngine.moveRect[3] / 3 + jitterY;
                            GameEngine.spawnProjectile(fromX, fromY, toX, toY, 400, GameEngine.iconSprites[5], stats[13]);
                            attackDelay = 50;
                            if (hits == 3) {
                                attackDelay = 400;
                            }
                        }
                        // After the pause, an engaged attacker resolves its hit. A city that is
                        // only defending against melee waits in this stage until its attacker is
                        // out of combat.
                        if (hits == 3 && attackDelay < 0) {
                            if (engaged) {
                                hits = 0;
                                stageChanged = true;
                                resolveDuel(this, target);
                                resolveSkirmish(this, target, true);
                                clearOrders();
                                return;
                            }
                            if (!target.isInCombat()) {
                                hits = 0;
                                stageChanged = true;
                                clearOrders();
                            }
                        }
                        return;
                    case 5:
                        // Capture step after moving onto a civilian's cell. If the target is still
                        // on that cell and hostile, it takes this unit's owner; otherwise orders
                        // are just dropped.
                        if (target != null && target.tileX == tileX && target.tileY == tileY) {
                            short owner = stats[0];
                            if (!GameEngine.isHostile(target.stats[0], owner)) {
                                clearPath();
                                clearOrders();
                                return;
                            }
                            GameEngine.raiseEvent(23);
                            target.setStat(0, owner);
                            // A captured settler is replaced by a new unit from findTemplate(1, 4,
                            // 1, true) with the captor's owner and no points left. Any other
                            // civilian just loses its orders and points.
                            if (target.isSettler()) {
                                Unit captured = target;
                                Unit newUnit = GameEngine.findTemplate(1, 4, 1, true);
                                newUnit.setStat(0, captured.stats[0]);
                                newUnit.tileX = captured.tileX;
                                newUnit.tileY = captured.tileY;
                                newUnit.screenX = captured.screenX;
                                newUnit.screenY = captured.screenY;
                                newUnit.beginTurn(true);
                                newUnit.moveRemaining = 0;
                                GameEngine.removeUnit(captured, false);
                                GameEngine.addUnit(newUnit);
                            } else {
                                target.clearFlagsUnit();
                                target.moveRemaining = 0;
                            }
                            if (GameEngine.isPlayer(this)) {
                                GameEngine.clearAllFlags();
                            }
                        }
                        clearOrders();
                        return;
                    default:
                        return;
                }
            case 7:
                return;
            case 8:
                // Removal waits for the death animation, except for aircraft, which are removed at
                // once; each removal adds a loss for its owner and type. While on screen, every
                // tick in this state plays the death sound and adds a tile effect.
                if (animator != null) {
                    if (isAircraft() || animator.isFinished()) {
                        GameEngine.raiseEvent(15);
                        GameEngine.lossesByType[stats[0]][stats[4]]++;
                        GameEngine.removeUnit(this, false);
                    }
                    if (isOnScreen()) {
                        GameEngine.playSoundShort(25, 1);
                        GameEngine.addTileEffect(tileX, tileY, 6, true);
                        return;
                    }
                }
                return;
            case 9:
                return;
            case 10:
                // The improvement is abandoned once the cell's city owner differs from this unit's
                // owner.
                if (GameEngine.getTile(tileX, tileY).getCityOwner() != getOwner()) {
                    clearOrders();
                    return;
                }
                if (targetTile.turnsLeft <= 0) {
                    GameEngine.placeTile(tileX, tileY, targetTile);
                    int resource = targetTile.resourceId;
                    int level;
                    // The resource pays out if it needs no tech or a known one. Owner 18 gets a
                    // quarter more, so 8 becomes 10.
                    if (resource != -1 && ((level = GameEngine.resourceTech(resource)) == -1
                            || GameEngine.knowsTech(level, GameEngine.isPlayer(this)))) {
                        int amount = targetTile.resourceAmount;
                        if (stats[0] == 18) {
                            amount += amount / 4;
                        }
                        GameEngine.addStock(stats[0], targetTile.resourceId, amount);
                    }
                    stageChanged = true;
                    clearOrders();
                    GameEngine.raiseEvent(16);
                    GameEngine.improvementMarks.add(targetTile);
                    GameEngine.refreshCell(tileX, tileY);
                }
                return;
            case 12:
                // battleMode is raised on every tick spent in the strike state.
                GameEngine.battleMode = true;
                switch (stage) {
                    case 0:
                        // Stage 0 waits for the view to settle. The flight direction depends on
                        // which half of the 176-wide screen the target cell is on: the left half
                        // flies at 155 degrees and exits past x 276, otherwise it flies at 25
                        // degrees and exits past x -100.
                        if (GameEngine.isViewSettled()) {
                            int angle = 25;
                            int exitX = -100;
                            int animation = 22;
                            if (stats[4] == 9) {
                                animation = 23;
                            }
                            GameEngine.tileToScreen(tileX, tileY, GameEngine.clipRect);
                            if (GameEngine.clipRect[0] < 88) {
                                angle = 155;
                                exitX = 276;
                                if (stats[4] == 9) {
                                    animation = 10;
                                } else {
                                    animation = 5;
                                }
                            }
                            setAnimTarget(animation, -1);
                            // fly along a straight line through the anchor until it leaves the view
                            int slope = MathUtil.sinOf(MathUtil.angleOf(angle));
                            anchorX = GameEngine.tileScreenXFor(tileX, tileY);
                            anchorY = GameEngine.rowToScreenY(tileX);
                            // The flight line is kept in fixed point as strikeLineY - y = slope *
                            // x + intercept, so the intercept is solved from the anchor.
                            int intercept = MathUtil.subFixed(MathUtil.toFixed(GameEngine.strikeLineY - anchorY), slope * anchorX);
                            bufX = MathUtil.toInt(MathUtil.divFixed(MathUtil.subFixed(MathUtil.toFixed(GameEngine.strikeLineY), intercept), slope));
                            bufY = 0;
                            GameEngine.screenToWorld(exitX, 308, GameEngine.clipRect);
                            int edgeX = GameEngine.clipRect[0];
                            int edgeY = GameEngine.strikeLineY - MathUtil.toInt(MathUtil.addFixed(slope * edgeX, intercept));
                            int crossX = MathUtil.toInt(MathUtil.divFixed(MathUtil.subFixed(
                                    MathUtil.toFixed(GameEngine.strikeLineY - GameEngine.clipRect[1]), intercept), slope));
                            int crossY = GameEngine.clipRect[1];
                            // The entry point is whichever boundary crossing lies nearer the
                            // anchor: the line x = edgeX or the line y = clipRect[1].
                            if (distance(edgeX, edgeY, anchorX, anchorY) < distance(crossX, crossY, anchorX, anchorY)) {
                                targetPx = edgeX;
                                targetPy = edgeY;
                            } else {
                                targetPx = crossX;
                                targetPy = crossY;
                            }
                            // Flight time is 3 per pixel, so an entry 120 pixels from the anchor
                            // gives a timer of 360.
                            moveTimer = moveTotal = distance(targetPx, targetPy, anchorX, anchorY) * 300 / 100;
                            setNextState(12, 1);
                            screenX = targetPx;
                            screenY = targetPy;
                        }
                        break;
                    case 1:
                        // Stage 1 is a single-tick pause before the inbound slide.
                        setNextState(12, 2);
                        break;
                    case 2:
                        screenX = GameEngine.interpolate(targetPx, anchorX, moveTotal - moveTimer, moveTotal, false);
                        screenY = GameEngine.interpolate(targetPy, anchorY, moveTotal - moveTimer, moveTotal, false);
                        // In the last 100 of the approach the strike fires from the middle of the
                        // sprite rect toward the anchor. The anchor is nudged by one pixel if the
                        // two points coincide, and the outbound leg is then set from the current
                        // position to (bufX, 0).
                        if (moveTimer < 100) {
                            engaged = true;
                            getScreenRect(GameEngine.moveRect, screenX, screenY);
                            int fromX = GameEngine.moveRect[0] + (GameEngine.moveRect[2] << 1) / 4;
                            int fromY = GameEngine.moveRect[1] + (GameEngine.moveRect[3] << 1) / 4;
                            if (fromX == anchorX && fromY == anchorY) {
                                anchorX = fromX + 1;
                                anchorY = fromY + 1;
                            }
                            GameEngine.spawnProjectile(fromX, fromY, anchorX, anchorY, 2000, GameEngine.iconSprites[5], stats[13]);
                            playHitSound();
                            targetPx = screenX;
                            targetPy = screenY;
                            anchorX = bufX;
                            anchorY = 0;
                            moveTotal = distance(targetPx, targetPy, anchorX, anchorY) * 300 / 100;
                            moveTimer = moveTotal;
                            setNextState(12, 3);
                            // Engine event 20 resolves the attack on the target cell and ends the
                            // strike with this piece's death state.
                            if (GameEngine.hasEvent(20)) {
                                GameEngine.resolveAttack(GameEngine.getTile(tileX, tileY), this);
                                setNextState(8, 0);
                            }
                        }
                        break;
                    case 3:
                        screenX = GameEngine.interpolate(targetPx, anchorX, moveTotal - moveTimer, moveTotal, false);
                        screenY = GameEngine.interpolate(targetPy, anchorY, moveTotal - moveTimer, moveTotal, false);
                        if (GameEngine.hasEvent(20)) {
                            GameEngine.resolveAttack(GameEngine.getTile(tileX, tileY), this);
                            setNextState(8, 0);
                        }
                        break;
                    default:
                        break;
                }
                // The timer runs only while sliding, in stages 2 and 3.
                if (stage != 2 && stage != 3) {
                    return;
                }
                moveTimer -= elapsed;
                moveTimer = MathUtil.max(moveTimer, 0);
                return;
            default:
                return;
        }
    }

    /**
     * stats[21] plus one for owner 0's units and three for owner 7's cities, so a base of 2 gives
     * 3 or 5.
     */
    final int getSight() {
        int bonus = stats[21];
        short owner = stats[0];
        if (owner == 0 && !isCity()) {
            bonus++;
        }
        if (owner == 7 && isCity()) {
            bonus += 3;
        }
        return bonus;
    }

    /**
     * Movement sub-stages. Stage 0 starts a move. Stage 1 takes a step each tick and stops when
     * none is possible. Stage 2 waits with steps still queued until points return. Stage 3 settles
     * on the final cell and hands over to any queued action.
     */
    private void updateMovement() {
        switch (stage) {
            case 0:
                setNextState(1, 1);
                moveTimer = 0;
                rerouting = true;
                rememberPosition();
                return;
            case 1:
                // On the first tick after stage 0, the current pixel position is kept because the
                // anchor may still hold an earlier step's destination.
                if (!rerouting) {
                    screenX = anchorX;
                    screenY = anchorY;
                } else {
                    rerouting = false;
                }
                if (stats[0] == GameEngine.playerOwner) {
                    GameEngine.explore(tileX, tileY, stats[21]);
                }
                // On failure an empty route means the walk is over (stage 3). A route that remains
                // means points ran out, and the piece waits in stage 2 for the next turn.
                if (!advanceAlongRoute()) {
                    if (route.size == 0) {
                        setNextState(1, 3);
                        if (GameEngine.selectedUnit == this) {
                            GameEngine.resetBoard();
                        }
                    } else {
                        setNextState(1, 2);
                        if (GameEngine.selectedUnit == this) {
                            GameEngine.resetBoard();
                        }
                    }
                    screenX = anchorX;
                    screenY = anchorY;
                    GameEngine.refreshCell(savedX, savedY);
                    GameEngine.refreshCell(tileX, tileY);
                    rememberPosition();
                    // In game mode 5 a player's worker clears all tile effects when it stops.
                    if (GameEngine.gameMode == 5 && GameEngine.isPlayer(this) && isWorker()) {
                        GameEngine.clearAllTileFx();
                    }
                    if (moveRemaining == 0) {
                        GameEngine.raiseEvent(18);
                    }
                    return;
                }
                if (!rerouting) {
                    screenX = anchorX;
                    screenY = anchorY;
                    GameEngine.refreshCell(savedX, savedY);
                    GameEngine.refreshCell(tileX, tileY);
                    rememberPosition();
                }
                return;
            case 2:
                // Once endTurn has refilled the points, the next step is tried; a failure here
                // moves to settling.
                if (moveRemaining > 0 && !advanceAlongRoute()) {
                    setNextState(1, 3);
                }
                return;
            case 3:
                // A unit stopped on a cell that is blocked for its category is sent to a free
                // neighbour. It drops its target and path, and if no free cell exists it just goes
                // idle.
                if (GameEngine.isBlockedAt(tileX, tileY, isMilitary())) {
                    clearPath();
                    target = null;
                    TreeNode freeTile = GameEngine.findFreeTile(tileX, tileY);
                    if (freeTile != null) {
                        if (!GameEngine.isPlayer(this)) {
                            // computer units that keep getting stuck are removed
                            stuckCount++;
                            if (stuckCount > 3) {
                                if (stuckCount > 0) {
                                    new StringBuffer()
                                            .append("Chet me em roj..................................................: ")
                                            .append(stuckCount);
                                }
                                stuckCount = 0;
                                GameEngine.removeUnit(this, false);
                                return;
                            }
                        }
                        route.add(freeTile);
                        resumeIfRouted();
                        return;
                    }
                    clearOrders();
                    return;
                }
                // The walk is over, so stageChanged lets a queued attack or capture start. Without
                // a target the piece returns to idle.
                stageChanged = true;
                if (target == null) {
                    clearOrders();
                }
                return;
            default:
                return;
        }
    }

    public final void setTarget(Unit target) {
        this.target = target;
    }

    /**
     * Subtracts each step's cost and fails when the balance is at or below 0 before a step. So 20
     * points over costs of 10, 10, 10 fail at the third step, and an empty path returns true.
     */
    public final boolean hasMovementLeft(ObjectList path) {
        int points = moveRemaining;
        for (int i = 0; i < path.size; i++) {
            if (points <= 0) {
                return false;
            }
            points -= ((TreeNode) path.items[i]).moveCost;
        }
        return true;
    }

    /**
     * Drops every order: automation, queued stage, route and improvement, then goes idle through
     * clearOrders.
     */
    public final void clearFlagsUnit() {
        isMoving = false;
        queuedStage = -1;
        queuedSubStage = -1;
        route.clear();
        targetTile = null;
        clearOrders();
    }

    /**
     * Attack animation 11, offset by the per-type base in stats[36].
     */
    private void beginAnimation() {
        setAnimTarget(11 + stats[36], 1);
    }

    /**
     * The view is 176 by 208 pixels from the engine offset, edges inclusive.
     */
    private boolean isOnScreen() {
        if (screenX >= GameEngine.offsetX && screenY >= GameEngine.offsetY
                && screenX <= GameEngine.offsetX + 176 && screenY <= GameEngine.offsetY + 208) {
            return true;
        }
        return false;
    }

    /**
     * Plays only for engaged pieces on screen. Cities use sound 13 in eras 0 to 3 and are silent
     * after that; units map their type to a sound, and types not listed stay silent.
     */
    private void playHitSound() {
        if (engaged && isOnScreen()) {
            int sound = -1;
            if (isCity()) {
                switch (GameEngine.era) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        sound = 13;
                        break;
                    default:
                        break;
                }
            } else {
                switch (stats[4]) {
                    case 2:
                        sound = 15;
                        break;
                    case 3:
                        sound = 23;
                        break;
                    case 4:
                        sound = 13;
                        break;
                    case 5:
                        sound = 17;
                        break;
                    case 6:
                        sound = 30;
                        break;
                    case 7:
                        sound = 16;
                        break;
                    case 9:
                        sound = 21;
                        break;
                    case 10:
                        sound = 11;
                        break;
                    default:
                        break;
                }
            }
            if (sound != -1) {
                GameEngine.playSoundShort(sound, 1);
            }
        }
    }

    /**
     * Calls nextPathStep once for each frame passed since savedFrame and returns the first module
     * of type 5, or -1 if there is none.
     */
    private int findQueuedAttack() {
        Sprite sprite = animator.getSprite();
        int frame = animator.getFrame();
        for (int i = savedFrame; i < frame; i++) {
            int module = animator.nextPathStep();
            if (sprite.getModuleType(sprite.getModule(module, 0)) == 5) {
                return module;
            }
        }
        return -1;
    }

    /**
     * Applies one hit. Damage comes from the engine and is cut to 70 percent for a highlighted
     * defender, so 13 becomes 9. If the attacker is already dead, a defender that would also die
     * keeps 1 health.
     */
    private static final void resolveDuel(Unit attacker, Unit defender) {
        int damage = GameEngine.computeCombatDamage(attacker, defender);
        if (defender.highlighted) {
            damage = damage * 7 / 10;
        }
        int remaining = defender.stats[8] - damage;
        if (remaining <= 0 && attacker.stats[8] <= 0) {
            remaining = 1;
        }
        defender.setStat(8, MathUtil.max(remaining, 0));
        if (remaining <= 0) {
            // A city brought to 0 by a non-ranged, non-siege attacker changes hands. For the
            // player this may go through text prompt 19 when triggerInverted is set; owner 4 razes
            // it outside game mode 12. Ranged and siege hits leave the city at 1.
            if (defender.isCity()) {
                if (!attacker.isRanged() && !attacker.isSiege()) {
                    int owner = attacker.getOwner();
                    if (owner == GameEngine.playerOwner) {
                        GameEngine.defender = defender;
                        GameEngine.attacker = attacker;
                        if (GameEngine.triggerInverted) {
                            GameEngine.showTextAt(19, 4);
                        } else {
                            GameEngine.conquerCity(defender, attacker);
                        }
                    } else if (owner == 4 && GameEngine.gameMode != 12) {
                        GameEngine.razeCity(defender);
                    } else {
                        GameEngine.conquerCity(defender, attacker);
                    }
                } else {
                    defender.setStat(8, 1);
                }
            } else {
                // A player kill of a unit adds to the kill count for owner 2 or to gold for owner
                // 9. Owner 13's units heal 2 on any kill.
                if (GameEngine.isPlayer(attacker)) {
                    if (attacker.stats[0] == 2) {
                        GameEngine.killCount++;
                        GameEngine.markReady();
                    } else if (attacker.stats[0] == 9) {
                        GameEngine.gold++;
                    }
                }
                if (attacker.stats[0] == 13 && !attacker.isCity()) {
                    attacker.healBy(2);
                }
            }
        }
        // An engaged city loses canAttack after each hit and raises event 17.
        if (attacker.isCity() && attacker.engaged) {
            attacker.canAttack = false;
            GameEngine.raiseEvent(17);
        }
    }

    /**
     * Begins the strike sequence against tile. The piece leaves its current cell's child list and
     * takes the target's coordinates without being added to that cell.
     */
    public final void setTargetTile(TreeNode tile) {
        active = false;
        setNextState(12, 0);
        GameEngine.getTile(tileX, tileY).removeChild(this);
        GameEngine.refreshCell(tileX, tileY);
        tileX = tile.tileX;
        tileY = tile.tileY;
    }

    /**
     * Euclidean distance using the engine's integer square root; (0, 0) to (30, 40) gives 50.
     */
    private static int distance(int x1, int y1, int x2, int y2) {
        return MathUtil.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    public final void changeState(int state) {
        setNextState(state, 0);
    }

    /**
     * Only stages the change; performTurn applies it on its next call.
     */
    private void setNextState(int nextState, int nextStage) {
        this.nextState = nextState;
        this.nextStage = nextStage;
    }

    /**
     * Spends all remaining points to harvest the current tile. The player also earns 30 gold
     * scaled by the cost percent, with owner 20 getting half again, so at 100 percent that is 30,
     * or 45.
     */
    public final void collectTribute() {
        if (moveRemaining > 0) {
            TreeNode tile = GameEngine.getTile(tileX, tileY);
            GameEngine.harvestTile(tile);
            moveRemaining = 0;
            if (GameEngine.isPlayer(this)) {
                GameEngine.tributeMarks.add(tile);
                int amount = 30 * GameEngine.getCostPercent() / 100;
                if (stats[0] == 20) {
                    amount += amount / 2;
                }
                GameEngine.gold += amount;
            }
        }
    }

    /**
     * Returns to idle by dropping the target, engagement and highlight and restoring the idle
     * animation. The route is kept. The selected piece resets the board once it is out of points.
     */
    public final void clearOrders() {
        target = null;
        engaged = false;
        highlighted = false;
        setNextState(0, 0);
        if (animator != null) {
            setAnimTarget(0 + stats[36], -1);
        }
        if (GameEngine.selectedUnit == this && moveRemaining <= 0) {
            GameEngine.resetBoard();
        }
    }

    /**
     * Links this military unit with a piece that has no partner yet and stages state 9, which
     * hides the unit in the paint routines. It returns false and changes nothing when the link is
     * refused.
     */
    public final boolean attachTo(Unit escort, boolean b) {
        if (escort.escort == null && isMilitary()) {
            GameEngine.raiseEvent(13);
            escort.escort = this;
            this.escort = escort;
            setNextState(9, 0);
            if (active) {
                GameEngine.resetBoard();
            }
            if (!GameEngine.animating) {
                GameEngine.refreshCell(tileX, tileY);
            }
            return true;
        }
        return false;
    }

    /**
     * Also drops a queued stage, so a pending attack or capture after the walk is cancelled.
     */
    public final void clearPath() {
        queuedStage = -1;
        queuedSubStage = -1;
        route.clear();
    }

    private boolean isSpecialState() {
        if (state != 3 && state != 4 && state != 5) {
            return false;
        }
        return true;
    }

    /**
     * State 3 with no route. endTurn clears it for an isMoving unit, and isBusy counts it as busy.
     */
    public final void setWaiting() {
        setNextState(3, 0);
        route.clear();
    }

    /**
     * Starts building targetTile on the current cell if points remain. endTurn counts it down, and
     * state 10 in performTurn finishes it.
     */
    public final void assignTarget(TreeNode targetTile) {
        if (moveRemaining <= 0) {
            return;
        }
        this.targetTile = targetTile;
        setNextState(10, 0);
        setAnimTarget(0 + stats[36], -1);
        GameEngine.raiseEvent(18);
        if (isOnScreen() && GameEngine.isPlayer(this)) {
            GameEngine.playSoundOnce(28, 1);
        }
    }

    public final boolean isWorker() {
        if (kind == 1 && stats[4] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isSettler() {
        if (kind == 1 && stats[4] == 0) {
            return true;
        }
        return false;
    }

    public final boolean isCity() {
        if (kind == 0) {
            return true;
        }
        return false;
    }

    public final boolean isSameTile(Unit unit) {
        if (tileX == unit.tileX && tileY == unit.tileY) {
            return true;
        }
        return false;
    }

    /**
     * Starts an attack with all points spent. A zero attackDelay lets a stage-4 barrage fire on
     * its first tick, and stage 0 then chooses the ranged or melee path.
     */
    public final void engageWith(Unit target) {
        if (moveRemaining > 0 && isMilitary()) {
            this.target = target;
            attackDelay = 0;
            canAttack = false;
            engaged = true;
            moveRemaining = 0;
            GameEngine.raiseEvent(18);
            setNextState(6, 0);
            playHitSound();
        }
    }

    /**
     * Checks occupants only on the step where the points run out, or on the last step. For
     * example, 15 points over costs 10, 10 skip the first step's occupants (5 left) and check the
     * second. A military mover is blocked by a living military occupant that is not a city of its
     * own owner; a civilian mover is blocked by another civilian or by any occupant with a
     * different owner.
     */
    public final boolean canMoveAlong(ObjectList path) {
        int points = moveRemaining;
        for (int i = 0; i < path.size; i++) {
            TreeNode tile = (TreeNode) path.items[i];
            if (points <= 0) {
                break;
            }
            points -= tile.moveCost;
            int count = tile.replaceChildren(GameEngine.activeSprites);
            for (int j = 0; j < count; j++) {
                Unit unit = (Unit) GameEngine.activeSprites.items[j];
                // only units on the last reachable step can block the move
                if (points > 0 && i != path.size - 1) {
                    continue;
                }
                if (isMilitary() && unit.isMilitary()
                        && (!unit.isCity() || unit.isCity() && !GameEngine.sameOwner(this, unit))
                        && unit.stats[8] > 0) {
                    return false;
                }
                if (isCivilian() && (unit.isCivilian() || !GameEngine.sameOwner(this, unit))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces this unit with a city built from template findTemplate(0, 4, 0, true), with the
     * same owner, cell and position. stats[30] is set on the city when the owner has no counted
     * pieces, which also loads its label from the name set just before. The unit is removed before
     * the city is added.
     */
    public final Unit foundCity() {
        Unit city = GameEngine.findTemplate(0, 4, 0, true);
        TreeNode tile = GameEngine.getTile(tileX, tileY);
        city.setStat(7, GameEngine.nextCityName(stats[0]));
        city.setStat(0, stats[0]);
        city.tileX = tileX;
        city.tileY = tileY;
        city.screenX = screenX;
        city.screenY = screenY;
        city.setSelected(GameEngine.countUnits(stats[0]) == 0);
        city.beginTurn(true);
        if (GameEngine.isPlayer(city)) {
            GameEngine.explore(tileX, tileY, 3);
            GameEngine.updateBuildable(city);
        }
        GameEngine.removeUnit(this, false);
        GameEngine.claimTile(tile);
        GameEngine.refreshOwner(city.getOwner());
        GameEngine.addUnit(city);
        GameEngine.raiseEvent(12);
        GameEngine.resetFlagsAt(tileX, tileY);
        GameEngine.updateCounts();
        if (GameEngine.isPlayer(city)) {
            GameEngine.computeScore();
            GameEngine.centreView();
        }
        // The first piece on the cell in state 5 joins the new city as its escort.
        for (Unit unit = tile.firstChild(); unit != null; unit = tile.nextChild()) {
            if (unit.state == 5) {
                unit.attachTo(city, false);
                break;
            }
        }
        // Raises the founded cell's step cost by 20, which advanceAlongRoute and the turn counts
        // then use.
        tile.moveCost += 20;
        recalcStats();
        GameEngine.refreshCell(tileX, tileY);
        return city;
    }

    /**
     * Approach then attack. Trims stats[10] steps off the end of the route so the walk stops in
     * range (range 1 on a 4-step route walks 3), and queues combat stage 0 for when the walk ends.
     * target must already be set, because the settle stage drops orders without one.
     */
    public final void queueMovement() {
        short range = stats[10];
        for (int i = 0; i < range && route.size > 0; i++) {
            route.removeAt(route.size - 1);
        }
        queuedStage = 6;
        queuedSubStage = 0;
        engaged = true;
        if (!resumeIfRouted()) {
            setNextState(1, 3);
        }
        playHitSound();
    }

    /**
     * Same chaining as queueMovement, but the queued stage is the capture (stage 5) and the route
     * is kept whole.
     */
    public final void resumeRoute() {
        queuedStage = 6;
        queuedSubStage = 5;
        if (!resumeIfRouted()) {
            setNextState(1, 3);
        }
    }

    /**
     * Clears stageChanged so that the queued stage waits until this new walk has finished.
     */
    public final boolean resumeIfRouted() {
        if (route.size > 0) {
            stageChanged = false;
            setNextState(1, 0);
            return true;
        }
        return false;
    }

    /**
     * Scans ahead for a step that can be reached and entered, but only ever moves onto the first
     * one. The scan fails at a cell owned by a city that is neither this owner's nor hostile. It
     * succeeds at the first step reached with points left that is empty or whose occupants allow
     * entry; on failure the whole route is discarded.
     */
    private boolean advanceAlongRoute() {
        if (route.size > 0 && moveRemaining > 0) {
            int points = moveRemaining;
            boolean canStep;
            int i = 0;
            while (true) {
                if (i >= route.size) {
                    canStep = false;
                    break;
                }
                TreeNode tile = (TreeNode) route.items[i];
                int count = tile.replaceChildren(GameEngine.activeSprites);
                short owner = stats[0];
                int tileOwner;
                if (tile.city != null) {
                    tileOwner = tile.city.stats[0];
                } else {
                    tileOwner = -1;
                }
                if (!(tileOwner == -1 || owner == tileOwner || GameEngine.isHostile(owner, tileOwner))) {
                    canStep = false;
                    break;
                }
                if (count == 0 && points > 0) {
                    canStep = true;
                    break;
                }
                if (count > 0 && points > 0) {
                    boolean clear = true;
                    for (int j = 0; j < count; j++) {
                        Unit unit = (Unit) GameEngine.activeSprites.items[j];
                        // The occupant rules are: no entry into a cell with a living military
                        // occupant other than an own city; no entry for two non-military pieces;
                        // and no entry into another owner's civilian, or any foreign piece for a
                        // non-military mover, unless a military mover has a target.
                        if (clear && isMilitary() && unit.isMilitary()
                                && (!unit.isCity() || unit.isCity() && !GameEngine.sameOwner(this, unit))
                                && unit.stats[8] > 0) {
                            clear = false;
                        }
                        if (clear && !isMilitary() && !unit.isMilitary()) {
                            clear = false;
                        }
                        if (clear && (!isMilitary() || isMilitary() && target == null && unit.isCivilian())
                                && !GameEngine.sameOwner(this, unit)) {
                            clear = false;
                        }
                    }
                    if (clear) {
                        canStep = true;
                        break;
                    }
                }
                points -= tile.moveCost;
                i++;
            }
            if (canStep) {
                TreeNode next = (TreeNode) route.items[0];
                route.removeAt(0);
                // The step is free only on an activated cell of one of this owner's cities; any
                // other step pays its cost, clamped at 0.
                if (next.getCityOwner() != stats[0] || !next.isActivated()) {
                    moveRemaining -= next.moveCost;
                }
                moveRemaining = MathUtil.max(moveRemaining, 0);
                short duration;
                // A computer-owned piece stepping onto a cell whose kind is not 1 slides in 10.
                // Everything else uses stats[54], with 0 meaning 300.
                if (!GameEngine.isPlayer(this) && next.kind != 1) {
                    duration = 10;
                } else {
                    duration = stats[54];
                    if (duration == 0) {
                        duration = 300;
                    }
                }
                int fromX = tileX;
                int fromY = tileY;
                int toX = next.tileX;
                int toY = next.tileY;
                targetTile = null;
                // A step onto the current cell changes nothing, but still counts as success and
                // uses up the step.
                if (fromY != toY || fromX != toX) {
                    GameEngine.getTile(tileX, tileY).removeChild(this);
                    tileY = toY;
                    tileX = toX;
                    GameEngine.getTile(tileX, tileY).addChild(this);
                    targetPx = GameEngine.tileScreenXFor(fromX, fromY);
                    targetPy = GameEngine.rowToScreenY(fromX);
                    anchorX = GameEngine.tileScreenXFor(toX, toY);
                    anchorY = GameEngine.rowToScreenY(toX);
                    moveTotal = duration;
                    moveTimer = duration;
                    setAnimTarget(0 + stats[36], -1);
                    setNextState(1, 1);
                }
                return true;
            }
            route.clear();
            return false;
        }
        return false;
    }

    /**
     * Fills rect with x, y, width and height of the current frame's first part, offset to
     * (offsetX, offsetY); without an animator it uses frame 0 of the icon sprite.
     * GameEngine.clipRect is used as scratch and its contents are overwritten, and the results are
     * narrowed to short.
     */
    public final void getScreenRect(short[] rect, int offsetX, int offsetY) {
        Sprite sprite = animator == null ? GameEngine.iconSprites[type] : animator.getSprite();
        int frame = 0;
        int flags = 0;
        if (animator != null) {
            frame = animator.getSprite().getFrameIndex(animator.getIndex(), 0);
            flags = sprite.getFlags(animator.getIndex(), 0);
        }
        if (sprite.getPartCount(frame) > 0) {
            sprite.getRect(frame, 0, GameEngine.clipRect, flags);
            GameEngine.clipRect[0] += offsetX;
            GameEngine.clipRect[1] += offsetY;
        } else {
            sprite.getRectOffset(GameEngine.clipRect, frame, offsetX, offsetY, flags);
            GameEngine.clipRect[2] -= GameEngine.clipRect[0];
            GameEngine.clipRect[3] -= GameEngine.clipRect[1];
        }
        rect[0] = (short) GameEngine.clipRect[0];
        rect[1] = (short) GameEngine.clipRect[1];
        rect[2] = (short) GameEngine.clipRect[2];
        rect[3] = (short) GameEngine.clipRect[3];
    }

    /**
     * Cities heal 1 per call. A unit heals only with points left: 3 in its own territory when the
     * engine reports the tile blocked, 2 elsewhere in its own territory, 1 outside. A unit in
     * state 5 with no escort goes idle once it reaches full health.
     */
    public final void regenerate() {
        switch (kind) {
            case 0:
                if (stats[8] < stats[9]) {
                    healBy(1);
                }
                break;
            case 1:
                if (moveRemaining > 0 && stats[8] < stats[9]) {
                    TreeNode tile = GameEngine.getTile(tileX, tileY);
                    if (tile.getCityOwner() == stats[0]) {
                        if (GameEngine.isBlocked(tile)) {
                            healBy(3);
                        } else {
                            healBy(2);
                        }
                    } else {
                        healBy(1);
                    }
                    if (stats[8] == stats[9] && state == 5 && escort == null) {
                        clearOrders();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-turn bookkeeping. A city refills to 100, recalculates, and counts its item down one
     * turn, delivering it at zero. A unit refills from stats[32], with 10 more for owner 14's
     * mounted units. It also drops a waiting automated order and counts down its improvement and
     * the state 11, stage 2 counter.
     */
    public final void endTurn() {
        attackedThisTurn = false;
        switch (kind) {
            case 0:
                moveRemaining = 100;
                recalcStats();
                if (attached != null) {
                    attached.health--;
                    // Counts down one turn per endTurn, so an item with maxHealth 4 is delivered
                    // on the fourth call.
                    if (attached.health <= 0) {
                        attached.health = 0;
                        attached.maxHealth = 0;
                        deliverTo(attached);
                        if (GameEngine.isPlayer(attached) && attached.kind == 1) {
                            GameEngine.playSoundShort(27, 1);
                        }
                        // When the player finishes a type 9 aircraft, every cell within two steps
                        // of each unexplored foreign city gets status 1.
                        if (attached.stats[4] == 9 && attached.isAircraft()
                                && attached.stats[0] == GameEngine.playerOwner) {
                            for (int i = 0; i < GameEngine.units.size; i++) {
                                Unit unit = (Unit) GameEngine.units.items[i];
                                if (unit.kind == 0 && unit.stats[0] != GameEngine.playerOwner
                                        && !GameEngine.tiles[unit.tileX][unit.tileY].isExplored()) {
                                    GameEngine.freeTiles.clear();
                                    GameEngine.collectReachable(unit.tileX, unit.tileY, GameEngine.freeTiles, 2);
                                    for (int j = 0; j < GameEngine.freeTiles.size; j++) {
                                        ((TreeNode) GameEngine.freeTiles.items[j]).setStatus(1);
                                    }
                                }
                            }
                        }
                        attached = null;
                        supportMode = -2;
                    }
                    inCombatView = false;
                }
                break;
            case 1:
                moveRemaining = stats[32];
                if (stats[0] == 14 && isMounted()) {
                    moveRemaining += 10;
                }
                if (isMoving && state == 3) {
                    clearOrders();
                }
                if (targetTile != null) {
                    targetTile.turnsLeft--;
                }
                if (state == 11 && stage == 2) {
                    buildTurns--;
                    new StringBuffer().append("Build road ").append(buildTurns).append(" turns...");
                }
                extraTurns = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Never raises health above the cap in stats[9].
     */
    private void healBy(int amount) {
        setStat(8, MathUtil.min(stats[8] + amount, stats[9]));
    }

    /**
     * Completes an item. A kind 1 item spawns at this city, and a military one gains a level for
     * each of entries 4 and 12 that has status 2. A kind 3 item is given status 2 and its stats 40
     * to 52 are added to this city's. Both cases raise event 14 and return the city to idle.
     */
    private void deliverTo(Unit unit) {
        short unitType = unit.stats[4];
        if (unit.kind == 1) {
            if (unit.isMilitary()) {
                if (isGarrisoned(4)) {
                    unit.advanceLevel(1);
                }
                if (isGarrisoned(12)) {
                    unit.advanceLevel(1);
                }
            }
            GameEngine.spawnUnit(unit, stats[0], tileX, tileY);
        } else if (unit.kind == 3) {
            setUnitStatus(unitType, 2);
            loadStats(unitType);
            if (GameEngine.isPlayer(this)) {
                GameEngine.playSoundOnce(24, 1);
            }
        }
        GameEngine.raiseEvent(14);
        GameEngine.deliveryMarks.add(unit);
        clearOrders();
    }

    public final boolean isSelected() {
        if (stats[30] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Also loads label from the string id in stats[7], so the name must be set before this call.
     */
    public final void setSelected(boolean b) {
        setStat(30, b ? 1 : 0);
        label = MathUtil.getString(stats[7]);
    }

    /**
     * Adds the building template's modifiers (stats 40 to 52) to this city's. Repeated deliveries
     * of the same entry add them again.
     */
    private void loadStats(int type) {
        Unit template = GameEngine.findTemplate(3, 4, type, false);
        addStat(40, template.stats[40]);
        addStat(41, template.stats[41]);
        addStat(42, template.stats[42]);
        addStat(43, template.stats[43]);
        addStat(44, template.stats[44]);
        addStat(45, template.stats[45]);
        addStat(46, template.stats[46]);
        addStat(47, template.stats[47]);
        addStat(49, template.stats[49]);
        addStat(50, template.stats[50]);
        addStat(51, template.stats[51]);
        addStat(52, template.stats[52]);
        addStat(48, template.stats[48]);
    }

    /**
     * Rebuilds a city's per-turn figures. Stats 14, 15, 18, 19, 23 and 2 are reset or seeded, then
     * owned tiles, buildings with status 2 and engine flags add to them. Food (stat 24) then
     * accrues by net income and changes size, and stat 20 accumulates toward border growth. The
     * percentage bonuses are applied last so they scale the finished totals.
     */
    final void recalcStats() {
        // percentage modifiers collected below and applied at the end
        int percent15 = 0;
        int percent14 = 0;
        int percent19 = 0;
        int percent23 = 0;
        int percent2 = 0;
        if (isSelected()) {
            setStat(15, 3);
            setStat(23, GameEngine.baseSpeed);
            setStat(14, 3);
            setStat(19, 1);
            addStat(20, 1);
            if (stats[0] == 6) {
                percent14 = 20;
            }
        } else {
            setStat(15, 0);
            setStat(19, 0);
            setStat(23, 0);
            setStat(14, 1);
        }
        if (stats[0] == 8) {
            addStat(19, 2);
            addStat(20, 2);
        }
        setStat(2, 0);
        addStat(14, GameEngine.baseValue);
        setStat(18, GameEngine.bonusValue);
        if (stats[0] == 19 && isSelected()) {
            boostStat(18, 50);
        }
        // Walks the whole map on every call to find the tiles whose city is this one.
        for (int x = 0; x < GameEngine.mapWidth; x++) {
            for (int y = 0; y < GameEngine.mapHeight; y++) {
                TreeNode tile = GameEngine.tiles[x][y];
                if (tile.city == this) {
                    addStat(14, tile.foodYield);
                    addStat(18, tile.goldYield);
                    addStat(15, tile.productionYield);
                    if (GameEngine.isFlagSet(5) && tile.isKindB()) {
                        addStat(23, 1);
                    }
                    if (tile.improvementId != -1 && GameEngine.knowsTech(tile.improvementId, GameEngine.isPlayer(this))) {
                        addStat(14, tile.foodBonus);
                        addStat(18, tile.goldBonus);
                        addStat(15, tile.productionBonus);
                    }
                }
            }
        }
        short size = stats[1];
        if (unitStatus != null) {
            for (int i = 0; i < unitStatus.length; i++) {
                if (isGarrisoned(i)) {
                    Unit building = GameEngine.findTemplate(3, 4, i, false);
                    addStat(14, building.stats[51]);
                    addStat(18, building.stats[41]);
                    addStat(15, building.stats[49]);
                    addStat(19, building.stats[44]);
                    addStat(20, building.stats[44]);
                    addStat(2, building.stats[47]);
                    // Scales with size: size 7 with a building value of 15 adds 7 * 15 / 10 = 10.
                    addStat(23, size * building.stats[42] / 10);
                    percent19 += building.stats[45];
                    percent23 += building.stats[43];
                }
            }
        }
        if (GameEngine.isFlagSet(0)) {
            addStat(18, 2);
            if (isSelected()) {
                addStat(19, 5);
            }
        }
        if (GameEngine.isFlagSet(2)) {
            addStat(15, 3);
            if (isSelected()) {
                addStat(15, stats[1] >> 1);
            }
        }
        if (GameEngine.isFlagSet(7)) {
            addStat(19, 5);
        }
        if (GameEngine.isFlagSet(8)) {
            addStat(14, 5);
        }
        if (GameEngine.isFlagSet(4)) {
            addStat(2, 5);
            percent2 -= 25;
        }
        if (GameEngine.isFlagSet(1)) {
            addStat(14, 1);
            addStat(19, 1);
        }
        if (GameEngine.isFlagSet(9) && isSelected()) {
            percent15 += 25;
        }
        int productionPercent = percent15 + stats[50];
        // Each point of size above stats[27] adds one to stat 14.
        int surplus = stats[1] - stats[27];
        if (surplus > 0) {
            addStat(14, surplus);
        }
        addStat(23, size);
        if (supportMode == 2) {
            addStat(23, stats[14] / 4);
        }
        if (stats[0] == 3) {
            percent23 += 10;
        }
        if (supportMode == 1) {
            addStat(15, stats[14] / 4);
        }
        // Morale drops by half the size, so size 7 gives -3, except in game mode 4 or with
        // supportMode 0. The -25 percent from flag 4 then scales the whole of stat 2.
        int moraleChange;
        if (GameEngine.gameMode == 4) {
            moraleChange = 0;
        } else if (supportMode == 0) {
            moraleChange = 0;
        } else {
            moraleChange = -stats[1] / 2;
        }
        addStat(2, moraleChange);
        boostStat(2, percent2);
        addStat(24, getNetIncome());
        // For the player outside mode 4, difficulty 2 cuts the stored food balance by 75 percent
        // and difficulty 3 or 4 zeroes it. This applies to the whole balance, not just this turn's
        // gain.
        if (GameEngine.isPlayer(this) && GameEngine.gameMode != 4) {
            if (GameEngine.difficulty == 2) {
                boostStat(24, -75);
            } else if (GameEngine.difficulty == 3 || GameEngine.difficulty == 4) {
                setStat(24, 0);
            }
            if (GameEngine.difficulty == 0) {
                percent14 = 25;
            } else if (GameEngine.difficulty == 3) {
                percent14 = -50;
            }
        }
        // A balance at or above the threshold adds one size and carries the excess: a threshold of
        // 20 with a balance of 26 leaves 6 and sets the threshold for the new size. Size grows at
        // most once per call.
        if (stats[24] >= stats[25]) {
            if (GameEngine.isPlayer(this)) {
                GameEngine.raiseEvent(11);
            }
            addStat(1, 1);
            addStat(24, -stats[25]);
            setStat(25, computeGrowthFood());
        }
        // A negative balance costs one size and a recorded loss for the side, and restarts the
        // balance at 0.
        if (stats[24] < 0) {
            addStat(1, -1);
            int side = GameEngine.isPlayer(this) ? 0 : 1;
            GameEngine.losses[side]++;
            setStat(25, computeGrowthFood());
            setStat(24, 0);
        }
        int index = stats[27] - 7;
        if (index < 0) {
            index = 0;
        } else if (index >= GameEngine.borderCulture.length) {
            index = GameEngine.borderCulture.length - 1;
        }
        // Border threshold is the table entry for stats[27] - 7, clamped to the table, times 100
        // over the cost percent; an entry of 50 at 200 percent gives 25.
        int threshold = GameEngine.borderCulture[index] * 100 / GameEngine.getCostPercent();
        if (stats[20] >= threshold) {
            addStat(20, -threshold);
            GameEngine.growBorder(this);
        }
        boostStat(15, productionPercent);
        boostStat(19, percent19);
        boostStat(20, percent19);
        boostStat(23, percent23);
        boostStat(12, 0);
        boostStat(14, percent14);
    }

    /**
     * Uses growthFood[size - 1], clamped to the table and scaled by the cost percent; owner 11
     * pays a quarter less. Size 3 with an entry of 40 at 150 percent gives 60, or 45 for owner 11.
     */
    public final int computeGrowthFood() {
        int index = stats[1] - 1;
        if (index < 0) {
            index = 0;
        } else if (index >= GameEngine.growthFood.length) {
            index = GameEngine.growthFood.length - 1;
        }
        int food = GameEngine.growthFood[index] * GameEngine.getCostPercent() / 100;
        if (stats[0] == 11) {
            food -= food / 4;
        }
        return food;
    }

    /**
     * Status 2 is what starting buildings and delivered kind 3 items receive. unitStatus must
     * exist, so this only works on a city that allocated its tables.
     */
    public final boolean isGarrisoned(int typeId) {
        if (unitStatus[typeId] == 2) {
            return true;
        }
        return false;
    }

    public final boolean isPending(int typeId) {
        if (unitStatus[typeId] == 1) {
            return true;
        }
        return false;
    }

    public final void setUnitStatus(int i, int value) {
        unitStatus[i] = (byte) value;
    }

    public final void setVisibility(int n, int n2) {
        visibility[n] = (byte) n2;
    }

    /**
     * Indexes the table by the other piece's type, stats[4], which must be below 11.
     */
    public final int getVisibilityOf(Unit unit) {
        short unitType = unit.stats[4];
        return visibility[unitType];
    }

    public final boolean isVisibleTo(int n) {
        if (visibility[n] == 1) {
            return true;
        }
        return false;
    }

    /**
     * With n equal to 1 it checks the visibility table for value 3; otherwise it checks the
     * building table.
     */
    public final boolean canReach(int n, int n2) {
        if (n == 1) {
            if (visibility[n2] == 3) {
                return true;
            }
            return false;
        }
        if (unitStatus[n2] == 3) {
            return true;
        }
        return false;
    }

    /**
     * stats[18] minus two per size, so 14 with size 5 gives 4.
     */
    public final int getNetIncome() {
        return stats[18] - 2 * stats[1];
    }

    /**
     * Turns until growth: the shortfall divided by net income, rounded up. Threshold 20, balance 6
     * and net 4 give 4, and zero net returns -1.
     */
    public final int findTerrainIndex() {
        int net = getNetIncome();
        if (net == 0) {
            return -1;
        }
        return GameEngine.ceilDiv(stats[25] - stats[24], net);
    }

    /**
     * Busy in states 3, 4 or 5, while producing, or when out of points in states 0, 7, 10 or 11.
     * An idle unit with points left is not busy.
     */
    public final boolean isBusy() {
        if (!isSpecialState() && (moveRemaining != 0 || state != 0 && state != 7 && state != 10 && state != 11)
                && attached == null) {
            return false;
        }
        return true;
    }

    /**
     * True while stepping (state 1 outside stage 2), with a staged change pending, or in combat.
     */
    public final boolean needsUpdate() {
        if (state == 1 && stage != 2 || state != nextState || stage != nextStage || isInCombat()) {
            return true;
        }
        return false;
    }

    public final boolean isInCombat() {
        if (state != 6 && nextState != 6) {
            return false;
        }
        return true;
    }

    public final boolean isBuilding() {
        if (state == 12) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only for a piece in state 0 with nothing staged, no route, lastTileRow at -1
     * and no item; any outstanding work makes it true.
     */
    public final boolean isIdleNoOrders() {
        if (!isSpecialState() && state == 0 && nextState == 0 && route.size <= 0 && lastTileRow == -1
                && attached == null) {
            return false;
        }
        return true;
    }

    public final void attachToUnitAt(int i, int type) {
        attachUnit(GameEngine.findTemplate(i, 4, type, false));
    }

    /**
     * Starts producing a copy of unit. The engine's build time becomes both health and maxHealth,
     * so it must fit in a byte. A unit item with stats[35] set takes one of that resource from the
     * owner's stock, and a null unit is ignored.
     */
    public final void attachUnit(Unit unit) {
        if (unit == null) {
            return;
        }
        attached = unit.copy();
        supportMode = -1;
        attached.health = (byte) GameEngine.computeBuildTime(this);
        attached.maxHealth = attached.health;
        setNextState(7, 0);
        if (attached.kind == 1 && attached.stats[35] != -1) {
            GameEngine.addStock(stats[0], attached.stats[35], -1);
        }
    }

    /**
     * Finishes the item at once, whatever turns are left, and returns the city to the no-item
     * mode.
     */
    public final void detachUnit() {
        deliverTo(attached);
        attached = null;
        supportMode = -2;
    }

    /**
     * Share of turns remaining, so 3 of 4 gives 75.
     */
    public final int getHealthPercent() {
        return health * 100 / maxHealth;
    }

    /**
     * stats[5] scaled by the cost percent; 60 at 150 percent gives 40.
     */
    public final int getPrice() {
        return stats[5] * 100 / GameEngine.getCostPercent();
    }

    /**
     * The price of the turns still remaining: 3 of 4 turns at 40 gives 30.
     */
    public final int getBuyPrice() {
        return health * getPrice() / maxHealth;
    }

    public final int getHealth() {
        return health;
    }

    /**
     * Cities show their name string; units show a string table entry offset by their type, plus
     * the cell.
     */
    public final String toString() {
        String s;
        if (kind == 0) {
            s = new StringBuffer().append("< City: ").append(MathUtil.getString(stats[7])).append(" >").toString();
        } else {
            s = new StringBuffer().append("< Unit: ").append(MathUtil.getString(537 + stats[4])).append("(")
                    .append(tileX).append(", ").append(tileY).append(") >").toString();
        }
        return s;
    }
}
