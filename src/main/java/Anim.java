/*
 * Loads an animation's binary tables from a resource and exposes them as flat arrays for
 * AnimController. Frames map to step records, steps map to command entries, and commands index
 * part tables for tiles, rectangles, regions and markers. Each record is stored at a fixed stride
 * of two to five values, so readers index with id * stride. Images are attached separately through
 * setImage, and copyFrom lets several instances share one set of loaded tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Anim {
    private int[] boxData;
    private short[] frameStarts;
	private int[] markers;
	
    public short[] ops;
    public int[] regions;
    public int[] points;
    
    public short[] commandRanges;
    public short[] partRects;
    public short[] offsets;
	public short[] frameRanges;
    public short[] frameParts;

    public boolean loaded = false;
    public Image[] images;

    Anim() {
        // Image slots are filled by setImage, not by load.
        images = new Image[8];
    }

    public final void setImage(int index, Image image) {
        if (index >= 0 && index < 8) {
            images[index] = image;
        }
    }

    public final void load(String fileName) {
        // 打开文件
        DataInputStream is = new DataInputStream(new String().getClass().getResourceAsStream(fileName));

        try {
            // 忽略文件头信息
            is.readShort();
            // The leading short and UTF string are read only to skip them.
            is.readUTF();
            
            // 读取帧的范围数量
            int frameCount = is.readByte() & 0xff;
            // The frame count is an unsigned byte, 0 to 255, and each frame keeps an inclusive
            // start and end step.
            frameRanges = new short[frameCount << 1];
            
            for (int ix = 0; ix < frameCount; ix++) {
                frameRanges[ix * 2 + 0] = is.readShort();
                frameRanges[ix * 2 + 1] = is.readShort();
            }
            
            // 读取零件的数量
            short partCount = is.readShort();
            frameParts = new short[partCount << 2];

            for (int ix = 0; ix < partCount; ix++) {
                frameParts[ix * 4 + 0] = is.readShort();
                // The step duration is one byte in the file, widened into the short table.
                frameParts[ix * 4 + 1] = is.readByte();
                frameParts[ix * 4 + 2] = is.readShort();
                frameParts[ix * 4 + 3] = is.readShort();
            }

            // 命令操作
            this.ops = new short[is.readShort()];
            // ops is sized from a total stored ahead of the ranges, and it must hold four values
            // for every command that follows.
            short opCount = 0;
            short rangeCount = is.readShort();
            commandRanges = new short[rangeCount << 1];
            
            for (int ix = 0; ix < rangeCount; ix++) {
                commandRanges[ix * 2] = opCount;
                short numOps = is.readShort();
				for (int n = 0; n < numOps; n++) {
					ops[opCount++] = is.readShort();
					ops[opCount++] = is.readShort();
					ops[opCount++] = is.readShort();
					ops[opCount++] = is.readByte();
				}
                // Stores the index of the range's last value, not one past it. A range with no
                // commands ends one below its start, so readers' pos < end loops skip it.
                commandRanges[ix * 2 + 1] = (short)(opCount - 1);
            }
            
            // 裁剪区域数量
            short regionCount = is.readShort();
            // 分组数量
            byte boxCount = is.readByte();

            this.partRects = new short[regionCount << 2];
            short index = 0;
            // frameStarts[g] is the number of rects before group g; groups of 3 and 2 rects give
            // starts 0 and 3. partRects itself is one flat run of four shorts per rect.
            frameStarts = new short[boxCount];
            short offset = 0;
            
            for (int ix = 0; ix < boxCount; ix++) {
                frameStarts[ix] = offset;
                short count = is.readShort();
				for (int n = 0; n < count; n++) {
					partRects[index++] = is.readShort();
					partRects[index++] = is.readShort();
					partRects[index++] = is.readShort();
					partRects[index++] = is.readShort();
				}
                offset += count;
            }
            
            short length = is.readShort();
            boxData = new int[(length * 5)];
            
            for (int ix = 0; ix < length; ix++) {
                boxData[ix * 5 + 0] = is.readShort();
                boxData[ix * 5 + 1] = is.readShort();
                boxData[ix * 5 + 2] = is.readShort();
                boxData[ix * 5 + 3] = is.readShort();
                boxData[ix * 5 + 4] = is.readInt();
            }
            
            // 读取其他数据
            length = is.readShort();
            markers = new int[(length * 3)];
            
            for (int ix = 0; ix < length; ix++) {
                markers[ix * 3 + 0] = is.readShort();
                markers[ix * 3 + 1] = is.readShort();
                markers[ix * 3 + 2] = is.readInt();
            }
            
            length = is.readShort();
            // Rectangle parts: width, height and an int color, as read by AnimController.draw.
            points = new int[(length * 3)];
            
            for (int ix = 0; ix < length; ix++) {
                points[ix * 3 + 0] = is.readShort();
                points[ix * 3 + 1] = is.readShort();
                points[ix * 3 + 2] = is.readInt();
            }
            
            length = is.readShort();
            // The first two values of each record are the width and height read by getRegion.
            regions = new int[(length * 5)];
            
            for (int ix = 0; ix < length; ix++) {
                regions[ix * 5 + 0] = is.readShort();
                regions[ix * 5 + 1] = is.readShort();
                regions[ix * 5 + 2] = is.readShort();
                regions[ix * 5 + 3] = is.readShort();
                regions[ix * 5 + 4] = is.readInt();
            }
            
            length = is.readShort();
            // Width and height of marker parts, read by getMarker.
            offsets = new short[(length << 1)];
            
            for (int ix = 0; ix < length; ix++) {
                offsets[ix * 2 + 0] = is.readShort();
                offsets[ix * 2 + 1] = is.readShort();
            }
            
            is.close();
        } catch (Exception err) {
            // On any read error the trace is printed and loading stops, so tables after the
            // failing point keep their previous values.
            err.printStackTrace();
        }
    }

    public final void copyFrom(Anim source) {
        // Only array references are copied, so both instances share the same tables; images and
        // loaded are not taken.
        frameRanges = source.frameRanges;
        frameParts = source.frameParts;
        ops = source.ops;
        partRects = source.partRects;
        boxData = source.boxData;
        markers = source.markers;
        points = source.points;
        regions = source.regions;
        offsets = source.offsets;
        commandRanges = source.commandRanges;
        frameStarts = source.frameStarts;
    }
}
