/*
 * Combines the fixed-header and variable-header ADTS parsers, in that order, into a
 * ContainerParser, and parse hands each buffer to it.
 */
package com.belretra.cp.common.privateaudio.decoder;

import java.nio.ByteBuffer;

class AACParser implements Parser {

    private ContainerParser cont;

    AACParser() {
        Parser[] array = {
                new AdtsFixedHeaderParser(),
                new AdtsVariableHeaderParser(),
        };
        cont = new ContainerParser(array);
    }

    @Override
    public void parse(ByteBuffer buf, AACHeader hdr) {
        cont.parse(buf, hdr);
    }
}
