/*
 * Declares road storage: a bulk insert that replaces rows with a matching key, a read of every
 * road with no filter, and a delete of all roads.
 */
package com.bridador.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bridador.data.local.entity.RoadEntity;

import java.util.List;

@Dao
public interface RoadDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<RoadEntity> roads);

    @Query("SELECT * FROM roads")
    List<RoadEntity> getAllRoads();

    @Query("DELETE FROM roads")
    void deleteAllRoads();
}
