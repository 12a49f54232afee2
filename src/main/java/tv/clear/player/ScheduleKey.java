/*
 * Value key built from an index, a JSON source node and a label. Equality, hashing and the text
 * form are all taken from those three fields.
 */
package tv.clear.player;

import helpers.StringBuilderHelper;
import com.google.gson.JsonObject;

import java.util.Objects;

public final class ScheduleKey extends StringBuilderHelper
{
   public final String label;
   public final int index;
   public final JsonObject source;

   public ScheduleKey(int index, JsonObject source, String label)
   {
      this.index = index;
      this.source = source;
      this.label = label;
   }

   @Override
   public final boolean equals(Object obj)
   {
      if(!(obj instanceof ScheduleKey))
         return false;
      ScheduleKey scheduleKey = (ScheduleKey) obj;
      return index == scheduleKey.index && Objects.equals(source, scheduleKey.source) && Objects.equals(label, scheduleKey.label);
   }

   @Override
   public final int hashCode()
   {
      // Equals 31*(31*index + hash(source)) + hash(label), with null fields hashing to 0, so equal
      // keys always hash alike.
      return Objects.hashCode(label) + ((Objects.hashCode(source) + (index * 31)) * 31);
   }

   @Override
   public final String toString()
   {
      Object[] values = {Integer.valueOf(index), source, label};
      // The names a, b and c label index, source and label in that order. For example, index 2
      // with label "x" prints ScheduleKey[a=2, b=<source>, c=x].
      String[] strArrSplit = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
      StringBuilder sb = new StringBuilder();
      sb.append(ScheduleKey.class.getSimpleName());
      sb.append("[");
      for(int i = 0; i < strArrSplit.length; i++)
      {
         sb.append(strArrSplit[i]);
         sb.append("=");
         sb.append(values[i]);
         if(i != strArrSplit.length - 1)
            sb.append(", ");
      }
      sb.append("]");
      return sb.toString();
   }
}
