package com.talviria.warriorAnalytics;

import org.json.JSONObject;

/**
 * Asked for the game's super properties each time an event is tracked.
 */
public interface WarriorThinkingSetSuperPropertiesListener {
    JSONObject getGameInfo();
}
