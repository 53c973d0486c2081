/*
 * Contract for a stateful packet decompressor: decode a payload according to its flags, and mark a
 * reset as pending.
 */
package solvotix.tsweb.juergenwagner.compression;

import solvotix.tsweb.juergenwagner.PacketWriter;

public abstract class DecompressorBase
{
  public abstract PacketWriter decompress(PacketWriter packet,int compressedLen, int flags, Object[] results)
    throws DecompressException;

  public abstract void markReset(boolean pending);
}
