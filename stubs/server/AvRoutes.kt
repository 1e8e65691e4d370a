// Stand-in for the backend's AV companion: the page `GET /present/{deck}/av?room=&clientId=&autostart=` the
// present console loads in its AV tile, and the media relay it reports to (`POST /present/{deck}/av/media`).
// The page captures the microphone and camera with getUserMedia, defines the functions the app calls
// (`__cueAvStart`, `__cueAvStop`, `__cueAvSetKind(kind, on)`) and reports its state to the app's bridge
// (`cueAvNative.onState(json)`: micOn, camOn, broadcasting, mediaState, detail, capture). The stand-in relay
// carries no media: it records who broadcasts in the room and tells the room (`media` event).
// Rules: the page and the relay are for a signed-in presenter of the deck (403) and a live room of that deck
// (404, 410); one broadcaster per room, another client's start is refused (409 "busy").
package com.bellavan.cue.stub

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

private fun js(s: String): String = JsonPrimitive(s).toString()

private fun avPage(deck: String, room: String, client: String, autostart: Boolean): String = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000}video{width:100%;height:100%;object-fit:cover}</style></head>
<body><video id="self" autoplay muted playsinline></video>
<script>
(function () {
  var relay = "/present/" + encodeURIComponent(${js(deck)}) + "/av/media";
  var state = { micOn: true, camOn: true, broadcasting: false, mediaState: "idle", detail: "", capture: "idle" };
  var stream = null;
  function report() { if (window.cueAvNative) window.cueAvNative.onState(JSON.stringify(state)); }
  function tell(on) {
    return fetch(relay, { method: "POST", credentials: "include", headers: { "Content-Type": "application/json" },
      body: JSON.stringify({ room: ${js(room)}, clientId: ${js(client)}, on: on }) })
      .then(function (r) { return r.json().then(function (b) { if (!r.ok) throw new Error(b.error || r.status); }); });
  }
  function tracks(kind) { return stream ? stream.getTracks().filter(function (t) { return t.kind === kind; }) : []; }
  window.__cueAvStart = function () {
    if (stream) return;
    state.capture = "starting"; state.detail = ""; report();
    navigator.mediaDevices.getUserMedia({ audio: true, video: true }).then(function (s) {
      stream = s;
      document.getElementById("self").srcObject = s;
      tracks("audio").forEach(function (t) { t.enabled = state.micOn; });
      tracks("video").forEach(function (t) { t.enabled = state.camOn; });
      state.capture = "on"; state.broadcasting = true; state.mediaState = "connecting"; report();
      return tell(true).then(function () { state.mediaState = "connected"; report(); });
    }).catch(function (e) {
      if (!stream) state.capture = "failed";
      state.mediaState = stream ? "failed" : "idle"; state.detail = String(e.message || e.name || e); report();
    });
  };
  window.__cueAvStop = function () {
    if (stream) stream.getTracks().forEach(function (t) { t.stop(); });
    stream = null;
    state.broadcasting = false; state.capture = "idle"; state.mediaState = "idle"; report();
    tell(false).catch(function () {});
  };
  window.__cueAvSetKind = function (kind, on) {
    if (kind === "audio") state.micOn = on; else if (kind === "video") state.camOn = on; else return;
    tracks(kind).forEach(function (t) { t.enabled = on; });
    report();
  };
  report();
  if (${autostart}) window.__cueAvStart();
})();
</script></body></html>
"""

fun StubServer.avRoutes() {
    route("GET", "/present/{deck}/av") { call ->
        val account = call.account() ?: return@route call.respondText(401, "Sign in to share audio and video.")
        val deckId = call.param("deck")
        if (!mayPresent(account, deckId)) return@route call.respondText(403, "You can't present this deck.")
        val room = rooms[call.query["room"].orEmpty()]?.takeIf { it.deckId == deckId }
            ?: return@route call.respondText(404, "Presentation not found.")
        if (room.ended) return@route call.respondText(410, "The presentation has ended.")
        val client = call.query["clientId"].orEmpty().ifEmpty { return@route call.respondText(400, "Missing clientId.") }
        call.respondText(200, avPage(deckId, room.id, client, call.query["autostart"] == "1"), "text/html; charset=utf-8")
    }
    route("POST", "/present/{deck}/av/media") { call ->
        val account = call.requireAccount() ?: return@route
        val b = call.json()
        if (!mayPresent(account, call.param("deck"))) return@route call.error(403, "You can't present this deck")
        val room = rooms[(b["room"] as? JsonPrimitive)?.contentOrNull.orEmpty()]?.takeIf { it.deckId == call.param("deck") }
            ?: return@route call.error(404, "Presentation not found")
        if (room.ended) return@route call.error(410, "presentation ended")
        val client = (b["clientId"] as? JsonPrimitive)?.contentOrNull ?: return@route call.error(400, "Missing clientId")
        val on = (b["on"] as? JsonPrimitive)?.booleanOrNull ?: false
        when {
            on && room.broadcaster != null && room.broadcaster != client -> return@route call.error(409, "Someone else is broadcasting", "busy")
            on -> room.broadcaster = client
            room.broadcaster == client -> room.broadcaster = null
        }
        room.broadcast("media", buildJsonObject { put("broadcaster", room.broadcaster?.let { JsonPrimitive(it) } ?: JsonNull) })
        call.respond(200, buildJsonObject { put("ok", true) })
    }
}
