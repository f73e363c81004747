/*
 * Supplies the schema hooks that Room's open helper calls for version 1 of this database. It
 * creates the `Event` table and Room's master table, and drops `Event` for a destructive
 * migration. It relays create, open and destructive-migration events to the registered
 * RoomDatabase callbacks and checks that the table on disk matches the expected columns. Callback
 * lists are reached through StatsDatabase_Impl's static accessors. onOpen hands the live
 * connection to that database before any callback runs.
 */
package app.stats;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pelririx.android.stats.storage.StatsDatabase_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class EventDbOpenDelegate extends RoomOpenHelper.Delegate {
   public final StatsDatabase_Impl database;

   public EventDbOpenDelegate(StatsDatabase_Impl database) {
      super(1);
      this.database = database;
   }

   public final void createAllTables(SupportSQLiteDatabase database) {
      // AUTOINCREMENT stops SQLite from reusing ids of deleted rows. `optional_params` is the only
      // nullable column.
      database.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `event_id` TEXT NOT NULL, `time` INTEGER NOT NULL, `cgid` TEXT NOT NULL, `optional_params` TEXT)");
      database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
      // Stores the same identity hash that StatsDatabase_Impl passes to RoomOpenHelper. INSERT OR
      // REPLACE keeps exactly one row under key 42.
      database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '08886becf9a777ef06619ecb2ee68756')");
   }

   public final void dropAllTables(SupportSQLiteDatabase database) {
      database.execSQL("DROP TABLE IF EXISTS `Event`");
      // All of these accessors return the same mCallbacks list. When it is null, no callback hears
      // of the destructive migration; otherwise each one is told after the table is dropped.
      List list = StatsDatabase_Impl.getCallbacks(this.database);
      if (list != null) {
         int size = StatsDatabase_Impl.getDestructiveCallbacks(this.database).size();
         for (int i = 0; i < size; i++) {
            RoomDatabase.Callback callback = (RoomDatabase.Callback)StatsDatabase_Impl.getDestructiveCallbackList(this.database).get(i);
            callback.onDestructiveMigration(database);
         }
      }

   }

   public final void onCreate(SupportSQLiteDatabase database) {
      // As in dropAllTables, a null callback list means nothing is notified, and each registered
      // callback otherwise gets onCreate in list order.
      List list = StatsDatabase_Impl.getCreateCallbacks(this.database);
      if (list != null) {
         int size = StatsDatabase_Impl.getCreateCallbackList(this.database).size();
         for (int i = 0; i < size; i++) {
            RoomDatabase.Callback callback = (RoomDatabase.Callback)StatsDatabase_Impl.getCreateCallbackItems(this.database).get(i);
            callback.onCreate(database);
         }
      }

   }

   public final void onOpen(SupportSQLiteDatabase database) {
      // The connection is stored and the invalidation tracker initialised before the callbacks
      // run, so each callback's onOpen finds the database already set up.
      StatsDatabase_Impl.setDatabase(this.database, database);
      StatsDatabase_Impl.initInvalidationTracker(this.database, database);
      List list = StatsDatabase_Impl.getOpenCallbacksIfAny(this.database);
      if (list != null) {
         int size = StatsDatabase_Impl.getOpenCallbacks(this.database).size();
         for (int i = 0; i < size; i++) {
            RoomDatabase.Callback callback = (RoomDatabase.Callback)StatsDatabase_Impl.getOpenCallbackList(this.database).get(i);
            callback.onOpen(database);
         }
      }

   }

   public final void onPreMigrate(SupportSQLiteDatabase database) {
      // Drops Room's FTS content-sync triggers before a migration starts.
      DBUtil.dropFtsSyncTriggers(database);
   }

   public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
      // Each column gives its name, SQL type, not-null flag, primary-key position (1 for id, 0
      // elsewhere), no default, and a created-from flag of 1.
      HashMap columns = new HashMap(6);
      columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
      columns.put("event_name", new TableInfo.Column("event_name", "TEXT", true, 0, null, 1));
      columns.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 0, null, 1));
      columns.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
      columns.put("cgid", new TableInfo.Column("cgid", "TEXT", true, 0, null, 1));
      columns.put("optional_params", new TableInfo.Column("optional_params", "TEXT", false, 0, null, 1));
      HashSet foreignKeys = new HashSet(0);
      HashSet indices = new HashSet(0);
      TableInfo expectedTable = new TableInfo("Event", columns, foreignKeys, indices);
      // TableInfo.read inspects the live table. Any difference in columns, nullability, key
      // position, foreign keys or indices makes equals false, and the result carries both
      // descriptions for the error message.
      TableInfo existingTable = TableInfo.read(database, "Event");
      return !expectedTable.equals(existingTable) ? new RoomOpenHelper.ValidationResult(false, "Event(com.pelririx.android.stats.events.Event).\n Expected:\n" + expectedTable + "\n Found:\n" + existingTable) : new RoomOpenHelper.ValidationResult(true, null);
   }

   public final void onPostMigrate(SupportSQLiteDatabase database) {
   }
}
