package com.bellavan.cue.core
