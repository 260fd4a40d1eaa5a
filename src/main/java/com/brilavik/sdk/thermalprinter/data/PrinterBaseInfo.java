/*
 * Parses the fixed-layout base-info reply from the printer into its MAC address, IP address and
 * model name. All parsing happens in the constructor. If the reply is null or shorter than
 * DATA_LENGTH (115 bytes), every getter returns null.
 */
package com.brilavik.sdk.thermalprinter.data;

import java.io.UnsupportedEncodingException;

	/**
	 * プリンタから返却される基本情報を保持するクラス。<br>
	 *
	 */
	public class PrinterBaseInfo {
		private static int MODEL_ID_LENGTH = 1;
		private static int COMMAND_LENGTH = 1;
		private static int PRINTER_FIRMWARE_LENGTH = 7;
		private static int LAN_FIRMWARE_LENGTH = 7;
		private static int MAC_ADDRESS_LENGTH = 12;
		private static int IP_ADDRESS_LENGTH = 16;
		private static int MODEL_NAME_LENGTH = 32;
		private static int PRINTER_STATUS_LENGTH = 8;
		private static int RESERVE_LENGTH = 31;
		
		/**
		 * The total is 1+1+7+7+12+16+32+8+31 = 115 bytes. The printer-status and reserve fields
		 * count toward this minimum length but are never read.
		 */
		private static int DATA_LENGTH = MODEL_ID_LENGTH + COMMAND_LENGTH + PRINTER_FIRMWARE_LENGTH +
				LAN_FIRMWARE_LENGTH + MAC_ADDRESS_LENGTH + IP_ADDRESS_LENGTH +
				MODEL_NAME_LENGTH + PRINTER_STATUS_LENGTH + RESERVE_LENGTH;
		
		private String mModelName = null;
		private String mMacAddress = null;
		private String mIpAddress = null;

		/**
		 * プリンタから返却される基本情報を保持する。<br>
		 * 
		 * @param ret プリンタから返却されたデータ。
		 */
		public PrinterBaseInfo(byte[] ret) {
			if (ret == null || ret.length < DATA_LENGTH) {
				return;
			}
			
			// The model ID, command and both firmware fields are skipped, so the MAC address
			// starts at offset 16.
			int offset = 0;
			offset += MODEL_ID_LENGTH;
			offset += COMMAND_LENGTH;
			offset += PRINTER_FIRMWARE_LENGTH;
			offset += LAN_FIRMWARE_LENGTH;

			// A capacity of 17 fits six 2-character pairs plus five colons.
			StringBuffer buff = new StringBuffer(17);
			
			// The MAC arrives as 12 text characters, which are split into pairs and joined with
			// colons. For example, "0080921A2B3C" becomes "00:80:92:1A:2B:3C".
			for (int j = 0; j < MAC_ADDRESS_LENGTH ; j+=2 ) 
			{
				if (j != 0) {
					buff.append(":");
				}
				try {
					buff.append(new String(ret,offset+j,2,"UTF-8"));
				} catch (UnsupportedEncodingException e)
				{
					// This fallback decodes with the platform default charset, and it is only
					// reached if UTF-8 is unavailable.
					buff.append(new String(ret,offset+j,2));
				}
			}
			mMacAddress = buff.toString();
			offset += MAC_ADDRESS_LENGTH;
			int i=0;
			// If no zero byte appears, the whole 16-byte field (offset 28 to 43) is taken as the
			// IP text.
			int nullIndex=IP_ADDRESS_LENGTH;
			for (i = 0; i < IP_ADDRESS_LENGTH; i++)
			{
				// The first zero byte ends the string, so any padding after it is dropped.
				if ( ret[offset+i] == 0 )
				{
					nullIndex=i;
					break;
				}
			}
			try {
				mIpAddress =  new String(ret,offset,nullIndex,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				mIpAddress =  new String(ret,offset,nullIndex);
			}
			offset += IP_ADDRESS_LENGTH;
			
			// The same zero-terminated scan is reused for the 32-byte model name at offset 44.
			nullIndex=MODEL_NAME_LENGTH;
			for (i = 0; i < MODEL_NAME_LENGTH; i++)
			{
				if ( ret[offset+i] == 0 )
				{
					nullIndex=i;
					break;
				}
			}
			try {
				mModelName = new String(ret,offset,nullIndex,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				mModelName = new String(ret,offset,nullIndex);
			}
			offset += MODEL_NAME_LENGTH;
			
		}
		
		/**
		 * プリンタの名前を返す。<br>
		 * 
		 * @return プリンタの名前。
		 */
		public String getModelName() {
			return mModelName;
		}
		/**
		 * プリンタのMACアドレスを返す。<br>
		 * 
		 * @return プリンタのMACアドレス。
		 */
		public String getMacAddress() {
			return mMacAddress;
		}
		/**
		 * プリンタのIPアドレスを返す。<br>
		 * 
		 * @return プリンタのIPアドレス。
		 */
		public String getIpAddress() {
			return mIpAddress;
		}
		
	}
