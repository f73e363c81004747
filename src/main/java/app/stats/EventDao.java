/*
 * Reads, inserts and deletes rows of the SQLite `Event` table through Room's low-level APIs,
 * turning each row into a StatsEvent and back. Inserts pass through EventInsertAdapter, which
 * binds the columns. Reads look up columns by name, so their order in the table does not matter.
 * Deletes build an IN clause sized to the list of event ids. Each write runs in its own
 * transaction, and every method first asserts that it is not called inside a suspending
 * transaction.
 */
package app.stats;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.stats.dispatch2.StatsEvent;

import com.pelririx.android.stats.events.EventNames;
import com.pelririx.android.stats.storage.StatsDatabase;

import java.util.ArrayList;
import java.util.List;

public final class EventDao {
   public final RoomDatabase database;
   public final EventInsertAdapter insertAdapter;

   public EventDao(StatsDatabase statsDatabase) {
      this.database = statsDatabase;
      this.insertAdapter = new EventInsertAdapter(this, statsDatabase);
      new EventDeleteAdapter(statsDatabase);
   }

   public final void insert(StatsEvent... events) {
      database.assertNotSuspendingTransaction();
      // All events of one call share a single transaction, so a failing row rolls back the whole
      // batch. endTransaction commits only if setTransactionSuccessful was reached.
      database.beginTransaction();
      try {
         insertAdapter.insert(events);
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   public final List<StatsEvent> getAll() {
      // The query takes no bind arguments, hence zero. The pooled query object must be released,
      // which the finally block does.
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM `Event`", 0);
      database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(database, query, false, null);
      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_name");
         int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_id");
         int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
         int cgidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cgid");
         int paramsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "optional_params");
         // Pre-sized to the row count, so an empty table yields an empty list, not null.
         List<StatsEvent> result = new ArrayList<StatsEvent>(cursor.getCount());
         while (cursor.moveToNext()) {
            // event_name holds the enum constant's name, as EventInsertAdapter writes it.
            result.add(new StatsEvent(cursor.getInt(idIndex), EventNames.valueOf(cursor.getString(nameIndex)),
                  cursor.getString(eventIdIndex), cursor.getLong(timeIndex), cursor.getString(cgidIndex),
                  cursor.isNull(paramsIndex) ? null : cursor.getString(paramsIndex)));
         }
         return result;
      } finally {
         // Runs even if a column lookup or EventNames.valueOf throws on an unknown stored name, so
         // the cursor and the pooled query are never leaked.
         cursor.close();
         query.release();
      }
   }

   public final void delete(List<String> eventIds) {
      database.assertNotSuspendingTransaction();
      StringBuilder sql = StringUtil.newStringBuilder();
      sql.append("DELETE FROM `Event` WHERE `event_id` IN (");
      // Adds one placeholder per id, so three ids give `IN (?,?,?)`. The ids are then bound in
      // list order starting at SQLite's first index, 1.
      StringUtil.appendPlaceholders(sql, eventIds.size());
      sql.append(")");
      SupportSQLiteStatement statement = database.compileStatement(sql.toString());
      int index = 1;
      for (String eventId : eventIds) {
         statement.bindString(index++, eventId);
      }
      database.beginTransaction();
      try {
         statement.executeUpdateDelete();
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }
}
