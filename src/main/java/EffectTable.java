/**
 * Pool of eight-int slots. addEntry fills the first slot from index 1 whose key is at most 0 and
 * returns that index, or 0 when all slots are full.
 */
final class EffectTable {
	public int[][] table;
	
	EffectTable() {
		table = new int[20][8];
    }

	public final int addEntry(int key, int x, int y, int amount, int side) {
		for (int i = 1; i < table.length; i++) {
			if (table[i][0] <= 0)  {
				table[i][0] = key;
				table[i][1] = x;
				table[i][2] = y;
				table[i][3] = amount;
				table[i][4] = 0;
				table[i][5] = 10;
				table[i][6] = side;
				return i;
			}
		}
		return 0;
	}
}
