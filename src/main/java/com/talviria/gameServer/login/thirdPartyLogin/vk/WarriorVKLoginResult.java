/*
 * Holds the VK user id that a successful sign-in returns.
 */
package com.talviria.gameServer.login.thirdPartyLogin.vk;

public class WarriorVKLoginResult {
    private String m_UserId;

    public WarriorVKLoginResult(String userId) {
        m_UserId = userId;
    }

    public String getUserId() {
        return m_UserId;
    }
}
