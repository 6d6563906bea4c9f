/**
 * An item container: rows[0..size-1] hold one item each, {id, count, ..., [8] equipped}.
 * Stackable items (item definitions with no equipment subtype) share one row; the others take a
 * row each. Rows are kept packed, so an emptied row is closed up.
 */
final class ItemSlots {
	int size;
	int[][] rows;

	ItemSlots(int capacity) {
		rows = new int[capacity][23];
	}

	static boolean isStackable(int itemId) {
		return itemId > 0 && GameConfig.itemDef[itemId][1] == 0;
	}

	int getItemId(int slot) {
		return slot >= 0 && slot < size ? rows[slot][0] : 0;
	}

	// Value of the item in gold, column 15 of its definition.
	int getPrice(int slot) {
		return GameConfig.itemDef[rows[slot][0]][15];
	}

	// Attack or defence the item adds when worn, the same column 15.
	int bonusOf(int slot) {
		return slot < 0 ? 0 : GameConfig.itemDef[rows[slot][0]][15];
	}

	boolean isFull() {
		return size >= rows.length;
	}

	void addItem(int id, int n) {
		if (isStackable(id)) {
			for (int i = 0; i < size; i++) {
				if (rows[i][0] == id) {
					rows[i][1] += n;
					return;
				}
			}
			if (!isFull()) {
				rows[size] = new int[23];
				rows[size][0] = id;
				rows[size++][1] = n;
			}
			return;
		}
		for (int k = 0; k < n && !isFull(); k++) {
			rows[size] = new int[23];
			rows[size][0] = id;
			rows[size++][1] = 1;
		}
	}

	void addSingle(int id) {
		addItem(id, 1);
	}

	void useItem(int slot, int n) {
		rows[slot][1] -= n;
		if (rows[slot][1] <= 0) {
			focusSlot(slot);
		}
	}

	// Takes the row out of the container.
	void focusSlot(int slot) {
		for (int i = slot; i < size - 1; i++) {
			rows[i] = rows[i + 1];
		}
		rows[--size] = new int[23];
	}

	int countItem(int id) {
		int n = 0;
		for (int i = 0; i < size; i++) {
			if (rows[i][0] == id) {
				n += rows[i][1];
			}
		}
		return n;
	}

	void selectItem(int id, int n) {
		for (int i = size - 1; i >= 0 && n > 0; i--) {
			if (rows[i][0] == id) {
				int take = rows[i][1] < n ? rows[i][1] : n;
				n -= take;
				useItem(i, take);
			}
		}
	}

	void mergeFrom(ItemSlots other) {
		for (int i = 0; i < other.size; i++) {
			addItem(other.rows[i][0], other.rows[i][1]);
		}
		other.size = 0;
	}
}
