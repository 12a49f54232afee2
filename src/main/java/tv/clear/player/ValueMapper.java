/*
 * Maps one input to a value according to kind. Most kinds ignore their input and return a new
 * empty ArrayList, HashMap or LinkedHashSet. Kinds 5 and 6 compile a regex, kinds 7 and 9 return a
 * channel's group, kind 12 delegates to AppUtils.mapSportCategory, and any other kind returns a
 * MediaItem2's streamUrl, which holds a recording's title.
 */
package tv.clear.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class ValueMapper implements Function
{
	public final int kind;

	public ValueMapper(int kind)
	{
		this.kind = kind;
	}

	@Override
	public Object apply(Object source)
	{
		// The input must have the type its kind casts to, or a ClassCastException follows.
		switch(this.kind)
		{
			case 0:
			{
				String group = (String) source;

				// A new collection is created on every call, so no two results share one.
				return new ArrayList<>();
			}

			case 1:
			{
				String group = (String) source;

				return new ArrayList<>();
			}

			case 2:
			{
				String group = (String) source;

				return new ArrayList<>();
			}

			case 3:
			{
				String group = (String) source;

				return new ArrayList<>();
			}

			case 4:
			{
				EpgProgram program = (EpgProgram) source;

				return new HashMap<>();
			}

			case 5:
			{
				String term = (String) source;

				// The \b on each side limits matches to whole words, so the term news matches in
				// "the news" but not in "newsroom".
				return Pattern.compile("\\b" + Pattern.quote(term) + "\\b");
			}
			case 6:
			{
				String pattern = (String) source;

				return Pattern.compile(pattern);
			}
			case 7:
			{
				ChannelPosition item = (ChannelPosition) source;

				return item.channel.url;
			}
			case 8:
			{
				String category = (String) source;

				return new LinkedHashSet<>();
			}
			case 9:
			{
				ChannelPosition item = (ChannelPosition) source;

				return item.channel.url;
			}
			case 10:
			{
				String category = (String) source;

				return new LinkedHashSet<>();
			}
			case 11:
			{
				String category = (String) source;

				return new LinkedHashSet<>();
			}
			case 12:
			{
				String name = (String) source;

				return AppUtils.mapSportCategory(name);
			}
			case 13:
			{
				String category = (String) source;

				return new ArrayList<>();
			}
			case 14:
			{
				Integer provider = (Integer) source;

				return new ArrayList<>();
			}

			default:
			{
				MediaItem2 pro = (MediaItem2) source;

				return pro.streamUrl;
			}
		}
	}
}
