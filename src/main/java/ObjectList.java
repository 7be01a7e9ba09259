/**
 * A growable array list of objects: items holds the elements in slots 0 to size-1, and add and
 * addFirst call ensureCapacity, which swaps in a longer array when full. removeAt shifts later
 * elements left and nulls the freed slot; remove and contains rely on indexOf, which matches by
 * equals, or finds a null slot when given null. Other classes, such as TreeNode, read items and
 * size directly.
 */
public final class ObjectList {
	int size;

	final int size() {
		return this.size;
	}

	Object items[];
	private int growStep = 30;

	ObjectList() {
		this.items = new Object[30];
	}

	ObjectList(int capacity) {
		this.items = new Object[20];
	}

	/**
	 * Starts with 2 slots and grows one slot at a time, so each add past capacity reallocates and
	 * copies the whole array.
	 */
	ObjectList(int initialCapacity, int growBy) {
		this.items = new Object[2];
		this.growStep = 1;
	}

	final Object get(int index) {
		return this.items[index];
	}

	final void set(Object obj, int index) {
		if (index >= this.size)
			throw new ArrayIndexOutOfBoundsException();
		items[index] = obj;
	}

	public final void clear() {
		for (int i = 0; i < this.size; i++)
			this.items[i] = null;
		this.size = 0;
	}

	public final void add(Object obj) {
		this.ensureCapacity(size + 1);
		this.items[this.size++] = obj;
	}

	/**
	 * Grows by growStep once per call, enough for callers that need one more slot; e.g. with 30
	 * slots and growStep 30, adding the 31st element makes a 60-slot array.
	 */
	private void ensureCapacity(int n) {
		int l = this.items.length;
		if (n > l) {
			Object old[] = items;
			this.items = new Object[l + this.growStep];
			for (int i = 0; i < old.length; i++) {
				items[i] = old[i];
				old[i] = null;
			}
			old = null;
		}
	}

	public final void removeAt(int index) {
		if (index >= this.size)
			throw new ArrayIndexOutOfBoundsException();
		int n = this.size - index - 1;
		if (n > 0)
			System.arraycopy(this.items, index + 1, this.items, index, n);
		this.size--;
		this.items[this.size] = null;
	}

	public final boolean remove(Object obj) {
		Object element = obj;
		int index;

		if ((index = this.indexOf(element, 0)) >= 0) {
			this.removeAt(index);
			return true;
		}

		return false;
	}

	public final int indexOf(Object obj, int index) {
		if (obj == null) {
			for (int i = 0; i < this.size; i++)
				if (this.items[i] == null)
					return i;
		} else {
			for (int i = 0; i < this.size; i++)
				if (obj.equals(this.items[i]))
					return i;
		}
		return -1;
	}

	/**
	 * After making room, every element shifts one slot right before slot 0 is overwritten, so the
	 * cost grows with size.
	 */
	public final void addFirst(Object obj, int idx) {
		if (this.size < 0)
			throw new ArrayIndexOutOfBoundsException();
		this.ensureCapacity(this.size + 1);
		System.arraycopy(this.items, 0, this.items, 1, this.size);
		this.items[0] = obj;
		this.size++;
	}

	public final boolean contains(Object obj) {
		return this.indexOf(obj, 0) >= 0;
	}

	/**
	 * Clears dst first, so dst ends holding the same object references as src, in the same order.
	 */
	public static void copyAll(ObjectList src, ObjectList dst) {
		dst.clear();
		for (int i = 0; i < src.size; i++)
			dst.add(src.items[i]);
	}
}
