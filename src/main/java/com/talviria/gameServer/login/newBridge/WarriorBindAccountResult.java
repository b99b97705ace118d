package com.talviria.gameServer.login.newBridge;

/**
 * The game server's answer to a bind: the user the account now belongs to, with its save data.
 */
public class WarriorBindAccountResult {
    private String m_ServerUserId;
    private String m_ServerUuid;
    private String m_GameData;
    private String m_LoginTime;
    private String m_AccountType;
    private String m_AccountId;

    public WarriorBindAccountResult(String serverUserId, String uuid, String gameData, String loginTime, String accountType, String accountId) {
        m_ServerUserId = serverUserId;
        m_ServerUuid = uuid;
        m_GameData = gameData;
        m_LoginTime = loginTime;
        m_AccountType = accountType;
        m_AccountId = accountId;
    }

    public String getServerUserId() {
        return m_ServerUserId;
    }

    public String getGameData() {
        return m_GameData;
    }

    public String getAccountId() {
        return m_AccountId;
    }
}
