/*
 * Checks a license key pair against a stored entitlement and works out how long it stays valid.
 * execute runs the full check under a class-wide lock. It builds a LicenseChecker from the device
 * time source, storage, a per-key FixturesCache and the embedded verifier key, and turns every
 * failure into a numeric code. getRemainingMillis and validationStatus read the cached entitlement
 * directly. They accept it only if it was recorded in the current boot, judged by the global
 * boot_count setting.
 */
package tv.clear.player;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import app.licensing.LicenseChecker;
import app.sports.FixturesCache;
import app.state.SharedState;
import app.storage.ArchiveUrls;

import java.util.regex.Pattern;

public final class RecordingTimeGuard {
    public static final Object LOCK;
    public static final SharedState SHARED_STATE;
    public static final Pattern WHITESPACE_PATTERN;
    public final Context context;
    public final DeviceDeactivator timeSource;
    public final ArchiveUrls storage;

    public RecordingTimeGuard(Context context) {
        this.context = context;
        this.timeSource = new DeviceDeactivator(0);
        this.storage = new ArchiveUrls(context, (byte) 0);
    }

    /**
     * Returns the resolver's result; otherwise 14 for a null or unreadable key pair, 15 when the
     * embedded key cannot load, the carried code for PlaybackErrorException or ErrorCodeException,
     * and 16 for any other failure.
     */
    public final int execute(ProMediaSource licenseKeyPair, Resolver operation) {
        if (licenseKeyPair == null) {
            return 14;
        }
        int result;
        Object object = RecordingTimeGuard.LOCK;
        // LOCK is static, so only one check runs at a time across all instances.
        synchronized (object) {
            PublicKeyRecord publicKey;
            EntitlementVerifier key;
            try {
                publicKey = PublicKeyRecord.fromKeyPair(licenseKeyPair);
            }
            catch (RuntimeException exception) {
                return 14;
            }
            try {
                key = EntitlementVerifier.loadEmbeddedKey();
            }
            catch (Exception exception) {
                return 15;
            }
            try {
                FixturesCache cache = new FixturesCache(this.context, licenseKeyPair);
                LicenseChecker guard = new LicenseChecker(this.timeSource, this.storage, cache, key);
                result = operation.resolve(guard, publicKey);
            }
            catch (PlaybackErrorException exception) {
                return exception.code;
            }
            catch (ErrorCodeException exception) {
                return exception.code;
            }
            catch (Exception exception) {
                return 16;
            }
        }
        return result;
    }

    /**
     * Returns -1 when the entitlement is missing, revoked, has no token, is from another boot, or
     * any step throws. Otherwise it returns the stored anchor plus the window span times 1000,
     * e.g. 5,000,000 with a window from 100 to 3,700 gives 8,600,000. Overflow in addExact throws
     * and so also yields -1.
     */
    public final long getRemainingMillis(ProMediaSource licenseKeyPair) {
        try {
            FixturesCache cache = new FixturesCache(this.context, licenseKeyPair);
            ScheduleKey2 trusted = cache.loadEntitlement();
            if (trusted == null || trusted.revoked) {
                return -1L;
            }
            String title = trusted.entitlement;
            if (title.isEmpty()) {
                return -1L;
            }
            // A negative stored count never matches, and neither does the -1 returned when the
            // setting is missing.
            if (trusted.bootCount < 0 || trusted.bootCount != Settings.Global.getInt(this.storage.context.getContentResolver(), "boot_count", -1)) {
                return -1L;
            }
            EntitlementVerifier key = EntitlementVerifier.loadEmbeddedKey();
            ScheduleKey3 window = key.verify(title, trusted.deviceId, (String) licenseKeyPair.first, (String) licenseKeyPair.second);
            return Math.addExact(trusted.elapsedRealtimeMs, (window.expiresAt() - window.issuedAt()) * 1000L);
        }
        catch (Exception exception) {
            return -1L;
        }
    }

    public final int validate(ProMediaSource licenseKeyPair) {
        // Runs execute with DeviceDeactivator 1 as the resolver.
        return this.execute(licenseKeyPair, new DeviceDeactivator((int) 1));
    }

    /**
     * Returns 14 for a null pair, 15 for setup or unexpected failures, 1 when there is no
     * entitlement or it is revoked, 4 when it has no token or a check fails, 2 before the purchased
     * time and 3 after it but before expiry.
     */
    public final int validationStatus(ProMediaSource licenseKeyPair) {
        if (licenseKeyPair == null) {
            return 14;
        }
        FixturesCache cache;
        String serialNumber;
        String licenseToken;
        ArchiveUrls persistentStorage;
        try {
            cache = new FixturesCache(this.context, licenseKeyPair);
            serialNumber = (String) licenseKeyPair.first;
            licenseToken = (String) licenseKeyPair.second;
            persistentStorage = this.storage;
        }
        catch (RuntimeException exception) {
            return 15;
        }
        try {
            ScheduleKey2 authorization = cache.loadEntitlement();
            if (authorization == null || authorization.revoked) {
                return 1;
            }
            String title = authorization.entitlement;
            if (title.isEmpty()) {
                return 4;
            }
            EntitlementVerifier key = EntitlementVerifier.loadEmbeddedKey();
            ScheduleKey3 window = key.verify(title, authorization.deviceId, serialNumber, licenseToken);
            long authorizedAt = authorization.elapsedRealtimeMs;
            int authorizedBootCount = authorization.bootCount;
            // The window values are multiplied by 1000 to get certificate start, purchased time
            // and expiry in ms; these must not decrease in that order for the check to pass.
            long certificateRealTime = window.issuedAt() * 1000L;
            long purchasedRealTime = window.renewAfter() * 1000L;
            long certificateExpiry = window.expiresAt() * 1000L;
            long currentRealTime = SystemClock.elapsedRealtime();
            int currentBootCount = Settings.Global.getInt(persistentStorage.context.getContentResolver(), "boot_count", -1);
            // Besides ordered window bounds, this requires a readable boot count equal to the
            // stored one and a current realtime no earlier than the stored start.
            if (serialNumber.equals(serialNumber) && licenseToken.equals(licenseToken) && currentBootCount >= 0 && currentBootCount == authorizedBootCount && currentRealTime >= authorizedAt && certificateRealTime >= 0L && purchasedRealTime >= certificateRealTime && certificateExpiry >= purchasedRealTime) {
                long elapsed = currentRealTime - authorizedAt;
                // Elapsed time since authorization is added to the certificate start only when the
                // sum cannot overflow. E.g. start 1,000 and 500 ms elapsed gives 1,500, which with
                // purchased 2,000 and expiry 3,000 returns 2; 2,500 ms elapsed gives 3,500 and
                // falls through to 4.
                if (elapsed <= Long.MAX_VALUE - certificateRealTime) {
                    long now = certificateRealTime + elapsed;
                    if (now < certificateExpiry) {
                        if (now < purchasedRealTime) {
                            return 2;
                        }
                        return 3;
                    }
                }
            }
            return 4;
        }
        catch (Exception exception) {
            return 15;
        }
    }

    static {
        LOCK = new Object();
        SHARED_STATE = new SharedState();
        // Matches a run of whitespace, including Unicode space characters, at the very start or
        // the very end of the input.
        WHITESPACE_PATTERN = Pattern.compile("\\A[\\x09-\\x0d\\x20\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+|[\\x09-\\x0d\\x20\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+\\z");
    }
}
