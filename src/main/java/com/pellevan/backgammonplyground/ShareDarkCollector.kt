/*
 * Forwards the shareDark flag of each received Settings item to the wrapped downstream collector,
 * one emission per item, in arrival order.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.flow.FlowCollector

/**
 * A `FlowCollector` which maps each `Settings` item to its `shareDark` flag and emits it downstream.
 *
 * @param T the type of items emitted by the source Flow
 * @property downstream A wrapped `FlowCollector` to receive the mapped results.
 *
 */
public class ShareDarkCollector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
  /**
   * The cast throws ClassCastException for a non-Settings value; ShareDarkFlow bounds T by
   * Settings, so its items always pass. For example, shareDark = true is emitted as true.
   */
  public override suspend fun emit(`value`: T): Unit  {
    downstream.emit((value as Settings).shareDark)
  }
}
