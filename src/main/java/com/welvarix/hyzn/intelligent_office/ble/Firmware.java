/*
 * Holds a firmware image, cuts it into packets by index and computes a four-byte checksum over the
 * whole image. MaxBytesPerPacket must be set before packets are made, because the constructor
 * leaves it at zero.
 */
package com.welvarix.hyzn.intelligent_office.ble;

import android.util.Log;

import java.util.Arrays;

public class Firmware {

    public static final String DeviceSNID = "M100B-MINI58-BDA";
	public int MaxBytesPerPacket;

    private byte[] FirmwareData;
    /**
     * Starts at 0xFF so that the first request is not reported as a repeat, unless that request is
     * index 0xFF.
     */
    private int LastPacketIndex = 0xFF;

	public Firmware(byte[] source) {
        FirmwareData = source;
	}

	public int FirmwareLength(){
		return FirmwareData.length;
	}

	/**
	 * Returns the slice starting at index*MaxBytesPerPacket and trims the last packet to the bytes
	 * that remain. With 90 bytes and 20 per packet, index 4 gives bytes 80 to 89, and index 5
	 * trims to zero and returns null. Asking for the same index twice in a row is only logged.
	 */
	public byte[] MakeFirmwarePacket(int index) {
        if (LastPacketIndex == index) {
            Log.e("FW", "packet " + index +"repeat");
        }
        LastPacketIndex = index;
        int dataLength = FirmwareData.length;

        int copyLength = index + 1;
        int packetByteLength = MaxBytesPerPacket;
        // The last packet only carries the remaining bytes
        if (dataLength < (copyLength)*packetByteLength) {
            packetByteLength = packetByteLength - (copyLength * packetByteLength - dataLength);
        }
        int startIndex = index*MaxBytesPerPacket;
        if (packetByteLength > 0) {
            return Arrays.copyOfRange(FirmwareData, startIndex, startIndex + packetByteLength);
        }
		return null;
	}

	/**
	 * Adds every byte as an unsigned value from 0 to 255 and returns the low 32 bits, least
	 * significant byte first. A sum of 0x1234 gives 34 12 00 00.
	 */
	public byte[] CheckSum() {
        byte[] CheckSum4Byte = new byte[4];
        long checkSumInt = 0;
        for (int i=0; i< FirmwareData.length; i++) {
            checkSumInt += FirmwareData[i]&0xFF;
        }

        Log.i("FW", String.format("CheckSum %08x",checkSumInt));
        CheckSum4Byte[0] = (byte)(checkSumInt &0xFF);
        CheckSum4Byte[1] = (byte)(checkSumInt >> 8 &0xFF);
        CheckSum4Byte[2] = (byte)(checkSumInt >> 16 &0xFF);
        CheckSum4Byte[3] = (byte)(checkSumInt >> 24 &0xFF);

		return (CheckSum4Byte);
	}

}
