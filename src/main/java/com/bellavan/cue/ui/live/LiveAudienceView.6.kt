package com.bellavan.cue.ui.live
