/*
 * Concrete Room database for the single `Event` table. It builds the SQLite open helper around
 * EventDbOpenDelegate, sets up change tracking for that table, wipes it on request and lazily
 * creates one shared EventDao. Its static accessors let the delegate read the callback list and
 * set the connection; every callback accessor returns the same mCallbacks list, which may be null.
 * Room's base class calls createOpenHelper and createInvalidationTracker while the database is
 * built, and the delegate's onOpen later stores the live connection through setDatabase.
 */
package com.pelririx.android.stats.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.stats.EventDao;
import app.stats.EventDbOpenDelegate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StatsDatabase_Impl extends StatsDatabase {
  /**
   * Volatile, so the unlocked first check in getEventDao sees a fully built DAO published by
   * another thread.
   */
  public volatile EventDao _eventDao;

  // Accessors for the open delegate, which lives outside RoomDatabase's package.
  public static List getCallbacks(StatsDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static List getDestructiveCallbacks(StatsDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static List getDestructiveCallbackList(StatsDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static List getCreateCallbacks(StatsDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static List getCreateCallbackList(StatsDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static List getCreateCallbackItems(StatsDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static void setDatabase(StatsDatabase_Impl impl, SupportSQLiteDatabase database) {
    // Replaces the base class's connection field with the one the open helper has just opened.
    impl.mDatabase = database;
  }

  public static void initInvalidationTracker(StatsDatabase_Impl impl, SupportSQLiteDatabase database) {
    impl.internalInitInvalidationTracker(database);
  }

  public static List getOpenCallbacksIfAny(StatsDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static List getOpenCallbacks(StatsDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static List getOpenCallbackList(StatsDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The first hash must equal the identity_hash that EventDbOpenDelegate.createAllTables writes.
    // The second is passed as Room's legacy hash.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new EventDbOpenDelegate(this), "08886becf9a777ef06619ecb2ee68756", "8f7824c861f21428d3f3ab311c408f30");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views, so only changes to `Event` are tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Event");
  }

  @Override
  public final void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, because the delete and
    // VACUUM below block on disk work.
    assertNotMainThread();
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    try {
      beginTransaction();
      _db.execSQL("DELETE FROM `Event`");
      setTransactionSuccessful();
    } finally {
      endTransaction();
      // The checkpoint runs even if the delete failed. VACUUM is skipped while an outer
      // transaction is still open, since SQLite cannot vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EventDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public final List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public final EventDao getEventDao() {
    // Double-checked locking: the fast path reads the volatile field without a lock, and the
    // locked recheck ensures only one EventDao is ever created per database instance.
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDao(this);
        }
        return _eventDao;
      }
    }
  }
}
