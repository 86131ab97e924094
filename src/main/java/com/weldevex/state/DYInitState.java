/*
 * The only value; DYState holds null here until it is set.
 */
package com.weldevex.state;

/**
 * Reported in a DYState when the engine could not start.
 */
public enum DYInitState {
    INIT_FAILED
}
