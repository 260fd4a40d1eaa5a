/*
 * Plain unit tests, with no Android runtime: each validator gets one value it must accept and
 * values just outside its rule.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the number, IPv4 address and MAC address validators that the settings forms use.
 */
public class AddressAndNumberValidatorsTest {

    @Test
    public void numberMustLieWithinBothBounds() {
        NumberValidator validator = new NumberValidator(5, 720);

        // 720 equals the upper bound, so the bounds are inclusive; 4.99 is rejected although it is
        // close to 5, and null is rejected rather than thrown on.
        assertTrue(validator.validate(720));
        assertFalse(validator.validate(4.99));
        assertFalse(validator.validate(null));
    }

    @Test
    public void ipv4AddressNeedsFourPartsUpTo255() {
        IPv4AddressValidator validator = new IPv4AddressValidator();

        assertTrue(validator.validate("192.168.1.20"));
        // 256 is one past the 255 limit, and three parts are one too few.
        assertFalse(validator.validate("192.168.1.256"));
        assertFalse(validator.validate("192.168.1"));
    }

    @Test
    public void macAddressNeedsSixHexPairs() {
        MacAddressValidator validator = new MacAddressValidator();

        // Upper and lower case hex digits are both accepted; five pairs are one too few, and G is
        // not a hex digit.
        assertTrue(validator.validate("00:1A:2b:3C:4d:5E"));
        assertFalse(validator.validate("00:1A:2B:3C:4D"));
        assertFalse(validator.validate("00:1A:2B:3C:4D:5G"));
    }
}
