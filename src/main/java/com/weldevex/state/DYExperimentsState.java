/*
 * Only DY_NOT_READY means nothing is loaded; the three ready values differ just in where the files
 * came from.
 */
package com.weldevex.state;

/**
 * Where the experiments stand: not loaded yet, loaded from freshly downloaded files, loaded from
 * the local cache after a failed init, or loaded with the server reporting no newer files.
 */
public enum DYExperimentsState {
    DY_NOT_READY,
    DY_READY_AND_UPDATED,
    DY_READY_LOCAL_CACHE,
    DY_READY_NO_UPDATE_NEEDED
}
