package com.quanoria.uv.chunk;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.frame.Chunk;
import com.quanoria.uv.frame.Frame.Header;

import java.util.Arrays;

public final class Equality
{
   private Equality()
   {
   }

   /**
    * Get a value indicating whether the two state infos have equal counters.
    *
    * @param a first state info
    * @param b second state info
    * @return true if the state infos are equal, otherwise false
    */
   public static boolean sameLayerInfo(final ProtocolLayerInfo a, final ProtocolLayerInfo b)
   {
      // Every counter must match. A null argument throws NullPointerException.
      return a.timestamp != b.timestamp ? false
         : a.readBytes != b.readBytes ? false
         : a.writtenBytes != b.writtenBytes ? false
         : a.readPackets != b.readPackets ? false
         : a.writtenPackets != b.writtenPackets ? false
         : a.transportReadBytes != b.transportReadBytes ? false
         : a.transportWrittenBytes == b.transportWrittenBytes;
   }

   /**
    * Ignores format and timestamp, unlike Header.equals, so headers that differ only there still
    * count as the same.
    */
   public static boolean sameHeader(final Header a, final Header b)
   {
      return a.chunkStreamId != b.chunkStreamId ? false
         : a.messageTypeId != b.messageTypeId ? false
         : a.messageLength != b.messageLength ? false
         : a.streamId == b.streamId;
   }

   public static boolean sameChunk(final Chunk a, final Chunk b)
   {
      // Arrays are compared by content, and two null arrays count as equal.
      return a.first != b.first ? false
         : a.second != b.second ? false
         : a.third != b.third ? false
         : !Arrays.equals(a.firstArray, b.firstArray) ? false
         : !Arrays.equals(a.secondArray, b.secondArray) ? false
         : Arrays.equals(a.thirdArray, b.thirdArray);
   }
}
