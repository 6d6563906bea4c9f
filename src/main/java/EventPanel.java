// 格子面板：选中标记沿 24 个格子绕圈移动，停下后可取得所在格子的数值。
final class EventPanel {
	// mode1
	private static int[] cellColors = {16,11,15,0,15,11,15,14,12,14,12,14,13,11,13,0,13,11,13,12,16,12,17,11};
	// mode0
	private static int[] cellTypes = {9,8,7,6,4,6,5,0,8,5,7,8,5,6,5,4,9,4,10,4,6,4,7,0};
	// 每个格子相对上一个格子的移动方向
	private static int[][] steps = {{0,0},{1,0},{1,0},{1,0},{1,0},{1,0},{1,0},
									{0,1},{0,1},{0,1},{0,1},{0,1},{0,1},
									{-1,0},{-1,0},{-1,0},{-1,0},{-1,0},{-1,0},
									{0,-1},{0,-1},{0,-1},{0,-1},{0,-1},{0,-1}};
	// 内容主体
	private int[][] cells;
	public int mode; // 1 使用 cellColors 的内容，其他值使用 cellTypes 的内容
	// 当前选中的格子
	private int displayIndex = 0;
	private int cellSize; // cell的大小，固定为30

	private int tick;
	private int speed;
	/**
	 * One more than the number of moves made; 0 means the marker has not started.
	 */
	private int count;
	/**
	 * Moves made since a stop was requested; it also sets the move interval.
	 */
	private int countLimit;
	/**
	 * Number of further moves before the stop, chosen at random; 0 until a stop is requested.
	 */
	private int startToMove;
	public int height;

	public final void setup(int unused, int baseHeight, int mode) {
		height = baseHeight + 3;
		this.mode = mode; 

		cells = new int[24][3];
		int col = 0;
		int row = 0;
		// steps walks a 7 by 7 ring. Cell 0 is at column 0, row 0; cells 1 to 6 run right, 7 to 12
		// down, 13 to 18 back left, and 19 to 23 up, ending at column 0, row 1.
		for (int ix = 0; ix < 24; ix++) {
            if (mode == 1) {
                cells[ix][0] = cellColors[ix];
            } else {
                cells[ix][0] = cellTypes[ix];
            }

            col += steps[ix][0];
            row += steps[ix][1];
            // Pixel offsets, 30 per grid cell.
            cells[ix][1] = col * 30;
            cells[ix][2] = row * 30;
        }

		displayIndex = 0;
		startToMove = 0;
		count = 0;

		tick = 0;
		speed = 1;
		countLimit = 0;
		cellSize = 30;
	}

	public final int tick() {
		tick++;
		if (tick >= speed) {
			tick = 0;

			if (startToMove > 0) {
				// speed is 1 + countLimit / 4, so after 8 such moves the marker steps only every
				// third call.
				countLimit++;
				// 步数越多，移动越慢
				speed = 1 + countLimit / 4;
				// Returns 1 only on the call where the two counts match, and the marker does not
				// move on that call. Later calls keep it moving.
				if (countLimit == startToMove) {
					// 到达停止步数
					return 1;
				}
			}

			if (count > 0) {
                displayIndex++;
                if (displayIndex > 23) {
                    displayIndex = 0; 
                }

                count++;
			}
		}
		return 0;
	}

    /**
     * The first call starts the marker. A later call made after 30 moves picks how many more moves
     * happen before tick reports the stop; calls in between do nothing.
     */
    public final void start() {
		// 第一次调用开始移动，移动超过 30 步后再调用则决定停止
		if (count == 0) {
			count = 1;
		} else if (count > 30 && startToMove == 0) {
			// 随机选择停止前还要走的步数
			startToMove = UiRenderer.randomRange(20, 45);
		}
	}

	public final int getCellValue() {
		return cells[displayIndex][0];
	}

	public final void draw() {
        UiRenderer.fillScreen(0x000000);
		// (30 - 17) / 2 = 6 pixels of inset for each cell's digit.
		int padding = (cellSize - 17) / 2;
        // Centers the seven columns horizontally.
        int offsetX = (GameConfig.screenWidth - 7 * cellSize) / 2;
		int offsetY = 10;
		
        for (int i = 0; i < 24; i++) {
			// The selected cell is filled orange, other cells with a positive value are filled
			// grey, and every cell gets a white outline.
			if (i == displayIndex) {
				UiRenderer.graphics.setColor(0xFFEF7300);
				UiRenderer.graphics.fillRect(offsetX + cells[i][1], offsetY + cells[i][2], cellSize, cellSize);
			} else if (cells[i][0] > 0) {
				UiRenderer.graphics.setColor(0xFF455247);
				UiRenderer.graphics.fillRect(offsetX + cells[i][1], offsetY + cells[i][2], cellSize, cellSize);
			}
			UiRenderer.graphics.setColor(0xFFFFFFFF);
			UiRenderer.graphics.drawRect(offsetX + cells[i][1], offsetY + cells[i][2], cellSize, cellSize);
			
			if (cells[i][0] > 0) {
                UiRenderer.drawDigitSprite(cells[i][0], offsetX + cells[i][1] + padding, offsetY + cells[i][2] + padding, 0);
            }
		}
		// The scroll box fills the screen below y 240.
		UiRenderer.drawScrollBox(GameConfig.scrollBoxContent, 10, 240, GameConfig.screenWidth - 20, GameConfig.screenHeight - 240, 0, 0xFFEFC500, 0);
	}
}
