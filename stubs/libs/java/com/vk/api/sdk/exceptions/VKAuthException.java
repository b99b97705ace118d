// Stand-in for VK's VKAuthException: why a login failed.
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception {

    public VKAuthException(String message) {
        super(message);
    }
}
