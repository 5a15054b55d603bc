/*
 * Keeps per-chunk-stream state for both directions of a chunked connection. It joins incoming
 * chunks into whole message frames, records the last header seen on each stream, and picks the
 * most compact format for each outgoing header relative to the one before it. States for ids 0 to
 * 5 sit in a preallocated array, higher ids sit in a map created on demand, and every accessor
 * reaches them through getState. Reading uses inChunkSize in two steps: chunkBodySize says how
 * many body bytes the next chunk carries, then assemble collects chunks until messageLength is
 * reached.
 */
package com.quanoria.uv.chunk;

import com.quanoria.uv.protocol.chunk.assembly.FrameAssembler;
import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.frame.Frame.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the manipulation of chunk streams.
 *
 */
public final class ChunkStreamManager implements ChunkStreamContext
{
   /**
    * Mutable record whose public fields the manager writes directly; hashCode returns the id but
    * equals is inherited, so two states are equal only when they are the same object.
    */
   public static class ChunkState
   {
      /**
       * The assembly for this chunk stream.
       */
      public FrameAssembler assembling;

      public Header lastHeader;

      public Header lastSentHeader;

      /**
       * The last header sent but not necessarily output.
       */
      public Header pendingHeader;

      /**
       * The corresponding chunk stream identifier.
       */
      public final int chunkStreamId;

      public ChunkState(final int chunkStreamId)
      {
         assembling = null;
         lastHeader = null;
         lastSentHeader = null;
         pendingHeader = null;
         this.chunkStreamId = chunkStreamId;
      }

      @Override
      public int hashCode()
      {
         return chunkStreamId;
      }
   }

   private int outChunkSize = 128;
   private int inChunkSize = 128;
   /**
    * The constructor fills every slot, so ids 0 through 5 always resolve to an existing state
    * without touching overflowStates.
    */
   private ChunkState[] states = new ChunkState[6];
   private Map<Integer, ChunkState> overflowStates = null;
   /**
    * Incremented once per assemble call, so it counts chunks rather than complete messages.
    */
   private int totalReceived = 0;

   private int totalSent = 0;

   public ChunkStreamManager()
   {
      for (int i = 0; i < states.length; i++)
      {
         states[i] = new ChunkState(i);
      }
   }

   /**
    * Never returns null: an unknown id of 6 or more gets a fresh state stored in the map, so even
    * read-only getters such as getLastHeader create entries.
    */
   private ChunkState getState(final int chunkStreamId)
   {
      ChunkState state;
      if (chunkStreamId < states.length)
      {
         state = states[chunkStreamId];
      }
      else
      {
         if (overflowStates == null)
         {
            overflowStates = new HashMap<Integer, ChunkState>(32);
         }
         state = overflowStates.get(chunkStreamId);
         if (state == null)
         {
            state = new ChunkState(chunkStreamId);
            overflowStates.put(chunkStreamId, state);
         }
      }
      return state;
   }

   @Override
   public int getTotalReceived()
   {
      return totalReceived;
   }

   @Override
   public int chunkBodySize(final Header header)
   {
      final ChunkState state = getState(header.chunkStreamId);

      final int sendable;
      if (state.assembling == null)
      {
         // With no message in progress, the size comes from Chunks.chunkLength applied to the
         // header and the incoming chunk size.
         sendable = Chunks.chunkLength(header, inChunkSize);
      }
      else
      {
         // When a message is partly assembled, the remaining bytes are capped at the chunk size;
         // for example, length 300 with 256 bytes assembled and inChunkSize 128 gives min(44, 128)
         // = 44.
         sendable = Math.min(header.messageLength - state.assembling.getLength(), inChunkSize);
      }
      return sendable;
   }

   @Override
   public Frame assemble(final Frame frame)
   {
      totalReceived++;

      final ChunkState state = getState(frame.header.chunkStreamId);
      state.lastHeader = frame.header;

      Frame result;
      if (frame.getLength() == frame.header.messageLength)
      {
         result = frame;
      }
      else
      {
         // incomplete result
         if (state.assembling == null)
         {
            // The first chunk's header serves the whole message, and the second argument is
            // messageLength / inChunkSize + 1; for example, 300 / 128 + 1 = 3.
            state.assembling = new FrameAssembler(frame.header, frame.header.messageLength / inChunkSize + 1);
         }
         state.assembling.append(frame);
         if (state.assembling.getLength() == state.assembling.header.messageLength)
         {
            result = state.assembling;
            // Cleared so the next chunk on this stream starts a new message; until the lengths
            // match, a null result tells the caller the message is incomplete.
            state.assembling = null;
         }
         else
         {
            result = null;
         }
      }
      return result;
   }

   @Override
   public void setOutChunkSize(final int outChunkSize)
   {
      this.outChunkSize = outChunkSize;
   }

   @Override
   public int getTotalSent()
   {
      return totalSent;
   }

   @Override
   public void setInChunkSize(final int inChunkSize)
   {
      // Not validated; the new size applies to later chunkBodySize calls and to the sizing of new
      // assemblers.
      this.inChunkSize = inChunkSize;
   }

   @Override
   public void setLastHeader(final Header lastHeader)
   {
      final ChunkState state = getState(lastHeader.chunkStreamId);
      state.lastHeader = lastHeader;
   }

   @Override
   public int getOutChunkSize()
   {
      return outChunkSize;
   }

   @Override
   public Header getLastHeader(final int chunkStreamId)
   {
      final ChunkState state = getState(chunkStreamId);
      return state.lastHeader;
   }

   @Override
   public void setLastSentHeader(final Header lastSentHeader)
   {
      final ChunkState state = getState(lastSentHeader.chunkStreamId);
      state.lastSentHeader = lastSentHeader;
   }

   @Override
   public int getInChunkSize()
   {
      return inChunkSize;
   }

   @Override
   public Header getLastSentHeader(final int chunkStreamId)
   {
      final ChunkState state = getState(chunkStreamId);
      return state.lastSentHeader;
   }

   @Override
   public void encodeHeader(final Header header)
   {
      final ChunkState state = getState(header.chunkStreamId);
      synchronized (state)
      {
         final Header previousHeader = state.pendingHeader;

         // picks the most compact header format relative to the previous header
         if (previousHeader != null && previousHeader.streamId == header.streamId)
         {
            // If there is no pending header or the stream id differs, the caller's format stays
            // unchanged. For example, a pending header {stream 1, length 100, type 9, ts 40}
            // followed by {stream 1, length 100, type 9, ts 80} gets FORMAT_SAME_LENGTH_AND_TYPE.
            if (previousHeader.messageLength == header.messageLength && previousHeader.messageTypeId == header.messageTypeId)
            {
               if (previousHeader.timestamp == header.timestamp)
               {
                  header.format = Header.FORMAT_CONTINUATION;
               }
               else
               {
                  header.format = Header.FORMAT_SAME_LENGTH_AND_TYPE;
               }
            }
            else
            {
               header.format = Header.FORMAT_SAME_STREAM;
            }
         }

         state.pendingHeader = header;

         totalSent++;
      }
   }

   @Override
   public Header getPendingHeader(final int chunkStreamId)
   {
      return getState(chunkStreamId).pendingHeader;
   }

   @Override
   public void removeState(final int chunkStreamId)
   {
      // Only overflow entries are dropped; states for ids 0 through 5 stay in the array with their
      // current fields.
      if (overflowStates != null)
      {
         overflowStates.remove(chunkStreamId);
      }
   }
}
