// Stand-in for the off-heap engine library: the data file that the disk maps append mappings to.
package com.terracottatech.offheapstore.disk.paging;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class MappedPageSource {

    private final RandomAccessFile file;
    private final FileChannel channel;
    private long end;

    /**
     * Starts a new, empty data file, replacing any there.
     */
    public MappedPageSource(File file) throws IOException {
        this(file, true);
    }

    /**
     * @param truncate false opens the existing file for recovery, keeping its contents
     */
    public MappedPageSource(File file, boolean truncate) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        if (truncate) {
            this.file.setLength(0);
        }
        channel = this.file.getChannel();
        end = channel.size();
    }

    /**
     * @return the address of a new area of that size at the end of the file
     */
    public synchronized long allocate(int size) {
        long address = end;
        end += size;
        return address;
    }

    public void write(ByteBuffer buffer, long address) throws IOException {
        while (buffer.hasRemaining()) {
            address += channel.write(buffer, address);
        }
    }

    public ByteBuffer read(long address, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, address + buffer.position()) < 0) {
                throw new EOFException("No mapping at " + address);
            }
        }
        buffer.flip();
        return buffer;
    }

    public void close() throws IOException {
        file.close();
    }
}
