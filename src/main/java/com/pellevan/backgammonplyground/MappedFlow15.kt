/*
 * Turns a Flow of Settings into a Flow of Boolean: collecting it collects the source through a
 * MappedCollector15 that wraps the caller's collector.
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
public class MappedFlow15<T : Settings>(private val flow: Flow<T>) : Flow<Boolean> {
  /**
   * Each call collects the source again with a fresh wrapper, so nothing is shared or cached
   * between collectors.
   */
  public override suspend fun collect(collector: FlowCollector<Boolean>): Unit  {
    flow.collect(MappedCollector15<T>(collector))
  }
}
