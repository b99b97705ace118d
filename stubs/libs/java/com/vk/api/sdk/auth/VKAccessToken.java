// Stand-in for VK's VKAccessToken: the signed-in user's id.
package com.vk.api.sdk.auth;

import com.vk.dto.common.id.UserId;

public class VKAccessToken {

    private final UserId userId;

    public VKAccessToken(UserId userId) {
        this.userId = userId;
    }

    public UserId getUserId() {
        return userId;
    }
}
