package com.quanoria.uv.chunk;

import com.quanoria.uv.protocol.command.Invocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that normalise loosely typed command arguments. Each argument may be a single value or
 * an Object[] whose first element holds the value.
 */
public final class Arguments
{
   /**
    * Shared result of asArray for a null argument. It has zero length, so callers cannot change
    * it.
    */
   public static final Object[] EMPTY_ARRAY = new Object[0];

   private Arguments()
   {
   }

   /**
    * Retrieves <code>Boolean</code> value of the command argument.
    *
    * @param command command argument which may be a
    * <code>Boolean</code> or an array of <code>Object</code>
    * which contains a <code>Boolean</code> as a zero-indexed
    * element
    * @return <code>Boolean</code> command argument or
    * <code>null</code> otherwise
    */
   public static final Boolean asBoolean(final Object command)
   {
      Boolean result;
      if (command instanceof Boolean)
      {
         result = (Boolean) command;
      }
      else if (command instanceof Object[])
      {
         final Object[] array = (Object[]) command;
         // Recurses on element zero, so a nested array such as {{true}} still yields true. An
         // empty array yields null.
         result = array.length > 0 ? asBoolean(array[0]) : null;
      }
      else
      {
         result = null;
      }
      return result;
   }

   /**
    * Returns command result as a map.
    *
    * @param result command result
    * @return command result as a map
    */
   public static final Map<String, Object> asResultMap(final Invocation result)
   {
      // Falls back to status when result is null. A null Invocation throws NullPointerException.
      final Object resultObject = result.result == null ? result.status : result.result;
      return asMap(resultObject);
   }

   /**
    * Concatenates two arguments into a single array.
    *
    * @param a first argument
    * @param b second argument
    * @return the argument array
    */
   public static final Object[] concat(final Object a, final Object b)
   {
      Object[] c;
      // When one side is null, the other side comes back as asArray returns it. That can be the
      // caller's own array, not a copy. If both are null the result is EMPTY_ARRAY.
      if (a == null)
      {
         c = asArray(b);
      }
      else if (b == null)
      {
         c = asArray(a);
      }
      else
      {
         // Flattens only one level and keeps null elements. For example, a = {1, 2} and b = 3 give
         // {1, 2, 3}.
         final List<Object> array = new ArrayList<Object>(16);

         if (a instanceof Object[])
         {
            final Object[] aArray = (Object[]) a;
            for (final Object element : aArray)
            {
               array.add(element);
            }
         }
         else
         {
            array.add(a);
         }

         if (b instanceof Object[])
         {
            final Object[] bArray = (Object[]) b;
            for (final Object element : bArray)
            {
               array.add(element);
            }
         }
         else
         {
            array.add(b);
         }

         c = array.toArray();
      }
      return c;
   }

   /**
    * Retrieves <code>Integer</code> value of the command argument.
    *
    * @param command command argument which may be an
    * <code>Integer</code> or an array of <code>Object</code>
    * which contains a <code>Integer</code> as a zero-indexed
    * element
    * @return <code>Integer</code> command argument or
    * <code>null</code> otherwise
    */
   public static final Integer asInteger(final Object command)
   {
      Integer result;
      if (command instanceof Integer)
      {
         result = (Integer) command;
      }
      else if (command instanceof Object[])
      {
         final Object[] array = (Object[]) command;
         result = array.length > 0 ? asInteger(array[0]) : null;
      }
      else
      {
         result = null;
      }
      return result;
   }

   /**
    * Retrieves <code>String</code> value of the command argument.
    *
    * @param command command argument which may be a
    * <code>String</code> or an array of <code>Object</code> which contains a
    * <code>String</code> as a zero-indexed element
    * @return <code>String</code> command argument or <code>null</code>
    * otherwise
    */
   public static final String asString(final Object command)
   {
      String result;
      if (command instanceof String)
      {
         result = (String) command;
      }
      else if (command instanceof Object[])
      {
         final Object[] array = (Object[]) command;
         result = array.length > 0 ? asString(array[0]) : null;
      }
      else
      {
         result = null;
      }
      return result;
   }

   @SuppressWarnings("unchecked")
   public static final Map<String, Object> asMap(final Object object)
   {
      final Map<String, Object> map;
      if (object instanceof Map)
      {
         // The unchecked cast does not check key types, and the caller's map instance is returned
         // as is. A map with non-String keys fails only later, when a key is read as a String.
         map = (Map<String, Object>) object;
      }
      else
      {
         // Any non-map value, including null, is wrapped under the key "result".
         map = new HashMap<String, Object>(4);

         map.put("result", object);
      }
      return map;
   }

   public static final Object[] asArray(final Object object)
   {
      Object[] c;
      if (object == null)
      {
         c = EMPTY_ARRAY;
      }
      else if (object instanceof Object[])
      {
         // Returns the given array itself, not a copy.
         c = (Object[]) object;
      }
      else
      {
         c = new Object[]
         {
            object
         };
      }
      return c;
   }
}
