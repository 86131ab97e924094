/*
 * Event payload carrying the experiments state once the experiments are ready.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.state.DYExperimentsState;

public class DYExperimentsReadyMsg {

    private final DYExperimentsState mExperimentsState;

    public DYExperimentsReadyMsg(DYExperimentsState experimentsState) {
        mExperimentsState = experimentsState;
    }

    public DYExperimentsState getExperimentsState() {
        return mExperimentsState;
    }
}
