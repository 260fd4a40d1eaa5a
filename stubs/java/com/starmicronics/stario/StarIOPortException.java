// Stand-in for Star StarIO / StarIO Extension (com.starmicronics), which the registry does not
// serve: a receipt printer SDK. Its port error.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
