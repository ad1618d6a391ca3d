package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

/**
 * How podcast tracks are played.
 */
enum PlayerType {
    /** Tracks are streamed by the player. */
    STREAM
}
