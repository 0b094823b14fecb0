/*
 * Stand-in for Fabric's kit base class (crash reporting is not served here): only what the app
 * calls. See README, "Stand-ins".
 */
package io.fabric.sdk.android;

/**
 * Declares no members here, unlike Fabric's Kit, which has abstract methods for a kit's
 * identifier, version and background work.
 */
public abstract class Kit {
}
