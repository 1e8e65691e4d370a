/*
 * Keeps a presenter connected to one room. A coroutine loop opens a server-sent-event stream over
 * OkHttp and parses its frames into RoomEvents for the events flow; on each close or error it
 * picks a status and a backoff, then reopens. Credentials are reused until due, minted once per
 * round-trip, and swapped in by a rotation that opens the replacement stream before the old one is
 * retired through StreamHandoff. Commands go out as JSON POSTs on a separate short-timeout client,
 * and queued gotos wait for the current participant's claim and carry rising sequence numbers.
 * connect() must come first: until it runs, commands throw and the lifecycle calls return without
 * acting. A presenter beat runs beside the stream; it stops while the room is ended and is
 * suspended for a refused participant.
 */
package com.bellavan.cue.core

import android.util.Log
import com.bellavan.cue.R
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The presenter's side of a room: the SSE event stream, the room commands,
 * the stream handoff around rotation, the presenter beat, and the
 * reconnect/rotation/eviction lifecycle around the credential.
 *
 * The decisions live in [StreamHandoff], [PresenterBeatPolicy], [RoomCommandPolicy]
 * and [RoomCredentialPolicy]; this class is the transport shell around them.
 */
class RoomClient(
    client: OkHttpClient,
    /** Client for command POSTs and the presenter beat. Null builds one with short timeouts. */
    commandClientOverride: OkHttpClient? = null,
    private val nowMs: () -> Double = { System.currentTimeMillis().toDouble() },
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val handoffFallbackMs: Long = 8_000L,
    /** How long a goto waits for an owed claim before it is sent anyway. */
    private val claimWaitMs: Long = 8_000L,
    /** The presenter beat cadence. */
    beatIntervalMs: Long = 5_000L,
) {
    // Idle holds before connect() and after disconnect(). runLoop moves Idle to Connecting only on
    // its first pass. A successful open sets Connected. After each stream end,
    // RoomCredentialPolicy.isTerminal on the failure streak chooses Failed or Reconnecting, unless
    // a rotation handoff is still serving.
    enum class Status { Idle, Connecting, Connected, Reconnecting, Failed }

    // stop ends the read loop so runLoop opens again; an eviction that needs a re-mint sets it.
    // retired ends an outgoing stream's loop for good: openStream turns it into a
    // CancellationException, which runLoop rethrows instead of retrying.
    data class FrameOutcome(
        val stop: Boolean = false,
        val retired: Boolean = false,
        val event: RoomEvent? = null,
    )

    /** The stream client has no per-read timeout; the command client has short ones. */
    private val streamingClient = client.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    // An override client wins outright. Otherwise the stream client's settings are reused with a
    // 15 s call limit, 5 s connect and 10 s read. post() uses it with a blocking execute, and
    // sendBeat uses it through await().
    private val commandClient = commandClientOverride ?: client.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // extraBufferCapacity 64 with DROP_OLDEST means tryEmit never suspends or fails. A collector
    // that falls behind loses the oldest events first. With no collector, events are not kept at
    // all.
    private val _events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: Flow<RoomEvent> = _events.asSharedFlow()

    private val _status = MutableStateFlow(Status.Idle)
    val status: StateFlow<Status> = _status.asStateFlow()

    // Replaced by connect() and by every successful mint. post(), sendBeat and the claim
    // bookkeeping read it at send time, so a rotation switches them to the new participant at
    // once.
    private val _credential = MutableStateFlow<RoomCredential?>(null)
    val credential: StateFlow<RoomCredential?> = _credential.asStateFlow()

    // SupervisorJob keeps one failed child, such as a mint or a watcher, from cancelling the
    // others. The default Main.immediate dispatcher runs launched work on the main thread, and
    // blocking HTTP hops to Dispatchers.IO through withContext.
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)

    private val handoff = StreamHandoff(scope, handoffFallbackMs)
    // The scheduler calls sendBeat with the hidden flag it was last given through visible() or
    // hidden().
    private val beat = PresenterBeatScheduler(scope, beatIntervalMs) { hidden -> sendBeat(hidden) }

    /** Called when the room refuses a goto with a non-retryable status. */
    var onCommandRefused: ((CueApiException) -> Unit)? = null

    /** What the command pane should show. Null while quiet. */
    private val _commandError = MutableStateFlow<UiText?>(null)
    val commandError: StateFlow<UiText?> = _commandError.asStateFlow()

    // A null origin marks the client as not connected. reconnect, networkArrived and wake return
    // early on it, and post and openStream throw a CueApiException with status -1.
    private var roomOrigin: HttpUrl? = null
    private var roomId: String? = null
    private var mint: (suspend () -> RoomCredential)? = null

    // isCurrentLoop compares this job by identity, which lets an outgoing loop from a rotation
    // tell that it has been superseded.
    @Volatile private var loopJob: Job? = null
    private var senderJob: Job? = null
    /** In-flight dedupe for the mint call: concurrent re-mint triggers share one round-trip. */
    private var mintJob: CompletableDeferred<RoomCredential>? = null

    // Sequence numbers carried by goto commands; reset on connect().
    private var seqCounter: Long = 0
    // Set only in drainGoto, after the server accepts a queued goto. A direct goto() call advances
    // seqCounter but leaves this unchanged.
    @Volatile var lastSentSeq: Long = 0; private set
    // Holds only the newest tuple, because queueGoto overwrites it. It is cleared when the tuple
    // just sent is still the queued one, when a claim is held, on a non-retryable refusal, on
    // connect() and on disconnect().
    @Volatile private var pendingTuple: RoomTuple? = null

    /** Clock skew (server - client), learned from frames that carry `now`. */
    var skewMs: Double = 0.0; private set

    /** A mint is needed before the next stream open (a Remint reaction, an eviction,
     *  or a reconnect). Other failures reopen the stream with the same credential. */
    @Volatile internal var needsFreshCredential = false
        private set

    // Counts each stream error, plus each stream that closes within 2 s of opening. A successful
    // open resets it, as do connect(), reconnect() and a wake() that reopens.
    // RoomCredentialPolicy.backoffMs and isTerminal read it.
    @Volatile internal var failureStreak = 0
        private set

    // Incremented before the POST is attempted, so beats that fail in transport are counted too.
    @Volatile internal var beatsSent = 0
        private set

    // Dedupes a rotation against another one already in flight.
    @Volatile private var rotating = false

    // Stream liveness.
    private var lastEventAt: Double = Double.NEGATIVE_INFINITY
    // Both start at negative infinity, so before the first open isHealthy and wake() see an
    // unbounded silence. openedAt makes nowMs() - openedAt infinite, which never counts as a
    // short-lived stream.
    private var openedAt: Double = Double.NEGATIVE_INFINITY

    // Presenter beat state.
    @Volatile private var presenterHidden = false
    // Updated only by noteEnded on transitions, and reset by connect(). It gates whether the beat
    // may run or resume.
    @Volatile private var roomEnded = false
    /** The participant whose beat was refused; beats stop for it until connect() clears it. */
    @Volatile private var beatSuspendedFor: String? = null
    // The last logged outcome class, kept so a run of identical beat results logs only once.
    @Volatile private var lastBeatOutcome: String? = null
    // Only startBeating and stopBeating change it. connect() and reconnect() leave it alone, so
    // the beat outlives stream rebuilds.
    @Volatile private var beating = false

    // The clientId of the last stream that opened. openStream passes it with the new clientId to
    // RoomCredentialPolicy.replaces to build the replaces query parameter.
    @Volatile private var lastOpenedParticipant: String? = null
    // Cleared on every successful stream open, so each new stream owes a fresh claim and
    // isRebuilding stays true until claim() succeeds.
    private val claimedParticipant = MutableStateFlow<String?>(null)
    /** Set when a claim fails or is held, so a goto waiting on that claim is not held forever. */
    private val claimFailedParticipant = MutableStateFlow<String?>(null)

    // Kept so disconnect() and startLoop can cancel the blocking execute or read on the IO thread.
    // During a rotation, startLoop copies it into outgoingCall instead.
    @Volatile private var currentCall: Call? = null
    // Rises by one on each successful open, including the replacement opens of rotations.
    @Volatile internal var openCount = 0
        private set
    /** The previous generation's job and its socket, kept alive while the replacement stream opens. */
    @Volatile private var handoffFrom: Job? = null
    // The outgoing generation's socket, cancelled together with handoffFrom when the handoff
    // retires it.
    @Volatile private var outgoingCall: Call? = null

    // True while a queued goto has not yet been accepted or dropped.
    val hasPendingCommand: Boolean get() = pendingTuple != null

    // True from startLoop(handingOffFrom) until the replacement opens, then for as long as
    // StreamHandoff reports a pending handoff.
    private val handoffPending: Boolean get() = handoffFrom != null || handoff.isPending

    /** The current participant has neither claimed nor failed to claim yet. */
    private val claimOwed: Boolean
        get() = _credential.value?.clientId?.let { it != claimedParticipant.value && it != claimFailedParticipant.value } == true

    /** The stream is not connected, rotating, or handing off a generation. */
    val isStreamSettling: Boolean
        get() = _status.value != Status.Connected || rotating || handoffPending

    /** The stream is settling or a claim is still owed. */
    val isRebuilding: Boolean get() = isStreamSettling || claimOwed

    // Resets all per-room state, including sequence numbers, the pending goto, claims, command
    // error, ended flag and beat suspension. It keeps beating and presenterHidden. startLoop with
    // no handoff then cancels any previous loop, call and handoff before launching a new loop on
    // the given credential.
    fun connect(roomOrigin: HttpUrl, roomId: String, credential: RoomCredential, mint: suspend () -> RoomCredential) {
        this.roomOrigin = roomOrigin
        this.roomId = roomId
        _credential.value = credential
        this.mint = mint
        mintJob?.cancel(); mintJob = null
        needsFreshCredential = false
        failureStreak = 0
        lastOpenedParticipant = null
        seqCounter = 0; lastSentSeq = 0; pendingTuple = null
        claimedParticipant.value = null; claimFailedParticipant.value = null
        _commandError.value = null
        roomEnded = false; beatSuspendedFor = null; lastBeatOutcome = null
        log("connect room=$roomId participant=${credential.clientId}")
        startLoop()
    }

    /** Forces a fresh mint on the next open and resets the failure streak. */
    fun reconnect() {
        // Does nothing before connect() or after disconnect(). Otherwise the next open mints a new
        // credential. Failed is lifted to Reconnecting here, because runLoop itself only moves
        // status out of Idle.
        if (roomOrigin == null || _status.value == Status.Idle) return
        log("reconnect requested (status=${_status.value})")
        needsFreshCredential = true
        failureStreak = 0
        if (_status.value == Status.Failed) _status.value = Status.Reconnecting
        startLoop()
    }

    /** The OS reports the network is back; [RoomCredentialPolicy.networkReaction] decides what to do. */
    fun networkArrived() {
        // Without a room there is nothing to rebuild. Otherwise the policy weighs status, an
        // active rotation and a pending handoff to decide the reaction.
        if (roomOrigin == null) return
        val reaction = RoomCredentialPolicy.networkReaction(_status.value, rotating, handoffPending)
        log("network arrived (status=${_status.value}) — $reaction")
        when (reaction) {
            RoomCredentialPolicy.NetworkReaction.Rebuild -> reconnect()
            RoomCredentialPolicy.NetworkReaction.Ignore -> Unit
            // Rotate onto a fresh credential while the current stream stays up.
            RoomCredentialPolicy.NetworkReaction.RotateInPlace -> scope.launch { rotate(force = true) }
        }
    }

    /** True only when connected, a frame arrived recently, and the credential is not due for rotation. */
    val isHealthy: Boolean
        get() {
            // A 12 s silence already counts as unhealthy, while the staleness watchdog only
            // reopens after 25 s. A stream quiet for, say, 18 s is therefore unhealthy but not yet
            // reopened.
            if (_status.value != Status.Connected) return false
            val cred = _credential.value ?: return false
            if (nowMs() - lastEventAt > 12_000.0) return false
            return !RoomCredentialPolicy.isDue(cred.mintedAtMs, cred.expiresAtMs, nowMs())
        }

    /** Foreground recovery. Healthy → nothing. A live stream → rotate if due.
     *  Otherwise reopen the stream. */
    fun wake() {
        // When a stream is live but not healthy, the credential is due, so rotate() can swap it
        // without dropping the stream. A stream silent for more than 12 s gets a full reopen with
        // a cleared streak.
        if (roomOrigin == null || _status.value == Status.Idle || isHealthy) return
        val live = _status.value == Status.Connected && nowMs() - lastEventAt <= 12_000.0
        if (live) {
            scope.launch { rotate() }
        } else {
            failureStreak = 0
            startLoop()
        }
    }

    // The beat stops first, then the sender, loop, mint and handoff, and the open call is
    // cancelled. Status becomes Idle last. Because beating is cleared, startBeating must be called
    // again after a later connect().
    fun disconnect() {
        log("disconnect room=$roomId")
        stopBeating()
        senderJob?.cancel(); senderJob = null
        pendingTuple = null
        loopJob?.cancel(); loopJob = null
        mintJob?.cancel(); mintJob = null
        retireHandoff()
        currentCall?.cancel()
        lastOpenedParticipant = null; claimedParticipant.value = null; claimFailedParticipant.value = null
        _status.value = Status.Idle
    }

    // MARK: - Stream loop (read + reconnect + rotation)

    /** [handingOffFrom] = the generation being rotated out: it stays open until the
     *  replacement stream has opened. */
    private fun startLoop(handingOffFrom: Job? = null) {
        // During a rotation the old loop is not cancelled. It is parked as handoffFrom with its
        // socket, and openStream retires it once the replacement opens. Without a handoff, every
        // earlier generation is torn down at once.
        if (handingOffFrom != null) {
            // A fresh rotation supersedes an unfinished one.
            if (handoffFrom !== handingOffFrom) retireHandoff()
            handoffFrom = handingOffFrom
            outgoingCall = currentCall
        } else {
            retireHandoff()
            loopJob?.cancel()
            currentCall?.cancel()
        }
        // Replacing loopJob is what makes isCurrentLoop false for the previous loop, so that loop
        // exits when its stream ends instead of reopening.
        loopJob = scope.launch { runLoop() }
    }

    // Settles StreamHandoff, then clears both fields before cancelling the old job and socket, so
    // handoffPending already reads false when they go down.
    private fun retireHandoff() {
        handoff.settle()
        val from = handoffFrom
        val outgoing = outgoingCall
        handoffFrom = null; outgoingCall = null
        from?.cancel()
        outgoing?.cancel()
    }

    // Each pass opens one stream, reads it until it closes, errors or is stopped, then sets status
    // and waits out a backoff before the next open. Only cancellation, or a superseded loop,
    // leaves the while.
    private suspend fun runLoop() {
        var failureReaction = RoomCredentialPolicy.Reaction.Retry
        while (currentCoroutineContext().isActive) {
            // Later passes leave Reconnecting or Failed in place until an open sets Connected.
            if (_status.value == Status.Idle) _status.value = Status.Connecting
            // Reset on every pass, so a clean close after an earlier Remint error backs off as a
            // plain retry.
            failureReaction = RoomCredentialPolicy.Reaction.Retry
            try {
                // Open on the current credential; mint only when needed.
                val credential = currentCredential()
                // Returns when the stream closes or a frame asks to stop. Throws CueApiException
                // on a non-2xx open, and IOException on network errors.
                openStream(credential)
                if (!currentCoroutineContext().isActive) return
                // After a rotation, loopJob already points at the replacement, so the outgoing
                // loop ends here instead of opening yet another stream.
                if (!isCurrentLoop()) {
                    log("rotation: outgoing read loop exits (its stream closed)")
                    return
                }
                // A stream that closes right after opening counts as a failure, so a
                // flapping server cannot keep the streak at zero.
                if (nowMs() - openedAt < 2_000.0) failureStreak++
            } catch (ce: CancellationException) {
                throw ce // cancel / disconnect() / supersede: never backoff-and-retry
            } catch (e: Exception) {
                if (!currentCoroutineContext().isActive) return
                if (!isCurrentLoop()) {
                    log("rotation: outgoing read loop exits (${e.message})")
                    return
                }
                // Every exception from an open or a read counts toward the streak that drives the
                // backoff and the Failed state.
                failureStreak++
                failureReaction = reactionTo(e)
                log("stream error streak=$failureStreak reaction=$failureReaction: ${e.message}")
                // Makes currentCredential mint on the next pass instead of reusing the refused
                // credential.
                if (failureReaction == RoomCredentialPolicy.Reaction.Remint) needsFreshCredential = true
            }
            if (!currentCoroutineContext().isActive) return
            // While a rotation hands off, the old stream still serves; leave status alone.
            val handingOff = handoffFrom?.isActive == true
            // handoffFrom is cleared once the replacement opens, so this only skips the update
            // while a replacement is still failing to open and the old stream keeps serving.
            if (!handingOff) {
                _status.value = if (RoomCredentialPolicy.isTerminal(failureStreak)) Status.Failed else Status.Reconnecting
            }
            // RoomCredentialPolicy.backoffMs may return zero, in which case the next open follows
            // immediately.
            val delayMs = RoomCredentialPolicy.backoffMs(failureStreak, failureReaction)
            log("backoff ${delayMs}ms streak=$failureStreak status=${_status.value}")
            if (delayMs > 0) delay(delayMs)
        }
    }

    /** Is this coroutine still the installed loop? */
    private suspend fun isCurrentLoop(): Boolean {
        // A null loopJob, after disconnect(), is treated as current. The isActive checks around
        // the call then end the cancelled loop.
        val installed = loopJob ?: return true
        return installed === currentCoroutineContext()[Job]
    }

    private fun reactionTo(error: Exception): RoomCredentialPolicy.Reaction {
        // Anything other than a CueApiException, such as an IOException, is always retried with
        // the same credential.
        val api = error as? CueApiException ?: return RoomCredentialPolicy.Reaction.Retry
        return RoomCredentialPolicy.reaction(api.status)
    }

    /** The stored credential while it is fresh enough, otherwise a new mint. */
    private suspend fun currentCredential(): RoomCredential {
        // Reuses the stored credential unless a re-mint is flagged, there is none, it expires
        // within 5 s, or the policy says it is due. For example, a credential that expires in 4 s
        // is minted anew.
        val cred = _credential.value
        if (!needsFreshCredential && cred != null &&
            cred.expiresAtMs - nowMs() > 5_000.0 &&
            !RoomCredentialPolicy.isDue(cred.mintedAtMs, cred.expiresAtMs, nowMs())) {
            return cred
        }
        return mintCredential()
    }

    // The first caller installs the deferred before launching, so any caller arriving during the
    // round-trip awaits the same result. A failed mint rethrows its exception to every waiter.
    private suspend fun mintCredential(): RoomCredential {
        // Concurrent callers join the mint already in flight.
        mintJob?.let { return it.await() }
        // Before connect() there is no mint function, and the call fails like any other
        // not-connected request.
        val mint = mint ?: throw CueApiException(-1, null, detail = "Room not connected.")
        val deferred = CompletableDeferred<RoomCredential>()
        mintJob = deferred
        // The mint runs in the client scope rather than the caller's coroutine. Cancelling one
        // waiter, such as a superseded loop, therefore does not abort a round-trip that others
        // share.
        scope.launch {
            try {
                val fresh = mint()
                // The credential is stored before the deferred completes, so every waiter that
                // resumes reads the new value from _credential.
                if (mintJob === deferred) {
                    _credential.value = fresh
                    needsFreshCredential = false
                }
                deferred.complete(fresh)
            } catch (ce: CancellationException) {
                deferred.cancel(ce)
                throw ce
            } catch (e: Exception) {
                deferred.completeExceptionally(e)
            } finally {
                // Clears the slot only if it still holds this mint, since disconnect() may already
                // have cleared it.
                if (mintJob === deferred) mintJob = null
            }
        }
        return deferred.await()
    }

    // Runs beside each open stream and is cancelled when that stream ends. It waits until the
    // policy's rotation deadline, at least 1 s. For example, a deadline 60 s away waits 60 s, and
    // a past deadline waits 1 s.
    private suspend fun watchRotation(cred: RoomCredential) {
        val deadline = RoomCredentialPolicy.rotationDeadlineMs(cred.mintedAtMs, cred.expiresAtMs)
        // Keep retrying until a rotation succeeds or this watch is cancelled.
        while (currentCoroutineContext().isActive) {
            delay(max(1000.0, deadline - nowMs()).toLong())
            if (!currentCoroutineContext().isActive) return
            // rotate() also returns false when the credential is not yet due or another rotation
            // is running. Each such case waits 15 s and checks again.
            if (rotate()) return
            if (!currentCoroutineContext().isActive) return
            delay(15_000L)
        }
    }

    /**
     * Proactive rotation: mint a fresh credential and open the replacement stream
     * before the old one is closed.
     */
    private suspend fun rotate(force: Boolean = false): Boolean {
        // Only one rotation runs at a time; a second caller gets false at once.
        if (rotating) return false
        val cred = _credential.value ?: return false
        // force skips the due check, which lets networkArrived rotate a credential that is still
        // fresh.
        if (!force && !RoomCredentialPolicy.isDue(cred.mintedAtMs, cred.expiresAtMs, nowMs())) return false
        rotating = true
        try {
            // If the mint fails, the catch below returns false and the current stream keeps its
            // old credential and socket.
            mintCredential() // replaces _credential
            // A disconnect() during the mint leaves status Idle, and no replacement loop is
            // started.
            if (_status.value == Status.Idle) return false
            if (!currentCoroutineContext().isActive) return false
            log("rotation: opening the replacement stream (participant=${_credential.value?.clientId} replacing participant=${lastOpenedParticipant ?: "-"}) before closing the old one")
            // The current loop keeps reading as the outgoing generation while the new loop opens
            // on the freshly minted credential.
            startLoop(handingOffFrom = loopJob)
            return true
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            return false // the rotation watch re-checks
        } finally {
            rotating = false
        }
    }

    // MARK: - The stream

    private suspend fun openStream(credential: RoomCredential) {
        // The origin and room id come from connect(). Without them the open fails before any
        // request is built.
        val base = roomOrigin ?: throw CueApiException(-1, null, detail = "Room not connected.")
        val rid = roomId ?: throw CueApiException(-1, null, detail = "Room not connected.")
        val replaces = RoomCredentialPolicy.replaces(credential.clientId, lastOpenedParticipant)
        // The credential travels in the query string as clientId and token. replaces is added only
        // when the policy returns a value.
        val url = base.newBuilder()
            .addPathSegment("rooms").addPathSegment(rid).addPathSegment("events")
            .addQueryParameter("clientId", credential.clientId)
            .addQueryParameter("token", credential.token)
            .apply { if (replaces != null) addQueryParameter("replaces", replaces) }
            .build()
        val request = Request.Builder().url(url)
            .header("Accept", "text/event-stream")
            .build()

        // Captured before the open, because a successful open clears handoffFrom, and the finally
        // below still needs to know this was a replacement.
        val rotationOpening = handoffFrom != null
        // True once the stream has opened successfully.
        var opened = false
        // True while a handed-off old stream still waits for this one's first state frame.
        var rotationOwed = false
        // Published before the blocking execute, so disconnect() or a reopen can cancel a call
        // that is still connecting.
        val call = streamingClient.newCall(request)
        currentCall = call
        try {
            val response = withContext(Dispatchers.IO) { call.execute() }
            response.use { response ->
                if (!response.isSuccessful) {
                    // The HTTP status goes to runLoop, where RoomCredentialPolicy.reaction turns
                    // it into a retry, a re-mint or another reaction.
                    throw CueApiException(response.code, null)
                }

                // A successful open clears the streak, and lastEventAt starts at the open so the
                // watchdog measures silence from here. Clearing claimedParticipant makes the new
                // stream owe a claim.
                failureStreak = 0
                openedAt = nowMs(); lastEventAt = openedAt
                lastOpenedParticipant = credential.clientId
                claimedParticipant.value = null
                openCount++
                _status.value = Status.Connected
                log("stream open room=${rid} participant=${credential.clientId} replaces=${replaces ?: "-"}")
                // Open is emitted before any frame of the new stream is parsed.
                _events.tryEmit(RoomEvent.Open)
                opened = true

                // The replacement is open: retire the previous generation via the handoff.
                val owed = handoffFrom
                // The outgoing job and socket are handed to StreamHandoff inside a retire action.
                // The first State frame below, or the end of this stream, settles the handoff.
                if (owed != null) {
                    val outgoing = outgoingCall
                    // Emptying the slot means the next rotation starts fresh, and handoffPending
                    // now depends only on StreamHandoff.
                    handoffFrom = null; outgoingCall = null
                    rotationOwed = true
                    handoff.begin {
                        owed.cancel()
                        outgoing?.cancel()
                        log("rotation: old stream retired")
                    }
                }

                // Both watchers are launched in the client scope rather than as children of this
                // loop, so the finally below must cancel them explicitly.
                val staleJob = scope.launch { watchStaleness() }
                val rotationJob = scope.launch { watchRotation(credential) }

                // The parser keeps partial frames between reads, so a frame split across two
                // 8192-byte chunks is still returned whole.
                val source = response.body.byteStream()
                val parser = SSEParser()
                val buffer = ByteArray(READ_CHUNK)
                var stopLoop = false
                var retired = false
                try {
                    while (currentCoroutineContext().isActive && !stopLoop) {
                        // The blocking read runs on the IO dispatcher. It returns -1 at end of
                        // stream, and cancelling the call makes it throw.
                        val read = withContext(Dispatchers.IO) { source.read(buffer) }
                        if (read == -1) break // clean close — caller reconnects
                        // copyOf(read) hands over only the bytes just read, because the buffer is
                        // reused on every pass.
                        for (frame in parser.feed(buffer.copyOf(read))) {
                            // False on an outgoing stream once a rotation has minted another
                            // participant. handle passes this to the eviction policy to tell
                            // retirement from a real eviction.
                            val applied = _credential.value?.clientId == credential.clientId
                            val step = handle(frame, applied)
                            if (step.stop) stopLoop = true
                            // This socket was replaced by the server: end this read loop only.
                            if (step.retired) {
                                stopLoop = true
                                retired = true
                            }
                            // The first state frame on the replacement settles the handoff.
                            if (rotationOwed && step.event is RoomEvent.State) {
                                // Settles only once per open, on the first State frame the
                                // replacement delivers.
                                rotationOwed = false
                                handoff.settle()
                            }
                        }
                    }
                } finally {
                    log("stream closed room=${rid} after ${(nowMs() - openedAt).toLong()}ms")
                    staleJob.cancel()
                    rotationJob.cancel()
                }
                // Thrown after the finally has stopped the watchers. runLoop rethrows
                // CancellationException, so this generation ends without a backoff or reopen.
                if (retired) throw CancellationException("outgoing stream replaced by the server")
            }
        } finally {
            // A newer open may already have installed its own call, which is left in place.
            if (currentCall === call) currentCall = null
            if (rotationOpening && !opened) log("rotation: replacement open failed, outgoing stream kept")
            // The replacement ended before any State frame arrived, so the handoff is settled here
            // instead of staying pending.
            if (rotationOwed) handoff.settle()
        }
    }

    /** Dead-stream watchdog: no frame for [STALE_THRESHOLD_MS] → reopen the stream. */
    private suspend fun watchStaleness() {
        // Polls every 5 s. A last frame 26 s old is caught on the next poll, so a dead stream is
        // reopened 25 to 30 s after its last frame. startLoop cancels the loop, the call and this
        // watcher's stream.
        while (currentCoroutineContext().isActive) {
            delay(POLL_MS)
            if (!currentCoroutineContext().isActive) return
            if (nowMs() - lastEventAt > STALE_THRESHOLD_MS) {
                log("stream stale (${(nowMs() - lastEventAt).toLong()}ms since last frame) — reopening")
                startLoop()
                return
            }
        }
    }

    /** Turns one frame into an event and decides whether the read loop stops or retires. */
    internal fun handle(frame: SSEFrame, isCurrentStream: Boolean): FrameOutcome {
        // Every frame refreshes liveness, even one that parses to no event, so keepalive frames
        // hold off the watchdog.
        lastEventAt = nowMs()
        val event = roomEventFrom(frame) ?: return FrameOutcome()
        var outcome = FrameOutcome(event = event)
        if (event is RoomEvent.Evicted) {
            // The policy uses the eviction reason and whether this stream still carries the
            // current participant.
            when (RoomCredentialPolicy.eviction(event.reason, isCurrentStream)) {
                RoomCredentialPolicy.Eviction.StopAndRemint -> {
                    log("evicted reason=${event.reason ?: "unknown"} — re-minting")
                    // The read loop breaks, openStream returns normally, and runLoop's next pass
                    // mints a new credential before reopening.
                    needsFreshCredential = true
                    outcome = outcome.copy(stop = true)
                }
                RoomCredentialPolicy.Eviction.RetireOutgoing -> {
                    log("rotation: outgoing stream replaced by the server")
                    outcome = outcome.copy(retired = true)
                }
            }
        }
        // The event is emitted even when it stops or retires the stream, so collectors always see
        // evictions.
        updateSkew(event)
        noteEnded(event)
        _events.tryEmit(event)
        return outcome
    }

    /** Room-ended flag from any frame that carries it. Stops the beat when the room
     *  ends and resumes it when the room is live again. */
    private fun noteEnded(event: RoomEvent) {
        // Events that carry no ended flag, or a null flag, change nothing.
        val ended = when (event) {
            is RoomEvent.State -> event.state.ended
            is RoomEvent.Authority -> event.ended
            is RoomEvent.Ended -> event.ended
            else -> return
        } ?: return
        // Only transitions act, so repeated State frames with the same flag do not restart the
        // beat.
        if (ended == roomEnded) return
        roomEnded = ended
        // Resumes only for a visible presenter. A hidden one waits for setPresenterHidden(false),
        // because setPresenterHidden returns early while the room is ended.
        if (ended && beating) { log("beat: room ended — beating stops"); beat.stop() }
        else if (!ended && beating && !presenterHidden) { log("beat: room live again — beating resumes"); beat.visible() }
    }

    // MARK: - Presenter beat

    /** Begins the presenter beat; reconnect does not reset it. Idempotent. */
    fun startBeating() {
        // A repeated call while beating returns at once.
        if (beating) return
        beating = true
        log("beat: start (hidden=$presenterHidden)")
        // A hidden presenter or an ended room schedules nothing yet. setPresenterHidden or
        // noteEnded starts the beat later.
        if (!presenterHidden && !roomEnded) beat.visible()
    }

    /** Tells the beat whether the presenter is hidden. */
    fun setPresenterHidden(hidden: Boolean) {
        // The flag is recorded even when not beating, so a later startBeating starts in the right
        // mode.
        if (presenterHidden == hidden) return
        presenterHidden = hidden
        if (!beating || roomEnded) return
        if (hidden) beat.hidden() else beat.visible()
    }

    // Clears beating, so noteEnded and setPresenterHidden stop driving the scheduler until
    // startBeating runs again.
    fun stopBeating() {
        if (!beating) return
        beating = false
        beat.stop()
        log("beat: stop")
    }

    /** Sends one beat POST. A refusal suspends beats for the current participant. */
    private suspend fun sendBeat(hidden: Boolean) {
        // Without a room or a sendable participant the beat is skipped. shouldSend weighs beating,
        // the participant, the ended flag and any suspension.
        val origin = roomOrigin ?: return
        val rid = roomId ?: return
        val cred = _credential.value
        if (!PresenterBeatPolicy.shouldSend(beating, cred?.clientId, roomEnded, beatSuspendedFor)) return
        cred ?: return
        val url = origin.newBuilder()
            .addPathSegment("rooms").addPathSegment(rid).addPathSegment("beat").build()
        // Unlike post(), the beat body carries only the token and the hidden flag, with no
        // clientId.
        val json = buildJsonObject {
            put("token", cred.token)
            put("hidden", hidden)
        }
        // Any transport failure becomes code -1, which is classified like any other code. await()
        // uses the async enqueue, so cancelling the beat cancels the call.
        val code = try {
            beatsSent++
            commandClient.newCall(jsonPost(url, json)).await().use { it.code }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            -1
        }
        // Logged only when the outcome class changes.
        val outcome = PresenterBeatPolicy.outcomeClass(code)
        if (outcome != lastBeatOutcome) {
            lastBeatOutcome = outcome
            log("beat: $outcome (participant=${cred.clientId} hidden=$hidden)")
        }
        // The suspension is recorded against this clientId. It is set once per participant and
        // cleared only by connect().
        if (PresenterBeatPolicy.reaction(code) == PresenterBeatPolicy.Reaction.SuspendParticipant &&
            beatSuspendedFor != cred.clientId) {
            beatSuspendedFor = cred.clientId
            log("beat: refused $code — suspended for participant=${cred.clientId}")
        }
    }

    // For example, a server now of 1_000_500 with a local clock of 1_000_000 gives a skew of 500
    // ms. Each newer frame replaces the previous estimate.
    private fun updateSkew(event: RoomEvent) {
        val serverNow = when (event) {
            is RoomEvent.State -> event.state.now
            is RoomEvent.Timer -> event.timer.now
            is RoomEvent.Ping -> event.now
            else -> null
        } ?: return
        // Non-positive values carry no server time.
        if (serverNow <= 0) return
        skewMs = serverNow - nowMs()
    }

    // MARK: - Claim

    suspend fun claim(intent: ClaimIntent): ClaimOutcome {
        // The participant is read before the POST, so a rotation during the call is noticed when
        // the claim is recorded.
        val claiming = _credential.value?.clientId
        try {
            val (code, body) = post("claim", RoomCommandPolicy.claimExtras(intent))
            // heldRefusal picks out a refusal because another holder has the room. Any other
            // non-2xx response throws with the body's error field.
            if (code !in 200..299) {
                val held = RoomCommandPolicy.heldRefusal(code, body)
                    ?: throw CueApiException(code, parseErrorMessage(body))
                return onHeld(claiming, held)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Marking the failure releases any goto waiting in awaitClaim, and the exception still
            // reaches the caller.
            claiming?.let { claimFailedParticipant.value = it }
            throw e
        }
        // Without a credential there is no participant to mark as claimed.
        if (claiming == null) return ClaimOutcome.Claimed
        claimedParticipant.value = claiming
        // A goto queued behind this claim can go out now.
        if (claiming == _credential.value?.clientId && pendingTuple != null && senderJob?.isActive != true) {
            log("claim landed participant=$claiming — flushing pending goto")
            senderJob = scope.launch { drainGoto() }
        }
        return ClaimOutcome.Claimed
    }

    // A held claim is returned as a value, not thrown. Marking the participant failed ends any
    // awaitClaim wait at once.
    private fun onHeld(claiming: String?, held: ClaimOutcome.Held): ClaimOutcome.Held {
        log("claim held participant=$claiming holder=${held.holderId} surface=${held.surface ?: "?"}")
        // The queued goto would wait on a claim that does not land; drop it.
        if (pendingTuple != null) {
            log("claim held — dropping the queued goto")
            pendingTuple = null
        }
        claiming?.let { claimFailedParticipant.value = it }
        return held
    }

    // MARK: - Public commands

    suspend fun release() {
        // Throws CueApiException on a non-2xx reply, like every command built on command().
        command("release")
    }

    /** End the session for everyone. */
    suspend fun end() {
        command("end")
    }

    suspend fun goto(slideIndex: Int, stepIndex: Int) {
        // Sends at once, without the queue or the claim wait. It shares seqCounter with drainGoto,
        // so sequence numbers keep rising across both paths.
        sendGoto(RoomTuple(slideIndex, stepIndex), ++seqCounter)
    }

    // Returns the raw reply body, which drainGoto scans for an ignored marker.
    private suspend fun sendGoto(tuple: RoomTuple, seq: Long): String =
        command("goto", buildJsonObject {
            put("slideIndex", tuple.slideIndex)
            put("stepIndex", tuple.stepIndex)
            put("seq", seq)
        })

    /** Queues the newest tuple; a single sender drains it. */
    fun queueGoto(slideIndex: Int, stepIndex: Int) {
        // The newest tuple wins. For example, queueGoto(3,0) then queueGoto(3,1) before a send
        // puts only (3,1) on the wire.
        pendingTuple = RoomTuple(slideIndex, stepIndex)
        if (senderJob?.isActive == true) return
        senderJob = scope.launch { drainGoto() }
    }

    // Cancels any claim wait or retry backoff in progress and starts a new sender right away.
    fun flushPendingCommand() {
        if (pendingTuple == null) return
        log("flushing pending goto")
        senderJob?.cancel()
        senderJob = scope.launch { drainGoto() }
    }

    /** Waits up to [claimWaitMs] for an owed claim to land or fail. */
    private suspend fun awaitClaim(): Boolean {
        // Returns at once when no claim is owed. combine re-checks whenever the credential, claim
        // or failure changes, so a rotation to a new participant also ends the wait.
        if (!claimOwed) return true
        log("goto waits for participant=${_credential.value?.clientId} to claim")
        // A null result means the timeout elapsed first. The caller then sends anyway.
        val settled = withTimeoutOrNull(claimWaitMs) {
            combine(_credential, claimedParticipant, claimFailedParticipant) { cred, claimed, failed ->
                val id = cred?.clientId
                id == null || id == claimed || id == failed
            }.first { it }
        } != null
        if (!settled) log("goto: no claim after ${claimWaitMs}ms — sending anyway")
        return settled
    }

    // A single sender loops until the queue is empty. It waits for the claim, sends the newest
    // tuple with a fresh sequence number, and on failure resends, retries with backoff, or gives
    // up by the rules below.
    private suspend fun drainGoto() {
        var attempt = 0
        while (currentCoroutineContext().isActive) {
            if (pendingTuple == null) return
            val claimed = awaitClaim()
            // Read again after the wait, because a held claim may have dropped the tuple.
            val tuple = pendingTuple ?: return
            // Every attempt, resends included, takes a new sequence number, so the server can
            // always rank attempts.
            val seq = ++seqCounter
            // The participant the goto is sent under, compared after a 403 to detect a rotation
            // mid-send.
            val sentAs = _credential.value?.clientId
            try {
                val body = sendGoto(tuple, seq)
                lastSentSeq = seq
                // An ignored reply is only logged; the tuple still counts as sent.
                val ignored = body.contains("\"ignored\"")
                log("goto seq=$seq slide=${tuple.slideIndex} step=${tuple.stepIndex}" + if (ignored) " (ignored: room is newer)" else "")
                // If a newer tuple was queued during the send, it is kept, and the loop sends it
                // next.
                if (pendingTuple == tuple) pendingTuple = null
                _commandError.value = null
                attempt = 0
                continue
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                val api = e as? CueApiException
                val status = api?.status ?: -1
                // A 403 is first checked against the participant state. It is retried or held only
                // when the refusal can be blamed on a rebuild.
                if (api != null && status == 403) {
                    // Refused under a participant that is no longer current or not yet claimed.
                    val stale = isStreamSettling || sentAs != _credential.value?.clientId || (claimed && claimOwed)
                    if (stale) {
                        // With the stream settled and the claim in place, the tuple is resent at
                        // once under the current participant.
                        if (!isStreamSettling && !claimOwed) {
                            log("goto refused seq=$seq under participant=$sentAs — resending under the claimed one")
                            continue
                        }
                        // The tuple stays queued. A later successful claim() starts a sender that
                        // flushes it.
                        log("goto refused seq=$seq status=$status while rebuilding — kept for the claim")
                        return
                    }
                }
                // A non-retryable status drops the tuple, shows the policy's refusal text and
                // notifies onCommandRefused. Transport errors, which are not API errors, always
                // retry.
                if (api != null && !RoomCommandPolicy.isRetryable(status)) {
                    log("goto refused seq=$seq status=$status: ${api.message}")
                    pendingTuple = null
                    _commandError.value = RoomCommandPolicy.refusalMessage(status, api.serverMessage)
                    onCommandRefused?.invoke(api)
                    return
                }
                // attempt resets to zero after any success, so the backoff grows only across
                // consecutive failures.
                attempt += 1
                val backoffMs = RoomCommandPolicy.retryBackoffMs(attempt)
                log("goto failed seq=$seq status=$status attempt=$attempt retry in ${backoffMs}ms: ${e.message}")
                _commandError.value = COMMAND_RETRYING
                delay(backoffMs)
            }
        }
    }

    // Like the other commands below, this is one POST with the action name as the last path
    // segment, failing through command() on non-2xx.
    suspend fun blackout(on: Boolean) {
        command("blackout", buildJsonObject { put("on", on) })
    }

    suspend fun collect(show: Boolean) {
        command("collect", buildJsonObject { put("show", show) })
    }

    suspend fun joinQr(show: Boolean, size: String? = null) {
        command("joinQr", buildJsonObject {
            put("show", show)
            // size is omitted from the body entirely when null.
            if (size != null) put("size", size)
        })
    }

    suspend fun setLang(lang: String) {
        command("lang", buildJsonObject { put("lang", lang) })
    }

    suspend fun reading(lang: String) {
        command("reading", buildJsonObject { put("lang", lang) })
    }

    suspend fun captionLangs(spoken: String, langs: List<String>) {
        command("caption-langs", buildJsonObject {
            put("spoken", spoken)
            // The languages go out as a JSON array of strings.
            put("langs", JsonArray(langs.map { JsonPrimitive(it) }))
        })
    }

    /** Sends a timer action; the reply is either `{timer: …}` or the timer fields at the top level. */
    suspend fun timer(action: String): TimerState? {
        // The reply is decoded in one of two shapes. An unreadable or unrecognised reply yields
        // null, not an exception.
        val body = command("timer", buildJsonObject { put("action", action) })
        val state = try {
            val obj = roomJson.parseToJsonElement(body).jsonObject
            val element = obj["timer"]
            when {
                element != null -> roomJson.decodeFromJsonElement(TimerState.serializer(), element)
                // A reply with none of the timer keys at the top level is not a timer and gives
                // null.
                TIMER_KEYS.any { it in obj } -> roomJson.decodeFromString(TimerState.serializer(), body)
                else -> null
            }
        } catch (e: Exception) {
            null
        }
        // A server time in the reply updates the skew the same way frames do, and non-positive
        // values are ignored.
        state?.now?.let { if (it > 0.0) skewMs = it - nowMs() }
        return state
    }

    // final is always sent as false, and texts is nested as its own JSON object. Returns the raw
    // reply body.
    suspend fun caption(text: String, texts: Map<String, String>, lang: String, slide: Int, ts: Long): String =
        command("caption", buildJsonObject {
            put("text", text)
            put("lang", lang)
            put("slide", slide)
            put("ts", ts)
            put("final", false)
            put("texts", buildJsonObject {
                for ((key, value) in texts) put(key, value)
            })
        })

    // Turns a non-2xx reply into a CueApiException carrying the body's error field, and returns
    // the body otherwise.
    private suspend fun command(action: String, extra: JsonObject = JsonObject(emptyMap())): String {
        val (code, body) = post(action, extra)
        if (code !in 200..299) throw CueApiException(code, parseErrorMessage(body))
        return body
    }

    // Fails with status -1 when connect() has not supplied an origin, room or credential. Every
    // command body starts with the current clientId and token, followed by the extra fields.
    private suspend fun post(action: String, extra: JsonObject): Pair<Int, String> {
        val origin = roomOrigin ?: throw CueApiException(-1, null, detail = "Room not connected.")
        val rid = roomId ?: throw CueApiException(-1, null, detail = "Room not connected.")
        val cred = _credential.value ?: throw CueApiException(-1, null, detail = "Room not connected.")
        val url = origin.newBuilder()
            .addPathSegment("rooms").addPathSegment(rid).addPathSegment(action).build()
        val json = buildJsonObject {
            put("clientId", cred.clientId)
            put("token", cred.token)
            for ((key, value) in extra) put(key, value)
        }
        val request = jsonPost(url, json)
        // The blocking execute runs on the IO dispatcher, and the whole body is read into a string
        // before the response closes.
        return withContext(Dispatchers.IO) {
            commandClient.newCall(request).execute().use { response ->
                response.code to response.body.string()
            }
        }
    }

    // Both the content type and the accepted reply type are set to JSON.
    private fun jsonPost(url: HttpUrl, bodyObj: JsonObject): Request {
        val body = roomJson.encodeToString(JsonObject.serializer(), bodyObj).toRequestBody(JSON_MEDIA_TYPE)
        return Request.Builder().url(url).post(body)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()
    }

    // Bridges OkHttp's callback API to a suspend call, and cancelling the coroutine cancels the
    // HTTP call. The caller owns the returned Response and must close it, as sendBeat does with
    // use.
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                cont.resume(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }
        })
    }

    private fun log(message: String) {
        // Every lifecycle, stream and command message logs at info level under this one tag.
        Log.i("cue.rooms", message)
    }

    /** The `error` field of a JSON error body, if any. */
    private fun parseErrorMessage(body: String): String? {
        // A blank body, a non-JSON body or a body without an error field all give null.
        if (body.isBlank()) return null
        return try {
            roomJson.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull
        } catch (e: Exception) {
            null
        }
    }

    private companion object {
        /**
         * The stale watchdog's poll period. Combined with the 25 s threshold, a silent stream is
         * reopened 25 to 30 s after its last frame.
         */
        const val POLL_MS = 5_000L
        const val READ_CHUNK = 8192
        const val STALE_THRESHOLD_MS = 25_000.0

        /**
         * A getter, so each access builds a fresh UiText for the same string resource.
         */
        val COMMAND_RETRYING: UiText get() = UiText.Res(R.string.core_command_retrying)

        /** Top-level keys that mark a bare timer reply. */
        val TIMER_KEYS = listOf("running", "base", "startedAt", "now")

        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
