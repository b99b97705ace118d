/*
 * Holds the Facebook user id and access token that WarriorFacebookLogin reports; nothing here
 * changes them after construction.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

public class WarriorFBLoginResult {
    private String m_UserId;
    private String m_Token;

    public WarriorFBLoginResult(String userId, String token) {
        m_UserId = userId;
        m_Token = token;
    }

    public String getUserId() {
        return m_UserId;
    }

    public String getToken() {
        return m_Token;
    }
}
