package com.bellavan.cue.ui.present

/** A caption language code, such as "en" or "pt-BR". */
typealias CaptionLang = String

/** A deck's id as the caption endpoints take it. */
typealias DeckId = String

/** A room (presentation) id as the caption endpoints take it. */
typealias RoomCode = String
