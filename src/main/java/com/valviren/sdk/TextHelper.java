/*
 * Holds two public string constants for other code to reference.
 */
package com.valviren.sdk;

public class TextHelper {

    public static final String PLAYER_NAME = "玩家名字";
    public static final String PLAYER_UID = "玩家UID";

}
