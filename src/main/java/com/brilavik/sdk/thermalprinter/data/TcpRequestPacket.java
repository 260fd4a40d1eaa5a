package com.brilavik.sdk.thermalprinter.data;

/**
 * Builds the fixed 13-byte request that asks the printer for its status, a reset or its base info
 * over TCP. The constructor stores the command byte and chooses the matching 2-byte response
 * length. getPacketData() then lays the fields out into a new array on every call.
 */
public class TcpRequestPacket {
	private static final int PACKET_SIZE = 13;
	private static final int REQUEST_COMMAND_SIZE = 1;
	public static final byte COMMAND_PRINTER_STATUS = (byte) 0x00;
	public static final byte COMMAND_PRINTER_RESET = (byte) 0x40;
	public static final byte COMMAND_BASE_INFO = (byte) 0x88;
	// 返却データ長
	private static final byte[] LENGTH_PRINTER_STATUS = {8, 0};
	private static final byte[] LENGTH_PRINTER_RESET = {8, 0};
	private static final byte[] LENGTH_BASE_INFO = {(byte) 0x80, 0};
	
	private byte[] mIdentificationCode = {'S', 'I', 'I'};
	private byte[] mReserve1 = new byte[2];
	private byte[] mFixed = {(byte) 0xC0};
	private byte[] mReserve2 = new byte[2];
	private byte[] mReserve3 = new byte[2];
	private byte[] mRequestCommand = new byte[REQUEST_COMMAND_SIZE];
	private byte[] mResponseDataLength;
		
	
	/**
	 * Any command byte other than the three constants gets an empty length array, so the last two
	 * packet bytes stay zero.
	 */
	public TcpRequestPacket(byte requestCommand)
	{
		mRequestCommand[0] = requestCommand;
		if (requestCommand == COMMAND_PRINTER_STATUS)
		{
			mResponseDataLength = LENGTH_PRINTER_STATUS;
		}
		else if (requestCommand == COMMAND_PRINTER_RESET)
		{
			mResponseDataLength = LENGTH_PRINTER_RESET;
		}
		else if (requestCommand == COMMAND_BASE_INFO)
		{
			mResponseDataLength = LENGTH_BASE_INFO;
		}
		else
		{
			mResponseDataLength = new byte[0];
		}
		
	}
	
	
	public byte[] getPacketData()
	{
		// Offsets within the packet: 0–2 hold "SII", 3–4 are reserved, 5 is 0xC0, 6 is the
		// command, 7–10 are reserved, and 11–12 hold the response length.
		byte[] data = new byte[PACKET_SIZE];
		int pos = 0;
		
		System.arraycopy(mIdentificationCode, 0, data, pos, mIdentificationCode.length);
		pos += mIdentificationCode.length;
		System.arraycopy(mReserve1, 0, data, pos, mReserve1.length);
		pos += mReserve1.length;
		System.arraycopy(mFixed, 0, data, pos, mFixed.length);
		pos += mFixed.length;
		// The command is written right after the fixed byte and before the two reserve fields,
		// which differs from the order the fields are declared in.
		System.arraycopy(mRequestCommand, 0, data, pos, mRequestCommand.length);
		pos += mRequestCommand.length;
		System.arraycopy(mReserve2, 0, data, pos, mReserve2.length);
		pos += mReserve2.length;
		System.arraycopy(mReserve3, 0, data, pos, mReserve3.length);
		pos += mReserve3.length;
		// Copying into a fresh 13-byte array means a shorter length array simply leaves its
		// trailing bytes as zero.
		System.arraycopy(mResponseDataLength, 0, data, pos, mResponseDataLength.length);
		pos += mResponseDataLength.length;
		
		return data;
	}
}
