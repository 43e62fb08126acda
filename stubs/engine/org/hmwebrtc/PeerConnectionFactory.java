/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class Options {
    }

    public static class InitializationOptions {
        final String fieldTrials;

        private InitializationOptions(String fieldTrials) {
            this.fieldTrials = fieldTrials;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private String fieldTrials = "";

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(fieldTrials);
            }
        }
    }

    public static class Builder {
        private VideoDecoderFactory decoderFactory = new SoftwareVideoDecoderFactory();

        /**
         * This stub ignores the options, unlike WebRTC, which applies them to the factory it
         * builds.
         */
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(decoderFactory);
        }
    }

    private static String fieldTrials = "";
    private final VideoDecoderFactory decoderFactory;

    private PeerConnectionFactory(VideoDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    public static void initialize(InitializationOptions options) {
        fieldTrials = options.fieldTrials;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer, decoderFactory.getSupportedCodecs(),
                fieldTrials.contains("WebRTC-FlexFEC-03/Enabled/"));
    }

    /**
     * This does nothing in the stub, unlike WebRTC, which frees the native factory.
     */
    public void dispose() {
    }
}
