package com.gartefen.Sharma;

/**
 * Order in which a playlist is played.
 */
enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
