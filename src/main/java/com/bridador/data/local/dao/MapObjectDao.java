/*
 * Declares map object storage: bulk inserts that replace a row with a matching key, a lookup of
 * objects whose lat and lng fall inside a box with both ends included, and a full wipe.
 */
package com.bridador.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bridador.data.local.entity.MapObjectEntity;

import java.util.List;

@Dao
public interface MapObjectDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<MapObjectEntity> mapObjects);

    @Query("SELECT * FROM map_objects WHERE lat BETWEEN :minLat AND :maxLat AND lng BETWEEN :minLng AND :maxLng")
    List<MapObjectEntity> getObjectsInBoundingBox(double minLat, double maxLat, double minLng, double maxLng);

    @Query("DELETE FROM map_objects")
    void deleteAll();
}
