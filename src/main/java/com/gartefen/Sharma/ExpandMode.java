package com.gartefen.Sharma;

/**
 * How a playlist is expanded: MANUAL waits for a refresh.
 */
enum ExpandMode {
	MANUAL
}
