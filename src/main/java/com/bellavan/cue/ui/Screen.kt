package com.bellavan.cue.ui
