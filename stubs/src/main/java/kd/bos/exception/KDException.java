// Stand-in for the host platform: the platform's base runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
