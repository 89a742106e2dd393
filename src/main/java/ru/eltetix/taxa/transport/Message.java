/*
 * Message that holds a raw byte array by reference. The text accessors do nothing, and getText
 * always returns null.
 */
package ru.eltetix.taxa.transport;

public class Message implements IMessage {
    protected byte[] mBytes;


    @Override
    public byte[] getBytes() {
        return mBytes;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public void setBytes(byte[] buffer) {
        mBytes = buffer;
    }

    @Override
    public void setText(String text) {

    }
}
