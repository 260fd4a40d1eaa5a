package com.pax.posmodel;

/**
 * A request model; its fields are the properties of the JSON request.
 */
public abstract class BaseRequest {
}
