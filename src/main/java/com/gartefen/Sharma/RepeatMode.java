package com.gartefen.Sharma;

/**
 * OFF stops after the last track, ONE_TRACK repeats the current one, ALL_TRACKS wraps around.
 */
enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
