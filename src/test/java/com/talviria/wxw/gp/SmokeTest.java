package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;

import com.talviria.core.WarriorGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("10001", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
        assertEquals("{\"login\"", WarriorGame.getInstance().getGameConfig("warrior_adjust_event").substring(0, 8));
        c.pause().stop().destroy();
    }
}
