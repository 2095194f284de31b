/*
 * Represents one playing card as suit and rank bytes with face-up, selection and animation-frame
 * state. It draws itself through one sprite sheet shared by every card, and saves or restores
 * itself as two bytes. Rank labels come from GameContext.strings, with built-in short labels for
 * ranks below 9.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Card
{
  public byte suit;
  public byte rank;
  public boolean faceUp;
  public boolean selected;
  public byte animFrame;

  /**
   * Base frame for each animation step. draw indexes this with animFrame and adds the suit, so
   * animFrame must stay within 0 to 4.
   */
  public static final int[] frameOffsets = new int[] {0, 4, 8, 12, 16};


  public static Sprite cardSprites;

  public static final char[][] rankLabels = new char[][] {
    {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, {'1','0'},
    {'J'}, {'Q'}, {'K'}, {'A'}
  };

  public Card(int suit, int rank)
  {
    this.suit = (byte)suit;
    this.rank = (byte)rank;
    this.faceUp = false;
    this.selected = false;
    this.animFrame = 0;
  }

  public Card()
  {
    // A suit and rank of -1 mark a card that holds no value.
    this.suit = -1;
    this.rank = -1;
    this.faceUp = false;
    this.selected = false;
    this.animFrame = 0;
  }


  /**
   * Plural and full names are string entries offset by rank. Short names use entries from 16 up
   * for ranks 9 and above, so rank 10 gives entry 17, and rankLabels below that. Any exception
   * leaves the '?' label.
   */
  public static char[] getLabel(int rank, boolean fullName, boolean plural)
  {
    char[] label = new char[] {'?'};

    try {
      if(plural)
      {
        label = GameContext.strings.getEntry(3+rank);
      }
      else if (fullName)
      {
        label = GameContext.strings.getEntry(20+rank);
      }
      else 
      {
        label = (rank>=9) ? GameContext.strings.getEntry(16+(rank-9))
                          : rankLabels[rank];
      } 
    }
    catch (Exception e) { }
    
    return label;
  }

  public boolean sameAs(Card c)
  {
    return (c.suit == this.suit && c.rank == this.rank);
  }

  public static int getCardWidth(boolean narrow)
  {
    return cardSprites.getFrameWidth(narrow ? 20 : 0);
  }

  public static int getCardHeight()
  {
    return cardSprites.getFrameHeight(0);
  }

  public boolean draw(Graphics g, int x, int y, boolean showFace, boolean narrow)
  {
    if(showFace || this.faceUp)
    {
      int frame = frameOffsets[this.animFrame];
      cardSprites.drawFrameAligned(g, frame+this.suit, x, y, Graphics.LEFT|Graphics.TOP);
      // Suits 0 and 1 take their index glyphs from part group 28 and other suits from group 29.
      // The rank selects the part.
      int indexColor = (this.suit<2) ? 0 : 1;
      cardSprites.drawPart(g, 28+indexColor, this.rank, x, y, 
          Graphics.LEFT|Graphics.TOP, 0 );
    }
    return (showFace || this.faceUp);
  }
  
  public void save(DataOutputStream s)
  {
    try
    {
      s.writeByte(suit);
      s.writeByte(rank);
    }
    catch (Exception exc) { }
  }

  /**
   * Marks the card face up even when reading fails; in that case suit and rank keep their earlier
   * values.
   */
  public void load(DataInputStream s)
  {
    this.faceUp = true;
    try
    {
      suit = s.readByte();
      rank = s.readByte(); 
    }
    catch (Exception exc) { }
  }
}
