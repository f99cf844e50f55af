package com.pellevan.backgammonplyground.data.sync

import androidx.room.Entity
import androidx.room.Index

/** Maps a local row id of a given kind to its sync uid. */
@Entity(tableName = "sync_rows", primaryKeys = ["kind", "localId"], indices = [Index(value = ["kind", "uid"])])
data class SyncRowEntity(
    val kind: String,
    val localId: Long,
    val uid: String,
)
