/*
 * Configures NumberValidator with 1.0 and 65535.0 as its bounds.
 */
package com.velmeren.UI.Shared.Forms.Validation;

public class TCPPortValidator extends NumberValidator {
    public TCPPortValidator() {
        super(1.0, 65535.0);
    }
}
