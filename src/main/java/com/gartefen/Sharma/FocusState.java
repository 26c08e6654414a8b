package com.gartefen.Sharma;

/**
 * Whether the service holds the audio focus.
 */
enum FocusState {
	NoFocus, Focused
}
