/*
 * Empty abstract base type with no members.
 */
package com.pax.poslink.peripheries.tech;

public abstract class BasicTechnology {

}
