package com.PelriTix;

/** The kind of player the screens use; the radio stations play streams. */
public enum PlayerType {
    STREAM
}
