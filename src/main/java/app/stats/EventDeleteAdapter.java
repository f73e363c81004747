/*
 * Room adapter that deletes one `Event` row per entity, matched by the StatsEvent's integer id.
 */
package app.stats;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.stats.dispatch2.StatsEvent;

import com.pelririx.android.stats.storage.StatsDatabase;

public final class EventDeleteAdapter extends EntityDeletionOrUpdateAdapter {

   public EventDeleteAdapter(StatsDatabase database) {
      super(database);
   }

   public final String createQuery() {
      return "DELETE FROM `Event` WHERE `id` = ?";
   }

   public final void bind(SupportSQLiteStatement statement, Object entity) {
      // The unchecked cast throws ClassCastException for any entity that is not a StatsEvent.
      statement.bindLong(1, ((StatsEvent)entity).id);
   }
}
