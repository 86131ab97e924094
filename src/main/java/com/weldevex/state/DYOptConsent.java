/*
 * DYStateHandler stores consent by value name and reads it back with valueOf.
 */
package com.weldevex.state;

/**
 * The user's consent to tracking; OPT_OUT stops the tracking API calls.
 */
public enum DYOptConsent {
    OPT_IN,
    OPT_OUT
}
