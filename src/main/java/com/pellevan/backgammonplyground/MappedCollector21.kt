/*
 * Forwards the appTheme of each received Settings item to the wrapped downstream collector of
 * AppTheme, one emission per item, in the order items arrive.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.AppTheme
import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.flow.FlowCollector

/**
 * A `FlowCollector` which maps each `Settings` item to its `AppTheme` and emits it downstream.
 *
 * @param T the type of items emitted by the source Flow
 * @property downstream A wrapped `FlowCollector` to receive the mapped results.
 *
 */
public class MappedCollector21<T>(private val downstream: FlowCollector<AppTheme>) :
    FlowCollector<T> {
  /**
   * T is unbounded here, so the cast throws ClassCastException if anything other than Settings is
   * emitted; each Settings yields exactly its own appTheme value downstream.
   */
  public override suspend fun emit(`value`: T): Unit  {
    downstream.emit((value as Settings).appTheme)
  }
}
