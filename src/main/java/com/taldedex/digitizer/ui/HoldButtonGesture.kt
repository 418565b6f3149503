package com.taldedex.digitizer.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/**
 * Press gesture for the hold button. Tracks the pressed state and always resets it
 * when the gesture ends (release or cancellation).
 */
internal suspend fun PressGestureScope.holdButtonGesture(
  isHolding: MutableState<Boolean>
) {
  isHolding.value = true
  try {
    // Whether this returns true or false, the finally block still resets the state.
    tryAwaitRelease()
  } finally {
    // This also runs on coroutine cancellation, so the button never stays held.
    isHolding.value = false
  }
}
