/*
 * Implements ProtocolLayer with every method body empty. Send, invoke, respond and setter calls
 * discard their arguments without throwing, and every getter returns 0 or null. An instance can
 * fill a ProtocolLayer slot while nothing is transmitted, recorded or reported.
 */
package com.quanoria.uv.chunk;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.Packet;
import com.quanoria.uv.protocol.ProtocolLayer;
import com.quanoria.uv.protocol.command.Command;
import com.quanoria.uv.protocol.command.Invocation;
import com.quanoria.uv.protocol.command.Message;
import com.quanoria.uv.session.Session;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

public class NoOpHandler implements ProtocolLayer
{
   /**
    * Shared listener built from ProtocolLayer.ListenerAdapter; it is not attached to this handler,
    * since setListener ignores its argument.
    */
   public static final ProtocolLayer.Listener NO_OP = new ProtocolLayer.ListenerAdapter();

   public NoOpHandler()
   {
   }

   @Override
   public int getBufferLength(final int streamId)
   {
      return 0;
   }

   /**
    * Returns null, so callers that key or log by id must handle a missing value.
    */
   @Override
   public String getId()
   {
      return null;
   }

   /**
    * The data is dropped, and no IOException is thrown even though the signature allows one.
    */
   @Override
   public void sendBytes(final int streamId, final int timestamp, final byte type, final ByteArray data) throws IOException
   {
   }

   @Override
   public void invoke(final int streamId, final int timestamp, final Invocation invocation) throws IOException
   {
   }

   @Override
   public void invoke(final int streamId, final int timestamp, final Invocation invocation, final ObjectEncoding encoding) throws IOException
   {
   }

   @Override
   public void sendAudio(final int streamId, final int timestamp, final MediaData data) throws IOException
   {
   }

   @Override
   public void setTimestamp(final long timestamp) throws IOException
   {
   }

   @Override
   public void sendPacket(final Packet packet) throws IOException
   {
   }

   /**
    * The listener is discarded, so no events ever reach it.
    */
   @Override
   public void setListener(final ProtocolLayer.Listener listener)
   {
   }

   @Override
   public void sendCommand(final Command command) throws IOException
   {
   }

   @Override
   public void sendMessage(final Message message) throws IOException
   {
   }

   @Override
   public void sendMessage(final Message message, final ObjectEncoding encoding) throws IOException
   {
   }

   @Override
   public void sendStatus(final boolean success, final Map<String, Object> info) throws IOException
   {
   }

   @Override
   public void setData(final byte[] data)
   {
   }

   @Override
   public int getBufferTime(final int streamId)
   {
      return 0;
   }

   /**
    * No session exists, so null is returned.
    */
   @Override
   public Session getSession()
   {
      return null;
   }

   @Override
   public void respond(final int streamId, final int timestamp, final Invocation invocation) throws IOException
   {
   }

   @Override
   public void respond(final int streamId, final int timestamp, final Invocation invocation, final ObjectEncoding encoding) throws IOException
   {
   }

   @Override
   public void sendVideo(final int streamId, final int timestamp, final MediaData data) throws IOException
   {
   }

   @Override
   public int getQueueSize(final int streamId)
   {
      return 0;
   }

   /**
    * Returns null rather than an info object with zeroed counters, so callers reading counters
    * need a null check first.
    */
   @Override
   public ProtocolLayerInfo getProtocolLayerInfo()
   {
      return null;
   }

   @Override
   public void sendData(final int streamId, final int timestamp, final MediaData data) throws IOException
   {
   }

   @Override
   public int getChunkSize()
   {
      return 0;
   }

   /**
    * Ignored; getChunkSize keeps returning 0 afterwards.
    */
   @Override
   public void setChunkSize(final int chunkSize) throws IOException
   {
   }

   /**
    * There is nothing to release, so repeated calls are harmless.
    */
   @Override
   public void close()
   {
   }

   @Override
   public void closeStream(final int streamId) throws IOException
   {
   }

   @Override
   public void sendAcknowledgement(final int value) throws IOException
   {
   }

   @Override
   public void setBandwidth(final int value)
   {
   }

   @Override
   public void setTimeout(final int value)
   {
   }

   @Override
   public void setMaxQueueSize(final int value)
   {
   }

   @Override
   public void setPriority(final int value)
   {
   }
}
