// Stand-in for VK's UserId: a numeric user id whose text form is the number.
package com.vk.dto.common.id;

public class UserId {

    private final long value;

    public UserId(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
