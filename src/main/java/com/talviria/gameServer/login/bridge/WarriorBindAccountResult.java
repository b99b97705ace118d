/*
 * Carries the outcome of a completed account bind: the game-server user id and uuid, the game data
 * string fetched after binding, and the login type used. All four values are set once in the
 * constructor and only read back through getters.
 */
package com.talviria.gameServer.login.bridge;

/**
 * @ class: WarriorBindAccountResult
 * @ function: 绑定账号返回类
 */
public class WarriorBindAccountResult {

    private String m_ServerUserId;
    private String m_ServerUuid;
    private String m_GameData;
    /**
     * Int login type copied from WarriorLogin's current login type when the bind result is built.
     */
    private int m_LoginType;

    public WarriorBindAccountResult(String serverUserId, String uuid, String gameData, int loginType){
        m_ServerUserId = serverUserId;
        m_ServerUuid = uuid;
        m_GameData = gameData;
        m_LoginType = loginType;
    }

    public String getGameData(){
        return m_GameData;
    }

    public int getLoginType(){
        return m_LoginType;
    }

    public String getServerUserId(){
        return m_ServerUserId;
    }

    public String getServerUuId(){
        return m_ServerUuid;
    }
}
