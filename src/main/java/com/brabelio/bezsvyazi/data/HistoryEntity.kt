package com.brabelio.bezsvyazi.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved check or ping: its type ("MAIN_CHECK" or "PING") and the text the user saw.
 */
@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val type: String,
    val result: String,
    val isSuccess: Boolean
)
