/*
 * Checks the failure codes of cloud get, set and delete and of game-data upload, first while
 * logged out, then with a session the server no longer knows. Cloud results are read back through
 * unity by message name, uploads through the callback. Logged out gives 1000 and empty data 1001;
 * the unknown token gives 1002 for get and 2001 for upload, and set and delete report false.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talviria.gameServer.gameData.WarriorGameServerData;
import com.talviria.gameServer.gameData.WarriorGameServerDataUploadCallback;
import com.talviria.wxw.gp.login.WarriorLogin;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServers;

public class GameDataCodesTest extends GameTestBase {
    /**
     * Copy-on-write because results may be added from another thread while the test thread polls
     * the size.
     */
    private final List<String> m_Uploads = new CopyOnWriteArrayList<>();

    /**
     * Returns the first result added after this call, so each upload is read on its own even when
     * earlier results are still in the list.
     */
    private String upload(String data) {
        int before = m_Uploads.size();
        WarriorGameServerData.getInstance().uploadGameData(data, new WarriorGameServerDataUploadCallback() {
            @Override
            public void onSuccess() {
                m_Uploads.add("ok");
            }

            @Override
            public void onFailed(String code) {
                m_Uploads.add(code);
            }
        });
        waitFor("the upload result", () -> m_Uploads.size() > before);
        return m_Uploads.get(before);
    }

    @Test
    public void cloudDataFailuresCarryTheirCodes() {
        startApp();
        WarriorLogin.getCloudSave();
        assertEquals("1000", unity("OnGetCloudSaveFail"));
        WarriorLogin.deleteCloudSave();
        assertEquals("false", unity("OnDeleteCloudSaveResult"));
        // empty data is refused before the login check
        assertEquals("1001", upload(""));
        assertEquals("1000", upload("{}"));

        login();
        // the server forgets every session: the token is unknown from now on
        StandInServers.reset();
        WarriorLogin.getCloudSave();
        assertEquals("1002", unity("OnGetCloudSaveFail"));
        WarriorLogin.setCloudSave(4, "{\"lv\":1}");
        // The set result puts the slot, 4, before the flag.
        assertEquals("4|false", unity("OnSetCloudSaveResult"));
        assertEquals("2001", upload("{\"lv\":1}"));
        WarriorLogin.deleteCloudSave();
        assertEquals("false", unity("OnDeleteCloudSaveResult"));
        // a failed delete leaves the kept login alone
        assertTrue(app.getSharedPreferences("WarriorLoginPref", Context.MODE_PRIVATE).contains("warrior_user_id"));
    }
}
