/*
 * Abstract base for a unit of chunked message data: it holds a Header reference fixed at
 * construction and leaves length and writing to subclasses. Header carries the chunk stream id,
 * timestamp, length, type and stream id, plus a format code from 0 (full) to 3 (continuation). Its
 * public constructors pick the format from how many fields they are given, and all of them
 * delegate to one private constructor.
 */
package com.quanoria.uv.frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public abstract class Frame
{

   /**
    * The chunk header.
    */
   public static final class Header implements Serializable
   {
      /**
       * Chunk header types.
       */
      public static final byte FORMAT_FULL = 0, FORMAT_SAME_STREAM = 1, FORMAT_SAME_LENGTH_AND_TYPE = 2,
         FORMAT_CONTINUATION = 3;

      private static final long SERIAL_VERSION = 1L;

      /**
       * Header type.
       */
      public int format;

      /**
       * Channel identifier.
       */
      public int chunkStreamId;

      /**
       * Timestamp.
       */
      public int timestamp;

      /**
       * Packet length.
       */
      public int messageLength;

      /**
       * Packet type.
       */
      public int messageTypeId;

      /**
       * Flow identifier.
       */
      public int streamId;

      /**
       * Leaves every field at 0, so the format is FORMAT_FULL.
       */
      public Header()
      {
      }

      /**
       * Continuation header with timestamp, length, type and stream id all 0.
       */
      public Header(final int chunkStreamId)
      {
         this(FORMAT_CONTINUATION, chunkStreamId, 0, 0, 0, 0);
      }

      public Header(final int chunkStreamId, final int timestamp)
      {
         this(FORMAT_SAME_LENGTH_AND_TYPE, chunkStreamId, timestamp, 0, 0, 0);
      }

      /**
       * The byte type id widens to int, so bytes above 127 become negative; the stream id is 0.
       */
      public Header(final int chunkStreamId, final int timestamp, final int messageLength, final byte messageTypeId)
      {
         this(FORMAT_SAME_STREAM, chunkStreamId, timestamp, messageLength, messageTypeId, 0);
      }

      public Header(final int chunkStreamId, final int timestamp, final int messageLength, final int messageTypeId, final int streamId)
      {
         this(FORMAT_FULL, chunkStreamId, timestamp, messageLength, messageTypeId, streamId);
      }

      private Header(final int format, final int chunkStreamId, final int timestamp, final int messageLength, final int messageTypeId, final int streamId)
      {
         this.format = format;
         this.chunkStreamId = chunkStreamId;
         this.timestamp = timestamp;
         this.messageLength = messageLength;
         this.messageTypeId = messageTypeId;
         this.streamId = streamId;
      }

      /**
       * Only streamId is taken from the given header; every other value comes from the arguments.
       */
      public Header(final int chunkStreamId, final int timestamp, final int messageLength, final int messageTypeId, final Header header)
      {
         this(FORMAT_SAME_STREAM, chunkStreamId, timestamp, messageLength, messageTypeId, header.streamId);
      }

      /**
       * Copies length, type and stream id from the given header, which must be non-null.
       */
      public Header(final int chunkStreamId, final int timestamp, final Header header)
      {
         this(FORMAT_SAME_LENGTH_AND_TYPE, chunkStreamId, timestamp, header.messageLength, header.messageTypeId, header.streamId);
      }

      /**
       * Copies every field except the chunk stream id, which comes from the argument.
       */
      public Header(final int chunkStreamId, final Header header)
      {
         this(FORMAT_CONTINUATION, chunkStreamId, header.timestamp, header.messageLength, header.messageTypeId, header.streamId);
      }

      @Override
      public boolean equals(final Object object)
      {
         boolean equals;
         if (object == null)
         {
            equals = false;
         }
         else if (object == this)
         {
            equals = true;
         }
         else if (!(object instanceof Header))
         {
            equals = false;
         }
         else
         {
            final Header a = this;
            final Header b = (Header) object;
            // Compares all six fields including format, so the same message described with
            // different formats is unequal.
            equals = a.format != b.format ? false
               : a.chunkStreamId != b.chunkStreamId ? false
               : a.timestamp != b.timestamp ? false
               : a.messageLength != b.messageLength ? false
               : a.messageTypeId != b.messageTypeId ? false
               : a.streamId == b.streamId;
         }
         return equals;
      }

      @Override
      public int hashCode()
      {
         // Sums only fields that equals also compares, so equal headers hash alike; for example,
         // format 0, type 9 and length 100 give 109. Headers that differ only in ids or timestamp
         // collide, and changing format, type or length changes the hash.
         return format + messageTypeId + messageLength;
      }

      @Override
      public String toString()
      {
         return "Header [" + format + "," + chunkStreamId + "," + timestamp + "," + messageLength + "," + messageTypeId + "," + streamId + "]";
      }
   }

   public final Header header;

   public Frame(final Header header)
   {
      this.header = header;
   }

   /**
    * ChunkStreamManager.assemble compares this with header.messageLength to decide whether a
    * message is complete.
    */
   public abstract int getLength();

   /**
    * Writes the chunk data to the specified output stream, beginning at the
    * specified offset.
    *
    * @param output output stream
    * @param outChunkSize size of the output chunk
    * @param offset chunk offset
    * @throws IOException
    */
   public abstract int writeTo(final OutputStream output, final int outChunkSize, final int offset) throws IOException;

   /**
    * Returns null unless a subclass overrides it.
    */
   public InputStream openStream() throws IOException
   {
      return null;
   }
}
