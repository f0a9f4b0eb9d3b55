/*
 * Declares event storage: inserts that replace a row with the same key, a read of rows whose
 * isActive is 1, a full wipe, and a delete that keeps only the listed ids.
 */
package com.bridador.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bridador.data.local.entity.EventEntity;

import java.util.List;

@Dao
public interface EventDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<EventEntity> events);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EventEntity event);

    @Query("SELECT * FROM events WHERE isActive = 1")
    List<EventEntity> getAllActiveEvents();

    @Query("DELETE FROM events")
    void deleteAll();

    @Query("DELETE FROM events WHERE id NOT IN (:ids)")
    void deleteNotIn(List<Integer> ids);
}
