/*
 * Binds a StatsEvent's six fields to the positional parameters of an insert into `Event`, in the
 * column order of the SQL text. Room's insertion adapter calls bind for each entity passed to
 * insert, and EventDao wraps the whole batch in one transaction.
 */
package app.stats;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.stats.dispatch2.StatsEvent;

import com.pelririx.android.stats.events.EventNames;
import com.pelririx.android.stats.storage.StatsDatabase;

public final class EventInsertAdapter extends EntityInsertionAdapter {
   public final EventDao dao;

   public EventInsertAdapter(EventDao dao, StatsDatabase roomDatabase) {
      super(roomDatabase);
      this.dao = dao;
   }

   public final String createQuery() {
      // nullif(?, 0) turns an id of 0 into NULL, so an event with id 0 gets a fresh AUTOINCREMENT
      // id while a nonzero id is stored as given. OR ABORT makes an existing id fail the
      // statement.
      return "INSERT OR ABORT INTO `Event` (`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) VALUES (nullif(?, 0),?,?,?,?,?)";
   }

   public final void bind(SupportSQLiteStatement statement, Object entity) {
      StatsEvent event = (StatsEvent)entity;
      statement.bindLong(1, event.id);
      EventNames name = event.name;
      // The table declares event_name, event_id and cgid NOT NULL, so binding NULL for any of them
      // makes the insert abort with a constraint error.
      if (name == null) {
         statement.bindNull(2);
      } else {
         String nameValue;
         // Each constant is stored under its own name, which EventDao.getAll reads back with
         // EventNames.valueOf. A constant without a case here throws IllegalArgumentException.
         switch (name) {
            case AD_VIEWED:
               nameValue = "AD_VIEWED";
               break;
            case PURCHASE_UPDATE:
               nameValue = "PURCHASE_UPDATE";
               break;
            case PURCHASE_CURRENT:
               nameValue = "PURCHASE_CURRENT";
               break;
            case PURCHASE_HISTORY:
               nameValue = "PURCHASE_HISTORY";
               break;
            case PRODUCTS:
               nameValue = "PRODUCTS";
               break;
            case DAU:
               nameValue = "DAU";
               break;
            default:
               throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + name);
         }
         statement.bindString(2, nameValue);
      }

      String value = event.eventId;
      if (value == null) {
         statement.bindNull(3);
      } else {
         statement.bindString(3, value);
      }

      statement.bindLong(4, event.time);
      value = event.cgid;
      if (value == null) {
         statement.bindNull(5);
      } else {
         statement.bindString(5, value);
      }

      value = event.optionalParams;
      // optional_params is the only nullable column, so a null value is stored as SQL NULL.
      if (value == null) {
         statement.bindNull(6);
      } else {
         statement.bindString(6, value);
      }

   }
}
