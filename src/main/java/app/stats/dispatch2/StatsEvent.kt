/*
 * Defines the Room row for one recorded analytics event, whose fields the JSON builders read when
 * the event is sent.
 */
package app.stats.dispatch2

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.pelririx.android.stats.events.EventNames

/**
 * Rows are kept in the Event table; name is stored through an EventNames type converter.
 */
@Entity(tableName = "Event")
data class StatsEvent (
    @PrimaryKey(autoGenerate = true)
    @JvmField val id : Int,
    @JvmField val name : EventNames,
    @JvmField val eventId: String,
    @JvmField val time: Long,
    @JvmField val cgid: String,
    @JvmField var optionalParams: String?
) {
    /**
     * Builds a new, unsaved event with id 0, which Room's autoGenerate replaces with a fresh key
     * on insert.
     */
    @Ignore
    constructor(name: EventNames, eventId: String, time: Long, cgid: String, optionalParams: String?) : this(0, name, eventId, time, cgid, optionalParams)

    override fun toString(): String =
        "Event(id=$id, name=$name, eventId=$eventId, time=$time, cgid=$cgid, optionalParams=$optionalParams)"
}
