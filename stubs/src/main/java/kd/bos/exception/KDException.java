// Stand-in for the Kingdee Cosmic class of this name.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
