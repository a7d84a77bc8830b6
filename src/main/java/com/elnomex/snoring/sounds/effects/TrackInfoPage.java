package com.elnomex.snoring.sounds.effects;

/**
 * A loaded page of track info; the info dialog shows the track's own title and description with
 * it.
 */
final class TrackInfoPage {
}
