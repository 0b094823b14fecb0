/*
 * Abstract JUnit base run by Robolectric: subclasses inherit the runner, TestBackend.start runs
 * before each test, and the after step runs after it.
 */
package com.calmemex.toymail;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the tests that run the app against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startBackend() {
        TestBackend.start();
    }

    /**
     * Lets the app finish its work, then drops the screens' broadcast receivers: the local
     * broadcast manager is a process-wide singleton, and the next test's broadcasts must not
     * reach this test's screens.
     */
    @After
    public void letTheAppSettle() throws Exception {
        TestBackend.quiesce();
        // The manager keeps its instance in a private static field; setting that field to null
        // makes the next getInstance build a fresh one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
