/*
 * Extrapolates a remote presentation time in milliseconds. update stores a pts together with the
 * local monotonic time, and getCurrentPtsMs adds the elapsed milliseconds and wraps at MAX_VALUE.
 * EMPTY_PTS is a shared instance that ignores updates and always reports -1.
 */
package com.belretra.cp.common.privateaudio.remote;

class IRemotePts implements RemotePts {

    static RemotePts EMPTY_PTS = new EmptyDecoderPts();

    /**
     * Equals (2^32 - 1) / 45 rounded, which is 95443718.
     */
    private long MAX_VALUE = (long) ((Math.pow(2, 32) - 1) / 45 + 0.5);

    private long timestamp;
    private  int pts;

    IRemotePts(int pts) {
        update(pts);
    }

    @Override
    public void update(int pts) {
        this.pts = pts;
        timestamp = getCurrentTimeMs();
    }

    private long getCurrentTimeMs() {
        return System.nanoTime() / 1000000;
    }

    @Override
    public int getCurrentPtsMs() {
        long diff = getCurrentTimeMs() - timestamp;
        long current = (pts + diff) % MAX_VALUE;
        return (int) current;
    }

    private static class EmptyDecoderPts implements RemotePts {
        private EmptyDecoderPts() {}

        @Override public void update(int pts) {}
        @Override public int getCurrentPtsMs() { return -1; }
    }
}
