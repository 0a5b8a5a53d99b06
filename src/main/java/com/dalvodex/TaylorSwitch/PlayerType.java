/*
 * With one constant, every ordinal read back maps to STREAM.
 */
package com.dalvodex.TaylorSwitch;

/** The player that plays a screen's playlist; its ordinal is the PLAYER_TYPE extra. */
public enum PlayerType
{
	STREAM
}
