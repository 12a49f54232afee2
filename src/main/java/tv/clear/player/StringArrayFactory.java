/*
 * Array generator that returns a new String array of the requested length, as Stream.toArray
 * expects.
 */
package tv.clear.player;

import java.util.function.IntFunction;
import java.util.regex.Pattern;

public final class StringArrayFactory implements IntFunction
{
   @Override
   public final Object apply(int i) {
      Pattern pattern = VodLibraryActivity.YEAR_SUFFIX;
      return new String[i];
   }
}
