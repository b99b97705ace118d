/*
 * Reads every string entry of the params XML with a regex and checks that config returns each
 * value whole under its name. It also checks the entry count, that an absent key reads as empty,
 * and the size of the JSON held in warrior_adjust_event.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.talviria.gameServer.core.WarriorGameServer;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameParamsTest extends GameTestBase {

    @Test
    public void everyParamIsReadWholeAndAnAbsentKeyIsEmpty() throws Exception {
        startApp();
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/xml/warrior_sdk_params.xml")), StandardCharsets.UTF_8);
        Matcher entry = Pattern.compile("<string name=\"([^\"]+)\">(.*?)</string>").matcher(xml);
        int entries = 0;
        while (entry.find()) {
            assertEquals(entry.group(1), entry.group(2), config(entry.group(1)));
            entries++;
        }
        // Adding or removing a param must change this count of 15.
        assertEquals(15, entries);
        assertEquals("", config("no_such_key"));
        assertEquals(9, JSON.parseObject(config("warrior_adjust_event")).size());
        // the empty warrior_server_id picks the first game server
        assertEquals("https://server1.game-host.example", WarriorGameServer.getInstance().getServerUrl());
    }
}
