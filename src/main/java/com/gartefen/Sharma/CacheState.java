package com.gartefen.Sharma;

/**
 * State of a playlist cache while it is read or written.
 */
enum CacheState {
	PENDING, RUNNING, DONE, ERROR, CANCELLED
}
