package com.velmeren.DB.Models;

import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;

/**
 * A customer held on an order (ticket).
 */
@Table(name = "DBCustomerHoldOnTicket", id = "_id")
public class DBCustomerHoldOnTicket extends OrderChildObject {
}
