/*
 * Turns a Flow of Settings into a Flow of Boolean: collecting it collects the source through a
 * ShareChancesCollector, which passes each item's shareChances flag to the caller's collector.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A `Flow` operator which maps items emitted by a Flow into a boolean.
 *
 * @param T the type of items emitted by the source Flow
 * @property flow The source Flow whose items are mapped.
 *
 */
public class ShareChancesFlow<T : Settings>(private val flow: Flow<T>) : Flow<Boolean> {
  /**
   * Each call collects the source again with a fresh wrapper, so suspension and exceptions from
   * source or downstream reach the caller directly.
   */
  public override suspend fun collect(collector: FlowCollector<Boolean>): Unit  {
    flow.collect(ShareChancesCollector<T>(collector))
  }
}
