/*
 * Subclasses assign mApp in their @Before. closeApp closes it after each test and skips it if
 * set-up failed before assigning it.
 */
package com.velmeren.UI.Modules;

import org.junit.After;

/**
 * A module test: its set-up starts the signed-in app, which is closed after each test.
 */
public abstract class ModuleTest {
    SignedInApp mApp;

    @After
    public void closeApp() {
        if (mApp != null) {
            mApp.close();
        }
    }
}
