/*
 * Builds outgoing packets for a text screen and decodes incoming text reports. Callers load code
 * bytes and matrix bytes through the three-argument SetCharCode. Each MakePacket call then
 * advances a step machine: one handshake packet with the codes, then the matrix bytes in 18-byte
 * chunks, then a stop packet, then idle. Incoming packets carry a type in the high nibble and a
 * channel in bits 3 to 2. Fragments are gathered per channel until a terminating packet arrives,
 * and the text is then decoded as GBK and handed to the listener.
 */
package com.welvarix.hyzn.intelligent_office.ble.comm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CarScreen {

    public static final int TxStepIdle = 0;
    public static final int TxStepHandshake = 1;
    public static final int TxStepSendPacket = 2;
    public static final int TxStepStop = 3;
    public static final int TxGetShowCharCode = 4;

    public static final int RxShowCharCode = 5;
    /**
     * Offset of the next matrix byte to send. It is reset by SetCharCode and advanced by
     * MakePacket.
     */
    public int CharMatrixDataWriteIndex;
    public byte[] CharMatrixDatas;
    public byte[] CharCodes;
    private byte KeyIndex;
    /**
     * The constructor sets this to idle, so MakePacket returns null until data is loaded.
     */
    private int TxStep = TxStepHandshake;

    private String[] CharStrings = new String[4];
    /**
     * One buffer for each of the four values that the two-bit channel field can take.
     */
    public ArrayList<Byte>[] CharCodeArrays = new ArrayList[4];
    private CharCodeListener charCodeListener;

    public interface CharCodeListener{
        void OnCharCodeChanged(int ch, String code);
    }

    public CarScreen(CharCodeListener listener) {
        charCodeListener = listener;
        for(int i=0; i<CharCodeArrays.length; i++) {
            CharCodeArrays[i] = new ArrayList<>();
        }
        TxStep = TxStepIdle;
    }

    /**
     * A 16-byte source has each byte bit-reversed in place. Any other length is treated as 32
     * interleaved bytes: even positions fill result 0 to 15 and odd positions fill 16 to 31. Any
     * bytes beyond 32 stay zero.
     */
    public byte[] AdjustCodeOrder(byte[] source) {
        byte[] result = new byte[source.length];
        if (source.length == 16) {
            for (int i = 0; i < 16; i++) {
                result[i] = ReverseByte(source[i]);
            }
        } else {
            for (int i = 0; i < 16; i++) {
                result[i] = ReverseByte(source[i * 2]);
                result[16 + i] = ReverseByte(source[i * 2 + 1]);
            }
        }

        return result;
    }

    /**
     * Concatenates the byte[] elements of Frames, in list order, into CharCodes. It does not
     * change the send step.
     */
    public void SetCharEncodes(ArrayList Frames) {
        int byteLength = 0;
        Object[] MatrixTemp = Frames.toArray();
        for (Object byteArray : MatrixTemp) {
            byteLength+=((byte[])byteArray).length;
        }

        CharCodes = new byte[byteLength];
        int j = 0;
        Object[] MatrixTempIterable = Frames.toArray();
        for (Object byteArray : MatrixTempIterable) {
            for (Byte value : ((byte[])byteArray)) {
                CharCodes[j] = value;
                j++;
            }
        }
    }

    /**
     * Concatenates the matrix frames and rewinds the write offset and the step, so the next
     * MakePacket starts a new transfer with the handshake.
     */
    public void SetCharCode(ArrayList Frames) {
        int byteLength = 0;
        Object[] MatrixTemp = Frames.toArray();
        for (Object byteArray: MatrixTemp) {
            byteLength+=((byte[])byteArray).length;
        }

        CharMatrixDatas = new byte[byteLength];
        int j = 0;
        Object[] MatrixTempIterable = Frames.toArray();
        for (Object byteArray: MatrixTempIterable) {
            for (byte value:((byte[])byteArray)) {
                CharMatrixDatas[j] = value;
                j++;
            }
        }

        CharMatrixDataWriteIndex = 0;
        TxStep = TxStepHandshake;
    }

    /**
     * The codes are stored first, because the handshake built after the step reset reads
     * CharCodes.
     */
    public void SetCharCode(byte keyStatus, ArrayList codeFrame, ArrayList matrixFrames) {
        KeyIndex = keyStatus;
        SetCharEncodes(codeFrame);
        SetCharCode(matrixFrames);
    }

    public void ProcessRxPacket(byte[] RxPacket) {
        // The shift keeps the sign of the byte, so header bytes of 0x80 and above give a negative
        // type and never match RxShowCharCode.
        int packetType = RxPacket[0]>>4;
        int channel = (RxPacket[0]>>2)&0x03;
        if (packetType == RxShowCharCode) {
            // Bytes from index 2 onward are payload and are appended to that channel's buffer.
            for (int i=2; i<RxPacket.length; i++) {
                CharCodeArrays[channel].add(RxPacket[i]);
            }

            // A zero in the second byte marks the last fragment of the text
            if (RxPacket[1] == 0x00) {
                byte[] ChineseTextTemp = new byte[CharCodeArrays[channel].size()];
                Byte[] ChineseTextBufTemp = new Byte[CharCodeArrays[channel].size()];
                ChineseTextBufTemp = CharCodeArrays[channel].toArray(ChineseTextBufTemp);
                for (int i=0; i< ChineseTextBufTemp.length; i++) {
                    ChineseTextTemp[i] = ChineseTextBufTemp[i];
                }

                try {
                    CharStrings[channel] = new String(ChineseTextTemp, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Clearing the buffer lets the next report on this channel start empty.
                CharCodeArrays[channel].clear();
                charCodeListener.OnCharCodeChanged(channel,CharStrings[channel]);
            }
        }
    }

    public byte[] MakePacket() {
        byte[] packetBuf = null;
        int headerLength = 2;
        switch (TxStep) {
            case TxStepHandshake:
                packetBuf = new byte[headerLength+CharCodes.length];
                // For 40 code bytes and KeyIndex 1 the header is 0x14, 0x28: type 1, the key in
                // bits 3 to 2, and the length split across the low bits and the second byte.
                packetBuf[0] = (byte)(0x10 | (KeyIndex << 2) | (CharCodes.length >> 8)); //0x10=StartRun触发运行
                packetBuf[1] = (byte)(CharCodes.length);
                for (int i=headerLength; i< packetBuf.length; i++) {
                    packetBuf[i] = CharCodes[i-headerLength];
                }
                TxStep = TxStepSendPacket;
                break;
            case TxStepSendPacket:
                // A packet holds at most 20 bytes, that is two header bytes and 18 data bytes.
                // With 50 matrix bytes, packets start at offsets 0, 18 and 36, and the last one
                // carries 14 bytes.
                int writeLength = 18;
                if ((writeLength + CharMatrixDataWriteIndex) > CharMatrixDatas.length) {
                    packetBuf = new byte[headerLength + CharMatrixDatas.length - CharMatrixDataWriteIndex];
                } else {
                    packetBuf = new byte[20];
                }

                packetBuf[0] = (byte)(0x20 | (CharMatrixDataWriteIndex >> 8));
                packetBuf[1] = (byte)(CharMatrixDataWriteIndex);
                for (int i=headerLength; i< packetBuf.length; i++) {
                    packetBuf[i] = CharMatrixDatas[CharMatrixDataWriteIndex];
                    CharMatrixDataWriteIndex++;
                }

                // Once every matrix byte has been sent, the next call emits the stop packet.
                if (CharMatrixDataWriteIndex >= CharMatrixDatas.length) {
                    TxStep = TxStepStop;
                }

                break;
            case TxStepStop:
                packetBuf = new byte[]{0x30, 0x00};
                TxStep = TxStepIdle;
                break;
            // Idle, or an unknown step, produces no packet, so callers get null.
            case TxStepIdle:
            default:
                break;
        }
        return packetBuf;
    }

    /**
     * Moves bit 0 to bit 7 and so on: 0x01 becomes 0x80. Only the low eight bits are examined, so
     * sign extension from the right shift does not change the result.
     */
    private byte ReverseByte(byte originalByte) {
        byte reversed = 0;
        for (int i = 0; i < 8; i++) {
            reversed <<= 1;
            if ((originalByte & 1) == 1) {
                reversed |= 1;
            }
            originalByte >>= 1;
        }
        return reversed;
    }

    /**
     * Requests the text for channel ch, placing it in bits 3 to 2. Channel 2 gives 0x48, 0x00.
     */
    public byte[] MakeGetShowCharCodePacket(int ch) {
        return new byte[]{(byte) (0x40 | ch << 2), 0x00};
    }
}
