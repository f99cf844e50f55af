/*
 * Forwards the shareChances flag of each received Settings item to the wrapped downstream
 * collector, one emission per item, in arrival order.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.flow.FlowCollector

/**
 * A `FlowCollector` which maps each `Settings` item to its `shareChances` flag and emits it downstream.
 *
 * @param T the type of items emitted by the source Flow
 * @property downstream A wrapped `FlowCollector` to receive the mapped results.
 *
 */
public class ShareChancesCollector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
  /**
   * The cast throws ClassCastException for a non-Settings value; ShareChancesFlow bounds T by
   * Settings, so its items always pass. For example, shareChances = false is emitted as false.
   */
  public override suspend fun emit(`value`: T): Unit  {
    downstream.emit((value as Settings).shareChances)
  }
}
