import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet
{
    public static final void setCanvas(Graphics g) { canvas = g; }

    public static Graphics canvas;
    public SpriteSet parent;
    public int childIndex, clipMin, clipMax, loadFlags;
    public int shiftBits, colorCount, sampleMask, tileCount, recordCount, pixelRecordCount, frameCount;
    public static int memoryUsage, imageCount;

    public static int currentWidth, currentHeight;
    public long flags;

    public int  baseWidth,
                baseHeight,
                childKey = -1;

    public short[] frameOffsets,
                   tileStart,
                   rowStarts;

    public byte[] widths, heights, tileLength,
                  pixelData,
                  tileSizes,
                  flagBytes,
                  pixelRecords,
                  rowLengths;

    public int[] tileBits;

    public Image[]  childImages;

    public short[]  currentTable;
    public short[][] frameTables;

    public Image[][]  currentImages;
    public Image[][][]  frameImages;
    public SpriteSet[] children;
    public byte[][] xOffsets = new byte[4][], yOffsets = new byte[4][];
    public byte[]   tileRecords;

    public static byte[] scanlineBuffer, outputBuffer;

    public static final byte[] pngSignature    = { -119, 80, 78, 71, '\r', '\n', 26, '\n' },
                               ihdrType        = { 'I', 'H', 'D', 'R' },
                               plteType        = { 'P', 'L', 'T', 'E' },
                               trnsType        = { 't', 'R', 'N', 'S' },
                               idatType        = { 'I', 'D', 'A', 'T' },
                               iendType        = { 'I', 'E', 'N', 'D' },
                               rgbaHeaderTail  = { 8, 6, 0, 0, 0 },
                               grayHeaderTail  = { 8, 3, 0, 0, 0 },
                               zlibEmptyHeader = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 }, // tRNS chunk: palette index 0 fully transparent
                               zlibPartialHeader =   { 0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102},
                               iendChunk       = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    public int getTileFlags(int baseTile) {
        // Keeps the three flag bits of the record (bits 5 to 7) and moves bit 5 to bit 7 and bit 6
        // to bit 6. The result is a mirror mode from 0x00 to 0xC0 that matches the writePng modes.
        int b = tileRecords[baseTile * 4 + 1] & 0xe0;
        return (b | b << 2) & 0xc0;
    }

    public int getPackedRecord(int frame, int tile) {
        int r = rowStarts[frame] + tile;
        // A pixel record holds a 13-bit frame number in its first two bytes.
        return (pixelRecords[r * 5 + 0] & 0xff) | (pixelRecords[r * 5 + 1] & 0x1f) << 8;
    }

    public final void selectFrame(int i) {
        if (i >= frameCount) {
        	return;
        }
        if ((flags & 0x400L) != 0L) {
            currentWidth  = baseWidth;
            currentHeight = baseHeight;

            return ;
        }
        currentWidth  = widths[i]  & 0xff;
        currentHeight = heights[i] & 0xff;
    }

    public final void selectLayer(int i) {
        if (i >= frameTables.length) {
        	return;
        }
        currentTable = (frameTables != null) ? frameTables[i] : null;

        if (frameImages == null || frameImages[i] == null) {
        	return;
        }
        currentImages = frameImages[i];
    }
    public static int frameIndex, pixelIndex, entryIndex, textureBytes;
    public static byte[] tempBuffer;
    public static boolean debugFlag;

    public void createChildren(int childCount, int frameIndex, int numFrames, int[] paletteIndices) {
        boolean isZombie = false;

        if (childCount <= 1) {
        	return;
        }

        if (GameCanvas.pakName == "/CARS.pak") {
            isZombie = true;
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

        // Integer arithmetic here follows Java rules. For example, with childCount = 3, 255 / 4 =
        // 63, so clipMin = 306 - 252 = 54.
        clipMin  = 306 - 255 / (childCount + 1) * 4;
        clipMax  = numFrames;
        children = new SpriteSet[childCount - 1];

        for ( int i = 1; i < childCount - 1; ++i ) {

            if (pixelData == null) {
            }

            // Each child is a scaled copy of this set. Its zoom falls as i grows; for example, i =
            // 1 with childCount = 3 gives 51 * 6 - 252 = 54, which is about 21% scale.
            children[i - 1]           = new SpriteSet(this, 255 / (i + 4) * 6 - 255 / (childCount + 1) * 4, paletteIndices[0]);

            if (paletteIndices[ 0 ] >= 0) {
                children[i-1].childImages = new Image [4];
                for ( int q = 0; q < 4; ++q ) {
                	if ( paletteIndices[ q ] >= 0 ) {
                		GameCanvas.pakName = "/SPRITE_BIG.pak";
                		// Loading a sprite also switches the global pak name, which the string
                		// identity comparisons elsewhere depend on.
                		GameCanvas.loadSprite( paletteIndices[ q ] + i - 1 , true, true, -1 );
                		children[ i - 1 ].childImages[q]  = GameCanvas.sprites[2][paletteIndices[q] + i - 1].frameImages[0][0][0];
                	}
                }
            }

            children[ i - 1 ].childKey       = 1000 + childKey;
            children[ i - 1 ].childIndex     = i;
            children[ i - 1 ].parent         = this;
            children[ i - 1 ].clipMax        = 255 / (i     + 4) * 6 - 255 / (childCount + 1) * 4;
            children[ i - 1 ].clipMin        = 255 / (i + 1 + 4) * 6 - 255 / (childCount + 1) * 4;

            if ( isZombie )
            {
            	children[i-1].adjustTileOffset(getPackedRecord(2, 0));
            }
        }
        // The last slot reuses the previous child object, so a draw through the last index renders
        // the smallest created copy.
        children[childCount - 2] = children[childCount - 3];
    }

    public static int   outputPos, chunkStart;
    public static int[] crcTable;

    public void load( InputStream stream, boolean forceCreateSprites,
                      boolean skipHeader )
    {
      try {
        // Reads the flags as four bytes in little-endian order. Every later section of the stream
        // is present or absent according to these bits, so the read order below must match the
        // file layout exactly.
        flags  = stream.read() & 255
              | (stream.read() & 255) << 8
              | ((stream.read() & 255) << 16
              | (stream.read() & 255) << 24);
        try {
            if ( ( flags & 0x40a00L ) == 0L )
            {
              baseWidth     = stream.read() & 255;
              baseHeight    = stream.read() & 255;
              frameCount    = stream.read() & 255;
            }
            if ( ( flags & 0x40018L ) != 0L )
            {
              shiftBits     = stream.read() & 255;
            }
            colorCount  = (stream.read() & 255) | ((stream.read() & 255) << 8);
            // Sets a mask for the low shiftBits bits of each RLE byte. For example, shiftBits = 4
            // gives 255 >> 4 = 15. If shiftBits was never read, it is 0 and the mask is 0.
            sampleMask  = 255 >> 8 - shiftBits;
            frameTables = new short[ stream.read() & 255 ][];
            entryIndex  = stream.read() & 255;

            // Reads one palette per layer. Each layer has entryIndex entries, and each entry is a
            // 16-bit little-endian value whose low 12 bits are 4-bit RGB (see writePng).
            for ( frameIndex = 0; frameIndex < frameTables.length; ++frameIndex ) {
                frameTables[frameIndex] = new short[entryIndex];
                for (pixelIndex = 0; pixelIndex < entryIndex; pixelIndex++) {
                    frameTables[frameIndex][pixelIndex] = (short) ((stream.read() & 255) | ((stream.read() & 255) << 8));
                }
            }
            // The RLE pixel block is always consumed when flag bit 0x4 is clear, so that the
            // following sections line up. It is kept only when skipHeader is true.
            if ((flags & 0x0004L) == 0L) {
                if (skipHeader) {
                    pixelData = new byte[colorCount];
                    stream.read(pixelData);
                } else {
                    stream.skip(colorCount);
                }
            }
        } catch (Exception ex) {
        }
        // Per-frame sizes are stored as interleaved width and height bytes, and the frame count
        // stored here replaces the one read from the header.
        if ((flags & 0x0a00L) != 0L) {
            frameIndex = ((stream.read() & 255) | ((stream.read() & 255) << 8));
            widths = new byte[frameIndex]; heights = new byte[frameIndex];
            tileStart     = new short[frameIndex];
            tileLength    = new byte[frameIndex];

            tempBuffer = new byte[frameIndex * 2];
            stream.read(tempBuffer);
            for (pixelIndex = 0; pixelIndex < frameIndex; pixelIndex++) {
                widths[pixelIndex]  = tempBuffer[pixelIndex * 2 + 0];
                heights[pixelIndex] = tempBuffer[pixelIndex * 2 + 1];
            }
            tempBuffer = null;
            frameCount = widths.length;
        }
        if ((flags & 0x0010L) != 0L) {
            frameOffsets = new short[frameCount];
            for (frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                frameOffsets[frameIndex] = (short) ((stream.read() & 255) | ((stream.read() & 255) << 8));
            }
            if ((flags & 0x40000L) != 0L) {
            }
            // Holds one image per layer and frame. Every layer shares the images of layer 0,
            // because only palette 0 is rendered.
            frameImages = new Image[frameTables.length][frameCount][1];
            memoryUsage += frameCount;
            if (forceCreateSprites) {
                createImages(0x0010);
            }
        } else if ((flags & 0x40000L) == 0L) {
        }
        short c = 0;
        // In tiled mode, tile sizes, tile records (4 bytes each: a 13-bit tile index plus 3 flag
        // bits, then signed x and y offsets), frame tile counts and 5-byte pixel records are read
        // in this order.
        if ((flags & 0x40000L) != 0) {
            try {
                 frameCount    = (stream.read() & 255) | ((stream.read() & 255) << 8);
                 frameOffsets  = new short[frameCount];

                 for (frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                     frameOffsets[frameIndex] = (short) ((stream.read() & 255) | ((stream.read() & 255) << 8));
                 }
            } catch (Exception ex) {
            }
            try {
                frameIndex = (short) ((stream.read() & 255) | ((stream.read() & 255) << 8));
                tileSizes = new byte[ frameIndex * 2 ];
                tileCount = frameIndex;
                stream.read(tileSizes);

                frameImages = new Image[frameTables.length][tileCount][4];
                tileBits    = new int[tileCount];

                // Each tile has four orientation slots per layer, so this adds layers * tiles * 4
                // to the count.
                memoryUsage += frameTables.length * tileCount << 2;

                pixelIndex  = (short) ((stream.read() & 255) | ((stream.read() & 255) << 8));
                tileRecords = new byte[ pixelIndex * 4 ];
                recordCount = pixelIndex;
                stream.read(tileRecords);

                pixelIndex = (stream.read() & 255) | ((stream.read() & 255) << 8);
                frameCount = pixelIndex;
                widths     = new byte[pixelIndex];
                heights    = new byte[pixelIndex];
                tileStart  = new short[pixelIndex];
                tileLength = new byte[pixelIndex];

                stream.read(tileLength);
                // Frame bounds are the union of the rectangles of its tiles
                for ( frameIndex = 0; frameIndex < pixelIndex; ++frameIndex) {
                    byte len = tileLength[frameIndex];
                    tileStart[frameIndex] = c;

                    if ( len > 0 ) {
                        entryIndex = (tileRecords[c * 4 + 0] & 255) + ((tileRecords[c * 4 + 1] & 31) << 8);
                        byte baseX = tileRecords[c * 4 + 2];
                        byte baseY = tileRecords[c * 4 + 3];

                        int maxX = baseX + tileSizes[entryIndex * 2 + 0];
                        int maxY = baseY + tileSizes[entryIndex * 2 + 1];

                        // Merges the mirror bits of each tile record into tileBits, so that
                        // createImages renders the flipped variant that record needs.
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
                           int right  = tileX + tileSizes[entryIndex * 2 + 0];
                           int bottom = tileY + tileSizes[entryIndex * 2 + 1];
                           if (right > maxX) {
                               maxX = right;
                           }
                           if (bottom > maxY) {
                               maxY = bottom;
                           }

                           tileBits[entryIndex] |= getTileFlags(c + k);
                        }
                        c += len;
                        // The size is the bounding box of all tiles, stored in a byte, so it is
                        // truncated modulo 256 for boxes wider or taller than 255.
                        widths[frameIndex]  = (byte)(maxX - baseX);
                        heights[frameIndex] = (byte)(maxY - baseY);
                    } else {
                        widths[frameIndex] = heights[frameIndex] = 0;
                    }
                }

                pixelIndex         = (short) (stream.read() & 255 | ( (stream.read() & 255) << 8 ));
                pixelRecords       = new byte[ pixelIndex * 5 ];
                pixelRecordCount   = pixelIndex;
                stream.read(pixelRecords);

                pixelIndex = (short) (stream.read() & 255 | ( ( stream.read() & 255 ) << 8 ));
                rowStarts  = new short[pixelIndex];
                rowLengths = new byte[pixelIndex];
                stream.read(rowLengths);
                short rowStart = 0;
                // Computes a running prefix sum. With row lengths 3, 2, 4 the starts are 0, 3, 5.
                for ( frameIndex = 0; frameIndex < pixelIndex; ++frameIndex) {
                    rowStarts[frameIndex] = rowStart;
                    rowStart += rowLengths[frameIndex];
                }

                // Mark every tile with the transform bits of the records that use it
                for (int i = 0; i < pixelRecordCount; i++) {
                    int frame = (pixelRecords[i * 5 + 0] & 255) + ((pixelRecords[i * 5 + 1] & 7) << 8);
                    int length = tileLength[frame];

                    for (int k = 0; k < length; k++) {
                        int tile = (tileRecords[(tileStart[frame] + k) * 4 + 0] & 255) + ((tileRecords[(tileStart[frame] + k) * 4 + 1] & 31) << 8);
                        // Bits 3 to 7 of a pixel record's second byte are ORed into every tile of
                        // the referenced frame, where bits 6 and 7 select the mirrored image.
                        tileBits[tile] |= pixelRecords[i * 5 + 1] & 0xf8;
                    }
                }

                if (forceCreateSprites) {
                    createImages(0x40000);
                }

                // Replaces all flags with 0x200 once tiled loading succeeds, so the 0x80000
                // section below is skipped and later 0x40000 checks see the bit as cleared.
                flags = 0x200L;
            } catch (Exception ex) {
            }

        }
        if ((flags & 0x80000L) != 0L) {
            frameIndex = stream.read();
            if (frameIndex == 24) {
                // Rounds the count up to an even number, because each byte supplies two 4-bit
                // values.
                pixelIndex = frameCount; pixelIndex += frameCount & 1;
                flagBytes = new byte[pixelIndex];

                for ( entryIndex = 0; entryIndex < pixelIndex; ) {
                    frameIndex = stream.read();
                    flagBytes[entryIndex++] = (byte)( frameIndex & 15 );
                    flagBytes[entryIndex++] = (byte)( ( frameIndex >> 4 ) & 15 );
                }
            }
        }
        selectLayer(0);
      }
      catch (Exception ex) {
      }
    }

    public void decodeRle(int i, int bufferSize) {
        int pos = 0;
        int offset = frameOffsets[ i ];

    	// Refuses any size larger than the shared scanline buffer, which holds 8500 bytes; a
    	// rejected call leaves the buffer holding the previous image.
    	if ( bufferSize > 8500 ) {
            return;
    	}

        int j;
        byte value;
        while (pos < bufferSize) {
            // The top bits of a byte, above shiftBits, give the run count, and the low bits masked
            // by sampleMask give the pixel value. A count of zero means a single literal pixel.
            j = (pixelData[offset] & 255) >> shiftBits;
            if (j == 0) {
            	scanlineBuffer[pos++]  = (byte)(pixelData[offset++] & sampleMask);
                continue;
            }
            // run: the value repeats j + 1 times
            value     = (byte)(pixelData[offset++] & sampleMask);
            // With j = 2 and pos = 10, lastIndex is 12 and positions 10, 11 and 12 are written, so
            // a run always produces j + 1 pixels. The loop does not check against bufferSize, so a
            // run may write past it.
            for (int lastIndex = j + pos; lastIndex >= pos; ) {
            	scanlineBuffer[pos++] = value;
            }
        }
    }

    public void writeBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            outputBuffer[outputPos++] = bytes[i];
        }
    }
    public void writeInt(int i) {
        outputBuffer[outputPos++] = (byte)((i >> 24) & 255);
        outputBuffer[outputPos++] = (byte)((i >> 16) & 255);
        outputBuffer[outputPos++] = (byte)((i >>  8) & 255);
        outputBuffer[outputPos++] = (byte)((i >>  0) & 255);
    }
    public void writeChunk(byte[] type, int length) {
        writeInt(length);
        chunkStart = outputPos;
        writeBytes(type);
    }

    /**
     * Builds a complete indexed PNG in outputBuffer, or rewrites only its palette when
     * fragmentsSpritesheet is true. The result must fit in 8500 bytes, which includes width *
     * height + height pixel bytes plus the headers.
     */
    public void writePng(short[] palette, boolean fragmentsSpritesheet, byte[] currentSubimage, int width, int height, int mode) {
        int idatChunkSize, limit, j;
        // Records outputPos before it is reset, so that a palette-only rewrite can restore the end
        // of the previous PNG.
        int partSize, idatStartPosition = outputPos;

        outputPos = 0;

        long adler32 = 1;

        if ( fragmentsSpritesheet ) {
            // only the palette of the PNG already in the buffer is rewritten
            outputPos += 33;
        } else {
            writeBytes(pngSignature);
            writeChunk(ihdrType, 13);
            writeInt(width); writeInt(height);
            writeBytes(grayHeaderTail);
            writeInt(crc32(outputBuffer, chunkStart, outputPos - chunkStart, 0));
        }
        int tm;
        writeChunk(plteType, palette.length * 3);
        for ( int i = 0; i < palette.length; ++i) {
           tm = palette[i];
           // 4-bit channels expanded to 8 bits
           outputBuffer[outputPos++] = (byte)( ( ( tm & 0x0f00 ) >>> 8) * 17);
           outputBuffer[outputPos++] = (byte)( ( ( tm & 0x00f0 ) >>> 4) * 17);
           outputBuffer[outputPos++] = (byte)( ( ( tm & 0x000f ) ) * 17);
        }
        writeInt(crc32(outputBuffer, chunkStart, outputPos - chunkStart, 0));

    if ( fragmentsSpritesheet ) {
            outputPos = idatStartPosition;
    } else {
            // When the top nibble of the first palette entry is zero, a tRNS chunk is inserted
            // that makes palette index 0 fully transparent.
            if ( ( palette[0] & 0xf000 ) == 0 ) {
                writeBytes(zlibEmptyHeader);
            }

            // zlib stream with a single stored block: one filter byte per row
            idatChunkSize = (partSize = width * height + height) + 11;
            writeChunk(idatType, idatChunkSize);
            outputBuffer[outputPos++] = 0x78;
            outputBuffer[outputPos++] = (byte) 0xDA;
            // BFINAL=1 with type 0 marks a single, final, uncompressed block. LEN and its one's
            // complement NLEN follow in little-endian order.
            outputBuffer[outputPos++] = 1;
            outputBuffer[outputPos++]     = (byte)  partSize;
            outputBuffer[outputPos++] = (byte) (partSize    >>>  8);
            outputBuffer[outputPos++] = (byte) ~partSize;
            outputBuffer[outputPos++] = (byte)(~partSize  >>>  8);
            int dataStart = outputPos;

        // Mode 0x40 flips the image vertically, 0x80 mirrors it horizontally by reversing each
        // row, and 0xC0 does both.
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
          System.arraycopy(currentSubimage, (height - i - 1) * width, outputBuffer, outputPos, width);
          outputPos += width;
        }
        break;
      case 0x80:
         for (int i = 0; i < height; i++)
         {
           limit = (i + 1) * width;
           outputBuffer[outputPos++] = 0x0;
           for (j = 0; j < width; j++)
             outputBuffer[outputPos++] = currentSubimage[--limit];
         }
         break;
      case 0xC0:
        for(int i = 0; i < height; i++)
        {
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

            // The Adler-32 covers the filter bytes together with the pixels, and is written
            // big-endian as zlib requires. The chunk CRC that follows covers the type and data
            // together.
            writeInt((int)adler32(adler32, outputBuffer, dataStart, partSize));
            writeInt(crc32(outputBuffer, chunkStart, outputPos - chunkStart, 0));
            writeBytes(iendChunk);
  }
    }

    public long adler32(long adler32, byte[] bytes, int off, int length) {

        long s1 = adler32 & 65535L;
        // The two 16-bit halves are kept modulo 65521, the Adler-32 prime. A start value of 1
        // gives s1 = 1 and s2 = 0.
        long s2 = (adler32 >> 16) & 65535L;

        while ( length-- > 0 ) {
            s1 = (s1 + (bytes[off++] & 255)) % 65521L;
            s2 = (s1 + s2) % 65521L;
        }

        return (s2 << 16) | s1;
    }

    public SpriteSet() {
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


    private void initCrcTable( ) {
        crcTable = new int[256];
        for ( int i = 0; i < 256; i++) {
            int c = i;
            for ( int k = 8; k > 0; k--) {
              if ( ( c & 1 ) == 1) {
                 // This is the reflected CRC-32 polynomial that PNG uses.
                 c = 0xEDB88320 ^ (c >>> 1);
              } else {
                 c = c >>> 1;
              }
            }
            crcTable[i] = c;
        }
    }

    public int crc32(byte[] bytes, int off, int length, int crc) {
        // The register is inverted before and after the loop. Passing crc = 0 produces a standard
        // fresh CRC-32.
        crc ^= 0xffffffff;
        while ( length-- != 0 ) {
            crc = crcTable[(bytes[off++] ^ crc) & 255] ^ (crc >>> 8);
        }
        return crc ^ 0xffffffff;
    }

    public void createImages( int mode ) {
        if ( ( mode & 0x0010 ) != 0 ) {
            loadFlags = 0x0010;
            for (int i = 0; i < frameCount; i++) {
                // Widths are signed bytes here, so a frame wider than 127 gives a negative size
                // and decodeRle treats it as empty.
                int w = ( widths == null ) ? baseWidth : widths[i];
                int h = ( widths == null ) ? baseHeight : heights[i];
                decodeRle( i, w * h );
                writePng( frameTables[ 0 ], false, scanlineBuffer, w, h, 0x00 );
                frameImages[ 0 ][ i ][ 0 ] = Image.createImage(outputBuffer, 0, outputPos);
                textureBytes += ( frameImages[ 0 ][ i ][ 0 ].getWidth() * frameImages[ 0 ][ i ][ 0 ].getHeight() ) << 1;
                ++imageCount;
                for ( int e = 1; e < frameTables.length; e++) {
                    frameImages [ e ][ i ][ 0 ] = frameImages[ 0 ][ i ][ 0 ];
                    ++imageCount;
                }
            }
            return;
        }

        if ( ( mode & 0x40000 ) != 0 ) {
            loadFlags = 0x40000;
            for (int i = 0; i < tileCount; i++) {
                decodeRle( i, ( tileSizes[ ( i<<1 ) + 0 ] & 255 ) * ( tileSizes[ ( i<<1 ) + 1 ] & 255 ) );
                for ( int j = 0; j < 4; j++) {
                    // Only the upright image and the one mirrored variant recorded in tileBits are
                    // rendered, and the other slots stay null.
                    if ( j == 0 || j == ( ( tileBits[ i ] >> 6 ) & 3 ) ) {
                        writePng( frameTables[ 0 ], false, scanlineBuffer, tileSizes[ ( i<<1 ) + 0 ] & 255, tileSizes[ ( i<<1 ) + 1 ] & 255, j << 6 );
                        frameImages[ 0 ][ i ][ j ] = Image.createImage(outputBuffer, 0, outputPos);
                        textureBytes += ( frameImages[ 0 ][ i ][ j ].getWidth() * frameImages[ 0 ][ i ][ j ].getHeight() ) << 1;
                        ++imageCount;
                        for ( int e = 1; e < frameTables.length; e++) {
                            frameImages[ e ][ i ][ j ] = frameImages[ 0 ][ i ][ j ];
                        }
                    }
                }
            }
            return;
        }
    }
    public void releaseFlaggedImages() {
        if ( ( loadFlags & 0x0010 ) != 0 ) {
            for (int i = 0; i < frameCount; i++) {
            	if ( frameImages == null ) {
            		continue;
            	}
                frameImages[ 0 ][ i ][ 0 ]       = null;
                if (frameTables == null) {
                	continue;
                }
                for ( int e = 1; e < frameTables.length; e++) {
                    frameImages [ e ][ i ][ 0 ] = null;
                }
            }
        } else if ( ( loadFlags & 0x40000 ) != 0 ) {
            for ( int i = 0; i < tileCount; ++i) {
                for ( int j = 0; j < 4; ++j ) {
                    if (j != 0 && j != ( ( tileBits[ i ] >> 6 ) & 3)||frameImages == null) {
                    	continue;
                    }
                    frameImages[ 0 ][ i ][ j ]      = null;
                    if (frameTables == null) {
                    	continue;
                    }
                    for ( int e = 1; e < frameTables.length; e++) {
                        frameImages[ e ][ i ][ j ] =  null;
                    }
                }
            }
        }
    }

    // Builds a copy of source scaled by zoomLevel / 256
    public SpriteSet(SpriteSet source, int zoomLevel, int directionAndFlags) {
        flags       = source.flags;
        frameCount   = source.frameCount;

        frameOffsets = source.frameOffsets;

        pixelData  = source.pixelData;

        frameTables        = source.frameTables;

        tileBits    = source.tileBits;

        widths      = new byte[ source.widths.length] ; heights = new byte[ source.widths.length ];
        tileStart   = new short[ source.widths.length ]; tileLength = new byte[ source.widths.length ];

        System.arraycopy( source.tileStart,  0, tileStart,  0, widths.length );
        System.arraycopy( source.tileLength, 0, tileLength, 0, widths.length );

        for ( frameIndex = 0; frameIndex < widths.length ; ++frameIndex) {
            widths[ frameIndex ]   = (byte)( ( ( source.widths[frameIndex] & 255) * zoomLevel ) >> 8 );
            heights[ frameIndex ]  = (byte)( ( ( source.heights[frameIndex] & 255) * zoomLevel ) >> 8 );
            // Scaling can round down to zero, so each size is kept at least 1.
            if ( ( widths[ frameIndex ] & 255) < 1 ) {
                widths[ frameIndex ]      = (byte)1;
            }
            if ( ( heights[ frameIndex ] & 255) < 1 ) {
                heights[ frameIndex ] = 1;
            }
        }

        tileSizes = new byte[ source.tileCount << 1 ];
        tileCount = source.tileCount;
        for ( frameIndex = 0; frameIndex < tileCount; ++frameIndex ) {
            for ( pixelIndex = 0; pixelIndex < 2; ++pixelIndex ) {
                tileSizes[ ( frameIndex << 1) + pixelIndex ] = (byte)( ( ( source.tileSizes[ ( frameIndex << 1) + pixelIndex ] ) * zoomLevel ) >> 8 );
            }
        }

        tileRecords = new byte[ 4 * ( recordCount = source.recordCount ) ];
        System.arraycopy( source.tileRecords, 0, tileRecords ,0 ,tileRecords.length );
        for ( frameIndex = 0; frameIndex < recordCount; ++frameIndex ) {
            tileRecords[ ( frameIndex << 0x02 ) + 2 ] = (byte)( ( source.tileRecords[ ( frameIndex << 0x02 ) + 2 ] * zoomLevel ) >> 8 );
            tileRecords[ ( frameIndex << 0x02 ) + 3 ] = (byte)( ( source.tileRecords[ ( frameIndex << 0x02 ) + 3 ] * zoomLevel ) >> 8 );
        }

        // With a non-negative argument, no images are built: only per-orientation x offsets are
        // computed, as a running sum of tile widths, and the method returns.
        if ( directionAndFlags >= 0 ) {
            for ( frameIndex = 0; frameIndex < 4; ++frameIndex ) {
                xOffsets[ frameIndex ] = new byte[ tileCount ];

                yOffsets[frameIndex] = new byte[ tileCount ];

                int tx = 0, ty = 0;

                for ( pixelIndex = 0; pixelIndex < tileCount ; ++pixelIndex) {
                    xOffsets[ frameIndex ][ pixelIndex ] = (byte)tx;

                    if ( frameIndex == 0 || ( tileBits[ pixelIndex ] >> 0x06 & frameIndex ) != 0 ) {
                        tx += tileSizes [ ( pixelIndex << 1 ) + 0 ];
                    }
                }
            }
            return;
        }

        // These pak names compare by reference, so they only match when the same literal instances
        // are assigned.
        if ( GameCanvas.pakName == "/CARS.pak" || ( GameCanvas.pakName == "/SPRITE.pak" && source.childKey == 5 ) ) {
            tileCount = 1;
        }
        frameImages = new Image[ frameTables.length ][ tileCount ][ source.frameImages [ 0 ][ 0 ].length ];
        memoryUsage += frameTables.length * tileCount * source.frameImages [ 0 ][ 0 ].length;
        for ( frameIndex = 0; frameIndex < tileCount; ++frameIndex ) {
            int size = source.tileSizes [ ( frameIndex << 1 ) + 0 ] * source.tileSizes [ ( frameIndex << 1 ) + 1 ];
            source.decodeRle( frameIndex, size );
            if ( tileSizes[ frameIndex * 2 + 0 ] < 1 ) {
                tileSizes[ frameIndex * 2 + 0 ] = 1;
            }
            if ( tileSizes[ frameIndex * 2 + 1 ] < 1) {
                tileSizes[ frameIndex * 2 + 1 ] = 1;
            }

            // nearest-neighbour rescale inside the shared scanline buffer
            for ( pixelIndex = 0; pixelIndex < tileSizes[ ( frameIndex * 2) + 1 ]; ++pixelIndex ) {
                for ( entryIndex = 0; entryIndex < tileSizes[ ( frameIndex * 2 ) + 0 ]; ++entryIndex ) {
                    // Maps each destination pixel back to a source pixel with (dest << 8) /
                    // zoomLevel. This is done in place, which only works while zoom is at most
                    // 256, so that sources are read before they are overwritten.
                    int src = ( ( pixelIndex << 8 ) / zoomLevel ) * source.tileSizes[ ( frameIndex * 2 ) + 0 ] +
                                    ( ( entryIndex << 8 ) / zoomLevel );
                    if ( src > size ) {
                        break;
                    }
                    scanlineBuffer[ pixelIndex * tileSizes[ frameIndex * 2 + 0 ] + entryIndex ] =
                                scanlineBuffer[ src ];
                }
            }
            for ( int j = 0; j < 4; ++j) {
                if (( j == 0 || j == ( ( tileBits[ frameIndex ] >> 6 ) & 3 ) )) {
                    writePng( frameTables[ 0 ], false, scanlineBuffer, tileSizes[ frameIndex * 2 + 0 ], tileSizes[ frameIndex * 2 + 1 ], j << 6 );
                    frameImages[ 0 ][ frameIndex ][ j] =  Image.createImage(outputBuffer, 0, outputPos);
                    textureBytes += ( frameImages [ 0 ][ frameIndex ][ j] .getWidth() * frameImages [ 0 ][ frameIndex ][ j].getHeight() ) << 1;
                    ++imageCount;
                    for ( int e = 1; e < frameTables.length; e++) {
                        frameImages[ e ][ frameIndex ][ j ] = frameImages [ 0 ][ frameIndex ][ j];
                    }
                }
            }
        }
        selectLayer(0);
        frameOffsets = null;
        pixelData    = null;
        frameTables  = null;
        tileBits     = null;
    }

    public void releaseAllImages() {
        for ( frameIndex = 0; frameIndex < tileCount; ++frameIndex) {
            if ( frameImages == null ) continue;
            for ( int j = 0; j < 4; ++j) {
                frameImages[ 0 ][ frameIndex ][ j ] = null;
                if ( frameTables == null ) continue;
                for ( int e = 1; e < frameTables.length; e++) {
                    frameImages [ e ][ frameIndex ][ j ] =
                            null;
                }
            }
        }
    }

    // Moves the second tile of the frame (and the fourth one, if present) so it starts where the first one ends
    public void adjustTileOffset(int tileNumber) {
        int k = tileStart[tileNumber];
        int go = ( tileRecords[ ( k << 2 ) + 0 ] & 255 ) + ( ( tileRecords[ ( k << 2) + 1 ] &31 ) << 8 );
        // The offset is computed as the first tile's x plus its width, minus the x of the second
        // record (record bytes 4 to 7).
        go = tileRecords[ ( k << 2) + 2 ] + tileSizes[(go << 1) + 0 ] - tileRecords[ ( k << 2) + 6 ];
        if ( go == 0) return;
        tileRecords[ ( k << 2) + 6 ]  += go;
        if ( tileLength[tileNumber] == 4) {
            tileRecords[ ( k << 2) + 14 ] += go;
        }
    }

    public void draw( int pictureNum, int x, int y, int rotation, int level ) {
        // Outside this set's level range, drawing is delegated to the first child whose range
        // contains the level. A level below every range falls back to the last child.
        if ( children != null && ( ( level < clipMin ) || ( level > clipMax ) ) )
      {
            pixelIndex = children.length;
            for (frameIndex = 0; frameIndex < pixelIndex; ++frameIndex) {
                if ( level < children[ frameIndex ].clipMin ||
                      level > children[ frameIndex ].clipMax ) {
                    continue;
                } else {
                    children[ frameIndex ].draw( pictureNum, x, y, rotation, level );
                    return;
                }
            }
            if ( level < clipMin ) {
                children [ children.length-1 ].draw( pictureNum, x, y, rotation, level );
            }
            return;
        }
        if ( tileSizes == null ) {
            selectFrame(pictureNum);
            if ( currentImages != null ) {
                // Bits 6 and 7 of rotation pick the mirrored image slot.
                int q = rotation >> 0x6 & 3;
                if ( currentImages[ pictureNum ][ q ] == null ) return;
                canvas.drawImage( currentImages[pictureNum][q], x, y, 20 );
            }
            return;
        }
        if ( pictureNum >= frameCount ) {
        	return;
        }

        selectFrame(pictureNum); int ty = 0;
        int record = tileStart[ pictureNum ];
        for ( int k = 0; k < tileLength[ pictureNum ]; ++k) {
            int tile = ( tileRecords[ ( record << 2) + 0 ] & 255 ) + ( ( tileRecords[ ( record << 2 ) + 1 ] & 31 ) << 8 );
            ty = 0;
            int drawX = x + tileRecords[ ( record << 2) + 2 ];
            int drawY = y + tileRecords[ ( record << 2) + 3 ];

            if ( ( rotation & 0x80 ) != 0 ) {
                // When flipped horizontally, the tile offset is mirrored around x and the tile's
                // own width is subtracted.
                drawX = x - tileRecords[ ( record << 2) + 2 ] - tileSizes[ ( tile << 1 ) + 0 ];
                ty  ^= 0x0080;
            }

            if ( ( rotation & 0x40 ) != 0 ) {
                drawY = y - tileRecords[ ( record << 2) + 3 ] - tileSizes[ ( tile << 1 ) + 1 ];
                ty ^= 0x0040;
            }
            // The record's own flip bits toggle the mirror requested by the caller, so two flips
            // cancel out.
            if ( ( tileRecords[ ( record << 2) + 1 ] & 0xe0 & 0x20 ) != 0 ) {
                ty ^= 0x0080;
            }
            if ( ( tileRecords[ ( record << 2) + 1 ] & 0xe0 & 0x40 ) != 0 ) {
                ty ^= 0x0040;
            }

            int tileWidth  = tileSizes[ ( tile << 1 ) + 0 ] & 255;
            int tileHeight = tileSizes[ ( tile << 1 ) + 1 ] & 255;
            int q = ty >> 0x6 & 3;

        if ( childImages != null )
        {
            // Resets to the global clip before narrowing to this tile, and the clip is restored
            // after the loop.
            canvas.setClip( GameCanvas.clipBounds[0], GameCanvas.clipBounds[1], GameCanvas.clipBounds[2], GameCanvas.clipBounds[3] );
            canvas.clipRect( drawX, drawY, tileWidth, tileHeight );

            if ( childImages[ q ] != null )
            {
                if ( debugFlag )
                {
                }
                canvas.drawImage( childImages[ q ], ( drawX - xOffsets[ q ] [ tile ] ), ( drawY - yOffsets[ q ][ tile ] ), 0 );
            }
        }
        else if ( currentImages != null )
        {
            if ( currentImages[ tile ] == null || currentImages[ tile ][ q ] == null )
            {
                if ( childKey == 101 )
                {
                    // A missing image stops the whole frame, not just this tile.
                    return;
                }
                return;
            }
            canvas.drawImage( currentImages[ tile ][ q ], drawX, drawY, 20 );
        }
        ++record;
        }
        if ( childImages != null )
        {
            canvas.setClip( GameCanvas.clipBounds[0], GameCanvas.clipBounds[1], GameCanvas.clipBounds[2], GameCanvas.clipBounds[3] );
        }

    }
}
