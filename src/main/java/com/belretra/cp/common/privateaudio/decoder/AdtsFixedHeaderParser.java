/*
 * Decodes the ADTS fixed header from the buffer's first four bytes and throws on a bad syncword or
 * frequency index. It writes the profile, channel configuration and sample rate into the
 * AACHeader. It then steps the position back one byte, so the variable-header parser starts at
 * byte 3.
 */
package com.belretra.cp.common.privateaudio.decoder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class AdtsFixedHeaderParser implements Parser {

    private Map<String, Integer> props = new HashMap<>();

    private static final String TAG = "AACExtractor";

    @Override
    public void parse(ByteBuffer buf, AACHeader hdr) {
        // ByteBuffer reads big-endian by default. Bytes FF F1 50 80 give n = 0xFFF15080: syncword
        // 0xFFF, profile 1, frequency index 4 and channel config 2.
        int n = buf.getInt();
        int syncword = (n >> 20) & 0xFFF;
        if (syncword != 0xFFF) {
            throw new IllegalArgumentException("Invalid syncword, " + Integer.toHexString(syncword));
        }
        int id = (n >> 19) & 0x1;
        int layer = (n >> 17) & 0x3;
        int protection_absent = (n >> 16) & 0x1;
        int profile = (n >> 14) & 0x3;
        int sample_frequency_index = (n >> 10) & 0xF;
        int private_bit = (n >> 9) & 0x1;
        int channel_config = (n >> 6) & 0x7;
        int original_copy = (n >> 5) & 0x1;
        int home = (n >> 4) & 0x1;
        props.put("syncword", syncword);
        props.put("id", id);
        props.put("layer", layer);
        props.put("protection_absent", protection_absent);
        props.put("profile", profile);
        props.put("sample_frequency_index", sample_frequency_index);
        props.put("private_bit", private_bit);
        props.put("channel_config", channel_config);
        props.put("original_copy", original_copy);
        props.put("home", home);
        // the last byte read also starts the variable header
        buf.position(buf.position() - 1);
        hdr.channelConfig = channel_config;
        hdr.sampleRate = this.getSampleRate(sample_frequency_index);
        hdr.profile = profile;

        dump();
    }

    /**
     * Example: index 4 gives 44100. Indices 12 to 15 are outside the table and throw.
     */
    private int getSampleRate(int index) {
        int[] table = {
                96000,
                88200,
                64000,
                48000,
                44100,
                32000,
                24000,
                22050,
                16000,
                12000,
                11025,
                8000
        };
        if (index < 0 || index >= table.length) {
            throw new IllegalArgumentException("Invalid sample_frequency_index, " + index);
        }
        return table[index];
    }

    private void dump() {
    }
}
