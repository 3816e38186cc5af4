/*
 * Loads a sprite animation from a resource file, then plays and draws it. The constructor reads
 * the data into three tables: image rectangles for parts, per-frame lists of placed parts, and
 * per-sequence arrays naming one frame per tick. Images are cached by name in a static table
 * shared by every instance. nextFrame advances the tick within the active sequence and draw paints
 * currentFrame; setBaseSeq and setVariantSeq choose the active sequence as the sum of the two.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation{

	private static Hashtable imageCache = new Hashtable();

	private Image image; 

	private short[] partOffsets, partSizes;  
	short[][] frames; 
	private short[] frameStart;  
	private int currentFrame;
	private byte activeSeq;
	private int frameTick = 0; 
	
	private byte baseSeq = 0; 
	private byte variantSeq = 0; 

	private String imageName;

	private DataInputStream reader;


	// Data layout:
	// [1] name length
	// [n] image name (UTF-8), loaded from /ani/
	// [1] part count  [each: source x, source y, width, height as shorts]
	// [2] frame count  [each: end index of the frame's part entries as short]
	// [2] part entry count
	//   per frame: [1] entry count  [each: part index, offsetX, offsetY as shorts]
	// [1] sequence count
	//   per sequence: [1] run count plus one  [each run: frameIdx, repeatCount as shorts]
	//   runs are expanded into a per-tick frame array


	public SpriteAnimation(String fileName) {

		partOffsets = partSizes = null;
		frameStart = null;

		try{

			reader = new DataInputStream(getClass().getResourceAsStream(fileName));

			{
				byte len;
				byte[] nameBytes = new byte[len = reader.readByte()];
				reader.readFully(nameBytes, 0, len);
				imageName = new String(nameBytes, "UTF-8");

				if (imageCache.get(imageName) == null) {
					image = Image.createImage("/ani/" + imageName);
					imageCache.put(imageName, image);
				} else
					image = (Image) imageCache.get(imageName);

				int partCount = reader.readUnsignedByte();
				// Part i's four values sit at i << 2 through (i << 2) + 3.
				partSizes = new short[partCount<< 2];
				for (int i = 0; i < partCount; i++) {
					partSizes[i << 2] = reader.readShort();
					partSizes[(i << 2) + 1] = reader.readShort();
					partSizes[(i << 2) + 2] = reader.readShort();
					partSizes[(i << 2) + 3] = reader.readShort();
				}

				short uniqueCount = reader.readShort();
				// frameStart[0] stays 0 and file values fill from index 1, so frame f's entries
				// run from frameStart[f] to frameStart[f+1] - 1. End indices 2 and 5 give frame 0
				// entries 0..1 and frame 1 entries 2..4.
				frameStart = new short[uniqueCount + 1];
				for (byte i = 1; i < uniqueCount + 1; i++) 
					frameStart[i] = reader.readShort();

				// Entry e's three values sit at e * 3, where e is the frame's start index plus the
				// entry's position within the frame.
				partOffsets = new short[(reader.readShort()) * 3];
				for (int i = 0; i < uniqueCount; i++) {
					int subParts = reader.readUnsignedByte();
					for (int s = 0; s < subParts; s++) {
						partOffsets[(frameStart[i] + s) * 3] = reader.readShort();
						partOffsets[(frameStart[i] + s) * 3 + 1] = reader.readShort();
						partOffsets[(frameStart[i] + s) * 3 + 2] = reader.readShort();
					}
				}

				int animCount = reader.readUnsignedByte();
				frames = new short[animCount][];
				byte[] temp = new byte[255];
				for (int i = 0; i < animCount; i++) {
					byte tempLen = 0;
					int rleRuns = reader.readUnsignedByte();
					for (int r = 1; r < rleRuns; r++) {
						byte frame = (byte) reader.readShort();
						byte repeat = (byte) reader.readShort();
						// Each run writes its frame repeat times, so runs (2,3) then (5,1) expand
						// to 2,2,2,5.
						for (int rep = 0; rep < repeat; rep++)
							temp[rep + tempLen] = frame;
						tempLen += repeat;
					}
					frames[i] = new short[tempLen];
					for (int t = 0; t < tempLen; t++) {
						frames[i][t] = (short) temp[t];
						// temp is zeroed as it is copied so the next sequence starts from a clear
						// buffer.
						temp[t] = 0;
					}
				}
			}

			currentFrame = frames[0][0];

			reader.close(); 

		}catch (Exception e){

		}

	}
    
	public final void nextFrame(){

		frameTick++;

		// The tick wraps through the sequence by modulo: with length 4, tick 5 shows index 1.
		currentFrame = frames[activeSeq][frameTick % frames[activeSeq].length];

		if (frameTick > 1000)
			frameTick = 0;

	}
    
	public final void draw(Graphics g, int x, int y){

		for(byte partNum =0; partNum <frameStart[currentFrame+1] -frameStart[currentFrame]; partNum++) {

			// The clip limits drawing to the part's size at its offset, and the whole image is
			// shifted back by the part's source x and y so that rectangle lands in the clip.
			// Example: a 16x16 part at source (32,0) with offset (4,8) clips (x+4, y+8, 16, 16)
			// and draws the image at (x-28, y+8). Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.setClip(
				x + partOffsets[(frameStart[currentFrame] + partNum) * 3 + 1], 
				y + partOffsets[(frameStart[currentFrame] + partNum) * 3 + 2], 
				partSizes[(partOffsets[(frameStart[currentFrame] + partNum) * 3] << 2) + 2], 
				partSizes[(partOffsets[(frameStart[currentFrame] + partNum) * 3] << 2) + 3]
			);

			g.drawImage(
				image, 
				x + partOffsets[(frameStart[currentFrame] + partNum) * 3 + 1] - ( partSizes[(partOffsets[(frameStart[currentFrame] + partNum) * 3] << 2)]  ), 
				y + partOffsets[(frameStart[currentFrame] + partNum) * 3 + 2] -( partSizes[(partOffsets[(frameStart[currentFrame] + partNum) * 3] << 2) + 1] ), 
				20    
			);

		}

	}
	
	/**
	 * Both setters restart the tick and set activeSeq to base plus variant, so base 4 with variant
	 * 2 plays sequence 6.
	 */
	public final void setBaseSeq(int seqNum) {
		frameTick = 0;
		baseSeq = (byte) seqNum;
		activeSeq = (byte)(baseSeq + variantSeq);
	}
	
	public final void setVariantSeq(int seqNum) { 
		frameTick = 0;
		variantSeq = (byte) seqNum;
		activeSeq = (byte)(baseSeq + variantSeq); 
	}


}
