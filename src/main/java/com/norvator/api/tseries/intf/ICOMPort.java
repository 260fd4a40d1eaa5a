/*
 * Declares opening, closing and writing serial ports by number, with plain holders for a port's id
 * and name and its line settings.
 */
package com.norvator.api.tseries.intf;

public interface ICOMPort {
	public class PORT_INFO{
		public int id;
		public String name;	
	}
	
	public class PORT_CONFIG{
		public int baudRate;
		public int dataBits;
		public int parity;
		public int stopBits;
		public boolean flowCtrl;
		public boolean powerEnabled;
	}
	
	public int openCOMPort(int comNo);
	public void closeCOMPort(int comNo);
	public int writePortData(int comNo, byte[] buffer, int writeLength);
}
