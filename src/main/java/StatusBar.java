/*
 * Runs a screen-wide particle effect drawn from one image sheet. setMode allocates the particle
 * pool for mode 1 or 2. update moves live particles, removes those outside the screen and spawns
 * new ones at the top, and draw blits each live particle's sprite at its position. Each particle
 * is an int row holding an active flag, x, y, x speed, y speed, a turn timer and a sprite index.
 * reset sets mode 0, which stops spawning and drawing but leaves the pool in place.
 */
import javax.microedition.lcdui.Image;

final class StatusBar {
	// 粒子效果参数
	private static int[][] frameRects = {{1,0,5,5}, {7,0,8,8}, {0,9,11,11}};
	private static int[][] velocities = {{0,3},{1,2},{-1,2},{2,1},{2,1},{0,4}};
	private static int[][] spriteRects = {{0,21,4,32},{4,21,4,32},{8,21,4,32}};

	// 存储所有粒子的状态数组
	private int[][] particles;
	// 可视范围
	private int[] bounds;
	// 当前粒子数量
	private int particleCount;
	// 生成速率
	private int spawnRate;
	// 当前的风格
	private int mode;
	
	/**
	 * Static, so every instance draws from the sheet loaded by the most recent constructor.
	 */
	private static Image image;
	
	StatusBar(String path) {
		bounds = new int[]{0,0,0,0};
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = GameConfig.screenWidth;
		bounds[3] = GameConfig.screenHeight;

		// 初始化风格
		mode = 0;
		// 初始化粒子数量
		particleCount = 0;
		// 初始化生成速率
		spawnRate = 0;

		image = UiRenderer.loadImage(path);
	}
	
	/**
	 * Until mode 1 or 2 is set, particles is null and particleCount is 0, so update and draw loop
	 * over nothing.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		switch (mode) {
			case 1:
				// 初始化 200 个粒子，每个粒子 8 个属性
				particleCount = 200;
				particles = new int[particleCount][8];
				// 设置较高的生成频率
				spawnRate = 15;
				break;
			case 2:
				particleCount = 100;
				particles = new int[particleCount][8];
				// 设置较低的生成频率
				spawnRate = 1;
			default:
				break;
		}
	}
	
	public final void update() {
		// 更新现有粒子状态
		for (int i = 0; i < particleCount; i++) {
			// The bounds test runs before the move, so a particle that steps past the edge is
			// drawn once more before the next update removes it.
			if (particles[i][0] != 0) { // 如果粒子处于激活状态
				// 检查是否超出边界
				if (particles[i][1] < bounds[0] || particles[i][1] > bounds[0] + bounds[2] ||
					particles[i][2] < bounds[1] || particles[i][2] > bounds[1] + bounds[3]) {
					particles[i][0] = 0; // 超出边界，销毁粒子
				} else {
					// 更新粒子位置
					particles[i][1] += particles[i][3]; // 更新 x 坐标
					particles[i][2] += particles[i][4]; // 更新 y 坐标
					
					// 随机更新落叶方向
					if (mode == 2) {
						// In mode 2 a particle picks a new velocity row every 16 updates. Every
						// row has a positive y speed, so it keeps falling.
						particles[i][5]--;
						if (particles[i][5] == 0) {
							particles[i][5] = 16;
							int velocityRow = UiRenderer.randomBelow(velocities.length);
							particles[i][3] = velocities[velocityRow][0];
							particles[i][4] = velocities[velocityRow][1];
						}
					}
				}
			}
		}

		if (mode == 0) {
			return;
		}

		// 生成新粒子，每检查一个位置计数减一
		for (int i = 0, time = spawnRate; i < particleCount; i++, time--) {
			// time drops for every slot scanned, free or not, and once it reaches 0 the next slot
			// activated ends the pass. With all slots free, spawnRate 15 fills slots 0 to 15 and
			// spawnRate 1 fills slots 0 and 1.
			if (particles[i][0] <= 0) { // 未激活?
				// 激活粒子并初始化其属性
				particles[i][0] = 1;
				
				switch (mode) {
					case 1:
						// 初始化雪花粒子的位置和速度
						particles[i][1] = UiRenderer.randomRange(bounds[0], bounds[0] + bounds[2]);//起始 X 坐标
						particles[i][2] = 1; // 起始 Y 坐标
						particles[i][3] = 0; // 水平速度
						particles[i][4] = 13 + UiRenderer.randomBelow(10); // 垂直下落速度
						particles[i][5] = 0;
						particles[i][6] = UiRenderer.randomBelow(3);
						break;
					case 2:
						// 初始化落叶粒子的位置和速度
						particles[i][1] = UiRenderer.randomRange(bounds[0], bounds[0] + bounds[2]);
						particles[i][2] = 1;
						int velocityRow = UiRenderer.randomBelow(velocities.length);
						particles[i][3] = velocities[velocityRow][0];
						particles[i][4] = velocities[velocityRow][1];
						particles[i][5] = 16;
						particles[i][6] = UiRenderer.randomBelow(3);
				}
				if (time <= 0) {
					break; // 完成新粒子生成
				}
			}
		}
	}

	public final void draw() {
		for (int i = 0; i < particleCount; i++) {
			if (particles[i][0] != 0) { // 如果粒子是激活的
				int x = particles[i][1];
				int y = particles[i][2];
				int spriteIndex = particles[i][6];

				switch (mode) {
					case 1:
						UiRenderer.drawRegionAt(image, spriteRects[spriteIndex][0], spriteRects[spriteIndex][1],
										spriteRects[spriteIndex][2], spriteRects[spriteIndex][3], x, y);
						break;
					case 2:
						UiRenderer.drawRegionAt(image, frameRects[spriteIndex][0], frameRects[spriteIndex][1],
										frameRects[spriteIndex][2], frameRects[spriteIndex][3], x, y);
				}
			}
		}
	}

	//与 setMode 略有区别，这里是置0， 不激活
	public final void reset() {
		// Existing particles keep moving in update, but draw has no case for mode 0, so nothing is
		// shown.
		mode = 0;
	}
}
