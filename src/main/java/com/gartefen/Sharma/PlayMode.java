package com.gartefen.Sharma;

/**
 * How a remote episode is played: streamed, or downloaded first. Stored by name in preferences.
 */
enum PlayMode {
	STREAM, DOWNLOAD
}
