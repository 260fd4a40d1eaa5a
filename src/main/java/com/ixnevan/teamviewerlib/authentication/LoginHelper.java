/*
 * Attaches an account login token to a BCommand by passing the command's native handle to a JNI
 * function.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

public class LoginHelper {
    
    public static void addAccountLogin(BCommand aCommand, long aLogin, int aTokenType, String aTokenValue) {
        // The cast keeps only the low 32 bits of the login.
        jniAddLoginTokenToBCommand(aCommand.getNativeHandle(), (int) aLogin, aTokenType, aTokenValue);
    }
    
    private static native void jniAddLoginTokenToBCommand(long CommandHandle, int aLogin, int aTokenType, String aTokenValue);
}
