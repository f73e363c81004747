/*
 * Declares the version 1 Room database, which holds only the Event table and is reached through
 * EventDao.
 */
package com.pelririx.android.stats.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import app.stats.EventDao
import app.stats.dispatch2.StatsEvent

@Database(
    version = 1,
    entities = [StatsEvent::class]
)
abstract class StatsDatabase : RoomDatabase() {
    abstract fun getEventDao(): EventDao
}
