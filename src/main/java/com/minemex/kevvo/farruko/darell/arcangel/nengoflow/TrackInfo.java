package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

/**
 * Tags read from a track; a tag the track lacks is null.
 */
final class TrackInfo {

    /**
     * Set once, never changed; each of the three may be null.
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
