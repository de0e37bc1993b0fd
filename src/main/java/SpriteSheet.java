/*
 * Loads a packed sprite sheet from a byte array and draws it on three levels. A group entry picks
 * a part with an offset and flip flags, a part lists frame placements, and a frame is a
 * run-length-coded bitmap coloured by the current palette. load parses every table once, copies
 * the pixel bytes and grows the shared tempBuffer to fit the largest frame. A frame with no cached
 * image is decoded into tempBuffer, flipped in place and blitted; buildFrames can pre-build images
 * that are then drawn with DirectGraphics flips. Flip flags combine by XOR at each level, with bit
 * 0 horizontal and bit 1 vertical.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
	/**
	 * Shared by every sheet as the decode target; each drawFrame or buildFrame call overwrites it.
	 */
	private static int[] tempBuffer = new int[128 * 128];
	private int paletteMask;
	private Image[][] frameCache;
	private int frameTotal;
	private byte[] widths;
	private byte[] heights;
	private byte[] partCounts;
	private short[] partOffsets;
	private byte[] regions;
	private byte[] altRegions;
	private byte[] partTransforms;
	private int groupCount;
	private byte[] groupSize;
	private short[] groupStart;
	private byte[] groupEntries;
	private int[][] palettes;
	private int paletteCount;
	private int currentPalette;
	byte[] pixelData;
	private int[] pixelOffsets;
	/**
	 * Set once any decoded pixel is not fully opaque; nothing here clears it, so it stays true for
	 * later frames.
	 */
	boolean hasAlpha = false;

	/**
	 * Parses from offset, reading multi-byte fields little-endian. The layout is: a header int; a
	 * frame count with a width and height byte per frame; part and transform counts; then, per
	 * part, its transform start, count and a flags byte whose bits 0 and 1 announce a four-byte
	 * region and an alternate region, followed by its transforms. After these come the group
	 * tables, the palettes, frameTotal+1 pixel offsets and the pixel bytes.
	 */
	void load(byte[] data, int offset)
	{
		try {
			System.gc();
			
			ByteReader reader = new ByteReader();
			reader.setPos(offset);
			int version = reader.readInt(data);
			frameTotal = (reader.readShort(data) & 0xFFFF);

			if (frameTotal > 0) {
				widths = new byte[frameTotal];
				heights = new byte[frameTotal];
				for (int frame = 0; frame < frameTotal; frame++) {
					widths[frame] = reader.readByte(data);
					heights[frame] = reader.readByte(data);
				}
			}
			int partTotal = reader.readShort(data) & 0xFFFF;
			int transformTotal;
			if ((transformTotal = reader.readShort(data) & 0xFFFF) > 0) {
				// Four bytes per transform: frame, x offset, y offset and flags, as drawPlacement
				// reads them back.
				partTransforms = new byte[transformTotal << 2];
			}
			if (partTotal > 0) {
				partOffsets = new short[partTotal];
				partCounts = new byte[partTotal];
				regions = new byte[partTotal << 2];
				altRegions = new byte[partTotal << 2];
				for (int part = 0; part < partTotal; part++) {
					partOffsets[part] = reader.readShort(data);
					partCounts[part] = reader.readByte(data);
					int regionFlags;
					if (((regionFlags = reader.readByte(data) & 0xFF) & 0x1) != 0) {
						for (int idx = 0; idx < 4; idx++) {
							regions[(part << 2) + idx] = reader.readByte(data);
						}
					}
					if ((regionFlags & 0x2) != 0) {
						for (int idx = 0; idx < 4; idx++) {
							altRegions[(part << 2) + idx] = reader.readByte(data);
						}
					}
					for (int idx = 0; idx < 4 * partCounts[part]; idx++) {
						partTransforms[(partOffsets[part] << 2) + idx] = reader
								.readByte(data);
					}
				}
			}
			groupCount = (reader.readShort(data) & 0xFFFF);
			int entryTotal;
			if ((entryTotal = reader.readShort(data) & 0xFFFF) > 0) {
				// Five bytes per group entry: part, then the duration byte read by
				// getFrameDuration, x, y and flags.
				groupEntries = new byte[entryTotal * 5];
			}
			if (groupCount > 0) {
				groupStart = new short[groupCount];
				groupSize = new byte[groupCount];
				for (int group = 0; group < groupCount; group++) {
					groupStart[group] = reader.readShort(data);
					groupSize[group] = reader.readByte(data);
					for (int idx = 0; idx < 5 * groupSize[group]; idx++) {
						groupEntries[5 * groupStart[group] + idx] = reader
								.readByte(data);
					}
				}
			}
			int paletteSize = reader.readShort(data) & 0xFFFF;
			short transparentIndex = reader.readShort(data);
			paletteCount = (reader.readByte(data) & 0xFF);
			frameCache = new Image[paletteCount][];
			palettes = new int[paletteCount][];
			for (int pal = 0; pal < paletteCount; pal++) {
				palettes[pal] = new int[paletteSize];
				for (int idx = 0; idx < paletteSize; idx++) {
					int red = reader.readByte(data) & 0xFF;
					int green = reader.readByte(data) & 0xFF;
					int blue = reader.readByte(data) & 0xFF;
					// Only the entry at transparentIndex gets alpha 0; every other colour is
					// opaque.
					int alpha = idx == transparentIndex ? 0 : 255;
					palettes[pal][idx] = (alpha << 24 | red << 16 | green << 8 | blue);
				}
			}
			if (frameTotal <= 0) {
				System.gc();
				return;
			}
			if (frameTotal > 0) {
				for (int pal = 0; pal < paletteCount; pal++)
					frameCache[pal] = new Image[frameTotal];
				pixelOffsets = new int[frameTotal + 1];
				for (int idx = 0; idx < frameTotal + 1; idx++) {
					pixelOffsets[idx] = reader.readInt(data);
				}
				// The last offset marks the end of the final frame, so it equals the pixel data
				// length.
				int pixelDataLength = pixelOffsets[frameTotal];
				pixelData = new byte[pixelDataLength];
				System.arraycopy(data, reader.getPos(), pixelData, 0,
						pixelDataLength);
				reader.setPos(reader.getPos() + pixelDataLength);
			}
			int maxPixels = 0;
			for (int frame = 0; frame < frameTotal; frame++) {
				int frameWidth = widths[frame] & 0xFF;
				int frameHeight = heights[frame] & 0xFF;
				if ((frameWidth > 0) && (frameHeight > 0) && (frameWidth * frameHeight > maxPixels)) {
					maxPixels = frameWidth * frameHeight;				
				}
			}
			if (maxPixels > tempBuffer.length) {
				tempBuffer = new int[maxPixels];
				System.out.println(" size of _temp array has changed to max ");
			}
			// Rounds the palette size up to a power of two and subtracts one. Size 16 gives 15, 7,
			// 3, 1, 0 while the mask doubles to 16, so the mask is 15; size 5 gives 7.
			paletteSize--;
			paletteMask = 1;
			while (paletteSize != 0) {
				paletteSize >>= 1;
				paletteMask <<= 1;
			}
			paletteMask -= 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	int getFrameDuration(int group, int index) {
		return groupEntries[(groupStart[group] + index) * 5 + 1] & 0xFF;
	}

	int getGroupTotal(int group) {
		return groupSize[group] & 0xFF;
	}

	/**
	 * Fills out with the left, top, right and bottom of the entry's region drawn at x, y. For
	 * region x 2, width 10, entry x 4 and x = 100, the unflipped span is 106..116 and the
	 * horizontally flipped span is 84..94, its mirror about x.
	 */
	void computeGroupBounds(int[] out, int group, int index, int x, int y, int flags,int regionSet)
	{
		int baseX = 0;
		int baseY = 0;
		int entry = (groupStart[group] + index) * 5;
		int part = groupEntries[entry] & 0xFF;
		if ((flags & 0x1) != 0) {
			baseX += groupEntries[(entry + 2)];
		}else {
			baseX -= groupEntries[(entry + 2)];
		}
		if ((flags & 0x2) != 0) {
			baseY += groupEntries[(entry + 3)];
		}else {
			baseY -= groupEntries[(entry + 3)];
		}
		// The & binds before ^, so only the entry's low four flag bits are XORed into the caller's
		// flags.
		computeRegionBounds(out, part, x, y, flags ^ groupEntries[(entry + 4)] & 0xF, baseX, baseY , regionSet );
	}
	void computeRegionBounds(int[] out, int part, int x, int y, int flags, int baseX, int baseY, int regionSet) {
		byte[] regionData;
		// regionSet 0 picks the primary regions; any other value picks the alternate ones.
		if ( 0== regionSet) {
			regionData = regions;
		} else {
			regionData = altRegions;
		}

		int pos = part << 2;						
		int regionX = regionData[(pos++)];
		int regionY = regionData[(pos++)];
		int regionW = regionData[(pos++)] & 0xFF;
		int regionH = regionData[(pos++)] & 0xFF;

		int posX;
		if ((flags & 0x1) != 0)
			posX = baseX + (regionX + regionW);
		else {
			posX = baseX - regionX;
		}
		int posY;
		if ((flags & 0x2) != 0)
			posY = baseY + (regionY + regionH);
		else {
			posY = baseY - regionY;
		}

		out[0] = (x - posX);
		out[1] = (y - posY);
		out[2] = (out[0] + regionW);
		out[3] = (out[1] + regionH);
	}
	/**
	 * The entry offset is added to x when unflipped and subtracted when flipped, matching
	 * computeGroupBounds, and the part is drawn with the combined flags.
	 */
	void drawGroup(Graphics g, int group, int index, int x, int y, int flags)
	{
		int baseX = 0;
		int baseY = 0;
		int entry = (groupStart[group] + index) * 5;
		int part = groupEntries[entry] & 0xFF;
		if ((flags & 0x1) != 0) {
			baseX += groupEntries[(entry + 2)];
		} else {
			baseX -= groupEntries[(entry + 2)];
		}
		if ((flags & 0x2) != 0) {
			baseY += groupEntries[(entry + 3)];
		} else {
			baseY -= groupEntries[(entry + 3)];
		}
		drawPart(g, part, x - baseX, y - baseY, flags ^ groupEntries[(entry + 4)] & 0xF);
	}
	
	void drawPart(Graphics g, int part, int x, int y, int flags) {
		int count = partCounts[part] & 0xFF;
		for (int idx = 0; idx < count; idx++) {
			drawPlacement(g, part, idx, x, y, flags);
		}
	}
	
	void drawPlacement(Graphics g, int part, int index, int x, int y, int flags)
	{
		// The + binds before <<, so this is (start + index) * 4, the first of the placement's four
		// bytes.
		int partIdx = partOffsets[part] + index << 2;
		int transform = partTransforms[(partIdx + 3)] & 0xFF;
		int frame = partTransforms[partIdx] & 0xFF;
		int drawX;
		if ((flags & 0x1) != 0) {
			drawX = x - partTransforms[(partIdx + 1)];
		} else {
			drawX = x + partTransforms[(partIdx + 1)];
		}
		int drawY;
		if ((flags & 0x2) != 0) {
			drawY = y - partTransforms[(partIdx + 2)];
		} else {
			drawY = y + partTransforms[(partIdx + 2)];
		}
		// Subtracting the width puts a horizontally flipped frame where its mirror belongs: x 50,
		// offset 3 and width 8 span 53..61 unflipped and 39..47 flipped.
		if ((flags & 0x1) != 0) {
			drawX -= (widths[frame] & 0xFF);
		}
		if ((flags & 0x2) != 0)
			drawY -= (heights[frame] & 0xFF);
		drawFrame(g, frame, drawX, drawY, flags ^ transform & 0xF);
	}
	
	void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		if (frame < frameTotal) {
			int frameWidth = widths[frame] & 0xFF;
			int frameHeight = heights[frame] & 0xFF;
			if ((frameWidth > 0) && (frameHeight > 0) && (x + frameWidth > 0)&& (y + frameHeight > 0)) {
				Image image;
				if ((image = frameCache[currentPalette][frame]) == null) {
					// No cached image, so the frame is decoded into tempBuffer and flipped there,
					// because drawPixels is given no transform.
					buildFrame(frame, currentPalette, false);
					flipPixels(tempBuffer, flags, frameWidth, frameHeight);
					try {
						// Negative x or y are clipped by hand: the start offset skips -x columns
						// and -y rows, and the size shrinks to match. For example, width 10 and x
						// = -3 start at column 3 and draw 7 columns at x 0.
						if(x>=0){
							if(y>=0){
								DirectUtils.getDirectGraphics(g).drawPixels(tempBuffer, hasAlpha, 0, frameWidth, x, y , frameWidth, frameHeight, 0, DirectGraphics.TYPE_INT_8888_ARGB);
							}else{
								DirectUtils.getDirectGraphics(g).drawPixels(tempBuffer, hasAlpha, -y*frameWidth, frameWidth, x, 0 , frameWidth, frameHeight + y, 0, DirectGraphics.TYPE_INT_8888_ARGB);
							}
						}else{
							if(y>=0){
								DirectUtils.getDirectGraphics(g).drawPixels(tempBuffer, hasAlpha, -x, frameWidth, 0, y ,  frameWidth + x, frameHeight , 0, DirectGraphics.TYPE_INT_8888_ARGB);
							}else{
								DirectUtils.getDirectGraphics(g).drawPixels(tempBuffer, hasAlpha, -x -y*frameWidth, frameWidth, 0 ,0,  frameWidth + x, frameHeight+ y, 0, DirectGraphics.TYPE_INT_8888_ARGB);
							}						
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}

					
				} else
					if ((flags & 0x1) != 0) {
						if ((flags & 0x2) != 0)
							DirectUtils
									.getDirectGraphics(g)
									.drawImage(image, x, y, 0, DirectGraphics.ROTATE_180);
						else {
							DirectUtils
									.getDirectGraphics(g)
									.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
						}
					} else if ((flags & 0x2) != 0) {
						DirectUtils
								.getDirectGraphics(g)
								.drawImage(image, x, y, 0,
										DirectGraphics.FLIP_VERTICAL);
					} else
						g.drawImage(image, x, y, 0);
			}
		}
	}
	
	/**
	 * Flips width × height pixels in place: bit 0 reverses each row, and bit 1 swaps rows top with
	 * bottom, leaving the middle row of an odd height in place. For width 4, each row swaps
	 * columns 0↔3, then 1↔2.
	 */
	void flipPixels(int[] pixels, int flags, int width, int height) {
		int total = width * height;
		if ((flags & 0x1) != 0) {
			int indexA = 0;
			int indexB = width - 1;
			int rowIndex = 0;

			while (indexA < total) {
				int temp = pixels[indexA];
				pixels[indexA] = pixels[indexB];
				pixels[indexB] = temp;

				indexA++;
				if(indexA>=--indexB){
					indexA=rowIndex+=width;
					indexB=indexA+width-1;
				}				
			}
		}
		if ((flags & 0x2) != 0) {
			int indexA = 0;
			int indexB = total - width;
			int rowIndex = 0;

			while (indexA < indexB) {
				int temp = pixels[indexA];
				pixels[indexA] = pixels[indexB];
				pixels[indexB] = temp;

				indexA++;
				indexB++;
				if(indexA>=(rowIndex) + width){
					rowIndex+=width;
					// Points indexB at the start of the row that mirrors the new row; the loop
					// ends once the two meet in the middle.
					indexB = total - width-indexA;
				}				
			}
		}
	}
	
	/**
	 * Decodes one frame into tempBuffer. Only with store set does it wrap the pixels in an image;
	 * otherwise it returns null and the caller reads tempBuffer.
	 */
	Image buildFrame(int frame, int palette, boolean store) {
		int frameWidth = widths[frame] & 0xFF;
		int frameHeight = heights[frame] & 0xFF;
		if ((frameWidth <= 0) || (frameHeight <= 0)) {
			return null;
		}
		int[] buffer = tempBuffer;
		int[] colors;
		if ((colors = palettes[palette]) == null) {
			return null;
		}
		byte[] pixels = pixelData;
		int pixelPos = pixelOffsets[frame];
		// number of low bits holding the palette index; the bits above hold the run length
		int shift;
		for (shift = 0; (paletteMask & 1 << shift) != 0; shift++) {
		}
		for (int idxDst = 0; idxDst < frameWidth * frameHeight;) {
			int packed = pixels[(pixelPos++)] & 0xFF;
			int color = colors[(packed & paletteMask)];

			// The bits above the palette index hold a repeat count, and the inner loop writes runs
			// + 1 pixels. With mask 15, the byte 0x35 gives index 5 four times.
			int runs = packed >> shift;

			for (int run = runs; run-- >= 0;) {
				buffer[(idxDst++)] = color;
			}

			if ((color & 0xFF000000) != 0xFF000000)
				hasAlpha = true;
		}



		if (store) {
			return Image.createRGBImage(tempBuffer, frameWidth, frameHeight, hasAlpha);
		}
		return null;
	}  

	int getPaletteCount() {
		return paletteCount;
	}

	/**
	 * Chooses the palette that later draws of this sheet use; callers keep it below the palette count.
	 */
	void selectPalette(int palette) {
		currentPalette = palette;
	}

	

	int getGroupCount() {
		return groupCount;
	}

	/**
	 * A negative minFrame starts at 0 and a negative maxFrame runs to the end; maxFrame is
	 * exclusive. The built images fill the cache, so drawFrame then takes the image path for that
	 * palette.
	 */
	void buildFrames(int palette, int minFrame, int maxFrame) {
		if (minFrame < 0) {
			minFrame = 0;
		}
		if (maxFrame < 0) {
			maxFrame = frameTotal;
		}
		for (int frame = minFrame; frame < maxFrame; frame++) {
			frameCache[palette][frame] = buildFrame(frame, palette, true);
		}
	}
}
