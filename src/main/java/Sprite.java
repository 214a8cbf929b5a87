/*
 * Loads a sprite sheet from a byte stream, keeps its palettes and run-length-coded pixels, and
 * turns each frame or tile into an lcdui Image through a small indexed PNG. load reads a flag word
 * whose bits decide which sections follow. enablePrecalcImage runs decodeRle into scanlineBuffer,
 * writePng wraps the indices with zlib, Adler-32 and CRC fields in outputBuffer, and
 * Image.createImage builds one image per palette and mirror variant. setPalette picks the colours
 * and images draw uses, and draw can hand levels outside clipMin..clipMax to faded smaller copies
 * built by initScale. Buffers, loop indices and counters are static, so one pass must end before
 * another starts.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    /**
     * Stores the Graphics that draw paints on for every instance, so it must be set before the
     * first draw.
     */
    public static final void setGraphics(Graphics g) { _g = g; }

    public static Graphics _g;
    /**
     * Set by initScale on each scaled copy to the sprite that built it.
     */
    public Sprite parent;
    /**
     * clipMin and clipMax bound the levels that draw serves from this sprite when it has scaled
     * copies; childIndex is the i of the initScale loop that built a copy, and loadFlags records
     * which enablePrecalcImage mode ran so removeUnusedPrecalc clears the same slots.
     */
    public int childIndex, clipMin, clipMax, loadFlags;
    /**
     * shiftBits is the count of low bits that hold a palette index in each RLE byte and sampleMask
     * keeps exactly those bits; pixelDataSize is the RLE byte count, and tileCount, recordCount,
     * _aframes_count and frameCount count tiles, 4-byte tile records, 5-byte animation-frame
     * records and frames.
     */
    public int shiftBits, pixelDataSize, sampleMask, tileCount, recordCount, _aframes_count, frameCount;
    /**
     * Running totals shared by all sprites: memoryUsage grows by the image slots allocated and
     * imageCount by each image reference stored.
     */
    public static int memoryUsage, imageCount;

    /**
     * Size of the frame last passed to initSize, shared by all sprites and overwritten on every
     * draw.
     */
    public static int _width, _height;
    /**
     * Flag bits read first by load; each tested bit decides whether a section of the stream is
     * present.
     */
    public long _flags;

    /**
     * _rebuild_width and _rebuild_height are the single size initSize uses when flag 0x400 is set
     * and enablePrecalcImage uses when no per-frame sizes exist; childKey stays -1 unless
     * assigned, and initScale gives each copy 1000 plus its parent's key.
     */
    public int  _rebuild_width,
                _rebuild_height,
                childKey = -1;

    /**
     * frameOffsets are positions in pixelData where each frame's RLE data (untiled) or each tile's
     * (tiled) begins; tileStart is the first tile record of each frame and _anim_start the first
     * animation-frame record of each animation.
     */
    public short[] frameOffsets,
                   tileStart,
                   _anim_start;

    /**
     * Per-frame sizes and tile-record counts, the RLE pixel bytes, a width and height byte pair
     * per tile in _modules, the 4-bit values of flagBytes, the 5-byte animation-frame records and
     * the record count of each animation.
     */
    public byte[] _frames_width, _frames_height, tileLength,
                  pixelData,
                  _modules,
                  flagBytes,
                  _aframes,
                  _anim_size;

    /**
     * Per tile, the OR of the transform bits of every record that uses it; bits 6 and 7 name the
     * one mirrored image rendered besides the upright one.
     */
    public int[] tileBits;

    /**
     * Colours that buildRLE8bfrm maps indices through and that the scaling constructor fades.
     */
    public int[]  currentTable;
    /**
     * _pal holds one ARGB palette per layer; _precalc_images_pal, when set, replaces it as the
     * palette list enablePrecalcImage renders in tiled mode.
     */
    public int[][] _pal, _precalc_images_pal;

    /**
     * The image set of the selected palette, indexed by frame or tile and then by mirror variant;
     * draw reads only this.
     */
    public Image[][]  currentImages;
    /**
     * Indexed by palette, frame or tile, and variant, where the variant is (flip bits >> 6) & 3: 0
     * upright, 1 rows in reverse order (0x40), 2 each row reversed (0x80), 3 both (0xC0).
     */
    public Image[][][]  _precalc_images;
    /**
     * Scaled copies from initScale, searched in order by draw; the last slot repeats the one
     * before it.
     */
    public Sprite[] _scaled;
    /**
     * Tile placements, 4 bytes each, laid out as load reads them; each frame owns a consecutive
     * run of them starting at tileStart.
     */
    public byte[]   tileRecords;

    /**
     * Allocated once at 8500 bytes by the first constructor and shared: scanlineBuffer holds
     * decoded palette indices, outputBuffer the PNG under construction.
     */
    public static byte[] scanlineBuffer, outputBuffer;

    /**
     * PNG file signature and chunk types; the two header tails are the last five IHDR bytes, bit
     * depth 8 with colour type 6 (RGBA) or 3 (indexed), then compression, filter and interlace
     * method 0. The tRNS and IEND arrays are whole chunks, with length, type, data and CRC fields,
     * and are copied into the output as they stand.
     */
    public static final byte[] pngSignature    = { -119, 80, 78, 71, '\r', '\n', 26, '\n' },
                               ihdrType        = { 'I', 'H', 'D', 'R' },
                               plteType        = { 'P', 'L', 'T', 'E' },
                               trnsType        = { 't', 'R', 'N', 'S' },
                               idatType        = { 'I', 'D', 'A', 'T' },
                               iendType        = { 'I', 'E', 'N', 'D' },
                               rgbaHeaderTail  = { 8, 6, 0, 0, 0 },
                               indexedHeaderTail  = { 8, 3, 0, 0, 0 },
                               trnsChunk = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 }, // tRNS chunk: palette index 0 fully transparent
                               trnsOpaqueChunk =   { 0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102},
                               iendChunk       = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    /**
     * Maps the three flag bits of the record's second byte to draw's mirror bits: b | b << 2
     * copies 0x20 up to 0x80 and the mask keeps 0x40 and 0x80, so 0x20 gives 0x80, 0x40 gives 0x40
     * and 0x60 gives 0xC0.
     */
    public int getTileFlags(int record) {
        int b = tileRecords[record * 4 + 1] & 0xe0;
        return (b | b << 2) & 0xc0;
    }

    /**
     * Returns the frame shown at step aframe of animation anim; _anim_start holds running sums of
     * _anim_size, so r is an index into the records of all animations together.
     */
    public int getFrame(int anim, int aframe) {
        int r = _anim_start[anim] + aframe;
        // An animation-frame record holds a 13-bit frame number in its first two bytes.
        return (_aframes[r * 5 + 0] & 0xff) | (_aframes[r * 5 + 1] & 0x1f) << 8;
    }

    /**
     * Sets the static _width and _height for frame i; out-of-range frames leave them unchanged,
     * and flag 0x400 forces the fixed rebuild size for every frame.
     */
    public final void initSize(int i) {
        if (i >= frameCount) {
        	return;
        }
        if ((_flags & 0x400L) != 0L) {
            _width  = _rebuild_width;
            _height = _rebuild_height;

            return ;
        }
        _width  = _frames_width[i]  & 0xff;
        _height = _frames_height[i] & 0xff;
    }

    // Sets the colours buildRLE8bfrm uses, and the palettes of the next enablePrecalcImage (null:
    // the sheet's own).
    public final void setPalette(int[] colors, int[][] precalcPalettes) {
        currentTable = colors;
        _precalc_images_pal = precalcPalettes;
    }

    // Changes one colour of a palette and renders its images again.
    public void setPaletteColor(int palette, int index, int color) {
        // When images exist, enablePrecalcImage renders every palette again, not only the changed
        // one, and setPalette then selects palette so currentTable and currentImages point at it.
        _pal[palette][index] = color;
        if (_precalc_images != null) {
            enablePrecalcImage();
        }
        setPalette(palette);
    }

    /**
     * Selects palette i for colour mapping and, when that palette has an image set, for drawing;
     * otherwise currentImages keeps the set chosen before.
     */
    public final void setPalette(int i) {
        if (i >= _pal.length) {
        	return;
        }
        currentTable = (_pal != null) ? _pal[i] : null;

        if (_precalc_images == null || _precalc_images[i] == null) {
        	return;
        }
        currentImages = _precalc_images[i];
    }
    public static int frameIndex, pixelIndex, entryIndex, textureBytes;
    public static byte[] tempBuffer;
    public static boolean debugFlag;

    /**
     * Builds childCount - 1 slots of smaller copies, each covering a band of levels. With
     * childCount 4 the base is 255 / 5 * 4 = 204, so this sprite covers levels from 306 - 204 =
     * 102 up to maxLevel, slot 0 holds a copy at zoom 102 for levels 48 to 102, slot 1 a copy at
     * zoom 48 for levels 12 to 48, and slot 2 repeats slot 1.
     */
    public void initScale(int childCount, int frameIndex, int maxLevel, int gradient) {
        boolean isCarsPack = false;

        if (childCount <= 1) {
        	return;
        }

        if (cGame._pack_filename == "/CARS.pak") {
            isCarsPack = true;
        }

        if (currentImages != null)
        {
          for (int i = 0; i < currentImages.length; i ++)
          {
            if (currentImages [i] == null)
            {

            }
          }
        }

        clipMin  = 306 - 255 / (childCount + 1) * 4;
        clipMax  = maxLevel;
        _scaled = new Sprite[childCount - 1];

        // A copy's zoom equals its clipMax and its clipMin is the next copy's zoom, so the bands
        // touch and draw takes the first match at a shared edge.
        for ( int i = 1; i < childCount - 1; ++i ) {

            if (pixelData == null) {
            }

            // The constructor renders its images at once from this sprite's currentTable, _modules
            // and image slots, so a tiled sheet with a palette selected is needed before
            // initScale.
            _scaled[i - 1]           = new Sprite(this, 255 / (i + 4) * 6 - 255 / (childCount + 1) * 4, gradient);

            _scaled[ i - 1 ].childKey       = 1000 + childKey;
            _scaled[ i - 1 ].childIndex     = i;
            _scaled[ i - 1 ].parent         = this;
            _scaled[ i - 1 ].clipMax        = 255 / (i     + 4) * 6 - 255 / (childCount + 1) * 4;
            _scaled[ i - 1 ].clipMin        = 255 / (i + 1 + 4) * 6 - 255 / (childCount + 1) * 4;

            // For this pack each copy realigns the tiles of the first frame of animation 2 after
            // their offsets were scaled.
            if ( isCarsPack )
            {
            	_scaled[i-1].adjustTileOffset(getFrame(2, 0));
            }
        }
        // The loop fills slots up to childCount - 3, so the last slot takes the smallest built
        // copy, which draw uses for levels below this sprite's band.
        _scaled[childCount - 2] = _scaled[childCount - 3];
    }

    public static int   outputPos, chunkStart;
    public static int[] crcTable;

    // Reads a tiled sheet and keeps its pixels; enablePrecalcImage renders them.
    public void load( InputStream stream ) {
        // Keeps the pixel data and renders no images; call enablePrecalcImage afterwards.
        load( stream, false, true );
    }

    /**
     * With skipHeader true the RLE pixel bytes are kept in pixelData, with false they are skipped;
     * forceCreateSprites renders the images as soon as their section is read. setPalette(0) runs
     * only when no exception reaches the outer handler.
     */
    public void load( InputStream stream, boolean forceCreateSprites,
                      boolean skipHeader )
    {
      // Any exception escaping the inner handlers ends loading silently, leaving the fields as far
      // as they were read.
      try {
        // Reads the _flags as four bytes in little-endian order. Every later section of the stream
        // is present or absent according to these bits, so the read order below must match the
        // file layout exactly.
        _flags  = stream.read() & 255
              | (stream.read() & 255) << 8
              | ((stream.read() & 255) << 16
              | (stream.read() & 255) << 24);
        // A failure in the header or palettes is swallowed here and reading goes on from wherever
        // the stream stopped.
        try {
            // Fixed size and frame count are present only when none of bits 0x40a00 are set;
            // otherwise sizes come per frame later.
            if ( ( _flags & 0x40a00L ) == 0L )
            {
              _rebuild_width     = stream.read() & 255;
              _rebuild_height    = stream.read() & 255;
              frameCount    = stream.read() & 255;
            }
            // Without these bits shiftBits keeps its value, 0 on a new instance.
            if ( ( _flags & 0x40018L ) != 0L )
            {
              shiftBits     = stream.read() & 255;
            }
            pixelDataSize  = (stream.read() & 255) | ((stream.read() & 255) << 8);
            // With shiftBits 4, sampleMask = 255 >> 4 = 15, so the low 4 bits of an RLE byte hold
            // the index and the high 4 bits the run count.
            sampleMask  = 255 >> 8 - shiftBits;
            // The layer count byte sizes _pal, and the next byte, kept in static entryIndex, is
            // the entry count of every layer.
            _pal = new int[ stream.read() & 255 ][];
            entryIndex  = stream.read() & 255;

            // Reads one palette per layer. Each layer has entryIndex entries, and each entry is a
            // 16-bit little-endian value holding 4-bit ARGB.
            for ( frameIndex = 0; frameIndex < _pal.length; ++frameIndex ) {
                _pal[frameIndex] = new int[entryIndex];
                for (pixelIndex = 0; pixelIndex < entryIndex; pixelIndex++) {
                    int c = (stream.read() & 255) | ((stream.read() & 255) << 8);
                    // each 4-bit channel of 0xARGB becomes 8 bits: 0xF7A0 gives 0xFF77AA00
                    _pal[frameIndex][pixelIndex] = ((c >> 12 & 15) << 24 | (c >> 8 & 15) << 16 | (c >> 4 & 15) << 8 | (c & 15)) * 17;
                }
            }
            // Pixel bytes are present unless bit 0x4 is set.
            if ((_flags & 0x0004L) == 0L) {
                if (skipHeader) {
                    pixelData = new byte[pixelDataSize];
                    stream.read(pixelData);
                } else {
                    stream.skip(pixelDataSize);
                }
            }
        } catch (Exception ex) {
        }
        // Bits 0x200 or 0x800 give a 16-bit count, then a width and height byte per frame, which
        // also replaces frameCount; tileStart and tileLength are allocated but stay zero here.
        if ((_flags & 0x0a00L) != 0L) {
            frameIndex = ((stream.read() & 255) | ((stream.read() & 255) << 8));
            _frames_width = new byte[frameIndex]; _frames_height = new byte[frameIndex];
            tileStart     = new short[frameIndex];
            tileLength    = new byte[frameIndex];

            tempBuffer = new byte[frameIndex * 2];
            stream.read(tempBuffer);
            for (pixelIndex = 0; pixelIndex < frameIndex; pixelIndex++) {
                _frames_width[pixelIndex]  = tempBuffer[pixelIndex * 2 + 0];
                _frames_height[pixelIndex] = tempBuffer[pixelIndex * 2 + 1];
            }
            tempBuffer = null;
            frameCount = _frames_width.length;
        }
        // Bit 0x10 marks an untiled sheet with one 16-bit little-endian RLE offset per frame.
        if ((_flags & 0x0010L) != 0L) {
            frameOffsets = new short[frameCount];
            for (frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                frameOffsets[frameIndex] = (short) ((stream.read() & 255) | ((stream.read() & 255) << 8));
            }
            if ((_flags & 0x40000L) != 0L) {
            }
            // Holds one image per layer and frame. In this untiled mode every layer shares the
            // images of layer 0.
            _precalc_images = new Image[_pal.length][frameCount][1];
            memoryUsage += frameCount;
            if (forceCreateSprites) {
                enablePrecalcImage(0x0010);
            }
        } else if ((_flags & 0x40000L) == 0L) {
        }
        // c is the running index into tileRecords; each frame's records follow the previous
        // frame's, so tileStart becomes a running sum of tileLength.
        short c = 0;
        // In tiled mode, tile sizes, tile records (4 bytes each: a 13-bit tile index plus 3 flag
        // bits, then signed x and y offsets), frame tile counts and 5-byte animation-frame records
        // are read in this order.
        if ((_flags & 0x40000L) != 0) {
            try {
                 // In tiled mode this count and these offsets are per tile, as enablePrecalcImage
                 // decodes tile i from frameOffsets[i]; frameCount is overwritten with the real
                 // frame count further down.
                 frameCount    = (stream.read() & 255) | ((stream.read() & 255) << 8);
                 frameOffsets  = new short[frameCount];

                 for (frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                     frameOffsets[frameIndex] = (short) ((stream.read() & 255) | ((stream.read() & 255) << 8));
                 }
            } catch (Exception ex) {
            }
            try {
                // Tile count, then a width and height byte per tile.
                frameIndex = (short) ((stream.read() & 255) | ((stream.read() & 255) << 8));
                _modules = new byte[ frameIndex * 2 ];
                tileCount = frameIndex;
                stream.read(_modules);

                // Four slots per tile and palette, one per mirror variant.
                _precalc_images = new Image[_pal.length][tileCount][4];
                tileBits    = new int[tileCount];

                // * binds before <<, so this adds palettes * tiles * 4: 2 palettes and 10 tiles
                // add 80.
                memoryUsage += _pal.length * tileCount << 2;

                pixelIndex  = (short) ((stream.read() & 255) | ((stream.read() & 255) << 8));
                tileRecords = new byte[ pixelIndex * 4 ];
                recordCount = pixelIndex;
                stream.read(tileRecords);

                // Frame count, then one tile-record count byte per frame.
                pixelIndex = (stream.read() & 255) | ((stream.read() & 255) << 8);
                frameCount = pixelIndex;
                _frames_width     = new byte[pixelIndex];
                _frames_height    = new byte[pixelIndex];
                tileStart  = new short[pixelIndex];
                tileLength = new byte[pixelIndex];

                stream.read(tileLength);
                // Frame bounds are the union of the rectangles of its tiles
                for ( frameIndex = 0; frameIndex < pixelIndex; ++frameIndex) {
                    byte len = tileLength[frameIndex];
                    tileStart[frameIndex] = c;

                    if ( len > 0 ) {
                        // The first record seeds the bounds; entryIndex, a static, is reused as
                        // the tile index.
                        entryIndex = (tileRecords[c * 4 + 0] & 255) + ((tileRecords[c * 4 + 1] & 31) << 8);
                        byte baseX = tileRecords[c * 4 + 2];
                        byte baseY = tileRecords[c * 4 + 3];

                        // Bounds run from the smallest offsets to the furthest right and bottom
                        // edges: tiles at (-5, 0) sized 10x8 and at (3, 2) sized 6x6 give x from
                        // -5 to 9 and y from 0 to 8, a 14x8 frame.
                        int maxX = baseX + _modules[entryIndex * 2 + 0];
                        int maxY = baseY + _modules[entryIndex * 2 + 1];

                        // Merges the mirror bits of each tile record into tileBits, so that
                        // enablePrecalcImage renders the flipped variant that record needs.
                        tileBits[entryIndex] |= getTileFlags(c);

                        for (int k = 1; k < len; k++) {
                           entryIndex = (tileRecords[(c + k) * 4 + 0] & 255) + ((tileRecords[(c + k) * 4 + 1] & 31) << 8);

                           byte tileX = tileRecords[(c + k) * 4 + 2];
                           byte tileY = tileRecords[(c + k) * 4 + 3];
                           if (tileX < baseX) {
                               baseX = tileX;
                           }
                           if (tileY < baseY) {
                               baseY = tileY;
                           }
                           int right  = tileX + _modules[entryIndex * 2 + 0];
                           int bottom = tileY + _modules[entryIndex * 2 + 1];
                           if (right > maxX) {
                               maxX = right;
                           }
                           if (bottom > maxY) {
                               maxY = bottom;
                           }

                           tileBits[entryIndex] |= getTileFlags(c + k);
                        }
                        c += len;
                        // Stored as bytes and read back with & 0xff, so a frame spans 0 to 255
                        // pixels each way.
                        _frames_width[frameIndex]  = (byte)(maxX - baseX);
                        _frames_height[frameIndex] = (byte)(maxY - baseY);
                    } else {
                        _frames_width[frameIndex] = _frames_height[frameIndex] = 0;
                    }
                }

                // Animation-frame records, 5 bytes each, that getFrame reads.
                pixelIndex         = (short) (stream.read() & 255 | ( (stream.read() & 255) << 8 ));
                _aframes       = new byte[ pixelIndex * 5 ];
                _aframes_count   = pixelIndex;
                stream.read(_aframes);

                // Per-animation record counts; starts are their running sums, so sizes 3, 2, 4
                // give starts 0, 3, 5.
                pixelIndex = (short) (stream.read() & 255 | ( ( stream.read() & 255 ) << 8 ));
                _anim_start  = new short[pixelIndex];
                _anim_size = new byte[pixelIndex];
                stream.read(_anim_size);
                short rowStart = 0;
                for ( frameIndex = 0; frameIndex < pixelIndex; ++frameIndex) {
                    _anim_start[frameIndex] = rowStart;
                    rowStart += _anim_size[frameIndex];
                }

                // Mark every tile with the transform bits of the records that use it
                for (int i = 0; i < _aframes_count; i++) {
                    // The frame number here takes the first byte and the low three bits of the
                    // second.
                    int frame = (_aframes[i * 5 + 0] & 255) + ((_aframes[i * 5 + 1] & 7) << 8);
                    int length = tileLength[frame];

                    for (int k = 0; k < length; k++) {
                        int tile = (tileRecords[(tileStart[frame] + k) * 4 + 0] & 255) + ((tileRecords[(tileStart[frame] + k) * 4 + 1] & 31) << 8);
                        // Bits 3 to 7 of an animation-frame record's second byte are ORed into every
                        // tile of the referenced frame, where bits 6 and 7 select the mirrored image.
                        tileBits[tile] |= _aframes[i * 5 + 1] & 0xf8;
                    }
                }

                // Renders now with _precalc_images_pal if set, else _pal.
                if (forceCreateSprites) {
                    enablePrecalcImage(0x40000);
                }

                // Replaces all _flags with 0x200 once tiled loading succeeds, so the 0x80000
                // section below is skipped and later 0x40000 checks see the bit as cleared.
                _flags = 0x200L;
            } catch (Exception ex) {
            }

        }
        // After a byte equal to 24, 4-bit values follow two per byte, low nibble first; the count
        // is frameCount rounded up to even, so 5 frames read 3 bytes into 6 entries.
        if ((_flags & 0x80000L) != 0L) {
            frameIndex = stream.read();
            if (frameIndex == 24) {
                pixelIndex = frameCount; pixelIndex += frameCount & 1;
                flagBytes = new byte[pixelIndex];

                for ( entryIndex = 0; entryIndex < pixelIndex; ) {
                    frameIndex = stream.read();
                    flagBytes[entryIndex++] = (byte)( frameIndex & 15 );
                    flagBytes[entryIndex++] = (byte)( ( frameIndex >> 4 ) & 15 );
                }
            }
        }
        // Selects palette 0 so currentTable and currentImages are set even when no image was
        // rendered yet; draw then skips the null slots.
        setPalette(0);
      }
      catch (Exception ex) {
      }
    }

    /**
     * ARGB output of buildRLE8bfrm, 8500 entries to match the decodeRle limit.
     */
    public static int[] _buffer = new int[8500];

    // Decodes a module like decodeRle and gives its pixels in _buffer as colours of the current
    // palette.
    public void buildRLE8bfrm(int i, int bufferSize) {
        // Each decoded byte is an unsigned index into currentTable, which must hold more entries
        // than the largest index used.
        decodeRle(i, bufferSize);
        for (int k = 0; k < bufferSize; k++) {
            _buffer[k] = currentTable[scanlineBuffer[k] & 255];
        }
    }

    /**
     * Expands the RLE data at frameOffsets[i] into scanlineBuffer until bufferSize indices are
     * written. Each byte's bits above shiftBits give a count j: with j = 0 the byte is one literal
     * index, otherwise its index repeats j + 1 times. With shiftBits 4, 0x07 writes one 7 and 0x35
     * writes four 5s.
     */
    public void decodeRle(int i, int bufferSize) {
        int pos = 0;
        int offset = frameOffsets[ i ];

    	// Requests over 8500 decode nothing and leave scanlineBuffer as it was.
    	if ( bufferSize > 8500 ) {
            return;
    	}

        int j;
        byte value;
        while (pos < bufferSize) {
            j = (pixelData[offset] & 255) >> shiftBits;
            if (j == 0) {
            	scanlineBuffer[pos++]  = (byte)(pixelData[offset++] & sampleMask);
                continue;
            }
            // run: the value repeats j + 1 times
            value     = (byte)(pixelData[offset++] & sampleMask);
            for (int lastIndex = j + pos; lastIndex >= pos; ) {
            	scanlineBuffer[pos++] = value;
            }
        }
    }

    /**
     * Appends at outputPos, which every writer advances.
     */
    public void writeBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            outputBuffer[outputPos++] = bytes[i];
        }
    }
    /**
     * Big-endian, as PNG stores lengths, sizes and CRCs.
     */
    public void writeInt(int i) {
        outputBuffer[outputPos++] = (byte)((i >> 24) & 255);
        outputBuffer[outputPos++] = (byte)((i >> 16) & 255);
        outputBuffer[outputPos++] = (byte)((i >>  8) & 255);
        outputBuffer[outputPos++] = (byte)((i >>  0) & 255);
    }
    /**
     * chunkStart marks the type field because a PNG chunk CRC covers type and data but not length;
     * callers compute the CRC from chunkStart to outputPos after writing the data.
     */
    public void writeChunk(byte[] type, int length) {
        writeInt(length);
        chunkStart = outputPos;
        writeBytes(type);
    }

    /**
     * Builds a complete indexed PNG in outputBuffer, or rewrites only its palette when
     * paletteOnly is true. The result must fit in 8500 bytes, which includes width *
     * height + height pixel bytes plus the headers.
     */
    public void writePng(int[] palette, boolean paletteOnly, byte[] currentSubimage, int width, int height, int mode) {
        int idatChunkSize, limit, j;
        // previousEnd keeps the end of the PNG already in outputBuffer so a palette-only rewrite
        // can restore it.
        int partSize, previousEnd = outputPos;

        outputPos = 0;

        long adler32 = 1;

        if ( paletteOnly ) {
            // only the palette of the PNG already in the buffer is rewritten
            outputPos += 33;
        } else {
            writeBytes(pngSignature);
            writeChunk(ihdrType, 13);
            writeInt(width); writeInt(height);
            writeBytes(indexedHeaderTail);
            // CRC over the IHDR type and its 13 data bytes: width, height and the indexed header
            // tail.
            writeInt(crc32(outputBuffer, chunkStart, outputPos - chunkStart, 0));
        }
        int tm;
        // PLTE holds three bytes per entry, red, green and blue; alpha bits are dropped here and
        // only entry 0's alpha is used, through tRNS.
        writeChunk(plteType, palette.length * 3);
        for ( int i = 0; i < palette.length; ++i) {
           tm = palette[i];
           outputBuffer[outputPos++] = (byte)( tm >> 16 );
           outputBuffer[outputPos++] = (byte)( tm >> 8 );
           outputBuffer[outputPos++] = (byte)( tm );
        }
        writeInt(crc32(outputBuffer, chunkStart, outputPos - chunkStart, 0));

    // In palette-only mode outputPos returns to the old end, so createImage reads the whole
    // updated PNG.
    if ( paletteOnly ) {
            outputPos = previousEnd;
    } else {
            // When the alpha of the first palette entry is zero, a tRNS chunk is inserted that
            // makes palette index 0 fully transparent.
            if ( ( palette[0] >>> 24 ) == 0 ) {
                writeBytes(trnsChunk);
            }

            // zlib stream with a single stored block: one filter byte per row
            idatChunkSize = (partSize = width * height + height) + 11;
            writeChunk(idatType, idatChunkSize);
            // zlib header: 0x78 is deflate with a 32K window, and 0x78DA is a multiple of 31, as
            // the header check requires.
            outputBuffer[outputPos++] = 0x78;
            outputBuffer[outputPos++] = (byte) 0xDA;
            // Final block with type 0, stored, followed by its length and that length's
            // complement, both little-endian as deflate requires.
            outputBuffer[outputPos++] = 1;
            outputBuffer[outputPos++]     = (byte)  partSize;
            outputBuffer[outputPos++] = (byte) (partSize    >>>  8);
            outputBuffer[outputPos++] = (byte) ~partSize;
            outputBuffer[outputPos++] = (byte)(~partSize  >>>  8);
            int dataStart = outputPos;

        // Bits 0x40 and 0x80 of mode choose row order and pixel order; each row starts with filter
        // type 0, so the stored bytes are the indices unchanged.
        switch ( mode & 0x00c0 )
        {
        case 0x0000:
            for (int i = 0; i < height; i++) {
              outputBuffer[outputPos++] = 0x0;
              System.arraycopy(currentSubimage, i * width , outputBuffer, outputPos, width);
              outputPos += width;
            }
            break;
       case 0x40:
        for (int i = 0; i < height; i++) {
          outputBuffer[outputPos++] = 0x0;
          // Rows are taken last to first, a vertical flip.
          System.arraycopy(currentSubimage, (height - i - 1) * width, outputBuffer, outputPos, width);
          outputPos += width;
        }
        break;
      case 0x80:
         for (int i = 0; i < height; i++)
         {
           // limit starts at the end of row i and counts down, so each row is reversed: with width
           // 3, row 0 copies indices 2, 1, 0.
           limit = (i + 1) * width;
           outputBuffer[outputPos++] = 0x0;
           for (j = 0; j < width; j++)
             outputBuffer[outputPos++] = currentSubimage[--limit];
         }
         break;
      case 0xC0:
        for(int i = 0; i < height; i++)
        {
          // Reading from the end of the whole image backwards reverses both the rows and the row
          // order.
          limit = (height - i) * width;
            outputBuffer[outputPos++] = 0x0;
            for(j = 0; j < width; j++)
            {
              outputBuffer[outputPos++] = currentSubimage[--limit];
            }
        }
        break;
        default: break;
    }

            // Adler-32 starts at 1 and covers the filter bytes and indices, not the zlib or block
            // headers; the chunk CRC then covers IDAT's type and everything written after it.
            writeInt((int)adler32(adler32, outputBuffer, dataStart, partSize));
            writeInt(crc32(outputBuffer, chunkStart, outputPos - chunkStart, 0));
            writeBytes(iendChunk);
  }
    }

    /**
     * Adler-32: s1 is 1 plus the byte sum and s2 the sum of each step's s1, both modulo 65521,
     * returned as s2 << 16 | s1. A single zero byte from a start of 1 gives 0x00010001.
     */
    public long adler32(long adler32, byte[] bytes, int off, int length) {

        long s1 = adler32 & 65535L;
        long s2 = (adler32 >> 16) & 65535L;

        while ( length-- > 0 ) {
            s1 = (s1 + (bytes[off++] & 255)) % 65521L;
            s2 = (s1 + s2) % 65521L;
        }

        return (s2 << 16) | s1;
    }

    /**
     * Allocates the shared CRC table and 8500-byte buffers on first construction; every later
     * instance reuses them.
     */
    public Sprite() {
        if (crcTable == null) {
            initCrcTable();
        }
        if ( scanlineBuffer == null ) {
            scanlineBuffer = new byte[ 8500 ];
        }
        if ( outputBuffer == null ) {
            outputBuffer = new byte[ 8500 ];
        }

    }


    /**
     * Table for the standard reflected CRC-32 with polynomial 0xEDB88320: each entry is its byte
     * value shifted eight times, XORing the polynomial whenever a 1 bit drops out.
     */
    private void initCrcTable( ) {
        crcTable = new int[256];
        for ( int i = 0; i < 256; i++) {
            int c = i;
            for ( int k = 8; k > 0; k--) {
              if ( ( c & 1 ) == 1) {
                 c = 0xEDB88320 ^ (c >>> 1);
              } else {
                 c = c >>> 1;
              }
            }
            crcTable[i] = c;
        }
    }

    /**
     * Continues CRC value crc over length bytes, one table lookup per byte; the inversions before
     * and after make a crc of 0 start a new checksum, as writePng passes.
     */
    public int crc32(byte[] bytes, int off, int length, int crc) {
        crc ^= 0xffffffff;
        while ( length-- != 0 ) {
            crc = crcTable[(bytes[off++] ^ crc) & 255] ^ (crc >>> 8);
        }
        return crc ^ 0xffffffff;
    }

    /**
     * Renders images for mode 0x0010 (untiled frames) or 0x40000 (tiles); other values do nothing.
     */
    public void enablePrecalcImage( int mode ) {
        if ( ( mode & 0x0010 ) != 0 ) {
            // Each frame is encoded once with palette 0 and all other palettes reference that same
            // image, so a palette change does not recolour untiled frames.
            loadFlags = 0x0010;
            for (int i = 0; i < frameCount; i++) {
                int w = ( _frames_width == null ) ? _rebuild_width : _frames_width[i];
                int h = ( _frames_width == null ) ? _rebuild_height : _frames_height[i];
                decodeRle( i, w * h );
                writePng( _pal[ 0 ], false, scanlineBuffer, w, h, 0x00 );
                _precalc_images[ 0 ][ i ][ 0 ] = Image.createImage(outputBuffer, 0, outputPos);
                // textureBytes estimates two bytes per pixel.
                textureBytes += ( _precalc_images[ 0 ][ i ][ 0 ].getWidth() * _precalc_images[ 0 ][ i ][ 0 ].getHeight() ) << 1;
                ++imageCount;
                for ( int e = 1; e < _pal.length; e++) {
                    _precalc_images [ e ][ i ][ 0 ] = _precalc_images[ 0 ][ i ][ 0 ];
                    ++imageCount;
                }
            }
            return;
        }

        // Each tile is decoded once and encoded for its upright slot and its one recorded mirror
        // slot, for each palette.
        if ( ( mode & 0x40000 ) != 0 ) {
            loadFlags = 0x40000;
            // the palettes set aside for the images, else the sheet's own
            int[][] palettes = ( _precalc_images_pal != null ) ? _precalc_images_pal : _pal;
            for (int i = 0; i < tileCount; i++) {
                // Tile size from _modules, both bytes unsigned; writePng leaves scanlineBuffer
                // untouched, so one decode serves all encodes of the tile.
                decodeRle( i, ( _modules[ ( i<<1 ) + 0 ] & 255 ) * ( _modules[ ( i<<1 ) + 1 ] & 255 ) );
                for ( int j = 0; j < 4; j++) {
                    // Only the upright image and the one mirrored variant recorded in tileBits are
                    // rendered, once per palette, and the other slots stay null.
                    if ( j == 0 || j == ( ( tileBits[ i ] >> 6 ) & 3 ) ) {
                        // Bounded by both lengths, so override palettes beyond the image rows are
                        // not rendered.
                        for ( int e = 0; e < palettes.length && e < _precalc_images.length; e++) {
                        // j << 6 turns slots 1, 2, 3 into the writePng modes 0x40, 0x80, 0xC0.
                        writePng( palettes[ e ], false, scanlineBuffer, _modules[ ( i<<1 ) + 0 ] & 255, _modules[ ( i<<1 ) + 1 ] & 255, j << 6 );
                        _precalc_images[ e ][ i ][ j ] = Image.createImage(outputBuffer, 0, outputPos);
                        textureBytes += ( _precalc_images[ e ][ i ][ j ].getWidth() * _precalc_images[ e ][ i ][ j ].getHeight() ) << 1;
                        ++imageCount;
                        }
                    }
                }
            }
            return;
        }
    }
    /**
     * Chooses tiled mode when tile sizes were loaded, else untiled.
     */
    public void enablePrecalcImage() {
        enablePrecalcImage( ( _modules != null ) ? 0x40000 : 0x0010 );
    }

    /**
     * Drops the image references that the mode in loadFlags created; currentImages shares the same
     * row arrays, so draw then meets null slots and skips them.
     */
    public void removeUnusedPrecalc() {
        if ( ( loadFlags & 0x0010 ) != 0 ) {
            for (int i = 0; i < frameCount; i++) {
            	if ( _precalc_images == null ) {
            		continue;
            	}
                _precalc_images[ 0 ][ i ][ 0 ]       = null;
                if (_pal == null) {
                	continue;
                }
                for ( int e = 1; e < _pal.length; e++) {
                    _precalc_images [ e ][ i ][ 0 ] = null;
                }
            }
        } else if ( ( loadFlags & 0x40000 ) != 0 ) {
            for ( int i = 0; i < tileCount; ++i) {
                for ( int j = 0; j < 4; ++j ) {
                    // Only the upright slot and the slot named by tileBits are cleared, the same
                    // ones enablePrecalcImage fills.
                    if (j != 0 && j != ( ( tileBits[ i ] >> 6 ) & 3)||_precalc_images == null) {
                    	continue;
                    }
                    _precalc_images[ 0 ][ i ][ j ]      = null;
                    if (_pal == null) {
                    	continue;
                    }
                    for ( int e = 1; e < _pal.length; e++) {
                        _precalc_images[ e ][ i ][ j ] =  null;
                    }
                }
            }
        }
    }

    // Builds a copy of source scaled by zoomLevel / 256
    public Sprite(Sprite source, int zoomLevel, int gradient) {
        // frameOffsets, pixelData, _pal and tileBits are shared with source only while the images
        // are built and are released at the end.
        _flags       = source._flags;
        frameCount   = source.frameCount;

        frameOffsets = source.frameOffsets;

        pixelData  = source.pixelData;

        _pal        = source._pal;

        tileBits    = source.tileBits;

        // Frame sizes scale by zoomLevel / 256 rounded down, with 1 as the minimum: 40 pixels at
        // zoom 102 become 40 * 102 >> 8 = 15.
        _frames_width      = new byte[ source._frames_width.length] ; _frames_height = new byte[ source._frames_width.length ];
        tileStart   = new short[ source._frames_width.length ]; tileLength = new byte[ source._frames_width.length ];

        System.arraycopy( source.tileStart,  0, tileStart,  0, _frames_width.length );
        System.arraycopy( source.tileLength, 0, tileLength, 0, _frames_width.length );

        for ( frameIndex = 0; frameIndex < _frames_width.length ; ++frameIndex) {
            _frames_width[ frameIndex ]   = (byte)( ( ( source._frames_width[frameIndex] & 255) * zoomLevel ) >> 8 );
            _frames_height[ frameIndex ]  = (byte)( ( ( source._frames_height[frameIndex] & 255) * zoomLevel ) >> 8 );
            if ( ( _frames_width[ frameIndex ] & 255) < 1 ) {
                _frames_width[ frameIndex ]      = 1;
            }
            if ( ( _frames_height[ frameIndex ] & 255) < 1 ) {
                _frames_height[ frameIndex ] = 1;
            }
        }

        // Tile sizes scale the same way, read as signed bytes: 24 at zoom 102 gives 2448 >> 8 = 9.
        _modules = new byte[ source.tileCount << 1 ];
        tileCount = source.tileCount;
        for ( frameIndex = 0; frameIndex < tileCount; ++frameIndex ) {
            for ( pixelIndex = 0; pixelIndex < 2; ++pixelIndex ) {
                _modules[ ( frameIndex << 1) + pixelIndex ] = (byte)( ( ( source._modules[ ( frameIndex << 1) + pixelIndex ] ) * zoomLevel ) >> 8 );
            }
        }

        // Records are copied whole, keeping tile indices and flags, then x and y offsets are
        // scaled; >> rounds toward negative infinity, so -5 at zoom 102 becomes -510 >> 8 = -2.
        tileRecords = new byte[ 4 * ( recordCount = source.recordCount ) ];
        System.arraycopy( source.tileRecords, 0, tileRecords ,0 ,tileRecords.length );
        for ( frameIndex = 0; frameIndex < recordCount; ++frameIndex ) {
            tileRecords[ ( frameIndex << 0x02 ) + 2 ] = (byte)( ( source.tileRecords[ ( frameIndex << 0x02 ) + 2 ] * zoomLevel ) >> 8 );
            tileRecords[ ( frameIndex << 0x02 ) + 3 ] = (byte)( ( source.tileRecords[ ( frameIndex << 0x02 ) + 3 ] * zoomLevel ) >> 8 );
        }

        // The copies show the source's current palette, faded toward the gradient colour by up
        // to its alpha the smaller they are; each entry keeps its own alpha.
        int[] faded = new int[ source.currentTable.length ];
        for ( pixelIndex = 0; pixelIndex < faded.length; ++pixelIndex ) {
            // The third argument for a gradient with alpha 255 at zoom 102 is 255 * 153 * 100 /
            // 65025 = 60; at zoom 255 it is 0.
            faded[ pixelIndex ] = cGame.colorGradient( source.currentTable[ pixelIndex ], gradient, ( gradient >>> 24 ) * ( 255 - zoomLevel ) * 100 / ( 255 * 255 ) ) & 0xffffff
                                | source.currentTable[ pixelIndex ] & 0xff000000;
        }

        // These two cases render only tile 0, and the image array is sized by this reduced
        // tileCount.
        if ( cGame._pack_filename == "/CARS.pak" || ( cGame._pack_filename == "/SPRITE.pak" && source.childKey == 5 ) ) {
            tileCount = 1;
        }
        // Variant slots per tile follow the source, four for a tiled source.
        _precalc_images = new Image[ _pal.length ][ tileCount ][ source._precalc_images [ 0 ][ 0 ].length ];
        memoryUsage += _pal.length * tileCount * source._precalc_images [ 0 ][ 0 ].length;
        for ( frameIndex = 0; frameIndex < tileCount; ++frameIndex ) {
            // The source decodes its own tile into the shared scanlineBuffer using its offsets and
            // shiftBits.
            int size = source._modules [ ( frameIndex << 1 ) + 0 ] * source._modules [ ( frameIndex << 1 ) + 1 ];
            source.decodeRle( frameIndex, size );
            if ( _modules[ frameIndex * 2 + 0 ] < 1 ) {
                _modules[ frameIndex * 2 + 0 ] = 1;
            }
            if ( _modules[ frameIndex * 2 + 1 ] < 1) {
                _modules[ frameIndex * 2 + 1 ] = 1;
            }

            // nearest-neighbour rescale inside the shared scanline buffer
            for ( pixelIndex = 0; pixelIndex < _modules[ ( frameIndex * 2) + 1 ]; ++pixelIndex ) {
                for ( entryIndex = 0; entryIndex < _modules[ ( frameIndex * 2 ) + 0 ]; ++entryIndex ) {
                    // The rescale works in place: for zoomLevel at most 256 each source index is
                    // at or after its destination index, which the forward loop has not
                    // overwritten yet. With a 24-wide source at zoom 102 (9 wide), destination
                    // pixel (1, 1) at index 10 reads source index (256 / 102) * 24 + 2 = 50.
                    int src = ( ( pixelIndex << 8 ) / zoomLevel ) * source._modules[ ( frameIndex * 2 ) + 0 ] +
                                    ( ( entryIndex << 8 ) / zoomLevel );
                    // A row stops once its source index passes the decoded tile size.
                    if ( src > size ) {
                        break;
                    }
                    scanlineBuffer[ pixelIndex * _modules[ frameIndex * 2 + 0 ] + entryIndex ] =
                                scanlineBuffer[ src ];
                }
            }
            // Same variant rule as enablePrecalcImage, using the source's tileBits.
            for ( int j = 0; j < 4; ++j) {
                if (( j == 0 || j == ( ( tileBits[ frameIndex ] >> 6 ) & 3 ) )) {
                    writePng( faded, false, scanlineBuffer, _modules[ frameIndex * 2 + 0 ], _modules[ frameIndex * 2 + 1 ], j << 6 );
                    _precalc_images[ 0 ][ frameIndex ][ j] =  Image.createImage(outputBuffer, 0, outputPos);
                    textureBytes += ( _precalc_images [ 0 ][ frameIndex ][ j] .getWidth() * _precalc_images [ 0 ][ frameIndex ][ j].getHeight() ) << 1;
                    ++imageCount;
                    // Every palette row shares the one faded image, so palette changes do not
                    // recolour a copy.
                    for ( int e = 1; e < _pal.length; e++) {
                        _precalc_images[ e ][ frameIndex ][ j ] = _precalc_images [ 0 ][ frameIndex ][ j];
                    }
                }
            }
        }
        // Selects palette 0 while _pal is still set, then releases the source data; the copy keeps
        // only its scaled geometry and images.
        setPalette(0);
        frameOffsets = null;
        pixelData    = null;
        _pal  = null;
        tileBits     = null;
    }

    /**
     * Clears all four variant slots of every tile for every palette, whichever were filled.
     */
    public void removePrecalcImgPals() {
        for ( frameIndex = 0; frameIndex < tileCount; ++frameIndex) {
            if ( _precalc_images == null ) continue;
            for ( int j = 0; j < 4; ++j) {
                _precalc_images[ 0 ][ frameIndex ][ j ] = null;
                if ( _pal == null ) continue;
                for ( int e = 1; e < _pal.length; e++) {
                    _precalc_images [ e ][ frameIndex ][ j ] =
                            null;
                }
            }
        }
    }

    // Moves the second tile of the frame (and the fourth one, if present) so it starts where the first one ends
    public void adjustTileOffset(int frame) {
        int k = tileStart[frame];
        int go = ( tileRecords[ ( k << 2 ) + 0 ] & 255 ) + ( ( tileRecords[ ( k << 2) + 1 ] &31 ) << 8 );
        // go is the first tile's x plus its width minus the second record's x, byte 6 being the x
        // of record k + 1 and byte 14 that of record k + 3: a first tile at x -10 with width 12
        // and a second at 0 give go = 2.
        go = tileRecords[ ( k << 2) + 2 ] + _modules[(go << 1) + 0 ] - tileRecords[ ( k << 2) + 6 ];
        if ( go == 0) return;
        tileRecords[ ( k << 2) + 6 ]  += go;
        if ( tileLength[frame] == 4) {
            tileRecords[ ( k << 2) + 14 ] += go;
        }
    }

    public void draw( int pictureNum, int x, int y, int rotation, int level ) {
        // Outside this sprite's own band the first copy whose band holds level draws; with no
        // match, a level below clipMin falls to the last slot and any other level draws nothing.
        // With the bands from the initScale example, level 30 skips slot 0 (48 to 102) and draws
        // slot 1 (12 to 48).
        if ( _scaled != null && ( ( level < clipMin ) || ( level > clipMax ) ) )
      {
            pixelIndex = _scaled.length;
            for (frameIndex = 0; frameIndex < pixelIndex; ++frameIndex) {
                if ( level < _scaled[ frameIndex ].clipMin ||
                      level > _scaled[ frameIndex ].clipMax ) {
                    continue;
                } else {
                    _scaled[ frameIndex ].draw( pictureNum, x, y, rotation, level );
                    return;
                }
            }
            if ( level < clipMin ) {
                _scaled [ _scaled.length-1 ].draw( pictureNum, x, y, rotation, level );
            }
            return;
        }
        // Untiled sheets draw one whole-frame image; the variant comes from rotation bits 6 and 7,
        // and anchor 20 is Graphics.TOP | Graphics.LEFT.
        if ( _modules == null ) {
            initSize(pictureNum);
            if ( currentImages != null ) {
                int q = rotation >> 0x6 & 3;
                if ( currentImages[ pictureNum ][ q ] == null ) return;
                _g.drawImage( currentImages[pictureNum][q], x, y, 20 );
            }
            return;
        }
        if ( pictureNum >= frameCount ) {
        	return;
        }

        // initSize still updates the shared size; the loop then walks the frame's records from
        // tileStart.
        initSize(pictureNum); int flip = 0;
        int record = tileStart[ pictureNum ];
        for ( int k = 0; k < tileLength[ pictureNum ]; ++k) {
            int tile = ( tileRecords[ ( record << 2) + 0 ] & 255 ) + ( ( tileRecords[ ( record << 2 ) + 1 ] & 31 ) << 8 );
            flip = 0;
            int drawX = x + tileRecords[ ( record << 2) + 2 ];
            int drawY = y + tileRecords[ ( record << 2) + 3 ];

            // Mirroring the whole sprite reflects each tile about x and flips its image: x 100,
            // offset 5 and width 10 give drawX 85, covering 85 to 95 where the unmirrored tile
            // covers 105 to 115.
            if ( ( rotation & 0x80 ) != 0 ) {
                drawX = x - tileRecords[ ( record << 2) + 2 ] - _modules[ ( tile << 1 ) + 0 ];
                flip  ^= 0x0080;
            }

            if ( ( rotation & 0x40 ) != 0 ) {
                drawY = y - tileRecords[ ( record << 2) + 3 ] - _modules[ ( tile << 1 ) + 1 ];
                flip ^= 0x0040;
            }
            // Record bits 0x20 and 0x40 toggle the horizontal and vertical flip, so a record
            // already mirrored and a mirrored sprite cancel to upright.
            if ( ( tileRecords[ ( record << 2) + 1 ] & 0xe0 & 0x20 ) != 0 ) {
                flip ^= 0x0080;
            }
            if ( ( tileRecords[ ( record << 2) + 1 ] & 0xe0 & 0x40 ) != 0 ) {
                flip ^= 0x0040;
            }

            int tileWidth  = _modules[ ( tile << 1 ) + 0 ] & 255;
            int tileHeight = _modules[ ( tile << 1 ) + 1 ] & 255;
            // Slot index as in _precalc_images; it must name a slot enablePrecalcImage filled,
            // else the check below ends the frame.
            int q = flip >> 0x6 & 3;

        if ( currentImages != null )
        {
            // A missing image ends the whole frame, so the remaining tiles are not drawn either.
            if ( currentImages[ tile ] == null || currentImages[ tile ][ q ] == null )
            {
                if ( childKey == 101 )
                {
                    return;
                }
                return;
            }
            _g.drawImage( currentImages[ tile ][ q ], drawX, drawY, 20 );
        }
        ++record;
        }
    }
}
