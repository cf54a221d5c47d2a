/*
 * Holder for the values the ADTS parsers fill from one header.
 */
package com.belretra.cp.common.privateaudio.decoder;

class AACHeader {
    int profile;
    int sampleRate;
    int channelConfig;
    int frameLength;
}
