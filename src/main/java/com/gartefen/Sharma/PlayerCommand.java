package com.gartefen.Sharma;

/**
 * What the service may ask of its AudioPlayer; AudioPlayer.canPerform answers by the player's state.
 */
enum PlayerCommand {
	START, PAUSE, SEEK_TO
}
