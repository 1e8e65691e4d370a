package com.bellavan.cue.ui.viewer

/**
 * How the slide sheet frames slide numbers.
 *  - [Absolute] — the slide's position in the whole deck (`N / Total`): every slide in presenter mode.
 *  - [Ordinal]  — the position among visible slides (`N / Visible`): the reader sheet, where hidden
 *    slides are skipped.
 */
enum class SlideNumbering { Absolute, Ordinal }
