// Stand-in for the platform's business exception: an unchecked exception with a message for the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("KDBizException", message));
    }
}
