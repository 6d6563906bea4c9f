/**
 * One actor of the game: a hero, officer, soldier or townsman on the field, and a fighter in
 * battle. attrs are the 24 base attributes ([0] own index, [4] type and name row, [8..10] map and
 * tile, [13] placed, [16] kind, [19] spawn offset, [21] level); stats the 50 derived values
 * ([34]/[35] HP and energy, [44]/[45] their maxima); state the battle record Palette keeps.
 */
final class Unit {
	int[] attrs;
	int[] stats = new int[50];
	int[] state;

	// Level by skill id, and the soldiers trained for each.
	int[] skillLevels = new int[70];
	int[] soldierIds = new int[70];

	// Army: formation grid, cell records {col, row, type, count, hp, ...} and their count.
	int[] grid = new int[15];
	int cols;
	int slotCount;
	int[][] cells = new int[40][12];
	int[] levels = new int[1];

	// Equipment: rows of items (entries in items, -1 none), learned skills, weapon sets
	// {attack type, main hand entry, off hand entry}.
	int[] equipIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	int[] skillIds = new int[14];
	int skillCount;
	int skillLimit = 14;
	int[][] skills = new int[14][6];
	int[][] skillSlots = { { 0, -1, -1 } };
	int skillIndex;
	ItemSlots items = new ItemSlots(40);

	// Party: member 0 is the unit itself.
	int rank;
	int subCount;
	int memberLimit = 8;
	Unit[] subUnits = new Unit[16];
	int[][] subSlots = new int[16][2];

	// Script values.
	int[] slots = new int[10];
	byte[] flags = new byte[20];
	int[] extras = new int[10];

	// Field walk: command {kind (8 walk to), action, tile x, tile y} and the path being walked.
	int[] command = new int[4];
	int[] path;
	int pathIndex;

	int[] frameInfo = new int[3];
	int[] hitArea = new int[5];
	int[] attackArea = new int[8];
	AnimController anim;
	AnimController effectAnim;
}
