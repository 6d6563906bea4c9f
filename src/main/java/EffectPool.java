/**
 * This class holds all effect slots that are currently active.
 */
final class EffectPool {
	// [side][slot][field]
	public int[][][] slots;
	/**
	 * Number of live slots per side, raised by addEffect and lowered by tick when a slot's type
	 * drops to 0.
	 */
	public int[] activeCounts;

	/**
	 * Animation controllers indexed by record number, so items[r] plays the animation for
	 * records[r].
	 */
	public AnimController[] items;
	/**
	 * Per-record ints: 0 owner (0 means the record is free), 1 side, 2 slot index, 3 variant, 4
	 * and 5 position, 6 power, 7 kind, which is 1 when startAction linked it to a slot and 2 when
	 * scheduleAction placed it freely.
	 */
	public int[][] records;

	/**
	 * Both sides get 100 slots of 18 ints and share one pool of 200 records; the search loops
	 * start at index 1, so 0 can mean none.
	 */
	EffectPool() {
		this.activeCounts = new int[2];
		this.slots = new int[2][100][18];
		this.items = new AnimController[200];
		for (int i = 0; i < this.items.length; ++i) {
			this.items[i] = new AnimController(GameConfig.effectAttackAnim);
		}
		this.records = new int[200][10];
	}

	/**
	 * Adds a certain particle.
	 * @return the slot index, or 0 if no slot is free
	 */
	public final int addEffect(final int side, final int type, final int x, final int y, final int width, final int height, final int owner, final int duration, final int variant) {
		// With duration 0 the lifetime becomes 2, so the slot survives the first tick (2 to 1) and
		// is cleared on the second (1 to 0).
		int lifetime = duration;
		if (lifetime < 2) {
			lifetime = 2;
		}
		// Slot layout: 0 type, 1 and 2 x and y, 3 and 4 width and height, 5 frames left, 6 owner,
		// 7 and 8 offsets, 9 and 10 per-tick dx and dy, 11 flag from setActive, 12 linked record,
		// 13 facing, 14 power, 16 age starting at 1, 17 variant.
		for (int k = 1; k < this.slots[0].length; ++k) {
			if (this.slots[side][k][0] <= 0) {
				this.slots[side][k][0] = type;
				this.slots[side][k][1] = x;
				this.slots[side][k][2] = y;
				this.slots[side][k][3] = width;
				this.slots[side][k][4] = height;
				this.slots[side][k][5] = lifetime;
				this.slots[side][k][6] = owner;
				this.slots[side][k][7] = 0;
				this.slots[side][k][8] = 0;
				this.slots[side][k][9] = 0;
				this.slots[side][k][10] = 0;
				this.slots[side][k][11] = 0;
				this.slots[side][k][12] = 0;
				this.slots[side][k][13] = 0;
				this.slots[side][k][14] = 0;
				this.slots[side][k][15] = -1;
				this.slots[side][k][16] = 1;
				this.slots[side][k][17] = variant;
				this.activeCounts[side]++;
				// Type 3 starts with 30 in field 10, and tick subtracts (field 10 minus age) from
				// y, so as age goes 2, 3, 4 the y steps are 28, 27, 26.
				if (type == 3) {
					this.slots[side][k][10] = 30;
				}
				return k;
			}
		}
		return 0;
	}

	/**
	 * Returns the lowest index from 1 whose owner field is 0, or 0 when all 199 usable records are
	 * taken; an index stays free until field 0 gets a nonzero value.
	 */
	private int allocateRecord() {
		for (int i = 1; i < this.items.length; ++i) {
			if (this.records[i][0] == 0) {
				return i;
			}
		}
		return 0;
	}

	public final void setOffsets(final int side, final int index, final int offsetX, final int offsetY) {
		this.slots[side][index][7] = offsetX;
		this.slots[side][index][8] = offsetY;
	}

	public final void setActive(final int side, final int index, final int unused) {
		this.slots[side][index][11] = 1;
	}

	/**
	 * dx is added to x every tick by types 2 and 3; dy is read only by type 3, where it replaces
	 * the 30 that addEffect set.
	 */
	public final void setDeltas(final int side, final int index, final int dx, final int dy) {
		this.slots[side][index][9] = dx;
		this.slots[side][index][10] = dy;
	}

	public final void setPower(final int side, final int index, final int power) {
		this.slots[side][index][14] = power;
	}

	/**
	 * Stores the new record's index in field 12 so tick releases it when the slot expires; facing
	 * 3 gives flip 0, any other facing flip 1. With no free record the slot stays unlinked.
	 */
	public final void startAction(final int side, final int index, final int anim, final int facing) {
		final int allocateRecord;
		if ((allocateRecord = this.allocateRecord()) == 0) {
			return;
		}
		this.items[allocateRecord].setFrame(anim);
		this.records[allocateRecord][0] = this.slots[side][index][6];
		this.records[allocateRecord][1] = side;
		this.records[allocateRecord][2] = index;
		this.records[allocateRecord][3] = this.slots[side][index][17];
		this.records[allocateRecord][4] = 0;
		this.records[allocateRecord][5] = 0;
		this.records[allocateRecord][6] = this.slots[side][index][14];
		this.records[allocateRecord][7] = 1;
		this.slots[side][index][12] = allocateRecord;
		this.slots[side][index][13] = facing;
		if (facing == 3) {
			this.items[allocateRecord].flip = 0;
		} else {
			this.items[allocateRecord].flip = 1;
		}
	}

	/**
	 * The record index is not stored in the slot, so tick never releases these kind-2 records.
	 */
	private void scheduleAction(final int side, final int index, final int anim, final int x, final int y, final int power) {
		final int allocateRecord = this.allocateRecord();
		if (allocateRecord == 0) {
			return;
		}
		this.items[allocateRecord].setFrame(anim);
		this.records[allocateRecord][0] = this.slots[side][index][6];
		this.records[allocateRecord][1] = side;
		this.records[allocateRecord][2] = index;
		this.records[allocateRecord][3] = this.slots[side][index][17];
		this.records[allocateRecord][4] = x;
		this.records[allocateRecord][5] = y;
		this.records[allocateRecord][6] = power;
		this.records[allocateRecord][7] = 2;
	}

	/**
	 * Advances every active effect by one frame.
	 */
	public final void tick() {
		// Every live slot ages by one; types 1 to 4 also count down field 5 and are cleared when
		// it reaches 0, while any other type only ages and is never cleared here.
		for (int i = 0; i < 2; ++i) {
			for (int j = 1; j < this.slots[0].length; ++j) {
				if (this.slots[i][j][0] != 0) {
					final int[] effect = this.slots[i][j];
					final int ageIndex = 16;
					++effect[ageIndex];
					switch (this.slots[i][j][0]) {
						case 1: {
							final int[] expiring = this.slots[i][j];
							final int lifeIndex = 5;
							--expiring[lifeIndex];
							if (this.slots[i][j][5] <= 0) {
								this.slots[i][j][0] = 0;
							}
							break;
						}
						// Type 2 moves by dx on each tick it survives, but not on the tick it
						// expires.
						case 2: {
							final int[] expiring = this.slots[i][j];
							final int lifeIndex = 5;
							--expiring[lifeIndex];
							if (this.slots[i][j][5] <= 0) {
								this.slots[i][j][0] = 0;
							}
							else {
								final int[] moving = this.slots[i][j];
								final int xIndex = 1;
								moving[xIndex] += this.slots[i][j][9];
							}
							break;
						}
						// On expiry type 3 leaves a kind-2 record with animation 7 at its last x,
						// y and power.
						case 3: {
							final int[] expiring = this.slots[i][j];
							final int lifeIndex = 5;
							--expiring[lifeIndex];
							if (this.slots[i][j][5] <= 0) {
								this.slots[i][j][0] = 0;
								this.scheduleAction(i, j, 7, this.slots[i][j][1], this.slots[i][j][2], this.slots[i][j][14]);
							}
							else {
								final int[] moving = this.slots[i][j];
								final int xIndex = 1;
								moving[xIndex] += this.slots[i][j][9];
								final int[] falling = this.slots[i][j];
								final int yIndex = 2;
								falling[yIndex] -= this.slots[i][j][10] - 1 * this.slots[i][j][16];
							}
							break;
						}
						// Type 4 adds a kind-2 record on every tick it lives, at a random point
						// between x and x+width and between y and y+height; variant 49 gives
						// animation 3, 50 gives 6, 51 gives 4, 52 gives 5, any other 3.
						case 4: {
							final int[] expiring = this.slots[i][j];
							final int lifeIndex = 5;
							--expiring[lifeIndex];
							if (this.slots[i][j][5] <= 0) {
								this.slots[i][j][0] = 0;
							}
							else {
								int anim = 0;
								switch (this.slots[i][j][17]) {
									case 49: {
										anim = 3;
										break;
									}
									case 50: {
										anim = 6;
										break;
									}
									case 51: {
										anim = 4;
										break;
									}
									case 52: {
										anim = 5;
										break;
									}
									default: {
										anim = 3;
										break;
									}
								}
								this.scheduleAction(i, j, anim, UiRenderer.randomRange(this.slots[i][j][1], this.slots[i][j][1] + this.slots[i][j][3]), UiRenderer.randomRange(this.slots[i][j][2], this.slots[i][j][2] + this.slots[i][j][4]), this.slots[i][j][14]);
							}
						}
					}
					// A slot that expired this tick leaves the active count and gives back its linked
					// record.
					if (this.slots[i][j][0] == 0) {
						this.activeCounts[i]--;
						if (this.slots[i][j][12] > 0) {
							this.releaseRecord(this.slots[i][j][12]);
						}
					}
				}
			}
		}
	}

	/**
	 * Clearing the owner field lets allocateRecord hand the index out again; the AnimController at
	 * that index stays in place.
	 */
	public final void releaseRecord(final int record) {
		this.records[record][0] = 0;
	}
}
