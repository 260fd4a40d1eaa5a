package com.norvator.api.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Input stream over a fixed byte array that is refilled from an 8192-byte staging buffer, so
 * producers can append bytes while a consumer reads.
 */
public class ByteArrayExInputStream extends InputStream {
	private static final String TAG = "ByteArrayExInputStream";
protected byte[]                     buf;

protected int                        pos;

protected int                        mark     = 0;

protected int                        count;

/**
 * Staging buffer fed by addInputBuffer; its position is the number of pending bytes, and close
 * sets it to null.
 */
protected ByteBuffer prepBuf = ByteBuffer.allocate(8192);

/**
 * Starts empty with an 8192-byte read buffer, the same size as the staging buffer, so a full drain
 * always fits.
 */
public ByteArrayExInputStream() {
	buf = new byte[8192];
	count = 0;
}


/**
 * <p>Constructs a new {@code ByteArrayExInputStream} full of data.
 * The stream position is set to the beginning of the data.
 * <strong>This constructor does not copy the behavior of java.io.ByteArrayInputStream!
 * It does not copy the data, it reuses it!</strong>
 */
public ByteArrayExInputStream(byte[] buf) {
	this.buf = buf;
	this.count = buf.length;
}

/**
 * The end is clamped to buf.length; for example, offset 6 and length 10 on an 8-byte array give
 * count 8.
 */
public ByteArrayExInputStream(byte[] buf, int offset, int length) {
	this.buf = buf;
	pos = offset;
	mark = offset;
	count = offset + length > buf.length ? buf.length : offset + length;
}

void checkOffsetAndCount(int arrayLength, int offset, int count) {
	// The OR of offset and count is negative when either one is, so one comparison rejects both.
	if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
		throw new ArrayIndexOutOfBoundsException();
	}
}


@Override
public synchronized int available() throws IOException {
	if (this.prepBuf == null) {
		throw new IOException("buffer not available.");
	}
	if (pos < count) {
		return count - pos;
	}
	// Lock the staging buffer so that a concurrent addInputBuffer cannot write while it is being
	// drained.
	synchronized (prepBuf) {
		int size = prepBuf.position();
		if (size == 0) {
			return 0;
		}
		((Buffer) prepBuf).rewind();
		prepBuf.get(buf, 0, size);
		((Buffer) prepBuf).rewind();
		this.count = size;
		this.pos = 0;
		this.mark = 0;
	}
	// When nothing is pending, the count comes from the bytes already in buf.
	return count - pos;
}

/**
 * Closes this stream and frees resources associated with this stream.
 */
@Override
public void close() throws IOException {
	// Local copy keeps the null check and the lock on the same object even if another thread
	// clears the field.
	ByteBuffer prepBuf = this.prepBuf;
	if (prepBuf == null) {
		return;
	}
	synchronized (prepBuf) {
		this.prepBuf = null;
	}
}

/**
 * Sets a mark position in this ByteArrayExInputStream. The parameter {@code readLimit}
 * is ignored. Sending {@code reset()} will reposition the stream back to the
 * marked position.
 *
 * @param readLimit
 *            ignored.
 * @see #markSupported()
 * @see #reset()
 */
@Override
public synchronized void mark(int readLimit) {
	mark = pos;
}

/**
 * Indicates whether this stream supports the {@code mark()} and {@code reset()}
 * methods. Returns {@code true} since this class supports these methods.
 *
 * @return always {@code true}.
 * @see #mark(int)
 * @see #reset()
 */
@Override
public boolean markSupported() {
	return true;
}

/**
 * Reads a single byte from this stream and returns it as an integer in the
 * range from 0 to 255. Returns -1 if the end of the stream has been
 * reached.
 *
 * @return the byte read or -1 if the end of the stream has been reached.
 */
@Override
public synchronized int read() {
	// Masking with 0xFF keeps bytes at or above 0x80 from reading as negative, which would look
	// like end of stream.
	return pos < count ? buf[pos++] & 0xFF : -1;
}

/**
 * Reads at most {@code len} bytes from this stream and stores them in byte
 * array {@code buffer} starting at {@code offset}.
 * Returns the number of bytes actually read or -1 if the end of the stream
 * has been reached.
 *
 * @param buffer
 *            the byte array in which to store the bytes read.
 * @param offset
 *            the initial position in {@code buffer} to store the bytes read
 *            from this stream.
 * @param len
 *            the maximum number of bytes to store in {@code buffer}.
 * @return the number of bytes actually read or -1 if the end of the stream
 *         has been reached.
 */
@Override
public synchronized int read(byte[] buffer, int offset, int len)
		throws IOException {
	// Bounds are checked before the closed check, so bad arguments fail even on a closed stream.
	checkOffsetAndCount(buffer.length, offset, len);
	if (this.prepBuf == null) {
		throw new IOException("buffer not available.");
	}
	// Only refills once buf is used up; returns -1 when nothing is pending either.
	if (pos >= count) {
		synchronized (prepBuf) {
			int size = prepBuf.position();
			if (size == 0) {
				return -1;
			}
			((Buffer) prepBuf).rewind();
			prepBuf.get(buf, 0, size);
			((Buffer) prepBuf).rewind();
			this.count = size;
			this.pos = 0;
			this.mark = 0;
		}
	}
	// A zero-length read still refills from the staging buffer first.
	if (len == 0) {
		return 0;
	}
	int copylen = count - pos < len ? count - pos : len;
	System.arraycopy(buf, pos, buffer, offset, copylen);
	pos += copylen;
	return copylen;
}

/**
 * Sets this ByteArrayExInputStream's position to the last marked position. If
 * {@code mark()} was not called, then the mark is the initial position of
 * the stream.
 *
 * @see #mark(int)
 */
@Override
public synchronized void reset() {
	pos = mark;
}

/**
 * Skips {@code byteCount} bytes in this stream. Subsequent calls to
 * {@code read} will not return these bytes unless {@code reset} is used.
 *
 * @param byteCount
 *            the number of bytes to skip.
 * @return the number of bytes actually skipped
 */
@Override
public synchronized long skip(long byteCount) {
	if (byteCount <= 0) {
		return 0;
	}
	int temp = pos;
	// Stops at count, so the cast to int cannot overflow even for a large byteCount.
	pos = count - pos < byteCount ? count : (int) (pos + byteCount);
	return pos - temp;
}

/**
 * Throws a NullPointerException after close, and a BufferOverflowException once more than 8192
 * bytes are pending.
 */
public synchronized void addInputBuffer(byte[] data, int offset, int length) {
	synchronized(this.prepBuf) {
		this.prepBuf.put(data, offset, length);  
	}
}


}
