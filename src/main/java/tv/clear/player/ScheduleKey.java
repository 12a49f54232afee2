/*
 * A licensing server reply as LicenseChecker.postRequest returns it: the HTTP status, the JSON
 * body and the Retry-After header (null when absent). Equality, hashing and the text form are all
 * taken from those three fields.
 */
package tv.clear.player;

import helpers.StringBuilderHelper;
import com.google.gson.JsonObject;

import java.util.Objects;

public final class ScheduleKey extends StringBuilderHelper
{
   public final String retryAfter;
   public final int status;
   public final JsonObject body;

   public ScheduleKey(int status, JsonObject body, String retryAfter)
   {
      this.status = status;
      this.body = body;
      this.retryAfter = retryAfter;
   }

   @Override
   public final boolean equals(Object obj)
   {
      if(!(obj instanceof ScheduleKey))
         return false;
      ScheduleKey scheduleKey = (ScheduleKey) obj;
      return status == scheduleKey.status && Objects.equals(body, scheduleKey.body) && Objects.equals(retryAfter, scheduleKey.retryAfter);
   }

   @Override
   public final int hashCode()
   {
      // Equals 31*(31*status + hash(body)) + hash(retryAfter), with null fields hashing to 0, so
      // equal keys always hash alike.
      return Objects.hashCode(retryAfter) + ((Objects.hashCode(body) + (status * 31)) * 31);
   }

   @Override
   public final String toString()
   {
      Object[] values = {Integer.valueOf(status), body, retryAfter};
      // The names a, b and c label status, body and retryAfter in that order. For example, status
      // 2 with retryAfter "x" prints ScheduleKey[a=2, b=<body>, c=x].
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
