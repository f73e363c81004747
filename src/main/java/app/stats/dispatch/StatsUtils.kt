/*
 * Keeps one lazily built Room event database and one cached QuickStatsPrefs, and offers helpers
 * that store, read and delete events, build events, and start stats or config requests.
 * initLocalPrefs must run before createEvent, sendConfigRequest or addDausIfMissing; otherwise
 * they throw or fail on a null localPrefs. The two request senders share ResponseParser flags so
 * that a second call returns early while one is marked as dispatching. addDausIfMissing works out
 * how many days have passed since the last DAU and sends either one DAU or a batch that fills in
 * the missed days.
 */
package app.stats.dispatch

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import analytics.ConfigBuilder
import analytics.ConfigFlags
import analytics.JsonBuilder
import analytics.RequestBuilder
import analytics.ResponseParser
import androidx.room.Room
import app.stats.QuickStatsPrefs
import app.stats.dispatch2.EventBroadcaster
import app.stats.dispatch2.StatsEvent
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.EventNames
import com.pelririx.android.stats.storage.StatsDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal object StatsUtils {

	private const val LOG_TAG = "StatsUtils"

	private var database: StatsDatabase? = null
	private val dbMutex = Mutex()

	var localPrefs: QuickStatsPrefs? = null

	/**
	 * The mutex lets only one caller build the database when coroutines race. The first caller's
	 * application context is used, and later calls return the cached instance.
	 */
	suspend fun getDatabase(context: Context): StatsDatabase {
		dbMutex.withLock {
			return database ?: run {
				val dbName = "quickstats-db"
				return Room
					.databaseBuilder(
						context.applicationContext,
						StatsDatabase::class.java,
						dbName
					)
					.build()
					.also {
						database = it
					}
			}
		}
	}

	suspend fun insertEvent(context: Context, event: StatsEvent) {
		getDatabase(context).getEventDao().insert(event)
	}

	suspend fun getEvents(context: Context): List<StatsEvent> {
		return getDatabase(context).getEventDao().getAll()
	}

	suspend fun insertEvents(context: Context, events: List<StatsEvent>) {
		getDatabase(context).getEventDao().insert(*events.toTypedArray())
	}

	/**
	 * Rows are deleted by eventId, so the other fields of the passed events are ignored.
	 */
	suspend fun deleteEvents(context: Context, events: ArrayList<StatsEvent>) {
		getDatabase(context).getEventDao().delete(events.map { it.eventId })
	}

	fun getLocalPrefs(context: Context) = initLocalPrefs(context)

	/**
	 * Later contexts are ignored once prefs exist.
	 */
	fun initLocalPrefs(context: Context) = (localPrefs ?: QuickStatsPrefs(context).also {
		localPrefs = it
	})

	fun deviceInfo(): String {
		return "model=" + Build.MODEL.trim() + "," + "manufacturer=" + Build.MANUFACTURER.trim()
	}

	fun getAppVersionCode(context: Context): Long {
		return try {
			with(context.packageManager.getPackageInfo(context.packageName, 0)) {
				// longVersionCode exists only from API 28. Older devices fall back to the int
				// versionCode.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					longVersionCode
				} else {
					versionCode.toLong()
				}
			}
		} catch (e: PackageManager.NameNotFoundException) {
			e.printStackTrace()
			// A missing package yields version code 0 rather than an exception.
			0
		}
	}

	fun sendStatsRequest(context: Context) {
		if (ResponseParser.statsFlag) // don't send requests for stats while we're busy
		{
			Log.d(LOG_TAG, "sendStatsRequest: currently dispatching. Wait until next round")
			return
		} else {
			// This method only sets the flag and never clears it, so later calls are skipped until
			// the flag is reset.
			ResponseParser.statsFlag = true
		}

		CoroutineScope(Dispatchers.IO).launch {
			GenerateStatsRequestsAction(context).run()
		}
	}

	fun sendConfigRequest(context: Context, referral: String?, advertisingId: String?) {
		if (ResponseParser.configFlag) {
			Log.d(LOG_TAG, "sendConfigRequest: currently dispatching. Wait until next round")
			return
		} else {
			ResponseParser.configFlag = true
		}

		// commit() writes synchronously, so the one-time flag is stored before the broadcast goes
		// out.
		if (!localPrefs!!.prefs.getBoolean("first_config_requested", false))
		{
			localPrefs!!.prefs.edit().putBoolean("first_config_requested", true).commit()
			EventBroadcaster.broadcastEvent(context, "first_config_requested")
		}

		RequestBuilder().apply {
			url = PelririxStats.configServerUrl
			ConfigFlags.enabled = false
			debug = false
			val options = JsonBuilder()
			ConfigBuilder(context, referral, advertisingId).invoke(options)
			withJsonBody(options).send(
				StatsResponseListener(context)
			)
		}
	}

	fun createEvent(
		eventName: EventNames,
		optionalParameters: Map<String, Any?>?
	): StatsEvent {
		if (localPrefs == null) {
			throw Exception("Please initialize QuickStats first by calling Quickstats.initialise()")
		} else {
			// When optionalParameters is null, the event's optionalParams stays null.
			val jsonObj = optionalParameters?.let {
				JSONObject(optionalParameters)
			}
			val event = StatsEvent(
				name = eventName,
				eventId = UUID.randomUUID().toString(),
				time = System.currentTimeMillis(),
				cgid = localPrefs!!.cgid,
				optionalParams = null
			)
			jsonObj?.let {
				event.optionalParams = jsonObj.toString()
			}

			return event
		}
	}

	fun addDausIfMissing(context: Context) {
		fun dispatchDauEvent(optionParams: Map<String, Any?>) =
			PelririxStats.dispatchEvent(
				context = context,
				eventName = EventNames.DAU,
				optionalParams = optionParams
			)

		fun millisToDays(millis: Long): Int {
			return TimeUnit.DAYS.convert(
				millis,
				TimeUnit.MILLISECONDS
			).toInt()
		}

		// This is the number of whole days since the last DAU, rounded down. A first run counts as
		// 1, so it sends a single non-synthetic DAU.
		val timeDiff: Int = localPrefs!!.prefs
			.getLong(localPrefs!!.latestDauKey, -1) // If never dispatched, set to -1
			.let {
				if (it == -1L) { // If never dispatched, send once - this means there's no missing DAU
					1
				} else {
					val diff = System.currentTimeMillis() - it
					millisToDays(diff)
				}
			}

		when {
			// Example: if the last DAU was 3.5 days ago, timeDiff is 3. The batch then holds
			// today's DAU plus 2 synthetic ones, timed one and two days earlier.
			timeDiff >= 2 -> {
				localPrefs!!.setLatestDauTimestamp(System.currentTimeMillis())
				Log.d(LOG_TAG, "addDausIfMissing: adding 1 DAU for today + synthetic DAU(s)")
				val todayDau = createEvent(EventNames.DAU, mapOf(Pair("synthetic", false)))
				val dauEvents = mutableListOf(todayDau)
				val dausToAdd = timeDiff - 1

				Log.d(LOG_TAG, "adding ${dausToAdd} synthetic DAUs")
				for (i in 1..dausToAdd) {
					// Each synthetic time is counted back from today's event time in whole days.
					val dauTimestamp = todayDau.time - i.toDuration(DurationUnit.DAYS).inWholeMilliseconds
					if (localPrefs == null) {
						throw Exception("Please initialize QuickStats first by calling Quickstats.initialise()")
					}
					val dauEvent = StatsEvent(
						name = EventNames.DAU,
						eventId = UUID.randomUUID().toString(),
						time = dauTimestamp,
						cgid = localPrefs!!.cgid,
						JSONObject(mapOf(Pair("synthetic", true))).toString()
					)
					dauEvents.add(dauEvent)
				}

				// The whole batch goes to SendAndNotifyLambda on the IO dispatcher, not through
				// PelririxStats.dispatchEvent.
				CoroutineScope(Dispatchers.IO).launch(block = SendAndNotifyLambda(context, dauEvents, null) as suspend CoroutineScope.() -> Unit)
			}
			timeDiff == 1 -> {
				localPrefs!!.setLatestDauTimestamp(System.currentTimeMillis())
				Log.d(LOG_TAG, "addDausIfMissing: adding 1 DAU as synthetic = false")
				dispatchDauEvent(mapOf(Pair("synthetic", false)))
			}
			else -> {
				Log.d(LOG_TAG, "addDausIfMissing: no DAUs missing")
			}
		}
	}
}
