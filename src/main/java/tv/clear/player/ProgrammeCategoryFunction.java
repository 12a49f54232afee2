/*
 * Names a sub-category for the programme by matching its title against the patterns cached for its
 * mapped sport category. The function's argument is never used.
 */
package tv.clear.player;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class ProgrammeCategoryFunction implements Function
{
   public final String category;
   public final Programme programme;

   public ProgrammeCategoryFunction(Programme programme, String category)
   {
      this.programme = programme;
      this.category = category;
   }

   @Override
   public final Object apply(Object obj)
   {
      // Each entry is {label, pattern}; the first matching pattern names the category
      for(String[] strArr : (List<String[]>) SportClassifier.sportNameCache.computeIfAbsent(AppUtils.mapSportCategory(category), new SportsMapperFunction(26)))
         if(SportClassifier.matchesPattern(programme.title, strArr[1]))
            return strArr[0];
      // When nothing matches, the fallback is for example "Other tennis" for category "Tennis".
      // Locale.ROOT keeps the lowercasing the same on every device locale.
      return "Other " + category.toLowerCase(Locale.ROOT);
   }
}
