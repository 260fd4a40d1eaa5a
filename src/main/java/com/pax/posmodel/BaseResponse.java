package com.pax.posmodel;

/**
 * A response model; its fields are the properties of the JSON response.
 */
public abstract class BaseResponse {
}
