package com.calmemex.toymail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that run the app against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startBackend() {
        TestBackend.start();
    }

    @After
    public void letTheAppSettle() {
        TestBackend.quiesce();
    }
}
