/*
 * Gives Room access to the history table: inserts single rows and reads all of them, with id
 * ordering rows that share a timestamp.
 */
package com.brabelio.bezsvyazi.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HistoryDao {
    /**
     * An entity with id 0 lets Room assign the next key.
     */
    @Insert
    void insertHistory(HistoryEntity entity);

    /** Newest first. */
    @Query("SELECT * FROM history ORDER BY timestamp DESC, id DESC")
    List<HistoryEntity> getAllHistory();
}
