/*
 * Holds the in-memory list of rewarded ads and the one currently playing. loadLocalConfig fills
 * the list, randomAd picks an entry, and getCurrentAdInfo hands that entry to the player.
 */
package com.talviria.advertisement;

import com.talviria.R;

import java.util.ArrayList;
import java.util.List;

public class WarriorRewardedAdData {
    private static WarriorRewardedAdData m_Inst = null;

    public static WarriorRewardedAdData getInstance() {
        if (m_Inst == null)
            m_Inst = new WarriorRewardedAdData();
        return m_Inst;
    }

    public class RewardedAdInfo{
        public int id;
        public String name;
        public int rawId;
        public double price;
        public int weight;
    }

    private List<RewardedAdInfo> m_RewardedAdInfos = new ArrayList<>();
    private RewardedAdInfo m_CurrentPlayAdInfo = null;

    private RewardedAdInfo newAdInfo(int id, String name, int rawId, double price, int weight){
        RewardedAdInfo info = new RewardedAdInfo();
        info.id = id;
        info.price = price;
        info.rawId = rawId;
        info.name = name;
        info.weight = weight;
        return info;
    }

    public RewardedAdInfo getCurrentAdInfo(){
        if(m_CurrentPlayAdInfo == null){
            // Falls back to the first entry when randomAd has not run; with an empty list, as
            // before loadLocalConfig, get(0) throws IndexOutOfBoundsException.
            m_CurrentPlayAdInfo = m_RewardedAdInfos.get(0);
        };
        return m_CurrentPlayAdInfo;
    }

    public void loadLocalConfig(){
        // Each call appends both entries, so calling it twice leaves four.
        m_RewardedAdInfos.add(newAdInfo(1,"ad1", R.raw.reward_ad_1,0.01f,100));
        m_RewardedAdInfos.add(newAdInfo(2,"ad2", R.raw.reward_ad_1,0.01f,100));
    }

    public void randomAd(){
        // Uniform pick: Math.random is in [0,1), so with two entries 0.7 gives floor(1.4) = 1, and
        // the index never reaches size; weight is not consulted.
        int index = (int) Math.floor(Math.random() * m_RewardedAdInfos.size());
        m_CurrentPlayAdInfo = m_RewardedAdInfos.get(index);
    }
}
