// Stand-in for Facebook's FacebookException: an error from a Facebook request.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
