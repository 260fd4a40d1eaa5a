/*
 * Marks a web task that belongs to one customer, identified by an Integer id.
 */
package com.velmeren.isskit.Webservice;

/**
 * A web task made for one customer.
 */
public interface ICustomerWebTask {
    Integer getCustomerId();
}
