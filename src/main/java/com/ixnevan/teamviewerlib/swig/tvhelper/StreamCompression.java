/*
 * Integer codes for stream compression: zero is undefined, one means none, and the rest name zlib
 * levels 9, 6, 3, 1 and 0, two with RLE variants.
 */
package com.ixnevan.teamviewerlib.swig.tvhelper;

public final class StreamCompression {
  public final static int Compression_Undefined = 0;
  public final static int Compression_None = 1;
  public final static int Compression_ZLibLevel9 = 2;
  public final static int Compression_ZLibLevel6 = 3;
  public final static int Compression_ZLibLevel3 = 4;
  public final static int Compression_ZLibLevel3RLE = 5;
  public final static int Compression_ZLibLevel1 = 6;
  public final static int Compression_ZLibLevel1RLE = 7;
  public final static int Compression_ZLibLevel0 = 8;
}
