/*
 * Keeps three rectangular HUD layers and a 32-slot queue of draw items placed relative to them.
 * setRect places a layer, and setFill starts a colour fill whose remaining distance tickLayers
 * shrinks by 10 per call. computeClip turns a mode and a distance into a clip rectangle and a
 * slide offset, which drawLayers uses to paint the fills. addQueueItem records images, pak
 * sprites, cards or text effects, fadeLayer shrinks their clip distances, and drawQueue replays
 * the queue each frame. initLayers must run before any call that touches a layer, and releaseAll
 * empties the queue and frees the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HudLayer {
	public static HudLayer[] layers = new HudLayer[3];
	/**
	 * One row per queued item: layer, type, image index, absolute x and y, text page, a flag that
	 * is non-negative only for type 0, clip mode, clip distance, and a slot filter used by text
	 * items.
	 */
	public static short[][] queueParams = new short[32][10];
	public static Object[] queueObjects = new Object[32];
	public static short queueSize;
	public static Image[] images;
	public static TextBank loader;
	public static boolean hasBackdrop;
	public static byte defaultFlag;
	public static byte pendingFlag;
	public static byte stateFlag;
	public short[] rect = new short[4];
	public short[] clipRect = new short[4];
	public short[] offset = new short[2];
	public int color;
	public short remaining;
	public byte mode;
	
	private HudLayer() {
	}
	
	public static void initLayers() {
		for(int i = 0; i < 3; i++)
			layers[i] = new HudLayer();
	}
	
	public static void setRect(int idx, int x, int y, int w, int h) {
		layers[idx].rect[0] = (short)x;
		layers[idx].rect[1] = (short)y;
		layers[idx].rect[2] = (short)w;
		layers[idx].rect[3] = (short)h;
	}
	
	public static void setFill(int idx, int col, byte m) {
		layers[idx].color = col;
		layers[idx].mode = m;
		// The fill starts with its whole width remaining, so under mode bit 1 nothing is painted
		// until ticks shrink it.
		layers[idx].remaining = layers[idx].rect[2];
	}
	
	public static void resetLayers() {
		for(int i = 0; i < 3; i++) {
			layers[i].color = 0;
			layers[i].mode = 0;
			layers[i].remaining = 0;
		}
	}
	
	public static int getX(int idx) {
		return layers[idx].rect[0];
	}
	
	public static int getY(int idx) {
		return layers[idx].rect[1];
	}
	
	public static void tickLayers() {
		for(int i = 0; i < 3; i++)
			if(layers[i].mode != 0 && layers[i].remaining > 0) {
				layers[i].remaining -= 10;
				if(layers[i].remaining < 0)
					layers[i].remaining = 0;
			}
	}
	
	public static void drawClipped(Graphics g, int idx) {
		layers[idx].computeClip(layers[idx].mode, layers[idx].remaining);
		layers[idx].applyClip(g);
	}
	
	public void applyClip(Graphics g) {
		g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
	}
	
	// Bit 2 slides the content horizontally, bit 1 shrinks the clip width; bit 16 reverses the direction.
	public void computeClip(int mode, int fill) {
		// Example with rect x 10, width 100 and fill 30: mode 1 gives clip x 10 and width 70, mode
		// 1 with 16 gives x 40 and width 70, and mode 2 keeps the full rect with offset -30. Bit 2
		// takes precedence over bit 1, and with neither bit set the clip is the whole rect.
		int w = rect[2];
		int ox = 0, shift = 0, oy = 0;
		if((mode & 2) != 0) {
			if((mode & 16) != 0)
				ox = fill;
			else
				ox = -fill;
			oy = 0;
		} else if((mode & 1) != 0) {
			w -= fill;
			if((mode & 16) != 0)
				shift = fill;
			else
				shift = 0;
			oy = 0;
		}
		clipRect[0] = (short)(shift > 0 ? rect[0] + shift : rect[0]);
		clipRect[1] = rect[1];
		clipRect[2] = (short)w;
		clipRect[3] = rect[3];
		offset[0] = (short)ox;
		offset[1] = (short)oy;
	}
	
	public static void addQueueItem(int type, int layerIdx, byte imgIdx, short x, short y, byte sub, byte clipMode, byte fill, boolean dim) {
		int lx = getX(layerIdx);
		int ly = getY(layerIdx);
		// Distance from the item to the layer's right edge; it becomes the starting clip distance
		// when the clip mode has bit 1 or 2.
		int rw = layers[layerIdx].rect[2] - x;
		if(type == 2) {
			int tc = -1;
			int bc = -1;
			// During round phase 1, or when dimmed, text gets fixed colours and a wrap width of
			// 147 instead of the edge distance; otherwise -1 is passed for both colours.
			if(GameState.roundPhase == 1 || dim) {
				tc = layerIdx == 2 ? 16777215 : 16777118;
				bc = 0;
				rw = 147;
			}
			ImageEffect ie = new ImageEffect(loader.getString(imgIdx), null, rw, -1, GameContext.textPager, 0, tc, bc, 1024);
			queueObjects[queueSize] = ie;
		} else if(type == 0)
			queueObjects[queueSize] = images[imgIdx];
		else if(type == 1) {
			if(!PakManager.loaded[imgIdx])
				PakManager.loadPak(imgIdx, "R3.PAK", "R5.PAK", true);
			queueObjects[queueSize] = PakManager.pakImages[imgIdx];
		} else if(type == 3) {
			// Index 0 picks a card back, and any other index takes the image at imgIdx or
			// imgIdx+1, depending on useAltCards.
			int vi = GameContext.useAltCards ? 0 : 1;
			if(imgIdx == 0)
				queueObjects[queueSize] = GameContext.cardBacks[vi];
			else
				queueObjects[queueSize] = images[imgIdx + vi];
		}
		queueParams[queueSize][0] = (short)layerIdx;
		queueParams[queueSize][1] = (short)type;
		queueParams[queueSize][2] = (short)imgIdx;
		queueParams[queueSize][3] = (short)(x + lx);
		queueParams[queueSize][4] = (short)(y + ly);
		queueParams[queueSize][5] = (short)sub;
		queueParams[queueSize][6] = (short)(type == 0 ? defaultFlag : (byte)-1);
		queueParams[queueSize][7] = (short)clipMode;
		queueParams[queueSize][8] = (short)((clipMode & 3) != 0 ? rw : 0);
		queueParams[queueSize][9] = (short)fill;
		queueSize++;
	}
	
	public static void fadeLayer(int idx) {
		for(int i = 0; i < queueSize; i++) {
			short[] qp = queueParams[i];
			if(qp[0] != idx)
				continue;
			// Each call lowers the distance by 10, letting slid or clipped items settle; once it
			// reaches 0, drawQueue stops applying their clip mode.
			int amt = qp[8];
			amt -= 10;
			if(amt < 0)
				amt = 0;
			qp[8] = (short)amt;
		}
	}
	
	public static void releaseAll() {
		if(images != null) {
			for(int i = images.length - 1; i >= 0; i--)
				images[i] = null;
			images = null;
		}
		if(queueObjects != null)
			for(int i = 31; i >= 0; i--)
				queueObjects[i] = null;
		queueSize = 0;
		TextBank.release(loader);
		loader = null;
		System.gc();
		Thread.yield();
	}
	
	public static void drawQueue(Graphics g) {
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		if(hasBackdrop)
			GameState.renderBackground(g);
		for(int i = 0; i < queueSize; i++) {
			short[] qp = queueParams[i];
			short type = qp[1];
			short imgIdx = qp[2];
			int dx = qp[3];
			int dy = qp[4];
			short sub = qp[5];
			short layerIdx = qp[0];
			short clipMode = qp[7];
			short clipDist = qp[8];
			short special = qp[9];
			if(type == 2) {
				// A positive slot value shows the text only while that slot is active, and a
				// negative value never draws it.
				if(special == 0 || (special > 0 && GameState.activeSlot == special)) {
					g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
					GameContext.textPager.selectPage(sub);
					ImageEffect ie = (ImageEffect)queueObjects[i];
					ie.draw(g, dx, dy);
				}
			} else {
				// Type 0 items carrying a non-negative flag take the clip of the layer at
				// GameState.focusIndex instead of their own.
				if(qp[6] >= 0)
					drawClipped(g, GameState.focusIndex);
				else if(clipMode != 0 && clipDist > 0) {
					layers[layerIdx].computeClip(clipMode, clipDist);
					// Slide modes move the draw position instead of clipping, so the clip already
					// set on g stays in place.
					if((clipMode & 2) != 0) {
						dx += layers[layerIdx].offset[0];
						dy += layers[layerIdx].offset[1];
					} else
						layers[layerIdx].applyClip(g);
				} else {
					int combined = clipMode | layers[layerIdx].mode;
					if((combined & 4) != 0)
						drawClipped(g, layerIdx);
					else
						g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
				}
				switch(type) {
					case 0:
						g.drawImage((Image)queueObjects[i], dx, dy, Graphics.LEFT | Graphics.TOP);
						break;
					case 1:
						// Pak sprites are clipped to whatever clipRect the layer last computed,
						// which overrides the clip chosen above, and they always draw frame 5.
						layers[layerIdx].applyClip(g);
						Sprite sp = (Sprite)queueObjects[i];
						sp.drawFrameAligned(g, 5, dx, dy, 0);
						break;
					case 3:
						Image img = (Image)queueObjects[i];
						g.setClip(dx, dy, img.getWidth(), img.getHeight());
						g.drawImage(img, dx, dy, Graphics.LEFT | Graphics.TOP);
						break;
				}
			}
		}
		GameContext.textPager.selectPage(0);
	}
	
	public static void drawLayers(Graphics g) {
		for(int i = 0; i < 3; i++)
			layers[i].drawSelf(g);
	}
	
	public void drawSelf(Graphics g) {
		computeClip(mode, remaining);
		// Under mode 1 the painted width is the width minus the remaining distance, so a 100-wide
		// layer shows 30 pixels after three ticks, anchored right when bit 16 is set.
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		g.setColor(color);
		g.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
	}
}
