/*
 * Builds, navigates and draws menus described by menuTable rows, and animates a menu backdrop.
 * createItem turns a row into an item whose lines are text-bank entries or links to other rows,
 * and createFromLines wraps ready-made text. handleKey, commitSelection and getSelectedValue move
 * and read the selection. Setting values live in the static settingValues array indexed by row,
 * and the text of runtime-valued rows is cached in cachedText. layoutItem derives screen positions
 * from fractions of the screen size, and the particle routines reveal a randomly placed sprite
 * piece by piece.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuItem {
	public MenuItem parent;
	public int selected;
	public char[] label;
	public int itemIndex;
	public boolean fixed;
	public boolean useRuntimeText;
	public int textWidth;
	public int textHeight;
	public char[][] lines;
	public short[] rawData;
	public TextBank textSource;
	public static final char[] cursorChars = {'>'};
	public int lineCount;
	public static final FixedPoint fieldFraction = FixedPoint.fromString("0.040");
	public static int fieldWidth;
	public static int[] settingValues = new int[22];
	public static boolean[] flags = new boolean[9];
	public static char[][] cachedText = new char[9][];
	static final FixedPoint backgroundFraction = FixedPoint.fromString("0.000");
	public static Image background;
	public static Sprite particleSprite;
	public static byte particleMode = -1;
	public static int activeIndex = -1;
	public static int backgroundY;
	public static int leftX;
	public static int titleY;
	public static int rightX;
	public static int itemsY;
	public static int particleIndex;
	public static int particleStep;
	public static int particleX;
	public static int particleY;
	public static long particleTime;
	public static FixedPoint leftFraction = FixedPoint.fromString("0.113");
	public static final FixedPoint titleFraction = FixedPoint.fromString("0.450");
	public static final FixedPoint itemsFraction = FixedPoint.fromString("0.530");
	public static final FixedPoint rightFraction = FixedPoint.fromString("0.067");
	
	/**
	 * Each row starts with a header whose low 12 bits give the label entry. Bit 8192 makes the
	 * item fixed and its selection a stored setting, bit 16384 marks a value shown as runtime
	 * text, and bit 32768 a preset selection. Later entries are text entries, or, with bit 4096
	 * set, links to another row; 4100, for example, links row 4.
	 */
	public static final short[][] menuTable = {
		{8304, 113, 114, 115}
		, {8308, 117, 118, 119}
		, {8312, 121, 122, 123, 124}
		, {8322, 98}
		, {24707, 41, 1, 21}
		, {8324, 133, 134}
		, {8327, 136, 137, 138}
		, {24715, 999, 1, 10}
		, {8341, 150, 151}
		, {90, 140, 125, 4116, 4109, 4114, 95, 96, 97}
		, {90, 140, 125, 4116, 4109, 4114, 95, 97}
		, {99, 100, 4109, 4116, 4114, 104}
		, {99, 100, 4109, 4116, 4114, 87}
		, {105, 4096, 4097, 4098, 110, 4113}
		, {125, 100, 101, 4113}
		, {127, 147, 4104, 148}
		, {129, 4099, 4100, 4101, 4102, 4103, 148}
		, {129, 4099, 4100, 4101, 4102, 4103}
		, {141, 142, 143, 4115, 146}
		, {144, 145, 98}
		, {92, 229, 230}
		, {140, 100, 101}
	};
	public static final short[][] altMenuTable = {
		{-32768, 152, 153, 154}
		, {-32768, 155}
		, {-32767, 157, 156}
		, {-32767, 159, 158}
	};
	
	public MenuItem(MenuItem parentRef) {
		parent = parentRef;
		fixed = false;
		itemIndex = 0;
		label = null;
		selected = 0;
		textHeight = 0;
		textWidth = 0;
	}
	
	public static MenuItem createItem(TextBank srcText, int itemIdx, short[] indices, MenuItem parentRef) {
		if(srcText == null)
			return null;
		if(indices == null)
			return null;
		MenuItem mi = new MenuItem(parentRef);
		mi.itemIndex = itemIdx;
		short glyphInfo = indices[0];
		if((glyphInfo & 8192) != 0)
			mi.fixed = true;
		mi.label = srcText.getEntry(glyphInfo & 4095);
		mi.lines = new char[indices.length - 1][];
		if((glyphInfo & 16384) != 0) {
			mi.useRuntimeText = true;
			// A runtime value still at its initial -1 takes the row's fourth entry as default; a
			// row such as {24707, 41, 1, 21} starts at 21. The lines entries of such an item stay
			// null.
			if(settingValues[itemIdx] < 0)
				settingValues[itemIdx] = indices[3];
		} else
			for(int i = 1; i < indices.length; i++) {
				char[] lineText;
				// A linked line shows the target row's label, and that row's value text is
				// refreshed in cachedText whenever makeLabel returns one.
				if((indices[i] & 4096) != 0) {
					int gi = indices[i] & 4095;
					short raw = menuTable[gi][0];
					lineText = srcText.getEntry(raw & 4095);
					char[] cached = GameContext.makeLabel(gi, settingValues[gi]);
					if(cached != null)
						cachedText[gi] = cached;
				} else
					lineText = srcText.getEntry(indices[i]);
				mi.lines[i - 1] = lineText;
				int[] m = GameContext.textRenderer.measureBounds(lineText, 0, lineText.length);
				if(m[0] > mi.textWidth)
					mi.textWidth = m[0];
				mi.textHeight += m[2];
			}
		mi.textSource = srcText;
		mi.rawData = indices;
		int sel = 0;
		if(mi.useRuntimeText)
			sel = settingValues[mi.itemIndex];
		else if((glyphInfo & 32768) != 0)
			sel = glyphInfo & 4095;
		mi.selected = sel;
		mi.lineCount = mi.lines.length;
		layoutItem(mi);
		return mi;
	}
	
	public static MenuItem createFromLines(char[][] src, MenuItem parentRef, int flags) {
		MenuItem mi = new MenuItem(parentRef);
		int n = 0;
		if(src == null) {
			n = 1;
			mi.lines = new char[1][];
			mi.lines[0] = new char[]{' '};
		} else {
			for(int i = 0; i < src.length; i++)
				if(src[i] != null)
					n++;
			mi.lines = new char[n][];
			StringBuffer buf = new StringBuffer();
			// Copying stops at the first null entry. With bit 1 of flags, three lines A, B and C
			// become "A >", "< B >" and "< C", marking which neighbours exist.
			for(int i = 0; i < src.length && src[i] != null; i++) {
				if((flags & 1) != 0) {
					TextBank.replaceWith(buf, src[i]);
					if(i > 0)
						TextBank.prependString("< ", buf);
					if(i < n - 1)
						TextBank.appendString(buf, " >");
					mi.lines[i] = TextBank.toChars(buf);
				} else
					mi.lines[i] = src[i];
			}
		}
		mi.rawData = null;
		mi.lineCount = mi.lines.length;
		return mi;
	}
	
	/**
	 * Releases this level's text and lays out the parent again; at the root, activeIndex returns
	 * to -1 so the next layoutItem recomputes positions.
	 */
	public MenuItem goBack() {
		lines = null;
		rawData = null;
		if(parent != null)
			layoutItem(parent);
		else
			activeIndex = -1;
		return parent;
	}
	
	public void setLine(int idx, char[] line) {
		if(lines == null)
			return;
		if(line == null)
			return;
		if(idx >= 0 && idx < lines.length)
			lines[idx] = line;
	}
	
	public void setSelected(int idx) {
		if(lines == null)
			return;
		if(idx >= 0 && idx < lines.length)
			selected = idx;
	}
	
	public boolean commitSelection() {
		// itemIndex must be a menuTable row. Setting rows store the highlighted line, except
		// runtime rows, whose value already lives in settingValues; the return value tells whether
		// the row counts as a setting.
		short flags = menuTable[itemIndex][0];
		if((flags & 8192) != 0) {
			if(!useRuntimeText)
				settingValues[itemIndex] = selected;
			return true;
		}
		return false;
	}
	
	public int getSelectedValue() {
		if(rawData == null)
			return -1;
		if(useRuntimeText)
			return settingValues[itemIndex];
		// Returns the table entry after the header for the highlighted line, which is its text
		// entry or link code.
		return rawData[selected + 1];
	}
	
	public boolean handleKey(int upKey, int downKey, int pressed) {
		// Runtime-valued items leave up and down unhandled and return false.
		if(rawData != null && (rawData[0] & 16384) != 0)
			return false;
		// Up is tested first, so when both bits are set only up acts; both moves clamp to the line
		// range.
		if((pressed & upKey) != 0) {
			selected = selected <= 0 ? 0 : selected - 1;
			Display.feedback(upKey);
			return true;
		}
		if((pressed & downKey) != 0) {
			selected = selected >= lineCount - 1 ? selected : selected + 1;
			Display.feedback(downKey);
			return true;
		}
		return false;
	}
	
	public void measureText(TextRenderer r, char[] line) {
		int[] m = r.measureBounds(line, 0, line.length);
		if(m[0] > textWidth)
			textWidth = m[0];
		// Height is replaced by the last measured line, not summed as in createItem.
		textHeight = m[2];
	}
	
	public int drawMenuItems(Graphics g, TextRenderer r, int x, int y, int anchor, boolean box) {
		if(g == null)
			return -1;
		if(r == null)
			return -1;
		if(lines == null)
			return -1;
		if(box) {
			g.setColor(0);
			g.fillRect(x - 4, y + 2, textWidth + 8, textHeight);
			g.setColor(16777215);
			g.drawRect(x - 4, y + 2, textWidth + 8, textHeight);
		}
		int lineHeight = r.getLineHeight() - 2;
		int highlightY = -1;
		int cursorY = y;
		int count = useRuntimeText ? 1 : lines.length;
		for(int i = 0; i < count; i++) {
			if(i == selected) {
				g.setColor(12368951);
				int pad = box ? 3 : 4;
				// Example: textWidth 60 and pad 4 give selW 69; at x 100 the bar starts at 35 for
				// RIGHT, at 70 for HCENTER and at 96 otherwise.
				int selW = textWidth + (pad << 1) + 1;
				highlightY = cursorY + 4;
				int sx;
				if((anchor & Graphics.RIGHT) != 0)
					sx = x - selW + pad;
				else if((anchor & Graphics.HCENTER) != 0)
					sx = x - (selW >> 1) + pad;
				else
					sx = x - pad;
				g.fillRect(sx, highlightY, selW, lineHeight);
			}
			char[] drawLine;
			short flags = rawData != null ? rawData[i + 1] : 0;
			// Links to setting rows also draw the current value at half the screen width plus
			// fieldWidth. Runtime rows take it from cachedText, and others take the target row's
			// entry at value+1, so link 4099 with settingValues[3] at 0 shows entry 98. A selected
			// line's bar extends to the right screen edge.
			if((flags & 4096) != 0) {
				int gi = flags & 4095;
				flags = menuTable[gi][0];
				if((flags & 8192) != 0) {
					if((flags & 16384) != 0)
						drawLine = cachedText[gi];
					else {
						int idx = settingValues[gi] + 1;
						short raw = menuTable[gi][idx];
						drawLine = textSource.getEntry(raw);
					}
					int cx = (Display.screenWidth >> 1) + fieldWidth;
					if(i == selected)
						g.fillRect(x + textWidth, highlightY, Display.screenWidth - (x + textWidth), lineHeight);
					r.drawChars(g, drawLine, cx, cursorY, anchor);
				}
			}
			// Runtime items draw their single line from cachedText, since their lines entries stay
			// null.
			if(useRuntimeText)
				drawLine = cachedText[itemIndex];
			else
				drawLine = lines[i];
			r.drawChars(g, drawLine, x, cursorY, anchor);
			cursorY += r.getLineHeight();
		}
		// Returns the selected line's top y, or -5 when no line is selected.
		return highlightY - 4;
	}
	
	public void drawSelectedLine(Graphics g, TextRenderer r, int x, int y, int anchor) {
		if(g == null)
			return;
		if(r == null)
			return;
		if(lines == null)
			return;
		// An out-of-range selection is reset to 0, and nothing is drawn on that call.
		if(selected >= lines.length)
			selected = 0;
		else
			r.drawChars(g, lines[selected], x, y, anchor);
	}
	
	public static void setParticleMode(byte m) {
		particleMode = m;
		// Mode -1 picks a new particle anywhere on screen; other modes only recompute the
		// background's top offset.
		if(m == -1)
			resetParticles();
		else
			backgroundY = FixedPoint.multiply(FixedPoint.fromLong(Display.screenHeight), backgroundFraction).toInt();
	}
	
	public static void releaseResources() {
		background = null;
		if(particleSprite != null)
			particleSprite.release();
		particleSprite = null;
		System.gc();
		Thread.yield();
	}
	
	public static void tickParticles() {
		advanceParticles();
	}
	
	public boolean paintTitled(Graphics g) {
		drawBackground(g);
		drawText(g, label, leftX, titleY, Graphics.LEFT);
		return true;
	}
	
	public static void drawText(Graphics g, char[] text, int x, int y, int anchor) {
		if(text == null)
			return;
		GameContext.textRenderer.drawChars(g, text, x, y, anchor);
		int ly = y + GameContext.textRenderer.getMaxHeight();
		int x1;
		int x2;
		// Left-anchored text is underlined from the screen's left edge to the end of the text, so
		// x 20 and width 50 give a line from 0 to 70. Otherwise the line runs from x minus the
		// width to the right edge.
		if((anchor & Graphics.LEFT) != 0) {
			x1 = 0;
			x2 = x + GameContext.textRenderer.measureWidth(text, 0, text.length);
		} else {
			x1 = x - GameContext.textRenderer.measureWidth(text, 0, text.length);
			x2 = Display.screenWidth;
		}
		g.setColor(16777215);
		g.drawLine(x1, ly, x2, ly);
	}
	
	public static void drawBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		if(background == null)
			return;
		// The background is drawn only in non-negative particle modes, right-aligned to the screen
		// edge at backgroundY.
		if(particleMode >= 0)
			Sprite.drawRegionWithAlign(g, background, Display.screenWidth, backgroundY, 0, 0, background.getWidth(), background.getHeight(), Graphics.RIGHT | Graphics.TOP, 0);
		drawParticles(g);
	}
	
	public static void resetParticles() {
		if(particleSprite == null)
			return;
		int idx;
		// Negative modes choose a base of 0, 4, 8 or 12 and other modes use 16; adding a random 0
		// to 3 then puts the frame in 0 to 15 or 16 to 19.
		if(particleMode < 0)
			idx = Math.abs(Display.random.nextInt()) % 4 * 4;
		else
			idx = 16;
		particleIndex = idx + Math.abs(Display.random.nextInt()) % 4;
		particleStep = -1;
		// The y range starts at half the frame height and ends about half a frame above the
		// bottom, keeping the frame on screen. Non-negative modes use only the area below the
		// background.
		if(particleMode < 0)
			particleY = Math.abs(Display.random.nextInt()) % (Display.screenHeight - particleSprite.getFrameHeight(particleIndex)) + (particleSprite.getFrameHeight(particleIndex) >> 1);
		else {
			int range = Display.screenHeight - background.getHeight();
			particleY = Math.abs(Display.random.nextInt()) % (range - particleSprite.getFrameHeight(particleIndex)) + (particleSprite.getFrameHeight(particleIndex) >> 1);
			particleY += background.getHeight();
		}
		particleX = Math.abs(Display.random.nextInt()) % (Display.screenWidth - particleSprite.getFrameWidth(particleIndex)) + (particleSprite.getFrameWidth(particleIndex) >> 1);
		particleTime = System.currentTimeMillis();
	}
	
	public static void advanceParticles() {
		if(particleSprite == null)
			return;
		// Each part appears 600 ms after the previous one, and once all parts are shown the piece
		// stays for 1500 ms before a new one is picked. With 3 parts, one cycle lasts about 3.9 s.
		if(particleStep >= particleSprite.getPartCount(particleIndex)) {
			if(System.currentTimeMillis() - particleTime > 1500L)
				resetParticles();
		} else if(System.currentTimeMillis() - particleTime > 600L) {
			particleStep++;
			particleTime = System.currentTimeMillis();
		}
	}
	
	public static void drawParticles(Graphics g) {
		if(particleSprite == null)
			return;
		if(particleIndex >= 0) {
			int endPart;
			// Parts accumulate: every part up to the current step is drawn, capped at the last
			// part.
			if(particleStep >= particleSprite.getPartCount(particleIndex))
				endPart = particleSprite.getPartCount(particleIndex) - 1;
			else
				endPart = particleStep;
			for(int i = 0; i <= endPart; i++) {
				particleSprite.drawPart(g, particleIndex, i, particleX, particleY, Graphics.LEFT | Graphics.TOP, particleSprite.getFlags(particleIndex));
			}
		}
	}
	
	public static void layoutItem(MenuItem mi) {
		// fieldWidth is recomputed for every non-fixed item, ahead of the checks that skip the
		// active item, a missing background or a negative index.
		if(mi.fixed)
			return;
		fieldWidth = FixedPoint.multiply(fieldFraction, FixedPoint.fromLong(Display.screenWidth)).toInt();
		if(mi.itemIndex == activeIndex)
			return;
		if(background == null)
			return;
		if(mi.itemIndex < 0)
			return;
		activeIndex = mi.itemIndex;
		particleMode = 0;
		backgroundY = FixedPoint.multiply(FixedPoint.fromLong(Display.screenHeight), backgroundFraction).toInt();
		titleY = FixedPoint.multiply(FixedPoint.fromLong(Display.screenHeight), titleFraction).toInt();
		leftX = FixedPoint.multiply(FixedPoint.fromLong(Display.screenWidth), leftFraction).toInt();
		itemsY = FixedPoint.multiply(FixedPoint.fromLong(Display.screenHeight), itemsFraction).toInt();
		rightX = FixedPoint.multiply(FixedPoint.fromLong(Display.screenWidth), rightFraction).toInt();
	}
	
	static {
		// Covers all 22 rows: runtime-valued rows start at -1 with "---" as cached text, and all
		// others start at 0. createItem later replaces -1 with the row's default.
		for(int i = 0; i < settingValues.length; i++) {
			if(i < 8)
				flags[i] = false;
			if((menuTable[i][0] & 16384) != 0) {
				settingValues[i] = -1;
				cachedText[i] = "---".toCharArray();
			} else
				settingValues[i] = 0;
		}
	}
}
