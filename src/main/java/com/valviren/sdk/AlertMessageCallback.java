package com.valviren.sdk;

/**
 * Run by the game when the player confirms an AlertMessage.
 */
public interface AlertMessageCallback extends Callback {
}
