/*
 * Moves bytes from a writer thread to a reader thread through a fixed array. Both streams lock on
 * the buffer object and wake each other with notifyAll after every change. The state is a read
 * position plus a count; the write position is derived from them, so the count alone tells full
 * from empty. Closing the output lets the reader drain and then see end of stream, closing the
 * input makes both sides fail, and clear resets everything for reuse.
 */
package com.bralevio.rc.core.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A ring buffer joining one writer to one reader. Its array is taken from the StreamerBytesManager,
 * so buffers of the same name share memory across sessions.
 */
class CircularByteBuffer {

    /**
     * Both streams work on the same array and monitor; each buffer has exactly one of each.
     */
    InputStream in = new CircularInputStream();
    OutputStream out = new CircularOutputStream();

    private final byte[] _buffer;
    private final boolean _blockingWrite;
    private int _readPosition;
    /**
     * Bytes written but not yet read, from 0 to _buffer.length.
     */
    private int _available;
    private boolean _inClosed;
    private boolean _outClosed;

    CircularByteBuffer(int size, boolean blockingWrite, StreamerBytesManager bytesManager, StreamerBytesManager.BytesName name) {
        _buffer = bytesManager.askFor(name, size);
        _blockingWrite = blockingWrite;
    }

    InputStream getInputStream() {
        return in;
    }

    OutputStream getOutputStream() {
        return out;
    }

    synchronized int getSpaceLeft() {
        return _buffer.length - _available;
    }

    /**
     * Drops the content and reopens both streams if they were closed.
     */
    synchronized void clear() {
        _readPosition = 0;
        _available = 0;
        _inClosed = false;
        _outClosed = false;
        // Wakes any thread blocked in read or write so it rechecks the reset state.
        notifyAll();
    }

    private synchronized void waitForChange() throws IOException {
        try {
            // Entered while the streams already hold this lock (reentrant), so wait releases it
            // and lets the other side move.
            wait();
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Circular buffer wait interrupted.");
        }
    }

    private class CircularInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // The & 0xff maps the byte to 0..255, so -1 always means end of stream.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        /**
         * Blocks until some data is there; gives -1 once the output is closed and all is read.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (CircularByteBuffer.this) {
                // These checks run only while empty: a closed input throws, a closed output means
                // end of stream, and a zero-length request returns 0 at once instead of waiting.
                while (_available == 0) {
                    if (_inClosed) throw new IOException("Circular buffer input is closed.");
                    if (_outClosed) return -1;
                    if (len == 0) return 0;
                    waitForChange();
                }
                // Copies no further than the array end, so wrapped data takes two reads. Example:
                // length 8, read position 6, 4 available, len 10: n is 2, the position wraps to 0
                // and 2 stay available.
                int n = Math.min(len, Math.min(_available, _buffer.length - _readPosition));
                System.arraycopy(_buffer, _readPosition, b, off, n);
                _readPosition = (_readPosition + n) % _buffer.length;
                _available -= n;
                // Space was freed, so a writer blocked on a full buffer wakes.
                CircularByteBuffer.this.notifyAll();
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (CircularByteBuffer.this) {
                return _available;
            }
        }

        @Override
        public void close() {
            synchronized (CircularByteBuffer.this) {
                // Wakes blocked readers and writers so they see the flag and throw.
                _inClosed = true;
                CircularByteBuffer.this.notifyAll();
            }
        }
    }

    private class CircularOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        /**
         * Writes in pieces as room frees up; without blocking writes a full buffer is an error.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (CircularByteBuffer.this) {
                while (len > 0) {
                    if (_outClosed) throw new IOException("Circular buffer output is closed.");
                    if (_inClosed) throw new IOException("Circular buffer input is closed.");
                    int space = _buffer.length - _available;
                    if (space == 0) {
                        // If the buffer fills partway through a write, the bytes already copied
                        // stay readable when this throws.
                        if (!_blockingWrite) throw new IOException("Circular buffer is full.");
                        waitForChange();
                        continue;
                    }
                    // Example: length 8, read position 2, 3 available: writing starts at 5 with 5
                    // free. The first piece stops at the array end after 3 bytes, and the next
                    // starts at 0 with 2 free.
                    int writePosition = (_readPosition + _available) % _buffer.length;
                    int n = Math.min(len, Math.min(space, _buffer.length - writePosition));
                    System.arraycopy(b, off, _buffer, writePosition, n);
                    _available += n;
                    off += n;
                    len -= n;
                    CircularByteBuffer.this.notifyAll();
                }
            }
        }

        @Override
        public void close() {
            synchronized (CircularByteBuffer.this) {
                // Bytes still in the buffer stay readable; the reader gets -1 only after draining
                // them.
                _outClosed = true;
                CircularByteBuffer.this.notifyAll();
            }
        }
    }
}
