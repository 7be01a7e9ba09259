/*
 * Keeps numeric tile attributes, an optional city Unit and a list of Units in children, and paints
 * one or two frames from GameEngine.iconSprites. addChild puts units of kind 0 at the front, and
 * the find methods scan linearly and return the first match or null. firstChild and nextChild
 * share the single iterIndex cursor, so starting a new walk resets any walk in progress. copy
 * builds a fresh node with the same field values and a new children list holding the same Unit
 * references.
 */
import javax.microedition.lcdui.Graphics;

public final class TreeNode {
	boolean expanded;
	boolean enabled;
	TreeNode parent;
	int posX, defencePercent;

	int kind; // compared against 0, 2, 27 and 28
	int tileX;
	int tileY;
	int moveCost;
	int auxValue;

	int activeFlag;
	boolean visible = false;

	int weight;
	int extra;
	int extra2;
	private int initialFocus = 0;

	Unit city;
	int anchorX;
	int imageIndex; // index into GameEngine.iconSprites
	boolean marked;
	int bias;
	/**
	 * Frame drawn for the main sprite, picked per node by MathUtil.randomBetween(0, 3); copy does
	 * not carry it over, so a copy gets its own frame.
	 */
	private int spriteY = MathUtil.randomBetween(0, 3);
	int width;
	int spriteId;
	int auxValue2;

	ObjectList children;
	private int iterIndex;

	public TreeNode() {
		currentIndex = -1;
		selectedIndex = -1;
		iterIndex = 0;
		// Uses the 2-slot, grow-by-one list.
		children = new ObjectList(2, 1);
		enabled = true;
	}

	public final void addChild(Unit u) {
		// Kind-0 units are inserted at index 0 and others appended; with [A, B] and a new kind-0
		// unit C the list becomes [C, A, B].
		if (u.kind == 0) {
			children.addFirst(u, 0);
		} else {
			children.add(u);
		}
	}

	public final void removeChild(Unit u) {
		// Removes only the first element equal to u.
		children.remove(u);
	}

	public final void clear() {
		children.clear();
	}

	public final boolean hasChildren() {
		return children.size > 0;
	}

	public final int childCount() {
		return children.size;
	}

	public final boolean hasCity() {
		return findCity() != null;
	}

	public final Unit findCity() {
		Unit u;
		for (int i = 0; i < children.size; i++) {
			// The cast requires every element of children to be a Unit.
			u = (Unit) children.items[i];
			if (u.isCity())
				return u;
		}
		return null;
	}

	public final Unit findCivilian() {
		Unit u;
		for (int i = 0; i < children.size; i++) {
			u = (Unit) children.items[i];
			if (u.isCivilian())
				return u;
		}
		return null;
	}

	public final Unit findByType(int type) {
		Unit u;
		for (int i = 0; i < children.size; i++) {
			u = (Unit) children.items[i];
			// Returns the first unit whose getStat(34) equals type.
			if (u.getStat(34) == type)
				return u;
		}
		return null;
	}

	public final boolean containsChild(Unit u) {
		return children.contains(u);
	}

	public final Unit firstChild() {
		iterIndex = 0;
		return nextChild();
	}

	public final Unit nextChild() {
		// With 2 units, firstChild returns unit 0, nextChild unit 1, then null.
		if (iterIndex > children.size - 1)
			return null;
		return (Unit) children.items[iterIndex++];
	}

	public final int replaceChildren(ObjectList newList) {
		// Copies children into newList, clearing newList first; children itself stays unchanged
		// and its size is returned.
		ObjectList.copyAll(children, newList);
		return children.size;
	}

	public final int countChildren() {
		return children.size;
	}

	public final void activate(int v) {
		// isActivated tests for exactly this value.
		activeFlag = 1;
	}

	public final boolean isActivated() {
		return activeFlag == 1;
	}

	public final TreeNode copy() {
		// Fields not assigned below (parent, city, expanded, visible, the aux values and the
		// selection indices) keep the constructor's defaults.
		TreeNode n = new TreeNode();
		n.kind = kind;
		n.tileX = tileX;
		n.tileY = tileY;
		n.moveCost = moveCost;
		n.activeFlag = activeFlag;
		n.weight = weight;
		n.extra = extra;
		n.extra2 = extra2;
		n.initialFocus = initialFocus;
		n.anchorX = anchorX;
		n.imageIndex = imageIndex;
		n.marked = marked;
		n.bias = bias;
		n.posX = posX;
		n.width = width;
		n.spriteId = spriteId;
		n.secondarySpriteId = secondarySpriteId;
		n.secondarySpriteY = secondarySpriteY;
		n.state = state;
		n.kindFlag = kindFlag;
		n.level = level;
		n.defencePercent = defencePercent;
		n.heightValue = heightValue;
		n.left = left;
		n.top = top;
		n.depth = depth;
		n.rightValue = rightValue;
		n.offset = offset;
		n.turnsLeft = turnsLeft;
		n.resourceId = resourceId;
		n.resourceAmount = resourceAmount;
		n.foodYield = foodYield;
		n.goldYield = goldYield;
		n.productionYield = productionYield;
		n.improvementId = improvementId;
		n.foodBonus = foodBonus;
		n.goldBonus = goldBonus;
		n.productionBonus = productionBonus;
		ObjectList.copyAll(children, n.children);
		return n;
	}

	public final void paint(Graphics g, int x, int y) {
		// The second frame is drawn after the first at the same position, only when
		// secondarySpriteId is not -1.
		GameEngine.drawSprite(g, GameEngine.iconSprites[imageIndex], spriteY, x, y, 0);
		if (secondarySpriteId != -1) {
			GameEngine.drawSprite(g, GameEngine.iconSprites[secondarySpriteId], secondarySpriteY, x, y, 0);
		}
	}

	public final void paintBuffered(Graphics g, int x, int y) {
		// Same sprites as paint, but passes null graphics and true to drawSpriteOrQueue instead of
		// using g.
		GameEngine.drawSpriteOrQueue(null, GameEngine.iconSprites[imageIndex], spriteY, x, y, 0, true);
		if (secondarySpriteId != -1) {
			GameEngine.drawSpriteOrQueue(null, GameEngine.iconSprites[secondarySpriteId], secondarySpriteY, x, y, 0,
					true);
		}
	}

	public final int getCityOwner() {
		// Stat 0 of the city unit, or -1 when no city is set.
		return city == null ? -1 : city.getStat(0);
	}

	public final boolean hasSprite() {
		return spriteId != -1;
	}

	public final boolean isKindA() {
		return kind == 0;
	}

	public final boolean isKindB() {
		return kind == 2;
	}

	public final boolean isKindC() {
		return kind == 28;
	}

	public final boolean isKindD() {
		return kind == 27;
	}

	public final void setStatus(int status) {
		state = status;
	}

	public final boolean isExplored() {
		// Only state 1 counts; setStatus writes this field.
		return state == 1;
	}

	public final boolean hasTarget() {
		// False only for a negative moveCost.
		return moveCost >= 0;
	}

	// ── field declarations ───────────────────────────────────────────
	int kindFlag;
	int state;
	int level;
	int heightValue;

	int secondarySpriteId = -1; // second index into GameEngine.iconSprites (-1 = none)
	int secondarySpriteY; // second sprite frame index

	int selectedIndex;
	int currentIndex;

	int left;
	int top;
	int depth;
	int rightValue;
	int offset;

	int turnsLeft; // an improvement order: turns of work left
	int resourceId; // resource counted when the improvement is done (-1 = none)
	int resourceAmount;
	int foodYield;
	int goldYield;
	int productionYield;
	int improvementId = -1; // tech that unlocks the bonus yields (-1 = none)
	int foodBonus;
	int goldBonus;
	int productionBonus;
}
