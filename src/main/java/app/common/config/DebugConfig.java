/*
 * Global debug switch; the play screen reads it once on creation to decide whether to show player
 * statistics.
 */
package app.common.config;

/**
 * Debug switches of the player: statistics view and middleware debug mode.
 */
public class DebugConfig {
    public static boolean debug = false;
}
