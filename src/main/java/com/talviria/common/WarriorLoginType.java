/*
 * Integer login kinds; WarriorLoginBridge passes Tourist to WarriorLogin.login.
 */
package com.talviria.common;

public class WarriorLoginType {
    public static final int Tourist = 0;
    public static final int Facebook = 1;
    public static final int Google = 2;
    public static final int VK = 3;
}
