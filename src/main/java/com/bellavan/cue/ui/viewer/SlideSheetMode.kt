package com.bellavan.cue.ui.viewer

/**
 * Which mode the slide sheet opens in:
 *  - [Reader]    — skips hidden slides and numbers the visible ones 1…N.
 *  - [Presenter] — lists every slide numbered absolutely, marking hidden ones.
 */
enum class SlideSheetMode { Reader, Presenter }
