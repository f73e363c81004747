/*
 * Lists the tracked event kinds, each paired with the printable name that the JSON builders write.
 */
package com.pelririx.android.stats.events

enum class EventNames(val printableName: String) {

    AD_VIEWED("ad_viewed"),
    PURCHASE_UPDATE("purchases_updated_listener_event"),
    PURCHASE_CURRENT("query_current_purchases_listener_response_event"),
    PURCHASE_HISTORY("purchase_history_records"),
    PRODUCTS("product_details_response_listener_response_event"),
    DAU("dau")
    ;

    companion object {

        /**
         * Gives a reverse lookup from printable name to constant, and an unknown name gives null
         * from get.
         */
        val eventsByPrintableName = values().associateBy { it.printableName }

    }

}
