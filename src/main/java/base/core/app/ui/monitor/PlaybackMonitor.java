package base.core.app.ui.monitor;

/**
 * Declared for the main screen, which holds a reference that is never set.
 */
public class PlaybackMonitor {
}
