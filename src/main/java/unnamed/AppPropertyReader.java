package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Reads a string from the application descriptor via
 * {@code MIDlet.getAppProperty()}; returns null on failure.
 */
public final class AppPropertyReader {
    /**
     * Any exception from getAppProperty becomes null, the same result as a missing key.
     */
    public static String readProperty(MIDlet midlet, String key) {
        try {
            return midlet.getAppProperty(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
