/*
 * Holds three untyped fields (holder, source, target) whose meaning is fixed by the int kind each
 * constructor sets, and every method casts them to the types its kind stores. For kind 7,
 * refreshLicense asks the licensing server for a challenge through postRequest, signs it in
 * validateChallenge, posts the same request again for a fresh or revoked entitlement, checks the
 * returned tokens with the verifier and saves a ScheduleKey2 state through saveState. evaluateCache
 * and evaluateEntitlementWindow turn stored state into status codes. Other kinds build and cache
 * DRM sessions, write timestamped samples to a track, chain audio processors, launch a registered
 * contract or register entries under a read-write lock, and can fail on their casts if called on
 * the wrong kind.
 */
package app.licensing;

import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.activity.result.ActivityResultRegistry;

import app.storage.ArchiveUrls;

import androidx.activity.result.RegistryState;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.audio.SilenceSkippingAudioProcessor;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.ts.SectionPayloadReader;
import androidx.media3.extractor.ts.TsPayloadReader;

import com.google.common.primitives.Ints;

import androidx.activity.result.contract.ActivityResultContract;

import entries.ActivationEntry;
import entries.AudioShiftFormatter;

import androidx.media3.extractor.ExtractorOutput;
import app.state.SharedState;
import androidx.media3.extractor.TrackOutput;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import androidx.media3.common.MediaItem;

import app.sports.FixturesCache;

import helpers.StringBuilderHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;


import tv.clear.player.AppUtils;
import tv.clear.player.DeviceDeactivator;
import tv.clear.player.EntitlementVerifier;
import tv.clear.player.ErrorCodeException;
import tv.clear.player.PlaybackErrorException;
import tv.clear.player.PublicKeyRecord;
import tv.clear.player.RecordingTimeGuard;
import tv.clear.player.ScheduleKey;
import tv.clear.player.ScheduleKey2;
import tv.clear.player.ScheduleKey3;

public class LicenseChecker implements SectionPayloadReader {

	/**
	 * postRequest appends each request path to this base, and because redirects are switched off a
	 * 3xx reply is handled as a failure, not followed. The system property licensing.base points
	 * it at another server, such as a stand-in on this machine.
	 */
	private static final String LICENSING_BASE = System.getProperty("licensing.base", "https://api.licensing.example");
	/**
	 * Compared with the refresh response's "status" field; a missing field or any other value
	 * takes the normal entitlement path.
	 */
	private static final String STATUS_REVOKED = "revoked";
	// Marker for a timestamp that has not been set.
	private static final long TIME_UNSET = -9223372036854775807L;

	/**
	 * Chosen by the constructor: 0 credentials, 1 contract launch, 4 audio chain, 6 three methods,
	 * 7 licensing, 8 named list; other values from the (String, int) constructor hold a track
	 * format.
	 */
	public final int kind;
	/**
	 * The fields are public and mutable: acquireSession, initialize and writeSample reassign them
	 * after construction.
	 */
	public Object holder;
	public Object source;
	public Object target;

	/**
	 * Licensing kind: holder keeps the ArchiveUrls whose context supplies boot_count, source the
	 * FixturesCache read and written by loadState and saveState, and target the verifier used for
	 * every token check.
	 */
	public LicenseChecker(DeviceDeactivator package_, ArchiveUrls context, FixturesCache licensingState,
			EntitlementVerifier licensingVerifier) {
		this.kind = 7;
		Object lock = RecordingTimeGuard.LOCK;
		this.holder = context;
		this.source = licensingState;
		this.target = licensingVerifier;
	}

	public LicenseChecker(String username, char[] password, String host) {
		this.kind = 0;
		this.holder = username;
		// The caller's array is copied, so later changes to it don't reach this object; toString
		// prints only user and host.
		this.target = Arrays.copyOf(password, password.length);
		this.source = host;
	}

	public LicenseChecker(ActivityResultRegistry registry, String key, ActivityResultContract contract) {
		this.kind = 1;
		this.source = registry;
		this.holder = key;
		this.target = contract;
	}

	/**
	 * Type 8 makes source and target the same new FixturesCache, which toString walks as a linked
	 * list; every other type stores a format with a video/mp2t container and the given sample MIME
	 * type, which initialize later hands to the track.
	 */
	public LicenseChecker(String name, int type) {
		this.kind = type;
		switch (type) {
			case 8:
				this.target = this.source = new FixturesCache(8);
				this.holder = name;
				return;
			default: {
				Format.Builder builder = new Format.Builder();
				builder.setContainerMimeType(MimeTypes.normalizeMimeType("video/mp2t"));
				builder.setSampleMimeType(MimeTypes.normalizeMimeType(name));
				this.holder = builder.build();
				return;
			}
		}
	}

	public LicenseChecker(Method first, Method second, Method third) {
		this.kind = 6;
		this.holder = first;
		this.source = second;
		this.target = third;
	}

	/**
	 * Requests a fresh entitlement from the licensing server and stores it, or
	 * stores a revoked state. On failure the cached entitlement is evaluated again.
	 */
	public int refreshLicense(PublicKeyRecord cacheKey, ScheduleKey2 oldState) {
		EntitlementVerifier licensingVerifier = (EntitlementVerifier) this.target;
		ArchiveUrls archiveUrls = (ArchiveUrls) this.holder;
		try {
			// Stored state is pinned before any network call and compared again before each save;
			// if another writer changed it in the meantime, this refresh's result is dropped and
			// the stored state is evaluated instead.
			ScheduleKey2 pinned = loadState();
			// The start time and boot count are read once: they bound the challenge's 60-second
			// life and are saved with the new token as the anchor for later window checks.
			// boot_count reads as -1 when the setting is absent.
			long monotonicStartMs = SystemClock.elapsedRealtime();
			int bootSnapshot = Settings.Global.getInt(archiveUrls.context.getContentResolver(),
					"boot_count", -1);
			String uuid = oldState.deviceId;
			String oldToken = oldState.entitlement;

			// One request object serves both calls: it is first posted with only the device id,
			// then validateChallenge adds challenge and signature before the refresh post.
			JsonObject challengeReq = new JsonObject();
			challengeReq.addProperty("publicDeviceId", uuid);
			ScheduleKey challengeResponse = postRequest(challengeReq,
					"/v1/device/entitlement/challenge");
			JsonObject challenge = challengeResponse.body;
			// A mismatched device id or purpose throws IOException, which ends in the generic
			// catch and yields 16 unless the cached state gives a conclusive code.
			if (!uuid.equals(AppUtils.readDeviceUuid(challenge, "publicDeviceId")))
				throw new IOException("Unexpected entitlement challenge");
			if (!"entitlement_refresh".equals(AppUtils.readLicenseString(64, challenge, "purpose")))
				throw new IOException("Unexpected entitlement challenge");
			// validateChallenge needs the server message to equal this prefix, a colon and the
			// challenge, e.g. uuid "u1" with challenge "c" gives
			// "example-auth-v2:entitlement_refresh:u1:c".
			validateChallenge(cacheKey, challengeReq, challenge, monotonicStartMs,
					"example-auth-v2:entitlement_refresh:".concat(uuid));
			String channelId = cacheKey.keyHash();
			String keyId = cacheKey.installationId();

			ScheduleKey refreshResponse = postRequest(challengeReq, "/v1/device/entitlement/refresh");
			JsonObject body = refreshResponse.body;
			if (!uuid.equals(AppUtils.readDeviceUuid(body, "publicDeviceId")))
				throw new IOException("Unexpected entitlement response");
			// Only this one key id is accepted; a reply naming any other key is rejected before
			// its token is read.
			if (!"vg-ed25519-2026-01".equals(AppUtils.readLicenseString(64, body, "keyId")))
				throw new IOException("Unexpected entitlement response");

			// A revocation is honoured only with status exactly 200, tokenType JWS, algorithm
			// EdDSA and inside the challenge's lifetime.
			if (body.has("status")
					&& STATUS_REVOKED.equals(AppUtils.readLicenseString(32, body, "status"))) {
				if (refreshResponse.status != 200)
					throw new IOException("Invalid revocation envelope");
				if (!"JWS".equals(AppUtils.readLicenseString(16, body, "tokenType")))
					throw new IOException("Invalid revocation envelope");
				if (!"EdDSA".equals(AppUtils.readLicenseString(16, body, "algorithm")))
					throw new IOException("Invalid revocation envelope");
				long revocationVerifyMs = SystemClock.elapsedRealtime();
				// Elapsed times from 0 to 59999 ms pass; 60000 ms or a clock reading below the
				// start fails.
				if (revocationVerifyMs < monotonicStartMs
						|| revocationVerifyMs - monotonicStartMs >= 60 * 1000L)
					throw new IOException("Revocation challenge expired");
				String revocation = AppUtils.readLicenseString(16384, body, "revocation");
				// The challenge validateChallenge placed in the request, so the revocation is
				// checked against this exchange only.
				String signedChallenge = challengeReq.get("challenge").getAsString();
				// Server time is estimated from the previous state's token and monotonic anchor,
				// falling back to the wall clock when that anchor can't be used.
				long revocationServerTime = computeServerTime(cacheKey, oldState,
						revocationVerifyMs, bootSnapshot);
				licensingVerifier.verifyRevocation(revocation, uuid, keyId, channelId,
						signedChallenge, revocationServerTime);
				if (!Objects.equals(pinned, loadState()))
					return evaluateCache(cacheKey);
				String deviceUuid = oldState.deviceId;
				// The revoked state clears the token and anchor and sets the revoked flag, so
				// evaluateCache will return 1 for it from now on.
				ScheduleKey2 finalState = new ScheduleKey2(deviceUuid, "", 0L, -1, true);
				saveState(finalState);
				return 5;
			}

			String newToken = AppUtils.readLicenseString(16384, body, "entitlement");
			ScheduleKey3 newEntitlement = licensingVerifier.verify(newToken, uuid, keyId, channelId);

			// With a previous token it must still verify (else code 15), and the new one must have
			// a later issuedAt and a different tokenId.
			if (!oldToken.isEmpty()) {
				ScheduleKey3 oldEntitlement;
				try {
					oldEntitlement = licensingVerifier.verify(oldToken, uuid, keyId, channelId);
				} catch (Exception e) {
					throw new PlaybackErrorException(15);
				}
				// Token must advance
				if (newEntitlement.issuedAt() <= oldEntitlement.issuedAt()
						|| newEntitlement.tokenId().equals(oldEntitlement.tokenId()))
					throw new IOException("Entitlement did not advance");
				// Monotonic time check
				if (bootSnapshot >= 0 && bootSnapshot == oldState.bootCount) {
					long oldState_mono = oldState.elapsedRealtimeMs;
					// The projection runs only in the same boot with the clock not behind the
					// stored anchor; otherwise elapsed time can't be trusted and the check is
					// skipped.
					if (monotonicStartMs >= oldState_mono) {
						// Allows 60 s of slack. Example: old issuedAt 1000 s, stored anchor 10000
						// ms, start 130000 ms gives 1000 + 120 - 60 = 1060; a new issuedAt of 1050
						// is rejected, 1060 passes.
						long minProjectedServiceTime = oldEntitlement.issuedAt()
								+ (monotonicStartMs - oldState_mono) / 1000L - 60L;
						if (newEntitlement.issuedAt() < minProjectedServiceTime)
							throw new IOException("Entitlement time moved backwards");
					}
				}
			}

			if (!Objects.equals(pinned, loadState()))
				return evaluateCache(cacheKey);

			// Saved with this refresh's own start and boot count, so the window below and later
			// evaluateCache calls measure from the same point.
			ScheduleKey2 stateToSave = new ScheduleKey2(oldState.deviceId, newToken, monotonicStartMs,
					bootSnapshot, false);
			saveState(stateToSave);

			return evaluateEntitlementWindow(cacheKey, newEntitlement, monotonicStartMs, bootSnapshot);
		} catch (PlaybackErrorException e) {
			try {
				int recheck = evaluateCache(cacheKey);
				if (StringBuilderHelper.isActivated(recheck))
					return recheck;
			} catch (PlaybackErrorException ignored) {
			}
			return e.code;
		} catch (ErrorCodeException e) {
			try {
				int recheck = evaluateCache(cacheKey);
				if (StringBuilderHelper.isActivated(recheck))
					return recheck;
			} catch (PlaybackErrorException ignored) {
			}
			return e.code;
		} catch (Exception e) {
			try {
				int recheck = evaluateCache(cacheKey);
				if (StringBuilderHelper.isActivated(recheck))
					return recheck;
			} catch (PlaybackErrorException ignored) {
			}
			return 16;
		}
	}

	/**
	 * Returns 2 while inside the renewal window, 3 after it but before expiry and
	 * 4 when the entitlement has expired or the stored timing can't be trusted.
	 */
	public int evaluateEntitlementWindow(PublicKeyRecord cacheKey, ScheduleKey3 envelope,
			long monotonicStartMs,
			int bootSnapshot) {
		String keyId = cacheKey.installationId();
		String channelId = cacheKey.keyHash();

		// Token seconds become milliseconds: issuedAt is the starting point of continuous time,
		// renewAfter the boundary between 2 and 3, expiresAt the limit.
		long monotonicLatestRenewMs = envelope.issuedAt() * 1000L;
		long monotonicHardExpiryMs = envelope.renewAfter() * 1000L;
		long monotonicMaxContinuousMs = envelope.expiresAt() * 1000L;

		ArchiveUrls archiveUrls = (ArchiveUrls) this.holder;
		long monotonicNowMs = SystemClock.elapsedRealtime();
		int nowBootCount = Settings.Global.getInt(archiveUrls.context.getContentResolver(),
				"boot_count", -1);

		// A changed or unreadable boot count means the stored elapsedRealtime anchor belongs to
		// another boot, so no elapsed time can be derived; the three times must also be in
		// ascending order.
		if (!keyId.equals(keyId) || !channelId.equals(channelId) || nowBootCount < 0 || nowBootCount != bootSnapshot
				|| monotonicNowMs < monotonicStartMs || monotonicLatestRenewMs < 0
				|| monotonicHardExpiryMs < monotonicLatestRenewMs || monotonicMaxContinuousMs < monotonicHardExpiryMs) {
			return 4;
		}

		long monotonicContinuousElapsedMs = monotonicNowMs - monotonicStartMs;
		// Guards the addition below against overflow.
		if (monotonicContinuousElapsedMs > Long.MAX_VALUE - monotonicLatestRenewMs)
			return 4;
		// Example: issuedAt 1000 s, renewAfter 1500 s, expiresAt 2000 s, 300000 ms elapsed gives
		// 1300000 ms, so 2; 600000 ms elapsed gives 3; 1000000 ms reaches expiry, so 4.
		long monotonicContinuousNowMs = monotonicLatestRenewMs + monotonicContinuousElapsedMs;
		if (monotonicContinuousNowMs >= monotonicMaxContinuousMs)
			return 4;
		if (monotonicContinuousNowMs < monotonicHardExpiryMs) {
			return 2;
		} else {
			return 3;
		}
	}

	/**
	 * Builds a DRM session from the config: a license request carrying the config's headers and
	 * default-URI flag, checked forced track types and a copy of the offline key set id.
	 */
	public static DrmSessionManager createSession(MediaItem.DrmConfiguration drm) {
		DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
		Uri licenseUri = drm.licenseUri;
		HttpMediaDrmCallback callback = new HttpMediaDrmCallback(licenseUri == null ? null : licenseUri.toString(),
				drm.forceDefaultLicenseUri, dataSourceFactory);
		for (Map.Entry<String, String> entry : drm.licenseRequestHeaders.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// A null header name or value fails here before anything is added.
			Objects.requireNonNull(key);
			Objects.requireNonNull(value);
			// The callback puts each property while holding its map's monitor, so other code
			// synchronizing on the same map sees whole entries.
			callback.setKeyRequestProperty(key, value);
		}

		HashMap parameters = new HashMap<>();
		UUID scheme = drm.scheme;
		Objects.requireNonNull(scheme);
		boolean multiSession = drm.multiSession;
		boolean playClearContentWithoutKey = drm.playClearContentWithoutKey;
		int[] trackTypes = Ints.toArray(drm.forcedSessionTrackTypes);
		// The condition passed to the check holds only for track types 1 and 2.
		for (int trackType : trackTypes) {
			Assertions.checkArgument(trackType == 2 || trackType == 1);
		}

		// The session gets its own copy, so changes to the converted array don't reach it.
		int[] trackTypesCopy = (int[]) trackTypes.clone();
		DefaultDrmSessionManager session = new DefaultDrmSessionManager.Builder()
				.setUuidAndExoMediaDrmProvider(scheme, FrameworkMediaDrm.DEFAULT_PROVIDER)
				.setKeyRequestParameters(parameters).setMultiSession(multiSession)
				.setUseDrmSessionsForClearContent(trackTypesCopy)
				.setPlayClearSamplesWithoutKeys(playClearContentWithoutKey)
				.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy()).build(callback);
		byte[] keySetId = drm.getKeySetId();
		// A null key set id stays null; otherwise the session receives a copy. setMode checks that
		// the manager has no sessions yet.
		byte[] keySetIdCopy = keySetId != null ? Arrays.copyOf(keySetId, keySetId.length) : null;
		session.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keySetIdCopy);
		return session;
	}

	/**
	 * Keeps one session for the last DrmConfig seen: an equal config returns the cached session, a
	 * different one replaces both config and session. Items without DRM config get NONE.
	 */
	public DrmSessionManager acquireSession(MediaItem mediaItem) {
		// Throws NullPointerException when the item has no local configuration.
		mediaItem.localConfiguration.getClass();
		MediaItem.DrmConfiguration drmConfig = mediaItem.localConfiguration.drmConfiguration;
		if (drmConfig == null) {
			return DrmSessionManager.DRM_UNSUPPORTED;
		}
		DrmSessionManager session;
		// Locking on holder keeps source and target updated together, so no caller sees a config
		// paired with another config's session.
		synchronized (this.holder) {
			if (!drmConfig.equals((MediaItem.DrmConfiguration) this.source)) {
				this.source = drmConfig;
				this.target = createSession(drmConfig);
			}
			session = (DrmSessionManager) this.target;
			session.getClass();
		}
		return session;
	}

	/**
	 * Returns 1 for no state or a revoked state and 4 for an empty token; otherwise the token is
	 * verified and timed from its saved anchor, and any failure on the way becomes code 15.
	 */
	public int evaluateCache(PublicKeyRecord cacheKey) throws PlaybackErrorException {
		ScheduleKey2 healthySnapshot;
		healthySnapshot = this.loadState();
		if (healthySnapshot == null) {
			return 1;
		}
		String token = healthySnapshot.entitlement;
		if (healthySnapshot.revoked)
			return 1;

		if (token.isEmpty())
			return 4;

		try {
			ScheduleKey3 envelope = ((EntitlementVerifier) this.target).verify(token, healthySnapshot.deviceId,
					cacheKey.installationId(), cacheKey.keyHash());
			return this.evaluateEntitlementWindow(cacheKey, envelope, healthySnapshot.elapsedRealtimeMs,
					healthySnapshot.bootCount);
		} catch (Exception e) {
			throw new PlaybackErrorException(15);
		}
	}

	/**
	 * True only for a JSON boolean primitive true; a missing field, the string "true" or a number
	 * all give false.
	 */
	public static boolean hasTrueFlag(JsonObject obj, String field) {
		JsonElement element = obj.get(field);
		return element != null && element instanceof JsonPrimitive
				&& element.getAsJsonPrimitive().isBoolean()
				&& element.getAsBoolean();
	}

	/**
	 * Every storage failure becomes code 15, which refreshLicense's catch treats like any other
	 * playback error.
	 */
	public ScheduleKey2 loadState() throws PlaybackErrorException {
		try {
			return ((FixturesCache) this.source).loadEntitlement();
		} catch (Exception ae) {
			throw new PlaybackErrorException(15);
		}
	}

	public void saveState(ScheduleKey2 state) throws PlaybackErrorException {
		try {
			((FixturesCache) this.source).saveEntitlement(state);
		} catch (Exception ae) {
			throw new PlaybackErrorException(15);
		}
	}

	public ScheduleKey postRequest(JsonObject body, String path)
			throws IOException, ErrorCodeException {
		// The retry block lives in shared static state, so a 429 seen by one instance stops
		// requests from all until it passes, failing at once with 17.
		SharedState retryState = RecordingTimeGuard.SHARED_STATE;
		long now = SystemClock.elapsedRealtime();
		long blockedUntil = retryState.blockedUntil;
		if (now < blockedUntil)
			throw new ErrorCodeException(17);

		String requestUrl = LICENSING_BASE.concat(path);
		HttpURLConnection url = (HttpURLConnection) new URL(requestUrl).openConnection();
		ScheduleKey response;
		try {
			url.setInstanceFollowRedirects(false);
			url.setUseCaches(false);
			// Connect and read are each limited to 10 s.
			url.setConnectTimeout(10000);
			url.setReadTimeout(10000);
			url.setRequestMethod("POST");
			url.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			url.setRequestProperty("Accept", "application/json");
			byte[] byteSnapshot = body.toString().getBytes(StandardCharsets.UTF_8);
			url.setDoOutput(true);
			// The body length is known in advance, so it is sent with a fixed Content-Length.
			url.setFixedLengthStreamingMode(byteSnapshot.length);
			try (OutputStream os = url.getOutputStream()) {
				os.write(byteSnapshot);
			}
			int responseCode = url.getResponseCode();
			String hint = url.getHeaderField("Retry-After");
			try {
				// A missing stream is allowed and is not closed.
				try (InputStream observers = responseCode >= 400 ? url.getErrorStream() : url.getInputStream()) {
					// Error statuses (400 and up) are read from the error stream, others from the
					// input stream.
					if (observers != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						byte[] chunk = new byte[0x1000];
						while (true) {
							int read = observers.read(chunk);
							if (read == -1) {
								break;
							}
							// Reads in 4096-byte chunks and caps the body at 32768 bytes: exactly
							// 32768 bytes pass, one more throws.
							if (stream.size() + read > 0x8000)
								throw new IOException("Licensing response exceeds size limit");
							stream.write(chunk, 0, read);
						}
						JsonObject body1 = AppUtils.parseLicenseObject(stream.toByteArray());
						response = new ScheduleKey(responseCode, body1, hint);
					} else {
						response = new ScheduleKey(responseCode, new JsonObject(), hint);
					}
				}
			} catch (IOException | RuntimeException e) {
				// For success statuses read or parse failures propagate; for error statuses they
				// are replaced by an empty body so the status mapping below still runs.
				if (responseCode < 400)
					throw e;
				response = new ScheduleKey(responseCode, new JsonObject(), hint);
			}
		} finally {
			// Runs even when the read throws, so the connection is always released.
			url.disconnect();
		}

		int hintCode = response.status;
		// Only 2xx returns; every other status ends in an ErrorCodeException.
		if (hintCode >= 200 && hintCode < 300) {
			return response;
		}
		JsonObject obj = response.body;
		if (hintCode == 429) {
			long nowMs = SystemClock.elapsedRealtime();
			String retryAfterHeader = response.retryAfter;
			long headerSeconds = -1L;
			// Only plain digits count, so an HTTP-date Retry-After is ignored (-1); a digit string
			// too large for long saturates to Long.MAX_VALUE.
			if (retryAfterHeader != null && retryAfterHeader.trim().matches("[0-9]+")) {
				try {
					headerSeconds = Long.parseLong(retryAfterHeader.trim());
				} catch (NumberFormatException ae) {
					headerSeconds = Long.MAX_VALUE;
				}
			}

			JsonElement retryField = obj.get("retryAfterSeconds");
			long bodySeconds = -1L;
			// The body value must be a JSON number whose text is all digits, so "1.5" is ignored.
			if (retryField != null && retryField instanceof JsonPrimitive
					&& retryField.getAsJsonPrimitive().isNumber()) {
				String retryText = retryField.getAsString();
				if (retryText != null && retryText.trim().matches("[0-9]+")) {
					try {
						bodySeconds = Long.parseLong(retryText.trim());
					} catch (NumberFormatException ae) {
						bodySeconds = Long.MAX_VALUE;
					}
				}
			}

			// The larger of header and body wins, and 60 s applies when neither gives a value.
			// Example: header 30 and body 120 block for 120000 ms.
			long waitSeconds = Math.max(headerSeconds, bodySeconds);
			if (waitSeconds < 0)
				waitSeconds = 60;

			long waitMs = TimeUnit.SECONDS.toMillis(waitSeconds);
			// TimeUnit saturates at Long.MAX_VALUE and the min keeps the sum from overflowing, so
			// a huge wait blocks until the largest time.
			long candidate = Math.min(waitMs, Long.MAX_VALUE - nowMs) + nowMs;
			// A new 429 can extend an existing block but never shorten it.
			retryState.blockedUntil = Math.max(retryState.blockedUntil, candidate);
		}

		// Enrolment paths are told apart because the same status means different errors there.
		boolean enrolment = path.startsWith("/v1/device/enrolment/");
		int code = 17;
		// 429 keeps 17; otherwise a status and string "error" pair picks 7 to 12, and anything
		// unmatched, including a non-string error field, gives 16.
		if (hintCode != 429) {
			JsonElement field = obj.get("error");
			String error = field != null && field instanceof JsonPrimitive
					&& field.getAsJsonPrimitive().isString()
							? field.getAsString()
							: "";
			code = hintCode == 400 && error.equals("invalid_request") ? 11
					: hintCode == 401 && error.equals("authentication_failed") ? 12
					: hintCode == 403 && enrolment && error.equals("activation_unavailable") ? 9
					: hintCode == 403 && !enrolment && error.equals("device_unavailable") ? 10
					: hintCode == 409 && enrolment && error.equals("device_limit_reached") ? 7
					: hintCode == 409 && enrolment && error.equals("device_recovery_required") ? 8 : 16;
		}

		throw new ErrorCodeException(code);
	}

	/**
	 * Estimates the current server time in seconds from the stored entitlement, or
	 * falls back to the wall clock.
	 */
	public long computeServerTime(PublicKeyRecord cacheKey, ScheduleKey2 state,
			long monotonicMs, int bootCount) throws IOException, NoSuchAlgorithmException {
		// Returns seconds. Example: stored issuedAt 1000 s, anchor 10000 ms and monotonicMs 70000
		// give 1060.
		String rawEntitlement = state.entitlement;
		long monotonicStartMs = state.elapsedRealtimeMs;
		// Degraded fallback if no stored entitlement OR boot count
		// mismatch/unsupported OR monotonic < start
		if (rawEntitlement.isEmpty() || bootCount < 0 || bootCount != state.bootCount || monotonicMs < monotonicStartMs)
			return System.currentTimeMillis() / 1000;
		// The stored token is verified again here, so a token that no longer verifies throws
		// instead of falling back.
		return ((EntitlementVerifier) this.target).verify(rawEntitlement, state.deviceId, cacheKey.installationId(),
				cacheKey.keyHash()).issuedAt()
				+ (monotonicMs - monotonicStartMs) / 1000L;
	}

	@Override
	public void init(TimestampAdjuster timestamps, ExtractorOutput output, TsPayloadReader.TrackIdGenerator idGenerator) {
		// From here source holds the timestamp object and target the created track, which
		// writeSample depend on.
		source = timestamps;
		idGenerator.generateNewId();
		idGenerator.getFormatId();
		TrackOutput output2 = output.track(idGenerator.getTrackId(), 5);
		target = output2;
		// The track receives the format built by the (String, int) constructor before any sample.
		output2.format((Format) holder);
	}

	@Override
	public void consume(ParsableByteArray buffer) {
		((TimestampAdjuster) source).getClass();
		String deviceDescription = Util.DEVICE_DEBUG_INFO;
		TimestampAdjuster timestamps = (TimestampAdjuster) source;
		// The sample time is the last timestamp plus the offset, or the first-sample timestamp
		// when no last timestamp is set.
		long sampleTime = timestamps.getLastAdjustedTimestampUs();

		long offset = timestamps.getTimestampOffsetUs();

		// If either the time or the offset is unset, the sample is dropped without reading the
		// buffer.
		if (sampleTime != TIME_UNSET && offset != TIME_UNSET) {
			Format format = (Format) holder;
			// A changed offset rebuilds the format and sends it to the track before the sample,
			// and the rebuilt format replaces holder.
			if (offset != format.subsampleOffsetUs) {
				Format.Builder builder = format.buildUpon();
				builder.setSubsampleOffsetUs(offset);
				Format updated = builder.build();
				holder = updated;
				((TrackOutput) target).format(updated);
			}

			// The whole remaining buffer becomes one sample of that size at the computed time.
			int size = buffer.bytesLeft();
			((TrackOutput) target).sampleData(buffer, size);
			((TrackOutput) target).sampleMetadata(sampleTime, 1, size, 0, null);
		}
	}

	/**
	 * The caller's effects come first, then FolderAccess and the speed processor; e.g. 3 effects
	 * give a 5-slot array with the added two at 3 and 4, also kept in source and target.
	 */
	public LicenseChecker(AudioProcessor[] effects) {
		this.kind = 4;
		SilenceSkippingAudioProcessor folderAccess = new SilenceSkippingAudioProcessor();
		// The speed processor starts at speed and pitch 1.0 with every format unset and empty
		// buffers.
		SonicAudioProcessor speedProcessor = new SonicAudioProcessor();
		AudioProcessor[] processors = new AudioProcessor[effects.length + 2];
		this.holder = processors;
		System.arraycopy(effects, 0, processors, 0, effects.length);
		this.source = folderAccess;
		this.target = speedProcessor;
		processors[effects.length] = folderAccess;
		processors[effects.length + 1] = speedProcessor;
	}

	public LicenseChecker(int type) {
		this.kind = type;
		switch (kind) {
			default:
				break;
			case 5: {
				// Only type 5 sets holder, giving acquireSession a non-null object to synchronize
				// on.
				holder = new Object();
				break;
			}
		}
	}

	public void validateChallenge(PublicKeyRecord cacheKey, JsonObject req,
			JsonObject body, long monotonicStartMs,
			String signAad) throws IOException {
		String challenge = AppUtils.readLicenseString(512, body, "challenge");
		String message = AppUtils.readLicenseString(16384, body, "message");
		long expiresInSeconds = AppUtils.readLicenseLong(body, "expiresInSeconds");
		// The server must grant exactly 60 s, and the message must be encodable as UTF-8.
		if (expiresInSeconds != 60 || !StandardCharsets.UTF_8.newEncoder().canEncode(message))
			throw new IOException("Invalid licensing challenge");
		final Charset charset = StandardCharsets.UTF_8;

		byte[] signedBytes = (signAad + ":" + challenge).getBytes(charset);
		// The signed bytes must match the server message byte for byte, which binds the signature
		// to this prefix and challenge.
		if (!Arrays.equals(signedBytes, message.getBytes(charset)))
			throw new IOException("Licensing challenge message does not match this request");

		if (SystemClock.elapsedRealtime() < monotonicStartMs
				|| SystemClock.elapsedRealtime() - monotonicStartMs >= expiresInSeconds * 1000L)
			throw new IOException("Licensing challenge expired");

		// Signing failures become code 14, separate from transport errors.
		byte[] signature;
		try {
			signature = cacheKey.signer().signChallenge(signedBytes);
		} catch (Exception e) {
			throw new PlaybackErrorException(14);
		}

		// Checked again after signing, since signing takes time; only the upper bound is repeated.
		if (SystemClock.elapsedRealtime() - monotonicStartMs >= expiresInSeconds * 1000L)
			throw new IOException("Licensing challenge expired");
		req.addProperty("challenge", challenge);
		// The signature is sent as base64url without padding.
		req.addProperty("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signature));
	}

	@Override
	public String toString() {
		switch (this.kind) {
			case 0: {
				return "AuthenticationContext[" + (String) this.holder + "@"
						+ (String) this.source + "]";
			}
			// Lists the nodes after the head, e.g. "name{a, [1, 2]}"; the head's own value is not
			// printed.
			case 8: {
				StringBuilder sb = new StringBuilder(32);
				sb.append((String) this.holder);
				sb.append('{');
				FixturesCache node = (FixturesCache) ((FixturesCache) this.source).second;
				String separator = "";
				while (node != null) {
					Object value = node.first;
					sb.append(separator);
					if (value != null && value.getClass().isArray()) {
						// Unwrap the surrounding brackets added by deepToString.
						String text = Arrays.deepToString(new Object[] { value });
						sb.append(text, 1, text.length() - 1);
					} else {
						sb.append(value);
					}
					node = (FixturesCache) node.second;
					separator = ", ";
				}
				return sb.append('}').toString();
			}
			default:
				return super.toString();
		}
	}

	/**
	 * For kind 0: blank only when both user name and password are empty.
	 */
	public boolean isBlank() {
		return ((String) holder).isEmpty() && ((char[]) target).length == 0;
	}

	public void launch(Object request) {
		ActivityResultRegistry arrRegistry = (ActivityResultRegistry) source;
		Map keysMap = RegistryState.keyToRc(arrRegistry);
		ArrayList launchedKeys = RegistryState.launchedKeys(arrRegistry);
		String key = (String) holder;
		Object requestCodeObj = keysMap.get(key);
		ActivityResultContract contract = (ActivityResultContract) target;

		// The key must be present in the map read from the registry; otherwise
		// IllegalStateException explains how to register first.
		if (!(requestCodeObj == null)) {
			final int requestCodeInt = ((Number) requestCodeObj).intValue();
			// The key is recorded before the registry call and removed again if that call throws,
			// then the exception is rethrown.
			launchedKeys.add(key);

			try {
				arrRegistry.onLaunch(requestCodeInt, contract, request, null);
			} catch (Exception e) {
				launchedKeys.remove(key);
				throw e;
			}
		} else {
			final StringBuilder sb = new StringBuilder();
			sb.append("Attempting to launch an unregistered ActivityResultLauncher with contract ");
			sb.append(contract);
			sb.append(" and input ");
			sb.append(request);
			sb.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
			throw new IllegalStateException(sb.toString());
		}
	}

	/**
	 * Both maps are updated under the write lock, so readers taking the read lock see the entry
	 * under both keys or neither; a repeated id or owner name replaces the earlier entry.
	 */
	public void register(ActivationEntry entry) {
		AudioShiftFormatter descriptor = entry.descriptor;
		ReentrantReadWriteLock rwLock = (ReentrantReadWriteLock) holder;

		rwLock.writeLock().lock();
		try {
			((HashMap) source).put(descriptor.id, entry);
			((HashMap) target).put(descriptor.owner.name, entry);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

}
