/*
 * Carries a successful game-server login: user id, uuid, login time string and recharge points.
 * WarriorLogin builds it from the server login callback and hands it to the caller's onSuccess,
 * and all values are fixed at construction.
 */
package com.talviria.gameServer.login.bridge;

/**
 * @ class: WarriorLoginUnifyResult
 * @ function: 登陆返回类
 */
public class WarriorLoginUnifyResult {

    private String m_ServerUserId;
    private long m_RechargePoints;
    private String m_LoginTime;
    private String m_ServerUuid;

    /**
     * Parameters follow the order of the server callback's onSuccess arguments: user id, uuid,
     * login time, recharge points.
     */
    public WarriorLoginUnifyResult(String serverUserId, String serverUuid, String loginTime, long rechargePoints){
        m_ServerUserId = serverUserId;
        m_LoginTime = loginTime;
        m_ServerUuid = serverUuid;
        m_RechargePoints = rechargePoints;
    }

    public String getLoginTime(){
        return m_LoginTime ;
    }

    public long getRechargePoints(){
        return m_RechargePoints ;
    }

    public String getServerUserId(){
        return m_ServerUserId ;
    }

    public String getServerUuid(){
        return m_ServerUuid ;
    }
}
