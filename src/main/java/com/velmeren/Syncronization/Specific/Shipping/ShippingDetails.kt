/*
 * Holds one order's shipping record: optional processing and shipping dates, option and status
 * codes, an optional delivery employee and editable notes.
 */
package com.velmeren.Syncronization.Specific.Shipping

import java.sql.Date

data class ShippingDetails(
    val orderId: Int,
    val processingStartDate: Date?,
    val processingEndDate: Date?,
    val shippingDate: Date?,
    val shippingOption: Int,
    val shippingStatus: Int,
    val deliveryEmployeeId: Int? = null,
    var notes: String? = null
)
