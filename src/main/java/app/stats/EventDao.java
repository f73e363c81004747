package app.stats;

import androidx.room.RoomDatabase;

import com.pelririx.android.stats.storage.StatsDatabase;

/**
 * Wraps the insert adapter for one database; getEventDao creates only one per database.
 */
public final class EventDao {
   public final RoomDatabase database;
   public final EventInsertAdapter insertAdapter;

   public EventDao(StatsDatabase statsDatabase) {
      this.database = statsDatabase;
      this.insertAdapter = new EventInsertAdapter(this, statsDatabase);
      new EventDeleteAdapter(statsDatabase);
   }
}
