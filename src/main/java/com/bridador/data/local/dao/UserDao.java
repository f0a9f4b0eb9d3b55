/*
 * Reads only the user row with id 1, either as LiveData that emits again after the table changes
 * or through a blocking call that gives null when the row is absent; clearUser deletes every user
 * row.
 */
package com.bridador.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bridador.data.local.entity.UserEntity;

@Dao
public interface UserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUser(UserEntity user);

    @Query("SELECT * FROM users WHERE id = 1")
    LiveData<UserEntity> getUser();

    @Query("DELETE FROM users")
    void clearUser();

    @Query("SELECT * FROM users WHERE id = 1")
    UserEntity getUserSync();
}
