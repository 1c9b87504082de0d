// Stand-in for the Kingdee Cosmic class of this name: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + " - " + message);
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + " - " + message + ": " + error);
    }
}
