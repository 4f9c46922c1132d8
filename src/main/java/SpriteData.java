/*
 * Parses a binary sprite file into images, per-image slice tables and per-animation frame and part
 * tables. Both readers share one layout: an image count; for each image a UTF file name, a slice
 * count and 4 bytes per slice; then an animation count, and for each animation a frame count, a
 * start point, and per frame a 6-byte entry, a part count and 5 bytes per part. The compact reader
 * also builds a mirrored twin of each stored animation, with its x steps negated, which doubles
 * the animation tables. Images come from a static cache keyed by file name, so instances share
 * them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteData {

	/**
	 * Shared by every instance; a file name already present is reused rather than loaded again.
	 */
	public static Hashtable imageCache = new Hashtable();
	
	public Image[] images;
	/**
	 * Indexed [image][slice], 4 bytes per slice, copied as stored.
	 */
	public byte[][][] spriteSlices;
	
	/**
	 * Indexed [animation][frame], 6 derived bytes per frame.
	 */
	public byte[][][] frameEntries;
	/**
	 * Indexed [animation][frame][part], 5 bytes per part.
	 */
	public byte[][][][] frameParts;
	
	public SpriteData() {
	}
	
	/**
	 * The flag must match how the file was written, since the two readers place animations
	 * differently. A read error is printed, and the fields keep whatever was parsed.
	 */
	public SpriteData(boolean compact, String spriteFile) {
				
		try {
			InputStream in = getClass().getResourceAsStream("/" + spriteFile);
		
			if (compact) {
				readCompactFrames(in);
			} else {
				readFrames(in);
			}
			
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	private void readFrames(InputStream in) {
		
		try{
			DataInputStream din = new DataInputStream(in);
			
			// DataInputStream does not read ahead, so single bytes taken from in and structured
			// reads through din stay in step on one stream. Each read returns 0 to 255, so counts
			// top out at 255.
			int imageCount = in.read();
			
			this.spriteSlices = new byte[imageCount][][];
			
			images = new Image[imageCount];
			
			int dataPos = 0;
			
			for (int i = 0; i < imageCount; ++i) {
				String imageFile = din.readUTF();
				images[i] = (Image)imageCache.get(imageFile);
				
				if (images[i] == null) {
					Image img = GameCanvas.loadImage("/" + imageFile);
					imageCache.put(imageFile, img);
					images[i] = img;
				}
				
				int sliceCount = in.read();
				spriteSlices[i] = new byte[sliceCount][];
				
				// read the slice values
				byte[] sliceData = new byte[sliceCount * 4];
				
				din.readFully(sliceData, 0, sliceData.length);

				for (int j = 0; j < sliceCount; ++j) {
					spriteSlices[i][j] = new byte[4];
					
					spriteSlices[i][j][0] = sliceData[dataPos++];
					spriteSlices[i][j][1] = sliceData[dataPos++];
					spriteSlices[i][j][2] = sliceData[dataPos++];
					spriteSlices[i][j][3] = sliceData[dataPos++];
				}
				
				// dataPos indexes a fresh sliceData buffer for each image, so it must restart at
				// 0.
				dataPos = 0;	
			}
			
			int animCount = in.read();

			frameEntries = new byte[animCount][][];
			frameParts = new byte[animCount][][][];
			
			byte startX, startY;
			
			for (int i = 0; i < animCount; ++i) {
				// The stored count is one more than the number of frames, so a byte of 4 yields 3
				// frames.
				int frameCount = in.read() - 1;
				
				frameEntries[i] = new byte[frameCount][];
				frameParts[i] = new byte[frameCount][][];
				
				// The byte cast makes the start point signed, from -128 to 127.
				startX = (byte) in.read();
				startY = (byte) in.read();

				byte[][][] framePoints = new byte[animCount][frameCount][2];
				
				for (int j = 0; j < frameCount; ++j) {
					byte[] spriteEntry = new byte[6];
				
					din.readFully(spriteEntry, 0, spriteEntry.length);

					frameEntries[i][j] = new byte[6];
			
					// Bytes 0 and 1 are the point in entry bytes 4 and 5 minus entry bytes 0 and
					// 1; bytes 2 and 3 are copied as read.
					frameEntries[i][j][0] = (byte) (spriteEntry[4] - spriteEntry[0]);
					frameEntries[i][j][1] = (byte) (spriteEntry[5] - spriteEntry[1]);
					
					frameEntries[i][j][2] = spriteEntry[2];
					frameEntries[i][j][3] = spriteEntry[3];

					framePoints[i][j][0] = spriteEntry[4];
					framePoints[i][j][1] = spriteEntry[5];					
					
					// Bytes 4 and 5 hold movement from the previous frame's point, or from the
					// start for frame 0. With start (10,20) and points (12,20) then (15,18), the
					// result is (2,0) then (3,-2).
					if (j == 0) {
						frameEntries[i][j][4] = (byte) (framePoints[i][j][0] - startX);
						frameEntries[i][j][5] = (byte) (framePoints[i][j][1] - startY);
					} else {
						frameEntries[i][j][4] = (byte) (framePoints[i][j][0] - framePoints[i][j - 1][0]);
						frameEntries[i][j][5] = (byte) (framePoints[i][j][1] - framePoints[i][j - 1][1]);
					}
					
					int partCount = in.read();
	
					frameParts[i][j] = new byte[partCount][];
	
					for (int k = 0; k < partCount; ++k) {
						frameParts[i][j][k] = new byte[5];
						frameParts[i][j][k][0] = (byte) in.read();
						frameParts[i][j][k][1] = (byte) in.read();
						frameParts[i][j][k][2] = (byte) in.read();
						frameParts[i][j][k][3] = (byte) in.read();
						frameParts[i][j][k][4] = (byte) in.read();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void readCompactFrames(InputStream in) {
		
		try {
			DataInputStream din = new DataInputStream(in);
			
			int imageCount = in.read();
			
			this.spriteSlices = new byte[imageCount][][];
			
			images = new Image[imageCount];
			
			int dataPos = 0;
			
			for (int i = 0; i < imageCount; ++i) {
				String imageFile = din.readUTF();
				images[i] = (Image)imageCache.get(imageFile);
				
				if (images[i] == null) {
					Image img = GameCanvas.loadImage("/" + imageFile);
					imageCache.put(imageFile, img);
					images[i] = img;
				}
				
				int sliceCount = in.read();
				spriteSlices[i] = new byte[sliceCount][];
				
				// read the slice values
				byte[] sliceData = new byte[sliceCount * 4];
				
				din.readFully(sliceData, 0, sliceData.length);

				for (int j = 0; j < sliceCount; ++j) {
					spriteSlices[i][j] = new byte[4];
					
					spriteSlices[i][j][0] = sliceData[dataPos++];
					spriteSlices[i][j][1] = sliceData[dataPos++];
					spriteSlices[i][j][2] = sliceData[dataPos++];
					spriteSlices[i][j][3] = sliceData[dataPos++];
				}
				
				dataPos = 0;
			}	
			
			int animCount = in.read();

			// Each stored animation gets two slots, itself and its mirror. Each pass of i writes
			// slots 2i to 2i+3 and reads two stored animations, so animCount is expected to be
			// even; for 4, all 8 slots are filled.
			frameEntries = new byte[animCount * 2][][];
			frameParts = new byte[animCount * 2][][][];
			
			for (int i = 0; i < animCount; i += 2) {
				
				// each stored animation also fills a mirrored copy at side + sideStep
				for (int s = 0; s < 2; ++s) {
					// For i = 0, the stored animations go to slots 0 and 3 with mirrors in 2 and
					// 1; for i = 2, they go to 4 and 7 with mirrors in 6 and 5.
					int side = i * 2 + ((s == 0) ? 0 : 3);
					int sideStep = (s == 0) ? 2 : -2;
					
					int frameCount = in.read() - 1;
					
					frameEntries[side] = new byte[frameCount][];
					frameParts[side] = new byte[frameCount][][];
					
					frameEntries[side + sideStep] = new byte[frameCount][];
					frameParts[side + sideStep] = new byte[frameCount][][];
					
					byte startX = (byte) in.read();
					byte startY = (byte) in.read();
	
					byte[][][] framePoints = new byte[animCount*2][frameCount][2];
					
					for (int j = 0; j < frameCount; ++j) {
						byte[] spriteEntry = new byte[6];
					
						din.readFully(spriteEntry, 0, spriteEntry.length);
	
						frameEntries[side][j] = new byte[6];
						frameEntries[side + sideStep][j] = new byte[6];
						
						frameEntries[side][j][0] = (byte) (spriteEntry[4] - spriteEntry[0]);
						frameEntries[side][j][1] = (byte) (spriteEntry[5] - spriteEntry[1]);
	
						// The mirror shares bytes 1 to 3 with the stored frame.
						frameEntries[side + sideStep][j][1] = frameEntries[side][j][1];
						
						frameEntries[side][j][2] = spriteEntry[2];
						frameEntries[side + sideStep][j][2] = frameEntries[side][j][2];
						
						frameEntries[side][j][3] = spriteEntry[3];
						frameEntries[side + sideStep][j][3] = frameEntries[side][j][3];
						
						// This must follow the copy of byte 2. The mirrored byte 0 is byte 2 minus
						// the original byte 0, so 20 and 5 give 15.
						frameEntries[side + sideStep][j][0] = (byte) (frameEntries[side + sideStep][j][2] - frameEntries[side][j][0]);
	
						framePoints[side][j][0] = spriteEntry[4];
						framePoints[side][j][1] = spriteEntry[5];
						
						if (j == 0) {
							frameEntries[side][j][4] = (byte) (framePoints[side][j][0] - startX);
							frameEntries[side][j][5] = (byte) (framePoints[side][j][1] - startY);
						} else {
							frameEntries[side][j][4] = (byte) (framePoints[side][j][0] - framePoints[side][j - 1][0]);
							frameEntries[side][j][5] = (byte) (framePoints[side][j][1] - framePoints[side][j - 1][1]);
						}
						
						// The horizontal step is negated and the vertical step kept, so (3,-2)
						// becomes (-3,-2).
						frameEntries[side + sideStep][j][4] = (byte) -frameEntries[side][j][4]; 
						frameEntries[side + sideStep][j][5] = frameEntries[side][j][5];
						
						int partCount = in.read();
		
						frameParts[side][j] = new byte[partCount][];
						frameParts[side + sideStep][j] = new byte[partCount][];
	
						// Unlike readFrames, parts are read in one block and split at k*5.
						byte[] partData = new byte[partCount * 5];
				
						din.readFully(partData, 0, partData.length);
						
						for (int k = 0; k < partCount; ++k) {
							
							frameParts[side][j][k] = new byte[5];
							frameParts[side + sideStep][j][k] = new byte[5];
							
							// The mirror's bytes 0 and 1 are set before the switch because they
							// select the slice it reads. spriteSlices is already complete, since
							// images come before animations in the file.
							frameParts[side][j][k][0] = partData[k*5];
							frameParts[side + sideStep][j][k][0] = frameParts[side][j][k][0];
							frameParts[side][j][k][1] = partData[k*5 + 1];
							frameParts[side + sideStep][j][k][1] = frameParts[side][j][k][1];
							frameParts[side][j][k][2] = partData[k*5 + 2];
							frameParts[side][j][k][3] = partData[k*5 + 3];
							frameParts[side + sideStep][j][k][3] = frameParts[side][j][k][3];
							frameParts[side][j][k][4] = partData[k*5 + 4];
							
							// Codes are swapped in pairs 0/4, 1/7, 2/6 and 3/5. The mirrored byte
							// 2 becomes -(byte 2 + slice byte 2), using slice byte 3 instead for
							// codes 1, 7, 3 and 5; byte 2 of 3 with a slice byte of 10 gives -13.
							// Any other code leaves both mirrored bytes at 0.
							switch(frameParts[side][j][k][4]) {
								case 0:
									frameParts[side + sideStep][j][k][4] = 4;
									frameParts[side + sideStep][j][k][2] = (byte) -(frameParts[side][j][k][2] + spriteSlices[frameParts[side + sideStep][j][k][0]][frameParts[side + sideStep][j][k][1]][2]);
									break;
								case 4:
									frameParts[side + sideStep][j][k][4] = 0;
									frameParts[side + sideStep][j][k][2] = (byte) -(frameParts[side][j][k][2] + spriteSlices[frameParts[side + sideStep][j][k][0]][frameParts[side + sideStep][j][k][1]][2]);
									break;
								case 1:
									frameParts[side + sideStep][j][k][4] = 7;
									frameParts[side + sideStep][j][k][2] = (byte) -(frameParts[side][j][k][2] + spriteSlices[frameParts[side + sideStep][j][k][0]][frameParts[side + sideStep][j][k][1]][3]);
									break;
								case 7:
									frameParts[side + sideStep][j][k][4] = 1;
									frameParts[side + sideStep][j][k][2] = (byte) -(frameParts[side][j][k][2] + spriteSlices[frameParts[side + sideStep][j][k][0]][frameParts[side + sideStep][j][k][1]][3]);
									break;
								case 2:
									frameParts[side + sideStep][j][k][4] = 6;
									frameParts[side + sideStep][j][k][2] = (byte) -(frameParts[side][j][k][2] + spriteSlices[frameParts[side + sideStep][j][k][0]][frameParts[side + sideStep][j][k][1]][2]);
									break;
								case 6:
									frameParts[side + sideStep][j][k][4] = 2;
									frameParts[side + sideStep][j][k][2] = (byte) -(frameParts[side][j][k][2] + spriteSlices[frameParts[side + sideStep][j][k][0]][frameParts[side + sideStep][j][k][1]][2]);
									break;
								case 3:
									frameParts[side + sideStep][j][k][4] = 5;
									frameParts[side + sideStep][j][k][2] = (byte) -(frameParts[side][j][k][2] + spriteSlices[frameParts[side + sideStep][j][k][0]][frameParts[side + sideStep][j][k][1]][3]);
									break;
								case 5:
									frameParts[side + sideStep][j][k][4] = 3;
									frameParts[side + sideStep][j][k][2] = (byte) -(frameParts[side][j][k][2] + spriteSlices[frameParts[side + sideStep][j][k][0]][frameParts[side + sideStep][j][k][1]][3]);
									break;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
