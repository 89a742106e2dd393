/*
 * Message that reads frame fields from its raw bytes and rebuilds frames from a stream. The layout
 * is a begin marker at byte 0, big-endian "to" at bytes 1-2 and "from" at bytes 3-4, the command
 * at byte 5, the body length at bytes 6-7, the body from byte 8, then a two-byte checksum. A frame
 * is therefore the body length plus 10 bytes; a 3-byte body gives 13.
 */
package ru.eltetix.taxa.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TaxaSocketMessage extends Message {
    public TaxaSocketMessage() {
        super();
    }

    /**
     * Shares the other message's byte array instead of copying it.
     */
    public TaxaSocketMessage(Message message) {
        this();
        mBytes=message.mBytes;
    }

    public TaxaSocketMessage(IMessage message) {

        mBytes=message.getBytes();
    }

    /**
     * Big-endian: the bytes 0x01 0x02 give 0x0102, which is 258.
     */
    private short getShort(int startIndex) {
        return (short) (((mBytes[startIndex] & 0xFF) << 8) + (mBytes[startIndex + 1] & 0xFF));
    }
    public short getFrom() {
        return getShort(3);
    }

    public short getTo() {
        return getShort(1);
    }
    public byte getCommandByte() {
        return mBytes[5];

    }
    public short getDataLength() {
       return getShort(6);
    }
    /**
     * Reads the last two bytes low byte first, unlike getShort: 0x01 0x02 give 0x0201, which is
     * 513.
     */
    public short getCheckSum() {
        int len = mBytes.length;
        int low = mBytes[len-2] & 0xFF;
        int high = mBytes[len - 1] & 0xFF;
        return (short) ((high << 8) | low);
    }
    public DataInputStream getData()
    {
        // The mask makes the length unsigned, so a stored 0x8000 gives a 32768-byte view instead
        // of a negative length.
        return new DataInputStream(new ByteArrayInputStream(mBytes,8,getDataLength() & 0xFFFF));
    }

    /**
     * Expects the stream to start at the to field. Returns null for null input or a short body,
     * and rebuilds the frame with a leading 35. The body may arrive in several reads, and its
     * length is unsigned.
     */
    private static TaxaSocketMessage readImp(DataInputStream rawMessage) throws IOException {
        TaxaSocketMessage msg=null;
        if (rawMessage!=null) {
            // If the stream ends inside the header or the checksum, an EOFException is thrown,
            // which read turns into null.
            short to = rawMessage.readShort();
            short from = rawMessage.readShort();
            byte command = rawMessage.readByte();
            int len = rawMessage.readUnsignedShort();
            byte[] body = new byte[len];
            int readed = 0, n;
            while (readed < len && (n = rawMessage.read(body, readed, len - readed)) > 0)
                readed += n;
            if (readed==len) {
                short checksum = rawMessage.readShort();
                msg = new TaxaSocketMessage();
                ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(arrayStream);
                stream.write(TaxaSocketServerProtocol.MsgBeginMarker);
                stream.writeShort(to);
                stream.writeShort(from);
                stream.write(command);
                stream.writeShort(len);
                stream.write(body);
                stream.writeShort(checksum);
                msg.setBytes(arrayStream.toByteArray());
            }
        }
        return msg;
    }

    /**
     * Может вернуть null
     */
    public static TaxaSocketMessage read(DataInputStream rawMessage) {
        TaxaSocketMessage message = null;
        try {
            message = readImp(rawMessage);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return message;

    }
}
