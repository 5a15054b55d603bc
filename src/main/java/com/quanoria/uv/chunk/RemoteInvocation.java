/*
 * Pairs an invocation with the responder for its reply; equality and hashing look only at the
 * invocation.
 */
package com.quanoria.uv.chunk;

import com.quanoria.uv.Responder;
import com.quanoria.uv.protocol.command.Invocation;

public final class RemoteInvocation
{
   public final Invocation invocation;
   public final Responder responder;

   public RemoteInvocation(final Invocation invocation, final Responder responder)
   {
      this.invocation = invocation;
      this.responder = responder;
   }

   @Override
   public boolean equals(final Object object)
   {
      // Instances with equal invocations but different responders are equal; invocation must be
      // non-null, since equals and hashCode dereference it.
      return object == null ? false
         : object == this ? true
         : !(object instanceof RemoteInvocation) ? false
         : this.invocation.equals(((RemoteInvocation) object).invocation);
   }

   @Override
   public int hashCode()
   {
      return invocation.hashCode();
   }

   @Override
   public String toString()
   {
      return "RemoteInvocation [" + invocation + "," + responder + "]";
   }
}
