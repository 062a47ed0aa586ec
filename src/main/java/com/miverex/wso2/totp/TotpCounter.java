package com.miverex.wso2.totp;

/**
 * Counts whole time steps since the Unix epoch (RFC 6238, T0 = 0). Times are in seconds.
 */
public class TotpCounter {
    private final long timeStep;

    public TotpCounter(long timeStepSeconds) {
        timeStep = timeStepSeconds;
    }

    public long getTimeStep() {
        return timeStep;
    }

    public long getValueAtTime(long seconds) {
        return seconds / timeStep;
    }

    /** The time, in seconds, at which the counter takes the given value. */
    public long getValueStartTime(long value) {
        return value * timeStep;
    }
}
