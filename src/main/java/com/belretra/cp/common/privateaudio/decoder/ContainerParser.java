/*
 * Composite parser that runs each child in array order on the same buffer and header, so each
 * child starts where the previous one left the buffer's position.
 */
package com.belretra.cp.common.privateaudio.decoder;

import java.nio.ByteBuffer;

class ContainerParser implements Parser {
	private Parser[] parsers;
	
	ContainerParser(Parser[] parsers) {
		this.parsers = parsers;
	}
	
	@Override
	public void parse(ByteBuffer b, AACHeader hdr) {
		for (Parser p : parsers) {
			p.parse(b, hdr);
		}
	}
}
