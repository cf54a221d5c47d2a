/*
 * One parsing step that reads fields from a buffer into an AACHeader.
 */
package com.belretra.cp.common.privateaudio.decoder;

import java.nio.ByteBuffer;

interface Parser {
	
	static final boolean VERBOSE = false;
	
	void parse(ByteBuffer buffer, AACHeader hdr);
	
}
