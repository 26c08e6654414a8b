package com.gartefen.Sharma;

/**
 * Why a playlist moves on: MANUAL is the user's next, AUTOMATIC is the end of a track.
 */
enum AdvanceMode {
	MANUAL, AUTOMATIC
}
