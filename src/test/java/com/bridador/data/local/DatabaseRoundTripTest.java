/*
 * Writes one sample of each entity through the database instance that AppDatabase.getDatabase
 * returns, then reads it back. It checks that converted fields (role lists, picture URL lists,
 * doubles, floats, JSON text) survive storage and that the delete, filter and bounding-box queries
 * keep only the rows they should. Blocking DAO calls run on worker threads through
 * AppDriver.offMain, while the user LiveData is observed on the main looper and awaited by idling
 * it.
 */
package com.bridador.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridador.AppDriver;
import com.bridador.data.local.entity.EventEntity;
import com.bridador.data.local.entity.MapObjectEntity;
import com.bridador.data.local.entity.RoadEntity;
import com.bridador.data.local.entity.UserEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** The app's database, through the committed DAOs, as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRoundTripTest {

    @Test
    public void everyTableRoundTripsThroughItsDao() throws Exception {
        AppDatabase db = AppDatabase.getDatabase(Host.app());

        AtomicReference<UserEntity> live = new AtomicReference<>();
        // observeForever needs no lifecycle owner; its callback runs on the main looper, so the
        // value only arrives while the looper is idled below.
        db.userDao().getUser().observeForever(live::set);
        UserEntity u = new UserEntity();
        u.setId(42);
        u.setEmail("an@example.vn");
        u.setRoles(Arrays.asList("DRIVER"));
        u.setPointBalance(12.5);
        u.setPremium(true);
        // The insert happens on a worker thread, and the LiveData sees it only after the change
        // reaches the main looper, hence the wait rather than an immediate read.
        AppDriver.offMain(() -> { db.userDao().insertUser(u); return null; });
        assertTrue("users LiveData follows the table", Host.idleUntil(() -> live.get() != null, 5000));
        assertEquals(Arrays.asList("DRIVER"), live.get().getRoles());
        assertEquals(12.5, live.get().getPointBalance(), 0);
        assertTrue(live.get().isPremium());
        AppDriver.offMain(() -> { db.userDao().clearUser(); return null; });
        assertNull(AppDriver.offMain(() -> db.userDao().getUserSync()));

        // The second event uses null for its text and picture list, so a row with empty optional
        // fields must also store without failing.
        EventEntity active = new EventEntity(7, 1, 2, "ổ gà", 21.01, 105.52, true, "2024-01-01T00:00:00Z",
                3, 1, 0.6f, Arrays.asList("http://x/1.jpg"));
        EventEntity gone = new EventEntity(8, 1, 0, null, 21.02, 105.52, false, null, 0, 3, 0.2f, null);
        List<EventEntity> read = AppDriver.offMain(() -> {
            db.eventDao().insertAll(Arrays.asList(active, gone));
            // Of the inserted ids 7 and 8, only 7 is kept, so the read must return exactly one
            // row, event 7, with its text, URL list and float intact.
            db.eventDao().deleteNotIn(new ArrayList<>(Arrays.asList(7)));
            return db.eventDao().getAllActiveEvents();
        });
        assertEquals(1, read.size());
        assertEquals("ổ gà", read.get(0).description);
        assertEquals(Arrays.asList("http://x/1.jpg"), read.get(0).pictureUrls);
        assertEquals(0.6f, read.get(0).trustScore, 0);

        List<MapObjectEntity> objects = AppDriver.offMain(() -> {
            // The second object lies at latitude 21.5, outside the 21.0 to 21.02 box, so only the
            // first comes back.
            db.mapObjectDao().insertAll(Arrays.asList(new MapObjectEntity(5, 1, 0, 21.01, 105.52, 90f, 0, "cam"),
                    new MapObjectEntity(5, 2, 3, 21.5, 105.52, 0f, 60, null)));
            return db.mapObjectDao().getObjectsInBoundingBox(21.0, 21.02, 105.51, 105.53);
        });
        assertEquals(1, objects.size());
        // A positive id on the returned row shows the table assigned one on insert.
        assertTrue("id 0 gets an id from the table", objects.get(0).id > 0);

        RoadEntity road = new RoadEntity();
        road.id = 3;
        road.maxSpeed = 60;
        road.coordinatesJson = "[[105.5,21.0],[105.51,21.0]]";
        List<RoadEntity> roads = AppDriver.offMain(() -> {
            db.roadDao().insertAll(Arrays.asList(road));
            return db.roadDao().getAllRoads();
        });
        // The coordinates are stored as plain text and must come back character for character.
        assertEquals("[[105.5,21.0],[105.51,21.0]]", roads.get(0).coordinatesJson);
        AppDriver.offMain(() -> { db.roadDao().deleteAllRoads(); return null; });
        // After deleteAllRoads the table must be empty.
        assertFalse(AppDriver.offMain(() -> !db.roadDao().getAllRoads().isEmpty()));
    }
}
