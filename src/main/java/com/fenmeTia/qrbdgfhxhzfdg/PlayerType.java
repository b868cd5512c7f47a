/*
 * Holds one constant, so every track is played the same way.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * How podcast tracks are played: STREAM plays them from the network as they download.
 */
public enum PlayerType {
	STREAM
}
