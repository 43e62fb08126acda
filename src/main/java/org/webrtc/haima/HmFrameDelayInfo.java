/*
 * A holder of per-round stream figures with plain getters and setters. totalBitrate has no setter
 * and is derived only by updateTotalBitrate. Three kinds of state carry over between rounds. The
 * audio and video byte setters shift the old value into their last fields, and candidatePair with
 * lastTotalBytesReceived lets updateTotalBitrate turn a running byte count into a rate. clone uses
 * Object.clone. Every field is a primitive or a String, so the copy shares nothing mutable, and
 * later updates to the original do not reach a copy already handed out.
 */
package org.webrtc.haima;

import java.util.Map;

/**
 * What one stats round tells of the stream: delay, bitrates, frame rates, codec and jank. The
 * adapter fills it from each round and hands copies of it to the caller.
 */
public class HmFrameDelayInfo implements Cloneable {
    private long netTime;
    private long currentRoundTripTime;
    private long totalBitrate;
    private long bitrateAudio;
    private int audioLevel;
    private int frameRateEglRender;
    private long delayTime;
    private long nowDelayTime;
    private long videoBitrate;
    private int renderTime;
    private int decodeTime;
    private long jitterBuffer;
    private long frameWidthReceived;
    private long frameHeightReceived;
    private int reciveFrameCount;
    private long packetsReceived;
    private long packetsLost;
    private long targetDelay;
    private long nacksSent;
    private long pliSent;
    private long frameRateOutput;
    private long realFrameRateOutput;
    private long frameRateDecode;
    private long realFrameRateDecode;
    private int gameFps;
    private int gameRealFps;
    private String contentType;
    private String codecName;
    private String codecImplementationName;
    private int fecPackets;
    private int fecRecovered;
    private int remoteToLocalClockOffset;
    private int freezeCount;
    private int jankCount;
    private int freezeDuration;
    private int jankDuration;
    private int decodeVariance;
    private int renderVariance;
    /**
     * setBytesAudioReceived keeps this pair together. Their difference is the audio bytes received
     * between the last two calls.
     */
    private long bytesAudioReceived;
    private long lastAudioBytesReceived;
    /**
     * setVideoBytesReceived keeps this pair together in the same way for video.
     */
    private long videoBytesReceived;
    private long lastVideoBytesReceived;
    // The candidate pair whose bytes the total bitrate counts, and its bytes at the last round
    private String candidatePair;
    /**
     * Starts at 0 and is reset to 0 whenever the pair changes. The first call on a pair therefore
     * divides the whole running byte count by seconds.
     */
    private long lastTotalBytesReceived;

    public long getNetTime() {
        return netTime;
    }

    public void setNetTime(long netTime) {
        this.netTime = netTime;
    }

    public long getCurrentRoundTripTime() {
        return currentRoundTripTime;
    }

    public void setCurrentRoundTripTime(long currentRoundTripTime) {
        this.currentRoundTripTime = currentRoundTripTime;
    }

    /**
     * 0 until the first updateTotalBitrate call. There is no setter, so only that method changes
     * it.
     */
    public long getTotalBitrate() {
        return totalBitrate;
    }

    public long getBitrateAudio() {
        return bitrateAudio;
    }

    public void setBitrateAudio(long bitrateAudio) {
        this.bitrateAudio = bitrateAudio;
    }

    public int getAudioLevel() {
        return audioLevel;
    }

    public void setAudioLevel(int audioLevel) {
        this.audioLevel = audioLevel;
    }

    public int getFrameRateEglRender() {
        return frameRateEglRender;
    }

    public void setFrameRateEglRender(int frameRateEglRender) {
        this.frameRateEglRender = frameRateEglRender;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public long getNowDelayTime() {
        return nowDelayTime;
    }

    public void setNowDelayTime(long nowDelayTime) {
        this.nowDelayTime = nowDelayTime;
    }

    public long getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(long videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getRenderTime() {
        return renderTime;
    }

    public void setRenderTime(int renderTime) {
        this.renderTime = renderTime;
    }

    public int getDecodeTime() {
        return decodeTime;
    }

    public void setDecodeTime(int decodeTime) {
        this.decodeTime = decodeTime;
    }

    public long getJitterBuffer() {
        return jitterBuffer;
    }

    public void setJitterBuffer(long jitterBuffer) {
        this.jitterBuffer = jitterBuffer;
    }

    public long getFrameWidthReceived() {
        return frameWidthReceived;
    }

    public void setFrameWidthReceived(long frameWidthReceived) {
        this.frameWidthReceived = frameWidthReceived;
    }

    public long getFrameHeightReceived() {
        return frameHeightReceived;
    }

    public void setFrameHeightReceived(long frameHeightReceived) {
        this.frameHeightReceived = frameHeightReceived;
    }

    public int getReciveFrameCount() {
        return reciveFrameCount;
    }

    public void setReciveFrameCount(int reciveFrameCount) {
        this.reciveFrameCount = reciveFrameCount;
    }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public void setPacketsReceived(long packetsReceived) {
        this.packetsReceived = packetsReceived;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(long packetsLost) {
        this.packetsLost = packetsLost;
    }

    public long getTargetDelay() {
        return targetDelay;
    }

    public void setTargetDelay(long targetDelay) {
        this.targetDelay = targetDelay;
    }

    public long getNacksSent() {
        return nacksSent;
    }

    public void setNacksSent(long nacksSent) {
        this.nacksSent = nacksSent;
    }

    public long getPliSent() {
        return pliSent;
    }

    public void setPliSent(long pliSent) {
        this.pliSent = pliSent;
    }

    public long getFrameRateOutput() {
        return frameRateOutput;
    }

    public void setFrameRateOutput(long frameRateOutput) {
        this.frameRateOutput = frameRateOutput;
    }

    public long getRealFrameRateOutput() {
        return realFrameRateOutput;
    }

    public void setRealFrameRateOutput(long realFrameRateOutput) {
        this.realFrameRateOutput = realFrameRateOutput;
    }

    public long getFrameRateDecode() {
        return frameRateDecode;
    }

    public void setFrameRateDecode(long frameRateDecode) {
        this.frameRateDecode = frameRateDecode;
    }

    public long getRealFrameRateDecode() {
        return realFrameRateDecode;
    }

    public void setRealFrameRateDecode(long realFrameRateDecode) {
        this.realFrameRateDecode = realFrameRateDecode;
    }

    public int getGameFps() {
        return gameFps;
    }

    public void setGameFps(int gameFps) {
        this.gameFps = gameFps;
    }

    public int getGameRealFps() {
        return gameRealFps;
    }

    public void setGameRealFps(int gameRealFps) {
        this.gameRealFps = gameRealFps;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCodecName() {
        return codecName;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    public String getCodecImplementationName() {
        return codecImplementationName;
    }

    public void setCodecImplementationName(String codecImplementationName) {
        this.codecImplementationName = codecImplementationName;
    }

    public int getFecPackets() {
        return fecPackets;
    }

    public void setFecPackets(int fecPackets) {
        this.fecPackets = fecPackets;
    }

    public int getFecRecovered() {
        return fecRecovered;
    }

    public void setFecRecovered(int fecRecovered) {
        this.fecRecovered = fecRecovered;
    }

    public int getRemoteToLocalClockOffset() {
        return remoteToLocalClockOffset;
    }

    public void setRemoteToLocalClockOffset(int remoteToLocalClockOffset) {
        this.remoteToLocalClockOffset = remoteToLocalClockOffset;
    }

    public int getFreezeCount() {
        return freezeCount;
    }

    public void setFreezeCount(int freezeCount) {
        this.freezeCount = freezeCount;
    }

    public int getJankCount() {
        return jankCount;
    }

    public void setJankCount(int jankCount) {
        this.jankCount = jankCount;
    }

    public int getFreezeDuration() {
        return freezeDuration;
    }

    public void setFreezeDuration(int freezeDuration) {
        this.freezeDuration = freezeDuration;
    }

    public int getJankDuration() {
        return jankDuration;
    }

    public void setJankDuration(int jankDuration) {
        this.jankDuration = jankDuration;
    }

    public int getDecodeVariance() {
        return decodeVariance;
    }

    public void setDecodeVariance(int decodeVariance) {
        this.decodeVariance = decodeVariance;
    }

    public int getRenderVariance() {
        return renderVariance;
    }

    public void setRenderVariance(int renderVariance) {
        this.renderVariance = renderVariance;
    }

    /**
     * Keeps the value before as getLastAudioBytesReceived.
     */
    public void setBytesAudioReceived(long bytesAudioReceived) {
        // The old value must be copied before the new one overwrites it. Example: set 1000 then
        // 3000, which leaves last at 1000 and current at 3000. On the first call last becomes 0,
        // the field's default.
        this.lastAudioBytesReceived = this.bytesAudioReceived;
        this.bytesAudioReceived = bytesAudioReceived;
    }

    public long getBytesAudioReceived() {
        return bytesAudioReceived;
    }

    /**
     * Returns 0 until setBytesAudioReceived has been called at least twice.
     */
    public long getLastAudioBytesReceived() {
        return lastAudioBytesReceived;
    }

    /**
     * Keeps the value before as getLastVideoBytesReceived.
     */
    public void setVideoBytesReceived(long videoBytesReceived) {
        // Same order as the audio setter. Swapping these two lines would make the last value equal
        // the new one every time.
        this.lastVideoBytesReceived = this.videoBytesReceived;
        this.videoBytesReceived = videoBytesReceived;
    }

    public long getVideoBytesReceived() {
        return videoBytesReceived;
    }

    /**
     * Returns 0 until setVideoBytesReceived has been called at least twice.
     */
    public long getLastVideoBytesReceived() {
        return lastVideoBytesReceived;
    }

    /**
     * The total bitrate is the bytes received on this candidate pair since the last call, per
     * second. A new pair counts from zero.
     */
    public void updateTotalBitrate(long bytesReceived, String localCandidateId, String remoteCandidateId, int seconds) {
        // String concatenation never yields null, so a null id becomes the text "null" and the key
        // is always a non-null string.
        String pair = localCandidateId + "/" + remoteCandidateId;
        // candidatePair starts as null, and pair is never null, so the first call is always
        // treated as a new pair.
        if (!pair.equals(candidatePair)) {
            candidatePair = pair;
            // Example: the first round on a new pair reports bytesReceived 500000 with seconds 1,
            // giving totalBitrate 500000.
            lastTotalBytesReceived = 0;
        }
        // The result is bytes per second, with no conversion to bits, and the long division
        // truncates. Example: the last count was 300000, this round reports 900000 over seconds 2,
        // giving (900000 - 300000) / 2 = 300000. seconds 0 throws ArithmeticException.
        totalBitrate = (bytesReceived - lastTotalBytesReceived) / seconds;
        // Stored only after the division, so the next call on the same pair measures from this
        // round's count.
        lastTotalBytesReceived = bytesReceived;
    }

    /**
     * The same from the members of an RTCStats candidate pair.
     */
    public void updateTotalBitrate(Map<String, Object> members, int seconds) {
        // Each member goes through String.valueOf, so a number whose text is a plain integer, such
        // as a Long or BigInteger, parses. A missing bytesReceived becomes "null", and
        // Long.parseLong then throws NumberFormatException.
        updateTotalBitrate(Long.parseLong(String.valueOf(members.get("bytesReceived"))),
                String.valueOf(members.get("localCandidateId")),
                String.valueOf(members.get("remoteCandidateId")), seconds);
    }

    @Override
    public HmFrameDelayInfo clone() throws CloneNotSupportedException {
        // Works because the class implements Cloneable. The covariant return type spares callers a
        // cast.
        return (HmFrameDelayInfo) super.clone();
    }
}
