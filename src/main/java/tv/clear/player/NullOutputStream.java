/*
 * An OutputStream that discards everything written to it; kind only decides how much argument
 * checking comes first and what toString returns.
 */
package tv.clear.player;

import java.io.IOException;
import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
	public final int kind;

	public NullOutputStream(int kind) {
		this.kind = kind;
	}

	private final void discardInt(int value) {
	}
	private final void discardCount(int count) {
	}
	private final void discardBytes(byte[] bytes, int offset, int count) {
	}
	private final void discardLength(int length) {
	}
	private final void discardRange(byte[] bytes, int offset, int count) {
	}
	@Override
	public void write(byte[] bytes) throws IOException {
		switch (this.kind) {
			case 2: {
				// getClass makes a null array throw NullPointerException; nothing is written.
				bytes.getClass();
				return;
			}
			default: {
				// OutputStream.write(byte[]) forwards to the three-argument write below, which
				// also discards.
				super.write(bytes);
				return;
			}
		}
	}
	@Override
	public final void write(int value) {
		// Single bytes are dropped for every kind.
		int current = this.kind;
	}

	@Override
	public final void write(byte[] bytes, int offset, int length) {
		switch (this.kind) {
			// Kinds 0 and 1 ignore the arguments entirely.
			case 0:
			case 1:
				break;
			default: {
				bytes.getClass();
				com.google.common.base.Preconditions.checkPositionIndexes(offset, length + offset, bytes.length);
				break;
			}
		}
	}

	@Override
	public String toString() {
		switch (this.kind) {
			case 2:
				return "ByteStreams.nullOutputStream()";
			default:
				return super.toString();
		}
	}
}
