/*
 * Immutable key naming a scheduled programme by channel, start, end and title; equality compares
 * all four components.
 */
package tv.clear.player;

import java.util.Objects;

public record ScheduleKey3(long channelId, long startMs, long endMs, String title) {
    @Override
    public boolean equals(Object o) {
      return o instanceof ScheduleKey3 k
          && channelId == k.channelId && startMs == k.startMs && endMs == k.endMs &&
          Objects.equals(title, k.title);
    }
  }
