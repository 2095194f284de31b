/*
 * Plays timed frame sequences of a Sprite at a stored position. playSequence or playLooped starts
 * a sequence, and repeated update calls advance its frames against the clock. drawAligned draws
 * the current frame, or the idle frame chosen through setFrame once playback stops.
 */
import javax.microedition.lcdui.Graphics;

public class AnimPlayer {
	public int posX;
	public int posY;
	public Sprite sprite;
	private boolean playing;
	private long startTime;
	private byte sequence;
	private byte frameIndex;
	private short idleFrame;
	private short loopCount;
	
	public AnimPlayer(Sprite spr) {
		sprite = spr;
	}
	
	public void playLooped(int seq, int loops) {
		playSequence(seq);
		loopCount = (short)loops;
	}
	
	public void playSequence(int seq) {
		// Asking again for the sequence that is already playing does nothing, and an index at or
		// past the sprite's sequence count leaves the player unchanged.
		if(seq != sequence || !playing) {
			if(sprite.getAnchorSetCount() > seq) {
				playing = true;
				sequence = (byte)seq;
				frameIndex = 0;
				startTime = System.currentTimeMillis();
				loopCount = 1;
			}
		}
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	public void update() {
		if(playing) {
			// The value read for the current frame serves as its duration in milliseconds, timed
			// from the last frame change.
			if(System.currentTimeMillis() - startTime >= sprite.getAnchorY(sequence, frameIndex)) {
				frameIndex++;
				if(frameIndex == sprite.getAnchorCountIn(sequence)) {
					if(loopCount < 0) {
						frameIndex = 0;
						startTime = System.currentTimeMillis();
					} else {
						loopCount--;
						if(loopCount > 0) {
							frameIndex = 0;
							startTime = System.currentTimeMillis();
						} else
							playing = false;
					}
				} else
					startTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Offsets use the size of the sequence's first frame, so alignment stays steady while frames
	 * of other sizes play.
	 */
	public void drawAligned(Graphics g, int anchor) {
		int dx = posX;
		int dy = posY;
		if((anchor & Graphics.HCENTER) != 0)
			dx -= sprite.getFrameWidth(sprite.getAnchorX(sequence, 0)) >> 1;
		else if((anchor & Graphics.RIGHT) != 0)
			dx -= sprite.getFrameWidth(sprite.getAnchorX(sequence, 0));
		if((anchor & Graphics.VCENTER) != 0)
			dy -= sprite.getFrameHeight(sprite.getAnchorX(sequence, 0)) >> 1;
		else if((anchor & Graphics.BOTTOM) != 0)
			dy -= sprite.getFrameHeight(sprite.getAnchorX(sequence, 0));
		if(playing)
			sprite.drawFrameAligned(g, sprite.getAnchorX(sequence, frameIndex), dx, dy, Graphics.LEFT | Graphics.TOP);
		else
			sprite.drawFrameAligned(g, idleFrame, dx, dy, Graphics.LEFT | Graphics.TOP);
	}
	
	public int getSequence() {
		return sequence;
	}
	
	public int getFrame() {
		return frameIndex;
	}
	
	public int getFrameNumber() {
		return frameIndex;
	}
	
	public void setFrame(int frame) {
		if(playing)
			frameIndex = (byte)frame;
		else if(frame >= 0 && frame < sprite.getFrameCount())
			idleFrame = (short)(byte)frame;
	}
}
