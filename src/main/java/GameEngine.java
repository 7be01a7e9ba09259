/*
 * Holds the whole game in static fields and runs it. load rebuilds per-game state and reads the
 * sprites, rules, tiles, unit templates and start map from resources. The GameCore loop calls
 * update under the canvas lock to scroll the view and advance units and effects by the elapsed
 * milliseconds. paint and keyPressed are synchronized on the same canvas, so a frame, a key and an
 * update never interleave. Keys move the cursor, give FIRE orders, send unit or city commands, or
 * end the turn through endTurn. load must run before the first update or paint, since both read
 * units, tiles and effects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game: the hex map and its view, the units and cities on it, the rules read from the data
 * resources, the turn flow with the computer side, and the player's keys.
 *
 * Tile (x, y) is row x, column y; odd rows stand half a tile to the right.
 */
public final class GameEngine extends Screen {
    /**
     * Width of a hex tile in px. tileScreenXFor steps columns by this width and shifts odd rows
     * right by half of it.
     */
    static final int TILE_W = 24;
    /**
     * Vertical distance between row centres. rowToScreenY puts row x at x * ROW_H + ROW_H / 2, so
     * row 2 is at 45.
     */
    static final int ROW_H = 18;
    static final int VIEW = 176; // the map view is VIEW x VIEW px, the HUD strip below it

    // map and view
    static TreeNode[][] tiles;
    /**
     * The number of rows, which is the first index of tiles. It is read from the map header and
     * bounds cursorRow and every tile x.
     */
    static int mapWidth;
    /**
     * The number of columns, which is the second index of tiles. It bounds cursorCol and every
     * tile y.
     */
    static int mapHeight;
    static TreeNode[] terrains; // tile types by kind
    static int[] improvementOf; // the tile type a worker turns each kind into (-1: none)
    /**
     * The scroll actually drawn, in world px. update moves it toward viewX/viewY by at most 8 px
     * per pass.
     */
    static int offsetX;
    static int offsetY;
    /**
     * The scroll target set by scrollTo. isViewSettled is true once offsetX/offsetY have reached
     * it.
     */
    private static int viewX;
    private static int viewY;
    static int cursorRow;
    static int cursorCol;
    /**
     * Screen y of the cursor row, recomputed on every paint.
     */
    static int cursorY;
    static int strikeLineY; // y reference of the air strike line; any value gives the same line
    static int panelOffset;
    static int[] clipRect = new int[4];
    static short[] moveRect = new short[4];

    // pictures
    static Sprite[] iconSprites;
    /**
     * Three animation slots. load fills slot 2 with a player on sprite 15.
     */
    static Player2[] animations;
    /**
     * Sprite draws held by drawSpriteOrQueue as {sprite, {frame, x, y, flags}}. drawQueued replays
     * them in paint and then empties the list.
     */
    private static ObjectList queued = new ObjectList();
    /**
     * An entry with ms 0 is a tile effect that ends when its animation finishes. An entry with ms
     * > 0 is a projectile that update removes once elapsed reaches ms.
     */
    private static ObjectList effects; // {Player2, {fromX, fromY, toX, toY, ms, elapsed}}

    // units and cities
    static ObjectList units;
    /**
     * Prototypes read from /units. findTemplate looks them up and, when asked, copies one for the
     * map.
     */
    static ObjectList templates;
    static ObjectList activeSprites = new ObjectList();
    static ObjectList freeTiles = new ObjectList();
    /**
     * Units or tiles that paint draws with a marker. endTurn clears them all.
     */
    static ObjectList deliveryMarks;
    static ObjectList improvementMarks;
    static ObjectList attackMarks;
    static ObjectList tributeMarks;
    /**
     * The unit or city chosen by FIRE. Its active flag is set while it is selected and cleared by
     * resetBoard.
     */
    static Unit selectedUnit;
    static Unit tempUnit;
    static boolean hasTempUnit;
    /**
     * The unit that executeCommand moves or sets to work. It must be set before the call.
     */
    static Unit scriptUnit;
    /**
     * When the player closes a dialog, keyPressed hands the defender to the attacker's side.
     */
    static Unit attacker;
    static Unit defender;
    static boolean isDemo;
    static boolean animating;
    static short[] startBuildings;
    static int startSize;

    // rules
    static int playerOwner;
    /**
     * Owner id of the human side, from the map header. isPlayer compares a unit's stat 0 with it.
     */
    static int era;
    static int[] eraBonus;
    /**
     * counts[0] is the player's cities and counts[1] all other cities, as set by updateCounts.
     */
    static int[] counts = new int[2];
    static int[] unitLevels;
    static int[] borderCulture;
    static int[] growthFood;
    static int baseSpeed;
    static int baseValue;
    static int bonusValue;
    static int difficulty;
    static int gameMode;
    static boolean triggerInverted = true;
    private static int costPercent;
    private static int scriptRadius;
    private static int[] flags;
    private static int[][] techs; // known techs: the player's, the others'
    private static int[] resourceTechs;
    /**
     * Read by unitBonusOf as flat triples.
     */
    private static int[] unitBonus; // owner, unit type, percent
    private static int automationOwner;

    // score and state of play
    static int gold;
    static int killCount;
    static int[] losses;
    static int[][] lossesByType;
    /**
     * Per owner, a count for each resource. updateBuildable requires a positive count for a
     * template that names a resource.
     */
    private static int[][] stock;
    /**
     * A per-owner counter that nextCityName advances.
     */
    private static int[] cityNames;
    static int turn;
    static int score;
    /**
     * A bit set written by raiseEvent and read by hasEvent. endTurn clears it. Bit 20 is raised
     * when a projectile lands and cleared when a new one is spawned.
     */
    private static int events;
    /**
     * update resets moveQueued and battleMode at the start of each pass, and keyPressed ignores
     * game keys while either is set.
     */
    static boolean moveQueued;
    static boolean battleMode;
    /**
     * -1 when no dialog is open. Otherwise it is the page drawn over the view, and update stops
     * advancing units until a key closes it.
     */
    static int dialogPage;

    public GameEngine(Object midlet, Object display) {
        super(midlet, display);
        setFullScreenMode(true); // the map view and the HUD strip below it take 176 x 208
    }

    /**
     * Reads the pictures, layout pages and texts, then builds the game from the rules, the
     * templates and the start map.
     */
    static void load() {
        // Per-game state is rebuilt on every call, so a second load restarts the game. Owner ids
        // index these arrays and must be below 21.
        units = new ObjectList();
        templates = new ObjectList();
        effects = new ObjectList();
        deliveryMarks = new ObjectList();
        improvementMarks = new ObjectList();
        attackMarks = new ObjectList();
        tributeMarks = new ObjectList();
        losses = new int[2];
        lossesByType = new int[21][11];
        stock = new int[21][4];
        cityNames = new int[21];
        turn = 1;
        killCount = 0;
        events = 0;
        // No dialog is open at the start.
        dialogPage = -1;
        if (iconSprites == null) { // pictures, pages and texts load once
            Screen.init();
            sprites = new Sprite[16];
            iconSprites = new Sprite[10];
            fonts = new LabelPainter[1];
            openResource("/sprites");
            // Each group begins with a header row. s.load reads the rows that follow and returns
            // the index of the next header. header[0] chooses the array (0 icons, 1 sprites,
            // anything else fonts), and header[1] is the slot.
            for (int e = 0; e < entries.length;) {
                int[] header = readValues(e);
                Sprite s = header[0] == 2 ? new LabelPainter() : new Sprite();
                e = s.load(e + 1, header);
                if (header[0] == 0) {
                    iconSprites[header[1]] = s;
                } else if (header[0] == 1) {
                    sprites[header[1]] = s;
                } else {
                    fonts[header[1]] = (LabelPainter) s;
                }
            }
            loadFixedPages();
            loadAuxThenMain();
            // The back buffer matches the full-screen size: the 176 px map view plus the HUD
            // strip, 208 px in all.
            setBackBuffer(Image.createImage(VIEW, 208));
            animations = new Player2[3];
            animations[2] = new Player2();
            animations[2].setSprite(sprites[15]);
            loadTexts("/text");
        }

        // The rule rows come in a fixed order. Row 5 holds the scalar settings by position.
        openResource("/rules");
        int[][] rules = readRows(0, entries.length);
        eraBonus = rules[0];
        unitLevels = rules[1];
        borderCulture = rules[2];
        growthFood = rules[3];
        startBuildings = new short[rules[4].length];
        for (int i = 0; i < startBuildings.length; i++) {
            startBuildings[i] = (short) rules[4][i];
        }
        int[] v = rules[5];
        baseSpeed = v[0];
        baseValue = v[1];
        bonusValue = v[2];
        startSize = v[3];
        difficulty = v[4];
        gameMode = v[5];
        era = v[6];
        costPercent = v[7];
        scriptRadius = v[8];
        gold = v[9];
        flags = rules[6];
        // Row 7 is the player's techs and row 8 the other side's, matching knowsTech's index 0 and
        // 1.
        techs = new int[][] {rules[7], rules[8]};
        resourceTechs = rules[9];
        unitBonus = rules[10];

        // One entry per terrain kind, and the entry index is the kind. Values are positional, and
        // v[15] is the kind a worker turns this one into.
        openResource("/tiles");
        terrains = new TreeNode[entries.length];
        improvementOf = new int[entries.length];
        for (int k = 0; k < terrains.length; k++) {
            v = readValues(k);
            TreeNode t = terrains[k] = new TreeNode();
            t.kind = k;
            t.imageIndex = v[0];
            t.secondarySpriteId = v[1];
            t.secondarySpriteY = v[2];
            t.moveCost = v[3];
            t.defencePercent = v[4];
            t.foodYield = v[5];
            t.goldYield = v[6];
            t.productionYield = v[7];
            t.improvementId = v[8];
            t.foodBonus = v[9];
            t.goldBonus = v[10];
            t.productionBonus = v[11];
            t.turnsLeft = v[12];
            t.resourceId = v[13];
            t.resourceAmount = v[14];
            improvementOf[k] = v[15];
        }

        // Each unit row holds two constructor values followed by pairs of stat index and value.
        // For example, 4, 7 sets stat 4 to 7.
        openResource("/units");
        for (int e = 0; e < entries.length; e++) {
            v = readValues(e);
            Unit u = new Unit(v[1], 0, 0, v[0]);
            for (int i = 2; i < v.length; i += 2) {
                u.setStat(v[i], v[i + 1]);
            }
            templates.add(u);
        }

        // Row 0 is the header (width, height, player owner). Rows 1..mapWidth give the terrain
        // kind of each column of row x. Every later row is a unit.
        openResource("/map");
        int[][] map = readRows(0, entries.length);
        closeResource();
        mapWidth = map[0][0];
        mapHeight = map[0][1];
        playerOwner = map[0][2];
        // Each tile is built from its kind's type with its own position.
        tiles = new TreeNode[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                tiles[x][y] = copyAt(terrains[map[1 + x][y]], x, y);
            }
        }
        // units: owner, unit type (-1: a city, founded by a settler), x, y, health (0: full); the
        // cursor starts on the first
        cursorRow = map[1 + mapWidth][2];
        cursorCol = map[1 + mapWidth][3];
        for (int e = 1 + mapWidth; e < map.length; e++) {
            v = map[e];
            // Math.max turns a city row's -1 into type 0. The city is then founded from that unit,
            // and u becomes the new city.
            Unit u = findTemplate(1, 4, Math.max(v[1], 0), true);
            spawnUnit(u, v[0], v[2], v[3]);
            if (v[1] < 0) {
                u = u.foundCity();
            }
            // Health 0 in the map means the unit keeps the health its template gives.
            if (v[4] > 0) {
                u.setStat(8, v[4]);
            }
        }
        // offsetX/offsetY are set straight to the target so the first frame shows the cursor
        // centred without scrolling in.
        selectedUnit = null;
        centreView();
        offsetX = viewX;
        offsetY = viewY;
    }

    // ── map and view ─────────────────────────────────────────────────

    /**
     * A copy of the tile type standing at (x, y).
     */
    private static TreeNode copyAt(TreeNode type, int x, int y) {
        // The copy gets its own map position; the kind's shared type keeps none.
        TreeNode t = type.copy();
        t.tileX = x;
        t.tileY = y;
        return t;
    }

    /**
     * Returns null for any position outside the map, where indexing tiles directly would throw.
     */
    static TreeNode getTile(int x, int y) {
        return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight ? null : tiles[x][y];
    }

    /**
     * World x of the tile centre. For example, (0, 2) gives 48 + 0 + 12 = 60, and odd row (1, 2)
     * gives 48 + 12 + 12 = 72.
     */
    static int tileScreenXFor(int x, int y) {
        return y * TILE_W + (x & 1) * TILE_W / 2 + TILE_W / 2;
    }

    /**
     * For example, row 3 is centred at 54 + 9 = 63.
     */
    static int rowToScreenY(int x) {
        return x * ROW_H + ROW_H / 2;
    }

    /**
     * Hex distance between two tiles.
     */
    static int distance(int x1, int y1, int x2, int y2) {
        // Converts the offset coordinates of odd-shifted rows to axial q/r and takes the cube
        // distance. For example, (0,0) to (1,0) gives dq 0 and dr -1, so (0+1+1)/2 = 1. (0,0) to
        // (2,0) gives dq 1 and dr -2, so (1+2+1)/2 = 2.
        int dq = y1 - (x1 - (x1 & 1)) / 2 - y2 + (x2 - (x2 & 1)) / 2;
        int dr = x1 - x2;
        return (Math.abs(dq) + Math.abs(dr) + Math.abs(dq + dr)) / 2;
    }

    static int stepsBetween(Unit a, Unit b) {
        return distance(a.tileX, a.tileY, b.tileX, b.tileY);
    }

    /**
     * Scans the square around (x, y), clipped to the map, and keeps the tiles within hex distance
     * r. The centre is included, so r 0 gives one tile and r 1 gives up to seven, in row-major
     * order.
     */
    static void collectReachable(int x, int y, ObjectList list, int r) {
        for (int i = Math.max(0, x - r); i <= Math.min(mapWidth - 1, x + r); i++) {
            for (int j = Math.max(0, y - r); j <= Math.min(mapHeight - 1, y + r); j++) {
                if (distance(x, y, i, j) <= r) {
                    list.add(tiles[i][j]);
                }
            }
        }
    }

    /**
     * The first tile in scan order within one step, the centre included, that has no units.
     * Returns null if all of them hold some.
     */
    static TreeNode findFreeTile(int x, int y) {
        ObjectList near = new ObjectList();
        collectReachable(x, y, near, 1);
        for (int i = 0; i < near.size; i++) {
            if (!((TreeNode) near.items[i]).hasChildren()) {
                return (TreeNode) near.items[i];
            }
        }
        return null;
    }

    /**
     * True when another living unit of this class (military or not) stands on the tile outside a city.
     */
    static boolean isBlockedAt(int x, int y, boolean military) {
        // Counts living units of the asked class, including one already standing there. A count
        // above one means another shares the tile, and a city tile never counts as blocked.
        TreeNode t = tiles[x][y];
        int n = 0;
        for (int i = 0; i < t.children.size; i++) {
            Unit u = (Unit) t.children.items[i];
            if (u.isMilitary() == military && u.stats[8] > 0) {
                n++;
            }
        }
        return n > 1 && !isBlocked(t);
    }

    static boolean isBlocked(TreeNode t) {
        return t.hasCity();
    }

    static boolean isInPlayArea(int sx, int sy) {
        return sx >= 0 && sy >= 0 && sx < VIEW && sy < VIEW;
    }

    /**
     * Fills rect[0..1] with the screen centre of the tile under the current scroll.
     */
    static void tileToScreen(int x, int y, int[] rect) {
        rect[0] = tileScreenXFor(x, y) - offsetX;
        rect[1] = rowToScreenY(x) - offsetY;
    }

    /**
     * The inverse of tileToScreen, for a screen point.
     */
    static void screenToWorld(int sx, int sy, int[] rect) {
        rect[0] = sx + offsetX;
        rect[1] = sy + offsetY;
    }

    /**
     * A linear step from a to b. For example, a 0, b 100, t 30 and total 120 give 25. A total of 0
     * or less jumps to b.
     */
    static int interpolate(int a, int b, int t, int total, boolean flag) {
        return total <= 0 ? b : a + (b - a) * t / total;
    }

    static boolean isViewSettled() {
        return offsetX == viewX && offsetY == viewY;
    }

    /**
     * Scrolls the view to keep world point (px, py) at least margin px inside it.
     */
    private static void scrollTo(int px, int py, int margin) {
        // First moves the target just enough that px lies between viewX + margin and viewX + VIEW
        // - margin. It then clamps to the world, whose width includes the half tile that odd rows
        // stick out. Example with margin 88 and px 300: max(viewX, 212) then min(..., 212) gives
        // 212, so the point lands at screen 88. When the map is smaller than the view the target
        // stays 0.
        viewX = Math.max(0, Math.min(Math.min(Math.max(viewX, px - VIEW + margin), px - margin),
                mapHeight * TILE_W + TILE_W / 2 - VIEW));
        viewY = Math.max(0, Math.min(Math.min(Math.max(viewY, py - VIEW + margin), py - margin),
                mapWidth * ROW_H - VIEW));
    }

    /**
     * Centres the view on the cursor.
     */
    static void centreView() {
        // A margin of half the view pins both bounds to the same value, so the cursor lands
        // exactly in the centre unless the map edge stops it.
        scrollTo(tileScreenXFor(cursorRow, cursorCol), rowToScreenY(cursorRow), VIEW / 2);
    }

    // ── drawing ──────────────────────────────────────────────────────

    static void drawSprite(Graphics g, Sprite sprite, int frame, int x, int y, int flags) {
        sprite.draw(g, frame, x, y, flags);
    }

    /**
     * Draws now, or with g null or queue set keeps the call for later in the same paint.
     */
    static void drawSpriteOrQueue(Graphics g, Sprite sprite, int frame, int x, int y, int flags, boolean queue) {
        // A null g means no paint is in progress, so the call waits until drawQueued runs in the
        // next paint.
        if (g == null || queue) {
            queued.add(new Object[] {sprite, new int[] {frame, x, y, flags}});
        } else {
            drawSprite(g, sprite, frame, x, y, flags);
        }
    }

    /**
     * The HUD strip below the map view: y 176 to 207 at full width.
     */
    static void prepareHudClip() {
        setClip(0, VIEW, VIEW, 208 - VIEW);
    }

    static void setMapClip() {
        setClip(0, 0, VIEW, VIEW);
    }

    static void refreshCell(int x, int y) {
        canvas.repaint();
    }

    static void refreshTile(int x, int y, int n) {
        canvas.repaint();
    }

    static void refreshOwner(int owner) {
        canvas.repaint();
    }

    /**
     * Explores the tiles within r.
     */
    static void explore(int x, int y, int r) {
        // Sets status 1 on each tile within r. paint draws only explored tiles, and isSeen shows
        // other sides' units only on them.
        ObjectList near = new ObjectList();
        collectReachable(x, y, near, r);
        for (int i = 0; i < near.size; i++) {
            ((TreeNode) near.items[i]).setStatus(1);
        }
    }

    static void markTile(int x, int y, boolean flag) {
        tiles[x][y].marked = flag;
    }

    static void resetFlagsAt(int x, int y) {
        markTile(x, y, false);
    }

    /**
     * Unmarks every tile, which removes all move highlights.
     */
    static void clearAllFlags() {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                resetFlagsAt(x, y);
            }
        }
    }

    /**
     * Removes only tile effects (ms 0), so projectiles still in flight keep going. It walks
     * backwards so removeAt does not skip the next entry.
     */
    static void clearAllTileFx() {
        for (int i = effects.size - 1; i >= 0; i--) {
            if (((int[]) ((Object[]) effects.items[i])[1])[4] == 0) {
                effects.removeAt(i);
            }
        }
    }

    /**
     * Drops the selection and its highlights.
     */
    static void resetBoard() {
        // The unit loses its active flag before the reference is dropped, so it no longer draws as
        // selected.
        clearAllFlags();
        if (selectedUnit != null) {
            selectedUnit.active = false;
        }
        selectedUnit = null;
    }

    protected synchronized void paint(Graphics g) {
        graphics = g;
        Unit.inCombatView = false;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Tiles and units are clipped to the map view so they never spill into the HUD strip.
        setMapClip();
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                TreeNode t = tiles[x][y];
                int sx = tileScreenXFor(x, y) - offsetX;
                int sy = rowToScreenY(x) - offsetY;
                // Unexplored tiles stay black from the fill, but a highlight still shows on them.
                if (t.isExplored()) {
                    t.paint(g, sx, sy);
                }
                if (t.marked) {
                    g.setColor(0xFFFFFF);
                    g.drawRect(sx - TILE_W / 2, sy - ROW_H / 2, TILE_W - 1, ROW_H - 1);
                }
            }
        }
        // City range pictures come before the units. drawQueued then plays every call queued so
        // far, beneath what follows.
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.items[i];
            if (u.isCity() && isSeen(u)) {
                u.showAttackRange(u.screenX - offsetX, u.screenY - offsetY, true);
            }
        }
        drawQueued(g);
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.items[i];
            if (isSeen(u)) {
                // Sprites are placed at the scrolled position before any unit is painted.
                u.moveSprite(u.screenX - offsetX, u.screenY - offsetY);
            }
        }
        cursorY = rowToScreenY(cursorRow) - offsetY;
        // the selected unit first: the first city to draw the HUD panel keeps it
        for (int i = -1; i < units.size; i++) {
            Unit u = i < 0 ? selectedUnit : (Unit) units.items[i];
            // The list pass skips the selected unit because it was already painted at i = -1.
            if (u != null && (i < 0 || u != selectedUnit) && isSeen(u)) {
                u.paint(g, u.screenX - offsetX, u.screenY - offsetY, true);
            }
        }
        setMapClip();
        // Each effect is placed by elapsed over duration. Tile effects have equal start and end
        // points, so they stay on their tile.
        for (int i = 0; i < effects.size; i++) {
            Object[] e = (Object[]) effects.items[i];
            int[] p = (int[]) e[1];
            ((Player2) e[0]).setPosition(interpolate(p[0], p[2], p[5], p[4], false) - offsetX,
                    interpolate(p[1], p[3], p[5], p[4], false) - offsetY);
            ((Player2) e[0]).paint();
        }
        // Each mark is frame 1 of sprite 15, 6 px above the tile centre, drawn only on explored
        // tiles.
        ObjectList[] marked = {deliveryMarks, improvementMarks, attackMarks, tributeMarks};
        for (int i = 0; i < marked.length; i++) {
            for (int j = 0; j < marked[i].size; j++) {
                Object o = marked[i].items[j];
                int x = o instanceof Unit ? ((Unit) o).tileX : ((TreeNode) o).tileX;
                int y = o instanceof Unit ? ((Unit) o).tileY : ((TreeNode) o).tileY;
                if (tiles[x][y].isExplored()) {
                    sprites[15].draw(g, 1, tileScreenXFor(x, y) - offsetX, rowToScreenY(x) - offsetY - 6, 0);
                }
            }
        }
        g.setColor(0xFFFF00);
        g.drawRect(tileScreenXFor(cursorRow, cursorCol) - offsetX - TILE_W / 2, cursorY - ROW_H / 2, TILE_W - 1,
                ROW_H - 1);
        // The full clip is restored so the gold, turn and score line can draw at the bottom left
        // of the HUD.
        g.setClip(0, 0, getWidth(), getHeight());
        fonts[0].setPalette(0);
        fonts[0].drawString(g, getString(0) + " " + gold + "  " + getString(1) + " " + turn + "  " + getString(2)
                + " " + score, 2, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
        // The dialog is drawn last so it covers the map and HUD.
        if (dialogPage >= 0) {
            render(g, dialogPage, 0, 0);
        }
    }

    /**
     * The player's own units always show. Other units show only on explored tiles.
     */
    private static boolean isSeen(Unit u) {
        return isPlayer(u) || tiles[u.tileX][u.tileY].isExplored();
    }

    /**
     * Replays the calls in the order they were queued. Clearing afterwards gives the next paint an
     * empty queue.
     */
    private static void drawQueued(Graphics g) {
        for (int i = 0; i < queued.size; i++) {
            Object[] call = (Object[]) queued.items[i];
            int[] a = (int[]) call[1];
            drawSprite(g, (Sprite) call[0], a[0], a[1], a[2], a[3]);
        }
        queued.clear();
    }

    // ── effects, events and sound ────────────────────────────────────

    static void spawnProjectile(int fromX, int fromY, int toX, int toY, int ms, Sprite sprite, int anim) {
        // A positive ms makes update remove the projectile after ms of elapsed time and raise
        // event 20. Clearing bit 20 here means hasEvent(20) reports a landing that came after the
        // latest spawn.
        Player2 p = new Player2();
        p.setSprite(sprite);
        p.setAnimation(anim, -1);
        effects.add(new Object[] {p, new int[] {fromX, fromY, toX, toY, ms, 0}});
        events &= ~(1 << 20);
    }

    /**
     * A tile effect has ms 0 and starts and ends at the tile centre. With unique set, it is not
     * added when a tile effect already sits at the same world point.
     */
    static void addTileEffect(int x, int y, int anim, boolean unique) {
        int wx = tileScreenXFor(x, y);
        int wy = rowToScreenY(x);
        for (int i = 0; unique && i < effects.size; i++) {
            int[] p = (int[]) ((Object[]) effects.items[i])[1];
            if (p[4] == 0 && p[0] == wx && p[1] == wy) {
                return;
            }
        }
        Player2 p = new Player2();
        p.setSprite(iconSprites[5]);
        p.setAnimation(anim, 1);
        effects.add(new Object[] {p, new int[] {wx, wy, wx, wy, 0, 0}});
    }

    /**
     * Bits 0 to 31 fit in the int.
     */
    static void raiseEvent(int id) {
        events |= 1 << id;
    }

    static boolean hasEvent(int id) {
        return (events & 1 << id) != 0;
    }

    /**
     * Plays note 60 + id for 100 ms at volume 60 through Manager.playTone. Any exception turns
     * sound off from then on.
     */
    static void playSoundShort(int id, int n) {
        if (GameConfig.soundOn) {
            try {
                Manager.playTone(60 + id, 100, 60);
            } catch (Exception e) {
                GameConfig.soundOn = false;
            }
        }
    }

    static void playSoundOnce(int id, int n) {
        playSoundShort(id, n);
    }

    // ── units and cities ─────────────────────────────────────────────

    /**
     * The template of this kind (0 city, 1 unit, 3 building) whose stat statIndex is value.
     */
    static Unit findTemplate(int kind, int statIndex, int value, boolean copy) {
        // Returns the first match in template order, or null if none matches. With copy set it
        // returns t.copy() for placing on the map; otherwise it returns the shared template
        // itself.
        for (int i = 0; i < templates.size; i++) {
            Unit t = (Unit) templates.items[i];
            if (t.kind == kind && t.stats[statIndex] == value) {
                return copy ? t.copy() : t;
            }
        }
        return null;
    }

    static void addUnit(Unit u) {
        units.add(u);
        tiles[u.tileX][u.tileY].addChild(u);
    }

    /**
     * Also drops the selection if this unit held it. When a city is removed, every tile it owned
     * becomes unowned and inactive.
     */
    static void removeUnit(Unit u, boolean flag) {
        units.remove(u);
        tiles[u.tileX][u.tileY].removeChild(u);
        if (u == selectedUnit) {
            resetBoard();
        }
        for (int x = 0; u.isCity() && x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (tiles[x][y].city == u) {
                    tiles[x][y].city = null;
                    tiles[x][y].activeFlag = 0;
                }
            }
        }
    }

    /**
     * A finished unit enters the map.
     */
    static void spawnUnit(Unit u, int owner, int x, int y) {
        // Stat 0 is the owner, which isPlayer and sameOwner compare. Only the player's units
        // reveal tiles around them, out to their sight.
        u.setStat(0, owner);
        u.tileX = x;
        u.tileY = y;
        u.beginTurn(true);
        addUnit(u);
        if (isPlayer(u)) {
            explore(x, y, u.getSight());
        }
    }

    /**
     * Counts only cities, so units that fail isCity are skipped.
     */
    static int countUnits(int owner) {
        int n = 0;
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.items[i];
            if (u.isCity() && u.stats[0] == owner) {
                n++;
            }
        }
        return n;
    }

    /**
     * The text id of the owner's next city name.
     */
    static int nextCityName(int owner) {
        // Ten names per owner, reused after the tenth. For example, owner 2's third city reads
        // counter 2 and gets 100 + 20 + 2 = 122, and the counter becomes 3.
        return 100 + owner * 10 + cityNames[owner]++ % 10;
    }

    /**
     * The city owns the unowned tiles within r.
     */
    static void claimTilesAround(int x, int y, int r, Unit city) {
        // Tiles another city already owns stay with it. Stat 27 grows by one for each tile taken.
        ObjectList near = new ObjectList();
        collectReachable(x, y, near, r);
        for (int i = 0; i < near.size; i++) {
            TreeNode t = (TreeNode) near.items[i];
            if (t.city == null) {
                t.city = city;
                city.addStat(27, 1);
            }
        }
    }

    static void claimTile(TreeNode t) {
        t.activate(0);
    }

    private static int yieldOf(TreeNode t) {
        return t.foodYield + t.goldYield + t.productionYield;
    }

    /**
     * Border growth: the city takes the best unowned tile, the nearest first.
     */
    static void growBorder(Unit city) {
        // Scores each unowned tile on the whole map as its yield minus 4 per step from the city.
        // The strict > keeps the first tile in scan order on ties. For example, yield 6 at 1 step
        // (score 2) beats yield 9 at 2 steps (score 1). Nothing is taken only when every tile is
        // owned.
        TreeNode best = null;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                TreeNode t = tiles[x][y];
                if (t.city == null && (best == null || yieldOf(t) - 4 * distance(x, y, city.tileX, city.tileY)
                        > yieldOf(best) - 4 * distance(best.tileX, best.tileY, city.tileX, city.tileY))) {
                    best = t;
                }
            }
        }
        if (best != null) {
            best.city = city;
            city.addStat(27, 1);
        }
    }

    /**
     * What the city can build, from the techs it knows and the resources it holds.
     */
    static void updateBuildable(Unit city) {
        // Stat 3 names the tech a template needs and stat 35 the resource (-1 means none), both
        // checked for the city's owner. Kind 1 templates go through setVisibility. Kind 3
        // templates go through setUnitStatus, except those isGarrisoned reports for the city.
        for (int i = 0; i < templates.size; i++) {
            Unit t = (Unit) templates.items[i];
            boolean can = (t.stats[3] == -1 || knowsTech(t.stats[3], isPlayer(city)))
                    && (t.stats[35] == -1 || stock[city.stats[0]][t.stats[35]] > 0);
            if (t.kind == 1) {
                city.setVisibility(t.stats[4], can ? 1 : 0);
            } else if (t.kind == 3 && !city.isGarrisoned(t.stats[4])) {
                city.setUnitStatus(t.stats[4], can ? 1 : 0);
            }
        }
    }

    /**
     * counts[1] is every city minus the player's.
     */
    static void updateCounts() {
        counts[0] = countUnits(playerOwner);
        counts[1] = 0;
        for (int i = 0; i < units.size; i++) {
            if (((Unit) units.items[i]).isCity()) {
                counts[1]++;
            }
        }
        counts[1] -= counts[0];
    }

    /**
     * The score: the sizes of the player's cities and the enemies defeated.
     */
    static void computeScore() {
        // killCount plus stat 1 of each of the player's cities.
        score = killCount;
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.items[i];
            if (u.isCity() && isPlayer(u)) {
                score += u.stats[1];
            }
        }
    }

    static void markReady() {
        computeScore();
    }

    // ── rules ────────────────────────────────────────────────────────

    static boolean isPlayer(Unit u) {
        return u.stats[0] == playerOwner;
    }

    static boolean sameOwner(Unit a, Unit b) {
        return a.stats[0] == b.stats[0];
    }

    /**
     * Any two different owners are hostile.
     */
    static boolean isHostile(int owner1, int owner2) {
        return owner1 != owner2;
    }

    private static boolean contains(int[] list, int value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    static boolean knowsTech(int tech, boolean playerSide) {
        return contains(techs[playerSide ? 0 : 1], tech);
    }

    /**
     * True when n appears in rules row 6.
     */
    static boolean isFlagSet(int n) {
        return contains(flags, n);
    }

    static int resourceTech(int resource) {
        return resourceTechs[resource];
    }

    public static boolean hasUnitBonus(int type, int owner) {
        return unitBonusOf(type, owner) != 0;
    }

    /**
     * The strength bonus percent of the owner's units of this type.
     */
    static int unitBonusOf(int type, int owner) {
        // Returns the first (owner, type, percent) triple that matches, or 0. For example, {1, 3,
        // 25} gives unitBonusOf(3, 1) = 25.
        for (int i = 0; i < unitBonus.length; i += 3) {
            if (unitBonus[i] == owner && unitBonus[i + 1] == type) {
                return unitBonus[i + 2];
            }
        }
        return 0;
    }

    /**
     * Costs in percent of normal.
     */
    static int getCostPercent() {
        return costPercent;
    }

    /**
     * Rounds up for a positive b. For example, 7 and 3 give 3.
     */
    static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    static void addStock(int owner, int resource, int n) {
        stock[owner][resource] += n;
    }

    /**
     * Turns to build what the city has chosen: its cost over the city's production.
     */
    static int computeBuildTime(Unit city) {
        // Needs city.attached to be set. For example, cost 60 at costPercent 150 gives 90, and
        // production 20 gives (90 + 19) / 20 = 5 turns. A production of 0 counts as 1.
        return ceilDiv(city.attached.stats[5] * getCostPercent() / 100, Math.max(1, city.stats[15]));
    }

    /**
     * The share of attack in attack plus defence, times 10, plus 1. For example, attack 6 against
     * defence 3 gives 1 + 60/10 = 7. With non-negative strengths the result stays between 1 and
     * 10.
     */
    static int computeCombatDamage(Unit a, Unit d) {
        int attack = a.computeStrength(true);
        return 1 + 10 * attack / (attack + d.computeStrength(false) + 1);
    }

    /**
     * The air strike damages every unit on the tile; a city keeps one point of health.
     */
    static void resolveAttack(TreeNode t, Unit bomber) {
        // Each unit on the tile takes its own damage against the bomber's attack. A city's health
        // stops at 1; other units stop at 0.
        for (int i = 0; i < t.children.size; i++) {
            Unit u = (Unit) t.children.items[i];
            u.setStat(8, Math.max(u.stats[8] - computeCombatDamage(bomber, u), u.isCity() ? 1 : 0));
        }
    }

    /**
     * The defeated city goes to the attacker's side with half its health.
     */
    static void conquerCity(Unit city, Unit by) {
        // Health becomes half of stat 9, at least 1. Production is cleared, support mode goes to
        // -2 (which cityCommand's key 7 later resets to 0), and any escort leaves the map.
        city.setStat(0, by.stats[0]);
        city.setStat(8, Math.max(1, city.stats[9] / 2));
        city.attached = null;
        city.supportMode = -2;
        if (city.escort != null) {
            removeUnit(city.escort, false);
            city.escort = null;
        }
        if (isPlayer(city)) {
            updateBuildable(city);
            explore(city.tileX, city.tileY, city.getSight());
        }
        updateCounts();
        computeScore();
    }

    /**
     * Barbarians destroy the city.
     */
    static void razeCity(Unit city) {
        removeUnit(city, true);
        updateCounts();
    }

    /**
     * Fills element 1 of the page with the text and opens it. It stays open until a key closes it,
     * and update pauses units meanwhile.
     */
    static void showTextAt(int page, int text) {
        setStringId(page, 1, text);
        dialogPage = page;
    }

    /**
     * The tribute used up the tile's bonus.
     */
    static void harvestTile(TreeNode t) {
        t.foodBonus = 0;
        t.goldBonus = 0;
        t.productionBonus = 0;
        t.improvementId = -1;
    }

    /**
     * The tile becomes the finished improvement, keeping its place, owner and units.
     */
    static void placeTile(int x, int y, TreeNode improvement) {
        // The new tile takes over the old one's children list, so the units stay on it and the
        // units list still finds them at the same position.
        TreeNode old = tiles[x][y];
        TreeNode t = copyAt(improvement, x, y);
        t.city = old.city;
        t.activeFlag = old.activeFlag;
        t.state = old.state;
        t.children = old.children;
        tiles[x][y] = t;
    }

    // ── automation ───────────────────────────────────────────────────

    static void setAutomationOwner(int owner) {
        automationOwner = owner;
    }

    static int automationRadius(int command) {
        return scriptRadius;
    }

    /**
     * Command 3: scriptUnit improves the nearest unimproved tile of the current owner's land within
     * radius, going there first.
     */
    static void executeCommand(int command, int radius) {
        // A candidate lies within radius, belongs to a city of automationOwner, has an
        // improvement, and is empty or already holds the unit. The strict < keeps the first of
        // equally near tiles. If the unit already stands on the best tile it starts work;
        // otherwise it routes there.
        Unit u = scriptUnit;
        ObjectList near = new ObjectList();
        collectReachable(u.tileX, u.tileY, near, radius);
        TreeNode best = null;
        for (int i = 0; i < near.size; i++) {
            TreeNode t = (TreeNode) near.items[i];
            if (command == 3 && t.getCityOwner() == automationOwner && improvementOf[t.kind] >= 0
                    && (t.childCount() == 0 || t.containsChild(u))
                    && (best == null || distance(u.tileX, u.tileY, t.tileX, t.tileY)
                            < distance(u.tileX, u.tileY, best.tileX, best.tileY))) {
                best = t;
            }
        }
        if (best == null) {
            return;
        }
        if (best.containsChild(u)) {
            improve(u);
        } else {
            routeTo(u, best);
            u.resumeIfRouted();
        }
    }

    private static void improve(Unit u) {
        // The unit's target is a fresh tile of the improved kind at its position. A kind without
        // an improvement (-1) leaves the unit unchanged.
        int kind = improvementOf[tiles[u.tileX][u.tileY].kind];
        if (kind >= 0) {
            u.assignTarget(copyAt(terrains[kind], u.tileX, u.tileY));
        }
    }

    /**
     * The unit's route: straight steps to the tile.
     */
    static void routeTo(Unit u, TreeNode to) {
        // Greedy: each step moves to the last neighbour in scan order that is nearer the target.
        // The route leaves out the start tile and ends on the target, and it is empty when the
        // unit is already there. Move costs and occupants play no part.
        u.route.clear();
        for (TreeNode at = tiles[u.tileX][u.tileY]; at != to;) {
            ObjectList near = new ObjectList();
            collectReachable(at.tileX, at.tileY, near, 1);
            for (int i = 0; i < near.size; i++) {
                TreeNode t = (TreeNode) near.items[i];
                if (distance(t.tileX, t.tileY, to.tileX, to.tileY) < distance(at.tileX, at.tileY, to.tileX, to.tileY)) {
                    at = t;
                }
            }
            u.route.add(at);
        }
    }

    // ── the turn ─────────────────────────────────────────────────────

    /**
     * One pass of the loop: the view scrolls and every unit plays its part, unless a message waits.
     */
    static void update(int ms) {
        // The unit turns below may set these again during this pass, and keyPressed reads them.
        battleMode = false;
        moveQueued = false;
        // For example, a target 20 px away is reached in three passes: 8, 8, 4.
        offsetX += Math.max(-8, Math.min(8, viewX - offsetX));
        offsetY += Math.max(-8, Math.min(8, viewY - offsetY));
        // The walk is backwards with a size check because performTurn can remove units while the
        // loop runs. A dialog that opens stops the rest of the pass.
        for (int i = units.size - 1; i >= 0 && dialogPage < 0; i--) {
            if (i < units.size) {
                Unit u = (Unit) units.items[i];
                u.performTurn(ms);
                if (u.state == 1) {
                    // a walking unit is drawn on its tile at once: an attack in this pass can cut its step short
                    u.screenX = tileScreenXFor(u.tileX, u.tileY);
                    u.screenY = rowToScreenY(u.tileX);
                }
            }
        }
        // p[5] accumulates elapsed time. A projectile ends when it reaches p[4] and raises event
        // 20; a tile effect ends when its animation finishes. The walk is backwards so removals
        // skip nothing.
        for (int i = effects.size - 1; i >= 0; i--) {
            Object[] e = (Object[]) effects.items[i];
            int[] p = (int[]) e[1];
            p[5] += ms;
            ((Player2) e[0]).advance(ms);
            if (p[4] > 0 ? p[5] >= p[4] : ((Player2) e[0]).isFinished()) {
                effects.removeAt(i);
                if (p[4] > 0) {
                    raiseEvent(20);
                }
            }
        }
    }

    /**
     * The computer side attacks what stands next to its units, then every unit ends its turn and
     * the player's cities pay their gold.
     */
    static void endTurn() {
        // Each computer military unit not in combat targets the first living, hostile non-building
        // within stat 10 steps. Ranged and siege units engage from where they stand; the others
        // clear their path and queue a move toward it.
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.items[i];
            if (isPlayer(u) || u.isCity() || !u.isMilitary() || u.isInCombat()) {
                continue;
            }
            for (int j = 0; j < units.size; j++) {
                Unit enemy = (Unit) units.items[j];
                if (isHostile(u.stats[0], enemy.stats[0]) && enemy.stats[8] > 0 && !enemy.isBuilding()
                        && stepsBetween(u, enemy) <= u.stats[10]) {
                    u.setTarget(enemy);
                    if (u.isRanged() || u.isSiege()) {
                        u.engageWith(enemy);
                    } else {
                        u.clearPath();
                        u.queueMovement();
                    }
                    break;
                }
            }
        }
        // Every unit runs endTurn, regenerate and beginTurn(false) in that order. The player's
        // cities add stat 14 to gold.
        for (int i = units.size - 1; i >= 0; i--) {
            Unit u = (Unit) units.items[i];
            u.endTurn();
            u.regenerate();
            u.beginTurn(false);
            if (u.isCity() && isPlayer(u)) {
                gold += u.stats[14];
            }
        }
        // Events and marks last a single turn, and the score is taken before the turn number
        // advances.
        events = 0;
        deliveryMarks.clear();
        improvementMarks.clear();
        attackMarks.clear();
        tributeMarks.clear();
        computeScore();
        turn++;
    }

    // ── keys ─────────────────────────────────────────────────────────

    protected synchronized void keyPressed(int key) {
        // Any key closes the dialog and hands defender to attacker, so both must be set whenever a
        // dialog is open.
        if (dialogPage >= 0) {
            dialogPage = -1;
            conquerCity(defender, attacker);
            return;
        }
        // No game key acts while a battle or a queued move is running in this pass.
        if (battleMode || moveQueued) {
            return;
        }
        Unit u = selectedUnit;
        // # ends the turn whether or not something is selected.
        if (key == KEY_POUND) {
            endTurn();
        } else if (u != null && (key == KEY_NUM1 || key == KEY_NUM3 || key == KEY_NUM7 || key == KEY_NUM9
                || key == KEY_NUM0 || key == KEY_STAR)) {
            if (u.isCity()) {
                cityCommand(u, key);
            } else {
                unitCommand(u, key);
            }
        } else {
            // UP and DOWN change the row; LEFT and RIGHT change the column.
            switch (getGameAction(key)) {
                case UP:
                    moveCursor(-1, 0);
                    break;
                case DOWN:
                    moveCursor(1, 0);
                    break;
                case LEFT:
                    moveCursor(0, -1);
                    break;
                case RIGHT:
                    moveCursor(0, 1);
                    break;
                case FIRE:
                    fire();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clamps the cursor to the map, then scrolls with a one-tile margin so the cursor stays at
     * least a tile inside the view.
     */
    private static void moveCursor(int dx, int dy) {
        cursorRow = Math.max(0, Math.min(mapWidth - 1, cursorRow + dx));
        cursorCol = Math.max(0, Math.min(mapHeight - 1, cursorCol + dy));
        scrollTo(tileScreenXFor(cursorRow, cursorCol), rowToScreenY(cursorRow), TILE_W);
    }

    /**
     * FIRE: orders the selected unit or city to the cursor, or selects the next of the player's
     * units under it (after the last one, none).
     */
    static void fire() {
        // A selection with the cursor on another tile takes an order. Otherwise FIRE picks the
        // player's next unit on the cursor tile, searching from just past the selected one's place
        // in the tile's list. When none follows, nothing is selected. A new non-city selection
        // highlights the neighbouring tiles but not its own.
        TreeNode t = tiles[cursorRow][cursorCol];
        Unit u = selectedUnit;
        if (u != null && (u.tileX != cursorRow || u.tileY != cursorCol)) {
            order(u, t);
            return;
        }
        Unit next = null;
        for (int i = t.children.indexOf(u, 0) + 1; i < t.children.size && next == null; i++) {
            Unit v = (Unit) t.children.items[i];
            if (isPlayer(v)) {
                next = v;
            }
        }
        resetBoard();
        selectedUnit = next;
        if (next != null) {
            next.active = true;
            if (!next.isCity()) {
                ObjectList near = new ObjectList();
                collectReachable(next.tileX, next.tileY, near, 1);
                for (int i = 0; i < near.size; i++) {
                    TreeNode n = (TreeNode) near.items[i];
                    markTile(n.tileX, n.tileY, n != t);
                }
            }
        }
    }

    /**
     * The target is the first hostile unit on the tile. Cities and ranged or siege units engage
     * from where they stand, and a city with no enemy there does nothing. Aircraft that attack
     * strike the tile. Everything else routes there and then attacks or simply walks.
     */
    private static void order(Unit u, TreeNode t) {
        Unit enemy = null;
        for (int i = 0; i < t.children.size && enemy == null; i++) {
            Unit v = (Unit) t.children.items[i];
            if (isHostile(u.stats[0], v.stats[0])) {
                enemy = v;
            }
        }
        boolean attack = enemy != null && u.isMilitary();
        if (u.isCity() || attack && (u.isRanged() || u.isSiege())) {
            if (attack) {
                u.engageWith(enemy);
            }
        } else if (attack && u.isAircraft()) {
            u.setTargetTile(t);
        } else {
            routeTo(u, t);
            if (attack) {
                u.setTarget(enemy);
                u.queueMovement();
            } else {
                u.resumeIfRouted();
            }
        }
    }

    /**
     * 1 founds a city with a settler, and the selection moves to the city. 3 makes a worker
     * improve its tile. 7 collects tribute. 9 attaches the unit to its own side's city on the
     * tile. 0 makes it wait. The default case is the star key, since keyPressed passes only these
     * six, and it toggles a worker's isMoving.
     */
    private static void unitCommand(Unit u, int key) {
        TreeNode here = tiles[u.tileX][u.tileY];
        switch (key) {
            case KEY_NUM1:
                if (u.isSettler()) {
                    selectedUnit = u.foundCity();
                }
                break;
            case KEY_NUM3:
                if (u.isWorker()) {
                    improve(u);
                }
                break;
            case KEY_NUM7:
                u.collectTribute();
                break;
            case KEY_NUM9:
                Unit city = here.findCity();
                if (city != null && sameOwner(u, city)) {
                    u.attachTo(city, false);
                }
                break;
            case KEY_NUM0:
                u.setWaiting();
                break;
            default:
                if (u.isWorker()) {
                    u.isMoving = !u.isMoving;
                }
                break;
        }
    }

    /**
     * 1: the next thing the city can build, 3: buy it, 7: the focus of an idle city.
     */
    private static void cityCommand(Unit city, int key) {
        // Key 1 cycles through templates after lastTarget, wrapping round. For example, with 5
        // templates and lastTarget 3 it checks 4, 0, 1, 2, 3. Kind 1 needs isVisibleTo and kind 3
        // needs isPending.
        if (key == KEY_NUM1) {
            updateBuildable(city);
            for (int i = 1; i <= templates.size; i++) {
                int k = (city.lastTarget + i) % templates.size;
                Unit t = (Unit) templates.items[k];
                if (t.kind == 1 && city.isVisibleTo(t.stats[4]) || t.kind == 3 && city.isPending(t.stats[4])) {
                    city.lastTarget = k;
                    city.attachToUnitAt(t.kind, t.stats[4]);
                    return;
                }
            }
        } else if (key == KEY_NUM3 && city.attached != null && gold >= city.attached.getBuyPrice()) {
            gold -= city.attached.getBuyPrice();
            city.detachUnit();
        } else if (key == KEY_NUM7 && city.attached == null) {
            city.supportMode = city.supportMode < 0 ? 0 : (city.supportMode + 1) % 3;
        }
    }
}
