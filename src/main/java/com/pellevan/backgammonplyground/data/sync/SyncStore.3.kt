/*
 * Derives an identity key for a match from its decoded game records, and reads or writes sync
 * metadata through SyncDao inside transactions. The rename method applies each new name by
 * reference kind. The rows method loads all field timestamps once and then reads every requested
 * reference with its own timestamps.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.appJson
import java.security.MessageDigest

class SyncStore(
  private val dao: SyncDao
) {
	// Falls back to the match's scores and start time when any game record can't be decoded.
	private fun matchKey(
		m: MatchEntity,
		games: List<GameEntity>
	): String {
		val payload = buildString {
			// Sorting by game number keeps the key the same whatever order the games arrive in.
			games.sortedBy { it.number }.forEach { g ->
				val state = runCatching {
					appJson.decodeFromString(
						GameState.serializer(),
						g.record
					)
				}.getOrNull()
				if (state == null) {
					// Returning here leaves matchKey at once, so a single bad record replaces the
					// whole hashed key.
					return "${m.length}|${m.cpuLevel}|${m.startedAt}|" + "${m.humanScore}-${m.cpuScore}"
				}
				append(g.number).append(',')
					.append(g.winner).append(',')
					.append(g.points).append(';')
				state.decisions.forEach {
					append(it.player).append(it.kind)
						.append(
							it.dice
										).append(it.move).append(';')
				}
			}
		}
		return "${m.length}|${m.cpuLevel}|${hash(payload)}"
	}

	@OptIn(ExperimentalStdlibApi::class) private fun hash(s: String): String {
		val digest = MessageDigest.getInstance("SHA-256")
							.digest(s.toByteArray(Charsets.UTF_8))
		// Only the first 16 bytes of the digest are kept, which gives 32 hex characters.
		return digest.take(16).joinToString("") { it.toHexString() }
	}

	suspend fun rename(
		renames: Map<Ref, String>
																				   ) {
		if (renames.isEmpty()) return
		dao.transaction {
			renames.forEach { (ref, name) ->
				when (ref.kind) {
					MATCH -> dao.renameMatchMeta(ref.uid, name)
					GAME -> dao.renameGameMeta(ref.uid, name)
				}
			}
		}
	}

	suspend fun rows(
		refs: List<Ref>
																	   ): List<RowData> = buildList {
		dao.transaction {
			// Timestamps are grouped by reference and then keyed by field. A reference with no
			// entries gets an empty map, and references whose read returns null are left out.
			val times = dao.times().groupBy { Ref(it.kind, it.uid) }
							.mapValues { (_, es) -> es.associate { it.field to it.at } }
			refs.forEach { ref -> read(ref, times[ref].orEmpty())?.let(::add) }
		}
	}
}
