/*
 * Holds one protocol packet and converts it to and from its wire form. The form is a 10-byte
 * header (magic 0x52, 16-bit sn, 32-bit connection id, a byte with flags in the high nibble and
 * the code in the low nibble, 16-bit payload size) followed by the payload. gen_data compresses
 * and then encrypts the payload as its flags ask, and get_data decrypts and then inflates; ACK
 * packets skip both steps. The byte-array constructor keeps the received array whole, header
 * included, so get_data reads the payload from HEADER_SIZE.
 */
package ru.p5277.wnet;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class WPartPacket {
    public static final short FUNC_INIT = 0;
    public static final short FUNC_DSEND = 1;
    public static final short FUNC_DRECV = 2;
    public static final short FUNC_DISCONNECT = 3;
    public static final short FUNC_EOF = 4;
    /**
     * Response codes share values with function codes (0 is both INIT and ACK); only the request
     * flag tells them apart.
     */
    public static final short RESP_ACK = 0;
    public static final short RESP_NACK = 1;
    public static final short NO_FLAGS = 0;
    /**
     * The FLAG_* values are bit positions, used as 1 << FLAG_*, so 1 << FLAG_COMPRESSED is 8; the
     * rest of this class writes the masks 1, 4 and 8 directly.
     */
    public static final short FLAG_REQUEST = 0;
    public static final short FLAG_RESERVED = 1;
    public static final short FLAG_ENCRYPTED = 2;
    public static final short FLAG_COMPRESSED = 3;
    /**
     * 1 magic + 2 sn + 4 connection id + 1 flags/code + 2 size = 10 bytes.
     */
    public static final short HEADER_SIZE = 10;
    /**
     * gen_data and get_data use the same IV, so the two sides pair up under the same key.
     */
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

    private int sn = 0;
    private byte flags;
    private byte code;
    private int connection_id;
    private byte[] data;
    private int datasize;
    private Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    private Inflater inflater = new Inflater();

    public WPartPacket(final int l_sn, final int l_code, final int l_flags, final int l_connection_id, final byte[] l_data, final int l_datasize) {
        sn = l_sn;
        code = (byte)l_code;
        flags = (byte)l_flags;
        connection_id = l_connection_id;
        data = l_data;
        datasize = l_datasize;
    }

    /**
     * Builds a packet with no payload, so data stays null and gen_data writes only the header.
     */
    public WPartPacket(final int l_sn, final int l_code, final int l_flags, final int l_connection_id) {
        sn = l_sn;
        code = (byte)l_code;
        flags = (byte)l_flags;
        connection_id = l_connection_id;
        datasize = 0;
    }

    public WPartPacket(final byte[] l_data) throws SocketException {
        if ((null == l_data)||(l_data.length < HEADER_SIZE)) throw new SocketException("Incorrect datasize");
        int tmp = 0;
        if (0x52/*R*/ != (l_data[tmp++] & 0xff)) throw new SocketException("Incorrect MAGIC");
        sn = ((l_data[tmp++] & 0xff) << 8) + (((l_data[tmp++] & 0xff) << 0));
        connection_id = ((l_data[tmp++] & 0xff) << 24) + ((l_data[tmp++] & 0xff) << 16) + ((l_data[tmp++] & 0xff) << 8) + (((l_data[tmp++] & 0xff) << 0));
        // The byte is read signed, but >> 4 and & 0x0f still yield the high nibble: 0x91 gives
        // flags 9 and code 1.
        short octet = l_data[tmp++];
        code = (byte)(octet & 0x0f);
        flags = (byte)((octet >> 4) & 0x0f);
        // Big-endian size; the bytes 0x01 0x2C give 300.
        datasize = ((short)(((l_data[tmp++] & 0xff) << 8) + (((l_data[tmp++] & 0xff) << 0))));
        if (datasize > (l_data.length - HEADER_SIZE)) throw new SocketException("Incorrect datasize");
        // Keeps a reference to the whole received array, not a copy of the payload.
        data = (0 == datasize) ? null : l_data;
    }

    /**
     * Changes data, datasize and flags in place, so a second call would work on the already
     * transformed payload.
     */
    public byte[] gen_data(final SecretKey l_secret_key) throws SocketException {
        if (RESP_ACK != code) {
            // flag bit 8 - compressed
            if (0 != (8 & flags)) {
                // Payloads under 64 bytes are not compressed, and clearing bit 8 tells the
                // receiver not to inflate.
                if (64 > datasize) flags &= ~8; else try {
                    deflater.reset();
                    deflater.setInput(data, 0, datasize);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    deflater.finish();
                    final byte[] _buffer = new byte[128];
                    while(!deflater.finished()) {
                        final int count = deflater.deflate(_buffer);
                        out.write(_buffer, 0, count);
                    }
                    out.flush();
                    out.close();
                    final byte[] _data = out.toByteArray();
                    // Keeps the compressed form only when it is smaller; 100 bytes that deflate to
                    // 110 are sent raw with bit 8 cleared.
                    if (_data.length < datasize) {
                        data = _data;
                        datasize = _data.length;
                    } else {
                        System.out.println(toString() + " compressed " + _data.length + " more than source " + datasize);
                        flags &= ~8;
                    }
                } catch (final Exception ex) {
                    System.out.println(toString() + ", ex:" + ex.getMessage());
                    flags &= ~8;
                }
            }
            // flag bit 4 - encrypted
            if (0 != (4 & flags)) if (null == data) flags &= ~4; else try {
                // Encryption runs after compression; a packet with no data clears bit 4 instead.
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, l_secret_key, IV);
                // PKCS5 padding rounds up to the next multiple of 16, so 100 bytes become 112 and
                // 112 become 128.
                data = cipher.doFinal(data, 0, datasize);
                datasize = data.length;
            } catch (final Exception ex) {
                throw new SocketException(ex.toString());
            }
        }
        final byte[] result = new byte[HEADER_SIZE + ((null == data) ? 0 : datasize)];
        int tmp = 0;
        result[tmp++] = (byte)0x52;/*R*/
        result[tmp++] = (byte)(0xff & (sn >> 8));
        result[tmp++] = (byte)(0xff & (sn >> 0));
        result[tmp++] = (byte)(0xff & (connection_id >> 24));
        result[tmp++] = (byte)(0xff & (connection_id >> 16));
        result[tmp++] = (byte)(0xff & (connection_id >> 8));
        result[tmp++] = (byte)(0xff & (connection_id >> 0));
        // A request DSEND with compression has flags 9 and code 1, which gives 0x91.
        result[tmp++] = (byte)((flags << 4) | code);
        // datasize / 256 equals datasize >> 8 for sizes from 0 to 65535.
        result[tmp++] = (byte)(0xff & (datasize / 256));
        result[tmp++] = (byte)(0xff & datasize);
        if (0 != datasize) System.arraycopy(data, 0, result, tmp, datasize);
        return result;
    }

    /**
     * Undoes gen_data in reverse order, decrypting and then inflating, starting from offset
     * HEADER_SIZE inside the received array. Each step yields a fresh array at offset 0, and the
     * result is null when there is no payload.
     */
    public byte[] get_data(final SecretKey l_secret_key) throws SocketException {
        if (0 != datasize) {
            int offset = HEADER_SIZE;
            if (RESP_ACK != code) {
                if (0 != (4 & flags)) try {
                    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, l_secret_key, IV);
                    data = cipher.doFinal(data, offset, datasize);
                    datasize = data.length;
                    offset = 0;
                } catch (final Exception ex) {
                    throw new SocketException(ex.toString());
                }
                if (0 != (8 & flags)) try {
                    inflater.reset();
                    inflater.setInput(data, offset, datasize);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final byte[] _buffer = new byte[128];
                    while(!inflater.finished()) {
                        final int count = inflater.inflate(_buffer);
                        // An inflater that wants input but produced nothing has hit the end of a
                        // stream with no final block; without this check the loop would never end.
                        if ((0 == count)&&(inflater.needsInput())) throw new DataFormatException("Truncated data");
                        baos.write(_buffer, 0, count);
                    }
                    baos.flush();
                    baos.close();
                    data = baos.toByteArray();
                    datasize = data.length;
                    offset = 0;
                } catch (final Exception ex) {
                    throw new SocketException(ex.toString());
                }
            }
            // When no step ran, the payload is still inside the array that holds the header, so it
            // is copied out.
            if (0 != offset) {
                final byte[] _data = new byte[datasize];
                System.arraycopy(data, offset, _data, 0, datasize);
                data = _data;
            }
            return data;
        }
        return null;
    }

    public int get_code() {
        return code & 0x0f;
    }

    public int get_flags() {
        return flags & 0x0f;
    }

    public int get_datasize() {
        // The mask keeps the result between 0 and 65535.
        return datasize & 0xffff;
    }

    public int get_connection_id() {
        return connection_id;
    }

    public int get_sn() {
        return sn;
    }

    @Override
    public String toString() {
        String code_str = "UNKN";
        // Bit 1 decides whether the code is read as a function or as a response, because their
        // values overlap.
        if (0 != (flags & 1)) switch (code) {
        case FUNC_INIT: code_str = "INIT"; break;
        case FUNC_DSEND: code_str = "DSEND"; break;
        case FUNC_DRECV: code_str = "DRECV"; break;
        case FUNC_DISCONNECT: code_str = "DISC"; break;
        case FUNC_EOF: code_str = "DEOF"; break;
        } else switch (code) {
        case RESP_ACK: code_str = "ACK "; break;
        case RESP_NACK: code_str = "NACK"; break;
        }
        return code_str + " "
        + ((0 != (1 & flags)) ? "R" : "-")
        + ((0 != (4 & flags)) ? "E" : "-")
        + ((0 != (8 & flags)) ? "C" : "-")
        + "|" + String.format("%08X", connection_id)
        + "|" + String.format("%04X", sn)
        + ((0 == datasize) ? "" : (", len:" + Integer.toString(datasize)));
    }
};
