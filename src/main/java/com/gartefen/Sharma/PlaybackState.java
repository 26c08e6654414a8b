package com.gartefen.Sharma;

/**
 * State of the player; travels in broadcasts by name.
 */
enum PlaybackState {
	Stopped, Preparing, Playing, Paused
}
