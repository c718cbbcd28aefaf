package com.valviren.sdk;

/**
 * The kind of the active network and its signal level in percent.
 */
public class NetworkSignal {
    public enum TYPE {UNKNOWN, WIFI, MOBILE}

    private TYPE type;
    private int level;

    public NetworkSignal(TYPE type, int level) {
        this.type = type;
        this.level = level;
    }

    public TYPE getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }
}
