/*
 * Holds a deck's share-sheet state as Compose snapshot state and runs the network calls that
 * change it: the access tier, the link token, publishing, and grants to individual people. Deck
 * reads and patches are decoded on the IO dispatcher and passed through hydrate, while grant calls
 * go through DeckGrantsApi and adopt the whole grant list each reply carries. Each write clears
 * errorText and sets a busy flag (mutating, publishing, busyEmail or addingPerson), which its
 * finally block clears so the UI can gate controls. On success, writes invoke onChanged so the
 * viewing screen can redraw.
 */
package com.bellavan.cue.ui.share

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bellavan.cue.R
import com.bellavan.cue.core.AuthEndpoints
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.CueLinks
import com.bellavan.cue.core.DeckDetail
import com.bellavan.cue.core.DeckDetailRoute
import com.bellavan.cue.core.UiText
import com.bellavan.cue.core.UserFacingError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 共有シートの状態と非同期処理を自己完結で持つホルダ。表面上は `deckId` だけを渡す。
 */
class DeckShareModel(
    private val api: CueApi,
    /** リンク合成用のオリジン。 */
    private val appOrigin: HttpUrl,
    val deckId: String,
    /** 共有変更後に呼び出され、閲覧画面が最新の状態を再描画できるようにする。 */
    private val onChanged: (() -> Unit)?,
) {
    /**
     * Built from the same CueApi, so grant requests share its client and JSON settings.
     */
    private val grantsApi = DeckGrantsApi(api)

    enum class Load { Loading, Failed, Loaded }

    /**
     * Starts as Loading, and load(showSpinner = false) leaves it untouched, so a background reload
     * never brings the spinner back.
     */
    var load by mutableStateOf(Load.Loading)
        private set
    /** オーナーが選択中のアクセス tier（楽観的に更新される）。 */
    var access by mutableStateOf(AccessTier.PUBLIC.wire)
        private set
    /** サーバに永続化されたアクセス tier（キャプションが追従するもの）。 */
    var savedAccess by mutableStateOf(AccessTier.PUBLIC.wire)
        private set
    /** リンクトークン（null 可）。 */
    var shareToken by mutableStateOf<String?>(null)
        private set
    /** サーバが返す共有資格情報の状態。null = なし/未ロード。 */
    var shareCredentialStatus by mutableStateOf<String?>(null)
        private set
    var isPublished by mutableStateOf(false)
        private set
    /** デッキのバージョン ID（ID のないものは除く）。 */
    var versionIds by mutableStateOf<List<String>>(emptyList())
        private set
    /** 公開時にサーバから返された /view URL（あれば viewUrl でこれを優先）。 */
    private var publishedViewUrl by mutableStateOf<HttpUrl?>(null)

    // People
    var grants by mutableStateOf<List<Grant>>(emptyList())
        private set
    var grantsSnapshot by mutableStateOf<GrantsResponse?>(null)
        private set
    var grantsLoaded by mutableStateOf(false)
        private set
    var grantsFailed by mutableStateOf(false)
        private set
    /** 行単位の書き込み中のメール。 */
    var busyEmail by mutableStateOf<String?>(null)
        private set
    var addingPerson by mutableStateOf(false)
        private set
    /** 取り消し確認待ちのメール。 */
    var confirmRemoveEmail by mutableStateOf<String?>(null)
        private set
    var addEmail by mutableStateOf("")

    /** 追加する人の既定 rung は viewer。 */
    var addRung by mutableStateOf(GrantRung.VIEWER)
    /** 追加時に招待通知を送るか（既定オフ）。 */
    var notifyOnAdd by mutableStateOf(false)
    /** The copy action that just copied, shown as copied for a moment (null = none). */
    var copiedKey by mutableStateOf<String?>(null)
        private set
    /** 作者向けの結果通知。 */
    var peopleNotice by mutableStateOf<UiText?>(null)
        private set

    /** 書き込み中のアクセス tier。 */
    var pendingAccess by mutableStateOf<String?>(null)
        private set
    /** アクセス/リンク書き込み中。 */
    var mutating by mutableStateOf(false)
        private set
    var publishing by mutableStateOf(false)
        private set
    /** 現在のローカライズ済みエラー（null = なし）。 */
    var errorText by mutableStateOf<UiText?>(null)
        private set
    /** サーバがアクセス tier を拒否したときに立つ。 */
    var linkTierDisabled by mutableStateOf(false)
        private set

    /** アクティブな付与、メール順（大文字小文字を区別しない）。 */
    val activePeople: List<Grant>
        get() = grants.filter { it.isActive }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.email })

    /** 付与の書き込み中ゲート。 */
    val peopleBusy: Boolean get() = busyEmail != null || addingPerson

    val normalizedAddEmail: String get() = addEmail.trim().lowercase()
    /**
     * Requires grants to have loaded and no grant write in flight, so a person cannot be added
     * before the current list is known.
     */
    val canAddPerson: Boolean get() =
        grantsLoaded && !peopleBusy && AuthEndpoints.isValidEmail(addEmail)

    /** 追加予定または既存の付与に co-editor がいるか。 */
    val showCoeditorCaveat: Boolean get() =
        addRung == GrantRung.COEDITOR || activePeople.any { it.rung == GrantRung.COEDITOR }

    /**
     * Returns false when no grants snapshot has loaded yet, and groupReasons gives an empty list
     * in the same case.
     */
    fun isGroupOnly(grant: Grant): Boolean = grantsSnapshot?.isGroupOnly(grant.email) == true
    fun groupReasons(grant: Grant): List<GrantGroupReason> = grantsSnapshot?.reasonsFor(grant.email)?.groups ?: emptyList()

    /** スナップショットの理由を踏まえた直接付与のビュー。 */
    fun directView(grant: Grant): Grant = grant.directView(grantsSnapshot?.reasonsFor(grant.email))

    /** 保存済みアクセスとアクティブな付与からキャプションを決める。付与未ロード時は null。 */
    val accessCaption: UiText?
        get() {
            // Returns null until grants load, so no caption flickers in. GATED with no active
            // people gives the owner-only caption, PUBLIC with at least one person gives the named
            // caption, and PUBLIC with nobody or any other tier gives none.
            if (!grantsLoaded) return null
            val hasPeople = activePeople.isNotEmpty()
            if (savedAccess == AccessTier.GATED.wire) {
                return UiText.Res(if (hasPeople) R.string.share_caption_gated_named else R.string.share_caption_gated_owner_only)
            }
            if (savedAccess == AccessTier.PUBLIC.wire && hasPeople) {
                return UiText.Res(R.string.share_caption_public_named)
            }
            return null
        }

    /** 読み取るリンク。公開時の URL があればそれ、なければ合成したリンク。 */
    val viewUrl: HttpUrl
        get() = publishedViewUrl ?: CueLinks.view(appOrigin, deckId, access, shareToken)

    /**
     * A null detail.access keeps both access fields as they were, but shareToken and
     * shareCredentialStatus are overwritten even with null, and versions without an id are
     * dropped.
     */
    private fun hydrate(detail: DeckDetail) {
        detail.access?.let { access = it }
        detail.access?.let { savedAccess = it }
        shareToken = detail.shareToken
        shareCredentialStatus = detail.shareCredentialStatus
        isPublished = detail.isPublished
        versionIds = detail.versions.mapNotNull { it.id }
    }

    // ── データ ───────────────────────────────────────────────────────────────

    suspend fun load(showSpinner: Boolean) {
        if (showSpinner) load = Load.Loading
        try {
            // Takes the Patient timeout, and any failure here or in decoding falls into the outer
            // catch.
            val raw = api.getText(DeckDetailRoute.path(deckId), CueApi.Timeouts.Patient)
            val detail = withContext(Dispatchers.IO) {
                try {
                    api.json.decodeFromString(DeckDetail.serializer(), raw)
                } catch (e: Exception) {
                    // A body that cannot be decoded is rethrown as a CueApiException with status
                    // 200, so the caller handles it like any other API error rather than as a raw
                    // parse exception.
                    throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
                }
            }
            hydrate(detail)
            load = Load.Loaded
        } catch (e: Exception) {
            // A failed background reload keeps an already loaded sheet on screen and records no
            // errorText.
            if (load != Load.Loaded) load = Load.Failed // ロード済みなら失敗しても表示を保つ
        }
    }

    // ── アクセス ─────────────────────────────────────────────────────────────

    /** アクセス tier を楽観的に書き込み、失敗時は元に戻す。 */
    suspend fun applyAccess(tier: String) {
        // Choosing the tier already selected sends no request.
        if (access == tier) return
        val before = access
        access = tier
        pendingAccess = tier
        mutating = true
        errorText = null
        // Cleared so viewUrl is rebuilt from the new tier instead of showing the URL returned by
        // publish.
        publishedViewUrl = null
        try {
            val raw = api.patchText("/api/decks/$deckId", api.json.encodeToString(DeckPatchBody.serializer(), DeckPatchBody(access = tier)))
            hydrate(withContext(Dispatchers.IO) {
                try { api.json.decodeFromString(DeckDetail.serializer(), raw) } catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
            })
            onChanged?.invoke()
        } catch (e: CueApiException) {
            access = before
            // サーバがこの tier を受け付けない場合は以後 link tier を無効にする。
            if (e.status == 400 && e.message?.contains("access must be one of", ignoreCase = true) == true) {
                linkTierDisabled = true
            }
            errorText = failure(e)
        } catch (e: Exception) {
            access = before
            errorText = failure(e)
        } finally {
            // Runs on success and failure alike, so the access controls are never left locked.
            mutating = false
            pendingAccess = null
        }
    }

    // ── 権限付与（People）──────────────────────────────────────────────────
    //
    // 各書き込みは付与リスト全体を返し、それをそのまま採用する。

    private fun adopt(response: GrantsResponse) {
        // Replaces grants and the snapshot together, so isGroupOnly, groupReasons and directView
        // read the same reply as the list.
        grants = response.grants
        grantsSnapshot = response
        grantsLoaded = true
        grantsFailed = false
        // 閲覧画面に変更を通知する。
        onChanged?.invoke()
    }

    /**
     * Unlike adopt, this call does not invoke onChanged. On failure it keeps the previous grants
     * and grantsLoaded and only raises grantsFailed.
     */
    suspend fun loadGrants() {
        grantsFailed = false
        try {
            val response = grantsApi.list(deckId)
            grants = response.grants
            grantsSnapshot = response
            grantsLoaded = true
        } catch (e: Exception) {
            grantsFailed = true
        }
    }

    /** rung を変更（変化がなければ何もしない）。 */
    suspend fun changeRung(grant: Grant, rung: GrantRung) {
        // Compared through directView, so inherited group values do not count as the grant's own.
        // An unchanged rung or a busy row sends nothing.
        val current = directView(grant)
        if (peopleBusy || !GrantWrites.rungChanges(current, rung)) return
        write(grant.email, GrantWrites.rung(current, rung))
    }

    /** ノートの非表示を切り替え。 */
    suspend fun setHideNotes(grant: Grant, hide: Boolean) {
        val current = directView(grant)
        if (peopleBusy || current.hideNotes == hide) return
        write(grant.email, GrantWrites.hideNotes(current, hide))
    }

    /** present-until を設定/なしにクリア。 */
    suspend fun setPresentUntil(grant: Grant, date: String?) {
        val current = directView(grant)
        if (peopleBusy || current.presentUntilDate == date) return
        write(grant.email, GrantWrites.presentUntil(current, date))
    }

    /**
     * busyEmail marks the row being written and also sets peopleBusy, which blocks every other
     * grant write until finally clears it.
     */
    private suspend fun write(email: String, body: GrantUpsertBody) {
        busyEmail = email
        errorText = null
        peopleNotice = null
        try {
            adopt(grantsApi.upsert(deckId, body))
            peopleNotice = UiText.Res(R.string.share_notice_updated, email)
        } catch (e: Exception) {
            errorText = failure(e)
        } finally {
            busyEmail = null
        }
    }

    /** gated で最後の付与を外すときは確認を求め、それ以外は即座に取り消す。 */
    suspend fun requestRevoke(email: String) {
        if (peopleBusy) return
        // While gated, removing the last remaining active person would leave only the owner with
        // access, so this waits for confirmation through revoke or cancelRemove.
        if (savedAccess == AccessTier.GATED.wire && activePeople.size == 1) {
            confirmRemoveEmail = email
        } else {
            revoke(email)
        }
    }

    fun cancelRemove() { confirmRemoveEmail = null }

    suspend fun revoke(email: String) {
        // If a write is in flight this returns early and leaves any pending confirmation in place.
        if (peopleBusy) return
        confirmRemoveEmail = null
        busyEmail = email
        errorText = null
        peopleNotice = null
        try {
            adopt(grantsApi.revoke(deckId, email))
            peopleNotice = UiText.Res(R.string.share_notice_removed, email)
        } catch (e: Exception) {
            errorText = failure(e)
        } finally {
            busyEmail = null
        }
    }

    /** 入力したメールに付与を追加。 */
    suspend fun addPerson() {
        val email = normalizedAddEmail
        if (!canAddPerson || email.isEmpty()) return
        // Captured before the request so that toggling the switch mid-flight cannot change which
        // notice is shown.
        val notify = notifyOnAdd
        addingPerson = true
        errorText = null
        peopleNotice = null
        try {
            val response = grantsApi.upsert(deckId, email, addRung, notify)
            adopt(response)
            // The input is cleared only on success, so a failed add keeps the typed address for a
            // retry.
            addEmail = ""
            // Notify off gives the plain "shared" notice. Notify on with response.notified gives
            // "invite sent". Otherwise the server's notifyReason is shown, or a generic reason
            // when it is absent.
            peopleNotice = when {
                !notify -> UiText.Res(R.string.share_notice_shared, email)
                response.notified -> UiText.Res(R.string.share_notice_shared_invite_sent, email)
                else -> UiText.Res(R.string.share_notice_shared_invite_not_sent, email, UiText.raw(response.notifyReason) ?: UiText.Res(R.string.share_invite_reason_unknown))
            }
        } catch (e: Exception) {
            errorText = failure(e)
        } finally {
            addingPerson = false
        }
    }

    // ── リンク ─────────────────────────────────────────────────────────────

    /** リンクトークンをローテーション。 */
    suspend fun rotateLink() {
        // Has no guard against repeats, so each call asks the server for a new token.
        mutating = true
        errorText = null
        // Cleared so viewUrl is rebuilt with the rotated token rather than an older published URL.
        publishedViewUrl = null
        try {
            val raw = api.patchText("/api/decks/$deckId", api.json.encodeToString(DeckPatchBody.serializer(), DeckPatchBody(rotateShareToken = true)))
            hydrate(withContext(Dispatchers.IO) {
                try { api.json.decodeFromString(DeckDetail.serializer(), raw) } catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
            })
            onChanged?.invoke()
        } catch (e: Exception) {
            errorText = failure(e)
        } finally {
            mutating = false
        }
    }

    /** Mark [key]'s copy action as copied for a moment. */
    suspend fun flashCopied(key: String) {
        copiedKey = key
        // For example, copying A at 0 ms and B at 1000 ms means A's wait ends at 1500 ms and finds
        // B, so B stays marked until its own wait ends at 2500 ms.
        delay(1500)
        // A later copy owns the flag; only this copy's mark is cleared.
        if (copiedKey == key) copiedKey = null
    }

    // ── 公開 ───────────────────────────────────────────────────────────────

    /** 公開。 */
    suspend fun publish() {
        publishing = true
        errorText = null
        try {
            // Sends a default DeckPublishBody with the Patient timeout.
            val raw = api.postText("/api/decks/$deckId/publish", api.json.encodeToString(DeckPublishBody.serializer(), DeckPublishBody()), CueApi.Timeouts.Patient)
            val response = withContext(Dispatchers.IO) {
                try { api.json.decodeFromString(DeckPublishResponse.serializer(), raw) } catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
            }
            isPublished = true
            // Both the selected and saved tier follow the server, so the caption updates without a
            // reload.
            response.access?.let { access = it; savedAccess = it }
            // A URL that does not parse is ignored and keeps the previous publishedViewUrl, so
            // viewUrl falls back to a composed link.
            response.viewUrl?.let { it.toHttpUrlOrNull()?.let { url -> publishedViewUrl = url } }
            onChanged?.invoke()
        } catch (e: Exception) {
            errorText = failure(e)
        } finally {
            publishing = false
        }
    }

    /** 公開取り消し（`/unpublish`）→再ロード。 */
    suspend fun unpublish() {
        publishing = true
        errorText = null
        try {
            // The reply body is not read. Published state and other fields are refreshed by the
            // reload that follows.
            api.post("/api/decks/$deckId/unpublish")
            isPublished = false
            publishedViewUrl = null
            onChanged?.invoke()
            // Reloads without the spinner. A failed reload is absorbed by load, so only the
            // unpublish request itself can set errorText.
            load(showSpinner = false)
        } catch (e: Exception) {
            errorText = failure(e)
        } finally {
            publishing = false
        }
    }

    /** 例外をユーザ向けメッセージに変換。 */
    private fun failure(e: Exception): UiText = UserFacingError.message(e, UiText.Res(R.string.share_write_failed))
}
