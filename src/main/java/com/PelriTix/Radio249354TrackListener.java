/*
 * Hands a stream status result and ai to showTrackInfo. On StreamInfoTask2's connection or parse
 * error it records the failing URL in lastBadHtml.
 */
package com.PelriTix;

final class Radio249354TrackListener implements StreamInfoTask2.TrackListener {
        final Radio249354 radio;
        final AudioItem ai;

        Radio249354TrackListener(Radio249354 radio, AudioItem ai) {
            this.radio = radio;
            this.ai = ai;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            radio.showTrackInfo(ai, streamInfo);
        }

        @Override
        public final void onError(String errorHtml, int errorCode) {
            // Only -3 and -1 are kept. StreamInfoTask2 then calls onStreamInfo with
            // StreamInfo.empty().
            if (errorCode == -3 || errorCode == -1) {
              radio.lastBadHtml = errorHtml;
            }
        }
    }
