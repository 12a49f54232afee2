/*
 * A verified entitlement's times in epoch seconds (issued, renew after, offline until) and its
 * token id, as EntitlementVerifier.verify returns them; equality compares all four components.
 */
package tv.clear.player;

import java.util.Objects;

public record ScheduleKey3(long issuedAt, long renewAfter, long expiresAt, String tokenId) {
    @Override
    public boolean equals(Object o) {
      return o instanceof ScheduleKey3 k
          && issuedAt == k.issuedAt && renewAfter == k.renewAfter && expiresAt == k.expiresAt &&
          Objects.equals(tokenId, k.tokenId);
    }
  }
