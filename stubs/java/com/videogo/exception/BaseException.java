// Stand-in for the Ezviz SDK's BaseException: the checked error its cloud calls throw; not the vendor's code.
package com.videogo.exception;

public class BaseException extends Exception {

    public BaseException(String message) {
        super(message);
    }
}
