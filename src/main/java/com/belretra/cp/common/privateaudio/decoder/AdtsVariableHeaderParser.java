/*
 * Reads header bytes 3 to 5 as one 24-bit value and stores bits 17 to 5, the 13-bit
 * aac_frame_length, in the AACHeader.
 */
package com.belretra.cp.common.privateaudio.decoder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class AdtsVariableHeaderParser implements Parser {

    Map<String, Integer> props = new HashMap<String, Integer>();
    static final String TAG = "AACExtractor";

    @Override
    public void parse(ByteBuffer buf, AACHeader hdr) {
        // Masking with 0xFFFF and 0xFF stops the sign extension of the short and the byte from
        // corrupting the combined value.
        int n1 = (buf.getShort() & 0xFFFF) << 8;
        int n2 = (buf.get() & 0xFF);
        int n = (n1 | n2) & 0xFFFFFF;

        int copyright_identification_bit = (n >> 19) & 0x1;
        int copyright_identification_start = (n >> 18) & 0x1;
        int aac_frame_length = (n >> 5) & 0x1FFF;
        hdr.frameLength = aac_frame_length;
        props.put("copyright_identification_bit", copyright_identification_bit);
        props.put("copyright_identification_start", copyright_identification_start);
        props.put("aac_frame_length", aac_frame_length);

        dump();
    }

    private void dump() {
    }
}
