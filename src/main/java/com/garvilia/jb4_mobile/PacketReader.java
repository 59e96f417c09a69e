/*
 * Keeps header state for incoming frames: the first frame after construction or reset sets the
 * header from its first two bytes and derives the counter from it.
 */
package com.garvilia.jb4_mobile;

import java.util.concurrent.Semaphore;

public class PacketReader {
    private int header = 0xFFFF;
    private int counter = 0xFFFF;
    private static int limit = 20;
    Jb4BleConnector transport;
    Semaphore ready = new Semaphore(0);
    public boolean connected = false, closed = false;
    boolean paused = false, failed = false;
    public PacketReader(DataLogger logger, Jb4BleConnector transport){
        this.transport = transport;
    }
    public void reset(){
        header = 0xFFFF;
        counter = 0xFFFF;
    }
    public void readHeader(byte[] frame){
        if (header == 0xFFFF) {
            // Little-endian: bytes 0x34, 0x12 give header 0x1234, and the shift gives counter
            // 0x91A.
            header = (frame[1] & 0xFF) << 8 | (frame[0] & 0xFF);
            counter = header >> 1;
        }
    }
}
