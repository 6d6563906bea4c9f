/*
 * Plays and draws one animation held in an Anim. setFrame picks a frame, and startForward or
 * startBackward is called once per tick to move through that frame's steps by their durations.
 * draw renders the current step's command list. Each step resolves to an entry, and that entry's
 * range in Anim.ops is walked in groups of four shorts: part id, x, y and type. The flip setting
 * mirrors both drawing and the region and marker queries around the controller's origin, and
 * getMarker reuses one hitBox array across calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class AnimController {

    // 动画资源 (逻辑数据和图片)
    private Anim anim;

    // 绘制偏移量
    public int offsetX, offsetY; 

    // 播放状态
    public boolean playing = false; 

    // 翻转标志 (0:正常, 1:水平, 2:垂直)
    public byte flip = 0;

    // 统计指令类型的计数器
    public int countType5, countType1or3, countType11or13;

    // 播放进度控制
    private int frame;      // 当前帧索引
    private int step;       // 当前帧内的步骤
    private int frameLength;// 当前帧的总步骤数
    /**
     * 0 makes advance wrap back to step 0 after the last step; -1 makes it stop there instead.
     */
    private int loopStart;  // 循环起始点
    private int tick;       // 当前帧内的时间计数
    private int entryIndex; // 当前逻辑条目索引
    
    // 用于存储查询结果的临时缓冲
    // [x, y, width, height]
    public int[] hitBox = new int[4];

    /**
     * The Anim is shared by reference, and it must be loaded before setFrame or any query reads
     * its tables.
     */
    AnimController(Anim anim) {
        this.anim = anim;
    }
    
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Also resets to step 0 with tick 0 and sets playing. frameLength comes from an inclusive
     * start/end pair in frameRanges, so start 3 and end 5 give 3 steps.
     */
    public final void setFrame(int frameIdx) {
        // 设置当前帧
        frame = frameIdx;
		
        // 计算当前帧包含的步骤总数 (用于循环判断)
        frameLength = 1 + anim.frameRanges[frame * 2 + 1] - anim.frameRanges[frame * 2];
		
        // 重置步骤
        setStep(0);
		
        // 标记为播放状态
        playing = true;
    }

    public final int getFrame() {
        // 返回当前所在的帧索引
        return frame;
    }

    /**
     * Maps the frame's step to a frameParts record of four shorts. The record's first value
     * becomes the command entry that draw and the queries walk, and tick restarts at 0.
     */
    private void setStep(int stepIdx) {
        this.step = stepIdx;
        this.tick = 0;

        // 获取该步骤对应的逻辑命令索引
        int stepBaseAddr = anim.frameRanges[frame * 2] + this.step;
        
        // 获取具体的逻辑数据段
        this.entryIndex = anim.frameParts[stepBaseAddr * 4];
    }

    /**
     * frameRanges stores two values per frame, hence the halving.
     */
    public final int getFrameCount() {
        // 帧的总数
        return anim.frameRanges.length >>> 1;
    }

    // 查询区域信息，type=part
    public final int[] getRegion(int index) {
        // Only type 11 and 13 commands are counted, so index 0 means the first such command in the
        // current entry. A new array is returned on each call, and null when there are fewer
        // matches.
        int[] result = new int[4];
        int currentIndex = -1;
        
        // end is the index of the entry's last op value, not one past it, and pos < end still
        // visits every four-short command. An empty entry has end below start, so the loop does
        // not run.
        int pos = anim.commandRanges[entryIndex * 2];
        int end = anim.commandRanges[entryIndex * 2 + 1];

        while (pos < end) {
            short partId = (anim.ops[pos++]);
            int x = (anim.ops[pos++]);
            int y = (anim.ops[pos++]);
            byte cmdType = (byte) (anim.ops[pos++]);

            if (cmdType != 11 && cmdType != 13) continue; 

            currentIndex++;
            if (currentIndex != index) continue;

            // 获取 Part 尺寸信息 (每组5个值)
            int partBase = partId * 5;
            // regions keeps five values per part, and the first two are width and height.
            result[2] = anim.regions[partBase + 0]; // w
            result[3] = anim.regions[partBase + 1]; // h

            // 应用偏移
            if (flip == 1)      x = -x - result[2];
            else if (flip == 2) y = -y - result[3];

            // With flip 1, an x of 4 and width 10 becomes -14, so the box mirrors around the
            // origin and still spans from its left edge.
            result[0] = x;
            result[1] = y;
            return result;
        }
        return null;
    }

    /**
     * Resets the three counters, then tallies the current entry's commands by type. The return
     * value is the number of type 15 commands, which getMarker indexes.
     */
    public final int countMarkers() {
        // 预计算各类命令的数量
        countType5 = 0;
        countType1or3 = 0;
        countType11or13 = 0;
        int markerCount = 0;

        int pos = anim.commandRanges[entryIndex * 2];
        int end = anim.commandRanges[entryIndex * 2 + 1];

        while (pos < end) {
			pos += 3; // 跳过 partId, x, y
			byte cmdType = (byte) (anim.ops[pos++]);

			if (cmdType == 15) {
				markerCount++;
			} else if (cmdType == 11 || cmdType == 13) {
				countType11or13++;
			} else if (cmdType == 1 || cmdType == 3) {
				countType1or3++;
			} else if (cmdType == 5) {
				countType5++;
			}
		}
        return markerCount;
    }

    /**
     * Same walk as getRegion, but over type 15 commands, sizing from offsets (two values per part)
     * and filling hitBox. On no match it returns null and hitBox keeps its earlier contents.
     */
    public final int[] getMarker(int index) {
        int currentIndex = -1;
        
        int pos = anim.commandRanges[entryIndex * 2];
        int end = anim.commandRanges[entryIndex * 2 + 1];

        while (pos < end) {
            short partId = (anim.ops[pos++]);
            int x = (anim.ops[pos++]);
            int y = (anim.ops[pos++]);
			byte cmdType = (byte) (anim.ops[pos++]);

            if (cmdType != 15) continue; 

            currentIndex++;
            if (currentIndex != index) continue;

            // 获取 Part 尺寸
            int partBase = partId * 2;
            hitBox[2] = anim.offsets[partBase + 0]; // w
            hitBox[3] = anim.offsets[partBase + 1]; // h

            // 应用偏移
            if (flip == 1)      x = -x - hitBox[2];
            else if (flip == 2) y = -y - hitBox[3];

            hitBox[0] = x;
            hitBox[1] = y;
            return hitBox;
        }
        return null;
    }

    // --- 快捷访问器 ---

    public final int getMarkerX(int index) {
        // 内部会调用 getMarker 并将数据填入缓存
        getMarker(index);
        // An index past the last marker leaves hitBox unchanged, so these accessors then return
        // the previous marker's values.
        return hitBox[0];
    }

    public final int getMarkerY(int index) {
        getMarker(index);
        return hitBox[1];
    }

    public final int getMarkerWidth(int index) {
        getMarker(index);
        return hitBox[2];
    }

    public final int getMarkerHeight(int index) {
        getMarker(index);
        return hitBox[3];
    }

    // --- 运行时播放逻辑 ---

    public final void startBackward() {
        // Advances one tick with loopStart -1, so the frame plays once and holds on its last step
        // with playing false.
        loopStart = -1;
        advance();
    }

    public final void startForward() {
        // Advances one tick with loopStart 0, so after the last step playback wraps to step 0 and
        // keeps going.
        loopStart = 0;
        advance();
    }

    private void advance() {
        // 获取当前步骤数据
        int stepBaseAddr = anim.frameRanges[frame * 2] + step;
        // The second value of the step's frameParts record is how many calls the step lasts.
        int duration = anim.frameParts[stepBaseAddr * 4 + 1];

        // 检查是否需要保持当前步骤 (tick < duration)
        if (tick < duration) {
            // With duration 2, a step lasts two calls: the switch leaves tick at 1, the next call
            // raises it to 2, and the call after that moves on. With duration 0, each call moves
            // one step.
            tick++;
            return;
        }

        // 步骤播放结束，准备下一步
        
        // 检查帧是否播放完毕
        if (step >= frameLength - 1) {
            // 如果不该循环，停止播放
            if (loopStart < 0) {
                // tick stays at or above the duration, so later calls return here again and the
                // last step stays current.
                playing = false;
                return; // 停止在最后一个有效帧
            }
            // 循环重置
            step = loopStart - 1; 
        }

        // 跳转下一个步骤并重置计时器
        setStep(step + 1);
        // Counts the switching call as the new step's first tick.
        tick++;
    }

    /**
     * Tiles are placed relative to screenX and screenY, and offsetX and offsetY move the whole
     * animation.
     */
    public final void draw(Graphics g, int screenX, int screenY) {
        // 遍历当前步骤的所有绘图指令
        int pos = anim.commandRanges[entryIndex * 2];
        int end = anim.commandRanges[entryIndex * 2 + 1];

        while (pos < end) {
            short partId = (anim.ops[pos++]);
            int x = (anim.ops[pos++]);
            int y = (anim.ops[pos++]);
            byte attributes = (byte) (anim.ops[pos++]);

            // Tile 绘制 (bit0 == 0)
            if ((attributes & 0x01) == 0) {
				// Bits 3 to 7 of the attribute byte choose the image, and bits 1 and 2 give the
				// part's own flip.
				byte imgIndex = (byte) ((attributes & 0xF8) >> 3);
				byte rot = (byte) ((attributes & 0x7) >> 1);

                int partBase = partId * 4;
				short srcX = anim.partRects[partBase++];
				short srcY = anim.partRects[partBase++];
				short srcW = anim.partRects[partBase++];
				short srcH = anim.partRects[partBase];
				
				// Combines the part's flip with the controller's: equal values cancel, a zero
				// leaves the other value, and two differing non-zero values give a half turn.
				byte mask = 0;
				if (rot == flip) {
					mask = 0;
				} else if (rot == 0 || flip == 0) {
					mask = (byte) (rot + flip);
				} else {
					mask = Sprite.TRANS_ROT180;
				}
				
				if (flip == 1) {
					x = -x - srcW;
				} else if (flip == 2) {
					y = -y - srcH;
				}

				Image srcImage = anim.images[imgIndex];
				int transform = 0;
				// In Sprite, constant 1 is a vertical mirror and 2 a horizontal one. Swapping them
				// here makes 1 mean horizontal and 2 vertical, matching flip.
				if (mask == Sprite.TRANS_MIRROR) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				} else if (mask == Sprite.TRANS_MIRROR_ROT180) {
					transform = Sprite.TRANS_MIRROR;
				} else if (mask == Sprite.TRANS_ROT180) {
					transform = Sprite.TRANS_ROT180;
				}

				g.drawRegion(srcImage, srcX, srcY, srcW, srcH, transform, x + offsetX - screenX, y + offsetY - screenY, Graphics.TOP | Graphics.LEFT);
            }
            // 基础图形绘制 (bit0 == 1)：7 画框，9 填充
            else {
				// Other odd-attribute types draw nothing. Parts for types 7 and 9 come from points
				// as width, height and color.
				if (attributes == 7 || attributes == 9) {
					int partBase = partId * 3;
					int w = anim.points[partBase++];
					int h = anim.points[partBase++];
					g.setColor(anim.points[partBase]);
					boolean fill = attributes == 9;
					
					if (flip == 1) {
						x = -x - w;
					} else if (flip == 2) {
						y = -y - h;
					}

					if (fill) {
						g.fillRect(x + offsetX - screenX, y + offsetY - screenY, w, h);
					} else {
						g.drawRect(x + offsetX - screenX, y + offsetY - screenY, w, h);
					}
				}
            }
        }
    }    
}
