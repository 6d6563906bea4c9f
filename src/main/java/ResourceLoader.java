import java.io.DataInputStream;

/**
 * Reads the binary definition tables. Each file is big-endian: a short row count, a short
 * column count, then the values row by row, as shorts for loadTable and as bytes for loadBytes.
 */
final class ResourceLoader {
	static int[][] loadTable(String fileName) {
		try {
			DataInputStream in = new DataInputStream("0".getClass().getResourceAsStream(fileName));
			int rows = in.readShort();
			int cols = in.readShort();
			int[][] table = new int[rows][cols];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					table[i][j] = in.readShort();
				}
			}
			in.close();
			return table;
		} catch (Exception e) {
			System.out.println(fileName + " " + e);
			return null;
		}
	}

	static byte[][] loadBytes(String fileName) {
		try {
			DataInputStream in = new DataInputStream("0".getClass().getResourceAsStream(fileName));
			byte[][] table = new byte[in.readShort()][in.readShort()];
			for (int i = 0; i < table.length; i++) {
				in.readFully(table[i]);
			}
			in.close();
			return table;
		} catch (Exception e) {
			System.out.println(fileName + " " + e);
			return null;
		}
	}
}
