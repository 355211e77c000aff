// Stand-in for the platform's exception; the message is the error code's, with {0}, {1}… filled in.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(ResManager.loadKDString(errorCode.getMessage(), errorCode.getCode(), "", args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        this(errorCode, args);
        initCause(cause);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
