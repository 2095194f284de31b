/*
 * Holds a sprite sheet image plus a binary description of it: source rectangles (regions), frames
 * made of regions placed at offsets with one transform flag byte per frame, and sets of anchor
 * points. parse fills these arrays from bytes that follow a text header line. The draw methods
 * then look up region rectangles through frames and parts and pass them to Graphics.drawRegion
 * with a mapped transform code. The image is set separately through loadImage or setImage, and
 * nothing is drawn while it is null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Sprite
{
	public byte		flags;

	public Image	image;
	private short[]	regions; // 4 x short per region : x, y, width, height
	private byte[]	frameFlags; // drawing transform flags of every frame
	/**
	 * Part count of a frame is its inner array length / 3.
	 */
	private short[][]	parts; // if any, each set of parts (frames) has its pieces : 0 = _id, 1 = _dx, 2 = _dy
	/**
	 * Each inner array is one anchor set stored as x,y pairs, so its anchor count is length / 2.
	 */
	private short[][]	anchors; // 0 : x shift, 1 : y shift
	/**
	 * Largest frame extents from the last parse; both are reset to 0 at the start of parse.
	 */
	public short			maxWidth	= 0, maxHeight = 0;

	public Sprite()
	{
	}

	/**
	 * flags, maxWidth and maxHeight keep their values.
	 */
	public void release()
	{
		image = null;

		regions = null;

		frameFlags = null;

		if ( parts != null )
		{
			for ( int i = 0; i < parts.length; i++ )
				parts[ i ] = null;
			parts = null;
		}

		if ( anchors != null )
		{
			for ( int i = 0; i < anchors.length; i++ )
				anchors[ i ] = null;
			anchors = null;
		}
	}

	public void load( MIDlet owner, String storeName, int resourceID )
	{
		// If no bytes come back, parse is skipped and any previously parsed data stays.
		byte[] bytes = ResourceLoader.loadBytes( storeName, resourceID, owner );

		if ( bytes != null )
			parse( bytes );
	}

	public void loadImage( MIDlet owner, String storeName, int resourceID )
	{
		image = ResourceLoader.loadImage( storeName, resourceID, owner );
	}

	public void setImage( Image img )
	{
		image = img;
	}

	public void clearImage()
	{
		image = null;
		System.gc();
	}

	/**
	 * Any read past the end of data returns false, leaving the fields as far as this call had
	 * filled them.
	 */
	public boolean parse( byte[] data )
	{
		try
		{
			byte counter = 0;
			int offset = 0;
			maxHeight = 0;
			maxWidth = 0;

			// skip the text header line (up to the first '\n')
			while ( data[ offset++ ] != 10 )
				;

			// number of regions
			short n = LittleEndianIo.readShortAt( data, offset );
			offset += 2;

			// regions ; 4 x short : x, y, width, height
			regions = new short[ n * 4 ];
			// Each region takes 8 bytes, so a count of 3 consumes 24 bytes after the count.
			for ( int i = 0; i < n; i++ )
			{
				regions[ i * 4 + 0 ] = LittleEndianIo.readShortAt( data, offset );
				offset += 2;
				regions[ i * 4 + 1 ] = LittleEndianIo.readShortAt( data, offset );
				offset += 2;
				regions[ i * 4 + 2 ] = LittleEndianIo.readShortAt( data, offset );
				offset += 2;
				regions[ i * 4 + 3 ] = LittleEndianIo.readShortAt( data, offset );
				offset += 2;
			}

			// frames
			n = LittleEndianIo.readShortAt( data, offset );
			offset += 2;

			short m;
			// A frame count of 0 or less leaves parts and frameFlags as they were.
			if ( n > 0 )
			{
				// each frame will define a set of parts, as one matrix of indices of regions and their parameters for transformations
				frameFlags = new byte[ n ];

				parts = new short[ n ][];
				for ( int i = 0; i < n; i++ )
				{
					m = LittleEndianIo.readShortAt( data, offset );
					offset += 2;

					parts[ i ] = new short[ m * 3 ];

					// Flags are stored as a 4-byte int but only the low byte is kept. They must be
					// set before getFrameWidth below, which reads them.
					frameFlags[ i ] = ( byte ) LittleEndianIo.readIntAt( data, offset );
					offset += 4;

					for ( int j = 0; j < m; j++ )
					{
						// index of region
						parts[ i ][ j * 3 + 0 ] = LittleEndianIo.readShortAt( data, offset );
						offset += 2;

						// shift of x and y
						parts[ i ][ j * 3 + 1 ] = LittleEndianIo.readShortAt( data, offset );
						offset += 2;
						parts[ i ][ j * 3 + 2 ] = LittleEndianIo.readShortAt( data, offset );
						offset += 2;
					}
					// Frame i is complete here, so it can be measured; widths 30, 42, 35 leave
					// maxWidth at 42.
					int tmp = getFrameWidth( i ), tmp2 = getFrameHeight( i );

					if ( tmp > maxWidth )
						maxWidth = ( short ) tmp;
					if ( tmp2 > maxHeight )
						maxHeight = ( short ) tmp2;
				}
			}

			// anchors
			n = LittleEndianIo.readShortAt( data, offset );
			offset += 2;

			if ( n > 0 )
			{
				// each anchor set holds pairs of x and y shifts
				anchors = new short[ n ][];
				for ( int i = 0; i < n; i++ )
				{
					m = LittleEndianIo.readShortAt( data, offset );
					offset += 2;

					anchors[ i ] = new short[ m * 2 ];

					for ( int j = 0; j < m; j++ )
					{
						anchors[ i ][ j * 2 + 0 ] = LittleEndianIo.readShortAt( data, offset );
						offset += 2;
						anchors[ i ][ j * 2 + 1 ] = LittleEndianIo.readShortAt( data, offset );
						offset += 2;
					}
				}
			}
		}
		catch ( Exception e )
		{
			return false;
		}
		return true;
	}

	public void drawRegion( Graphics g, int index, int X, int Y, int anchor, int transform )
	{
		// Regions are 4 shorts apart, so region 2 starts at regions[8].
		index *= 4;
		drawRegionWithAlign( g, image, X, Y, regions[ index + 0 ], regions[ index + 1 ], regions[ index + 2 ],
				regions[ index + 3 ], anchor, transform );
	}

	public static void drawRegionWithAlign( Graphics graphics, Image image, int x, int y, int xSrc, int ySrc, int w,
			int h, int anchor, int transform )
	{
		if ( image == null || graphics == null )
			return;
		drawRegionAligned( graphics, image, x, y, xSrc, ySrc, w, h, anchor, transform );
	}

	private static void drawRegionAligned( Graphics graphics, Image image, int x, int y, int xSrc, int ySrc, int w,
			int h, int anchor, int transform )
	{
		int newX = x, newY = y;
		// The anchor is applied by shifting the top-left corner with w and h as given: x 100, w 20
		// gives 90 for HCENTER, 80 for RIGHT. RIGHT takes precedence over HCENTER, BOTTOM over
		// VCENTER.
		if ( ( anchor & Graphics.RIGHT ) != 0 )
			newX -= w;

		else if ( ( anchor & Graphics.HCENTER ) != 0 )
			newX -= ( w >> 1 );

		if ( ( anchor & Graphics.BOTTOM ) != 0 )
			newY -= h;

		else if ( ( anchor & Graphics.VCENTER ) != 0 )
			newY -= ( h >> 1 );

		// map the frame transform bits to the drawRegion transform codes
		int mix = 0; // TRANS_NONE
		// Bits are tested in this order and the first match wins: transform 6 (bits 2 and 4) gives
		// 7, transform 3 (bits 1 and 2) gives 3.
		if ( ( transform & 2 ) == 2 && ( transform & 4 ) == 4 )
			mix = 7; // TRANS_MIRROR_ROT90
		else if ( ( transform & 2 ) == 2 && ( transform & 0x10 ) == 0x10 )
			mix = 4; // TRANS_MIRROR_ROT270
		else if ( ( transform & 1 ) == 1 && ( transform & 2 ) == 2 )
			mix = 3; // TRANS_ROT180
		else if ( ( transform & 8 ) == 8 )
			mix = 3; // TRANS_ROT180
		else if ( ( transform & 2 ) == 2 )
			mix = 2; // TRANS_MIRROR
		else if ( ( transform & 1 ) == 1 )
			mix = 1; // TRANS_MIRROR_ROT180
		else if ( ( transform & 4 ) == 4 )
			mix = 5; // TRANS_ROT90
		else if ( ( transform & 0x10 ) == 0x10 )
			mix = 6; // TRANS_ROT270

		// The anchor is already in newX and newY, so TOP|LEFT is passed.
		graphics.drawRegion( image, xSrc, ySrc, w, h, mix, newX, newY, Graphics.TOP | Graphics.LEFT );
	}

	public void drawPart( Graphics g, int frame, int index, int X, int Y, int anchor, int transform )
	{
		// Adds the part's dx and dy to X and Y and draws its region.
		drawRegion( g, parts[ frame ][ index * 3 + 0 ], X + parts[ frame ][ index * 3 + 1 ], Y + parts[ frame ][ index * 3 + 2 ], anchor, transform );
	}

	public void drawFrameAligned( Graphics g, int frame, int x, int y, int alignment )
	{
		if ( frame < 0 || frame >= parts.length )
			return;
		// The shifts start at 0, so parts above or left of the origin never make them negative.
		int ajustX = 0, ajustY = 0, j = 0, m;

		m = parts[ frame ].length / 3;
		// ajustY becomes the lowest part edge, region height (width when flags have 4 or 0x10)
		// plus dy, maximised over parts. Height 16 at dy 0 and height 8 at dy 12 give 20, halved
		// to 10 for VCENTER.
		if ( ( alignment & Graphics.BOTTOM ) == Graphics.BOTTOM || ( alignment & Graphics.VCENTER ) == Graphics.VCENTER )
		{
			for ( j = 0; j < m; j++ )
			{
				if ( ajustY < regions[ parts[ frame ][ j * 3 + 0 ] * 4 + ( ( frameFlags[ frame ] & 0x14 ) != 0 ? 2 : 3 ) ] + parts[ frame ][ j * 3 + 2 ] )
					// rotated frames swap width and height
					if ( ( frameFlags[ frame ] & 4 ) != 0 || ( frameFlags[ frame ] & 0x10 ) != 0 )
						ajustY = regions[ parts[ frame ][ j * 3 + 0 ] * 4 + 2 ] + parts[ frame ][ j * 3 + 2 ];
					else
						ajustY = regions[ parts[ frame ][ j * 3 + 0 ] * 4 + 3 ] + parts[ frame ][ j * 3 + 2 ];
			}

			if ( ( alignment & Graphics.VCENTER ) == Graphics.VCENTER )
				ajustY >>= 1;
		}
		// Same along x: rightmost edge, using region height for rotated frames.
		if ( ( alignment & Graphics.RIGHT ) == Graphics.RIGHT || ( alignment & Graphics.HCENTER ) == Graphics.HCENTER )
		{
			for ( j = 0; j < m; j++ )
			{
				if ( ajustX < regions[ parts[ frame ][ j * 3 + 0 ] * 4 + ( ( frameFlags[ frame ] & 0x14 ) != 0 ? 3 : 2 ) ] + parts[ frame ][ j * 3 + 1 ] )
					// rotated frames swap width and height
					if ( ( frameFlags[ frame ] & 4 ) != 0 || ( frameFlags[ frame ] & 0x10 ) != 0 )
						ajustX = regions[ parts[ frame ][ j * 3 + 0 ] * 4 + 3 ] + parts[ frame ][ j * 3 + 1 ];
					else
						ajustX = regions[ parts[ frame ][ j * 3 + 0 ] * 4 + 2 ] + parts[ frame ][ j * 3 + 1 ];
			}

			if ( ( alignment & Graphics.HCENTER ) == Graphics.HCENTER )
				ajustX >>= 1;

		} // right
		// Every part is drawn with the frame's flags as its transform and TOP|LEFT after the
		// shift.
		for ( j = 0; j < m; j++ )
			drawPart( g, frame, j, x - ajustX, y - ajustY, Graphics.TOP | Graphics.LEFT, frameFlags[ frame ] );
	}

	/******************************** GET METHODS *************************************/

	public int getPartId( int frame, int part )
	{
		// Unlike getPartX and getPartY, there is no range check here.
		return parts[ frame ][ part * 3 + 0 ];
	}

	public int getPartX( int frame, int part )
	{
		if ( frame < 0 || frame >= parts.length )
			return 0;

		if ( part < 0 || part >= parts[ frame ].length / 3 )
			return 0;

		return parts[ frame ][ part * 3 + 1 ];
	}

	public int getPartY( int frame, int part )
	{
		if ( frame < 0 || frame >= parts.length )
			return 0;

		if ( part < 0 || part >= parts[ frame ].length / 3 )
			return 0;

		return parts[ frame ][ part * 3 + 2 ];
	}

	public int getPartSpan( int frame, int part )
	{
		// rotated frames swap width and height
		if ( ( frameFlags[ frame ] & 0x14 ) != 0 )
			return getRegionWidth( getPartId( frame, part ) );
		else
			return getRegionHeight( getPartId( frame, part ) );
	}

	public int getFlags( int frame )
	{
		return frameFlags[ frame ];
	}

	public int getAnchorY( int index, int anchor )
	{
		return anchors[ index ][ anchor * 2 + 1 ];
	}

	public int getAnchorX( int index, int anchor )
	{
		return anchors[ index ][ anchor * 2 + 0 ];
	}

	public int getRegionWidth( int region )
	{
		return regions[ region * 4 + 2 ];
	}

	public int getRegionHeight( int region )
	{
		return regions[ region * 4 + 3 ];
	}

	/**
	 * The minimum dx, capped at 0, becomes offset, and the width is the largest region width plus
	 * dx plus offset, with region height used for flags 4 or 0x10. Width 10 at dx -5 and width 6
	 * at dx 8 give offset 5, extents 10 and 19, so 19.
	 */
	public int getFrameWidth( int frame )
	{
		if ( frame >= parts.length )
			return 0;

		int _numparts = parts[ frame ].length / 3;

		// consider that left most part is on 0
		int i, _result = 0;

		// search leftmost pos
		for ( i = 0; i < _numparts; i++ )
		{
			if ( parts[ frame ][ i * 3 + 1 ] < _result )
				_result = parts[ frame ][ i * 3 + 1 ];
		}

		int offset = Math.abs( _result );

		int width = ( ( getFlags( frame ) & 4 ) == 0 && ( getFlags( frame ) & 0x10 ) == 0 ) ? 2 : 3;

		// take the rightmost edge of all parts (0 for a frame of no parts)
		_result = 0;

		for ( i = 0; i < _numparts; i++ )
		{
			if ( ( regions[ parts[ frame ][ i * 3 + 0 ] * 4 + width ] + parts[ frame ][ i * 3 + 1 ] + offset ) > _result )
				_result = regions[ parts[ frame ][ i * 3 + 0 ] * 4 + width ] + parts[ frame ][ i * 3 + 1 ] + offset;
		}
		return _result;
	}

	/**
	 * Same as getFrameWidth along y: height 12 at dy -4 and height 6 at dy 10 give offset 4,
	 * extents 12 and 20, so 20.
	 */
	public int getFrameHeight( int frame )
	{
		if ( frame >= parts.length )
			return 0;

		int _numparts = parts[ frame ].length / 3;

		// consider that low most part is on 0
		int i, _result = 0;

		// search upper pos
		for ( i = 0; i < _numparts; i++ )
		{
			if ( parts[ frame ][ i * 3 + 2 ] < _result )
				_result = parts[ frame ][ i * 3 + 2 ];
		}

		int offset = Math.abs( _result );

		int height = ( ( getFlags( frame ) & 4 ) == 0 && ( getFlags( frame ) & 0x10 ) == 0 ) ? 3 : 2;

		// take the lowest edge of all parts (0 for a frame of no parts)
		_result = 0;
		for ( i = 0; i < _numparts; i++ )
		{
			if ( ( regions[ parts[ frame ][ i * 3 + 0 ] * 4 + height ] + parts[ frame ][ i * 3 + 2 ] + offset ) > _result )
				_result = regions[ parts[ frame ][ i * 3 + 0 ] * 4 + height ] + parts[ frame ][ i * 3 + 2 ] + offset;
		}
		return _result;
	}

	public int getFrameCount()
	{
		// parts is null until a parse has read at least one frame.
		return parts.length;
	}

	public int getPartCount( int frame )
	{
		return parts[ frame ].length / 3;
	}

	public int getAnchorSetCount()
	{
		return anchors.length;
	}

	public int getAnchorCountIn( int index )
	{
		return anchors[ index ].length / 2;
	}

	/**
	 * Returns a new image in which each pixel whose ARGB value equals colors[i][0] becomes
	 * colors[i][1]. The first matching pair wins and unmatched pixels are copied as they are.
	 */
	public static Image recolor( Image oldImg, int[][] colors, boolean processAlpha )
	{
		final int w = oldImg.getWidth(), h = oldImg.getHeight();

		int[] temp = new int[ w * h ];

		// A scanlength of w packs rows with no gap, so row y starts at y * w, which index tracks.
		oldImg.getRGB( temp, 0, w, 0, 0, w, h );

		int index = 0;
		for ( int y = 0; y < h; y++ )
		{
			for ( int x = 0; x < w; x++ )
			{
				for ( int i = 0; i < colors.length; i++ )
				{
					if ( colors[ i ][ 0 ] == temp[ index + x ] )
					{
						temp[ index + x ] = colors[ i ][ 1 ];
						break;
					}
				}
			}
			index += w;
		}

		// processAlpha decides whether each pixel's alpha byte is used or all pixels are opaque.
		return Image.createRGBImage( temp, w, h, processAlpha );
	}
}
