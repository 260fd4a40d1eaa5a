/*
 * Picks a printer implementation by type, binds it to the peripheral registered for a port id, and
 * records that port while the printer is in use. initPrinter must succeed before getPrinterIntf
 * returns the implementation, and releasePrinter undoes both the binding and the recorded port.
 */
package com.norvator.api.tseries;

import com.norvator.api.tseries.base.BasePeripheralManager;
import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.base.PeripheralImplBase;
import com.norvator.api.tseries.intf.IPrinter;
import com.norvator.api.tseries.printer.PrinterEpsonImpl;
import com.norvator.api.tseries.printer.PrinterPrtImpl;
import com.norvator.api.tseries.printer.PrinterSiiImpl;

public class PrinterControl {
    public static final int PRINTER_TYPE_SII = 0;
    public static final int PRINTER_TYPE_PRT = 1;
    public static final int PRINTER_TYPE_STAR = 2;

    private int mPortId = -1;
    private IPrinter mPrinterImpl;
    private BasePeripheralManager mPeripheralManager;

    public PrinterControl(BasePeripheralManager peripheralManager)
    {
        mPeripheralManager = peripheralManager;
    }

    void initPrinter(int portId, int printertype) throws Exception {
        if(mPeripheralManager == null) return;

        // PRINTER_TYPE_STAR is served by PrinterEpsonImpl; any other unknown type throws before
        // the peripheral is looked up or the port id changes.
        if(printertype == PRINTER_TYPE_SII) {
            mPrinterImpl = new PrinterSiiImpl();
        }else if(printertype == PRINTER_TYPE_PRT) {
            mPrinterImpl = new PrinterPrtImpl();
        }else if(printertype == PRINTER_TYPE_STAR) {
            mPrinterImpl = new PrinterEpsonImpl();
        }else{
            throw new Exception("Printer type not found");
        }

        BasePosPeripheral comm = mPeripheralManager.getPeripheral(portId);

        // The comm link is set only for PosSimpleRWPeripheral instances; other peripheral kinds
        // leave the implementation without one.
        if(comm instanceof PosSimpleRWPeripheral) ((PeripheralImplBase)mPrinterImpl).setPeripheralComm(comm);

        if(comm.getConnector()==null) throw new Exception("Printer not found");

        mPrinterImpl.init();

        // Recorded last, so a throw from the connector check or from init leaves the previous port
        // id in place.
        this.mPortId = portId;
    }

    void releasePrinter()
    {
        if(mPrinterImpl != null) {
            mPrinterImpl.release();

            ((PeripheralImplBase) mPrinterImpl).setPeripheralComm(null);

            mPrinterImpl = null;
        }

        this.mPortId = -1;
    }

    IPrinter getPrinterIntf()
    {
        return mPrinterImpl;
    }

    public int getUsePortId() {return mPortId;}
}
