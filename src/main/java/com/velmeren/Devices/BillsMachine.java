/*
 * Abstract base for a cash-handling device made of a bill acceptor, a coin dispenser and a bill
 * dispenser. Subclasses implement connect, isConnected and isLastRequestTimeOut. Each base
 * operation method only records the requested operation in mStatus and does no device I/O.
 * BillsMachineListener defines the callbacks for reporting results, but the base class never
 * invokes them. Nested types carry command names, a configuration snapshot, connection flags and
 * dispense results.
 */
package com.velmeren.Devices;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class BillsMachine {
    /**
     * Null until one of the operation methods runs; it records the last requested operation, not a
     * state confirmed by the device.
     */
    protected BillsMachineStatus mStatus;
    /**
     * Stays null if setListener is never called.
     */
    protected BillsMachineListener mListener;

    /**
     * Defaults to false; the base class only stores it and never reads it.
     */
    private boolean mCashless;

    public boolean isCashless() {
        return mCashless;
    }

    public void setCashless(boolean cashless) {
        mCashless = cashless;
    }

    public void setListener(BillsMachineListener listener) {
        mListener = listener;
    }

    public abstract void connect() throws IOException;
    public abstract boolean isConnected();
    public abstract boolean isLastRequestTimeOut();
    /**
     * No-op by default, so calling it on a subclass that does not override it has no effect.
     */
    public void retry() {}

    public void disconnect() {
        mStatus = BillsMachineStatus.Idle;
    }

    public void checkConnection() {
        mStatus = BillsMachineStatus.Connecting;
    }

    public void checkStatus() {
        mStatus = BillsMachineStatus.Status;
    }

    /**
     * The amount is ignored here; only the status changes.
     */
    public void receiveMoney(double amount) {
        mStatus = BillsMachineStatus.Accepting;
    }

    public void dispenseMoney(double amount) {
        mStatus = BillsMachineStatus.Dispensing;
    }

    public void reset() {
        mStatus = BillsMachineStatus.Resetting;
    }

    public void requestMachineConfiguration() {
        mStatus = BillsMachineStatus.Configuration;
    }

    public void triggerCommand(MachineCommand command) {
        mStatus = BillsMachineStatus.Command;
    }

    /**
     * Each constant except Idle matches one base operation method that sets it; disconnect sets
     * Idle.
     */
    public enum BillsMachineStatus {
        Idle,
        Connecting,
        Resetting,
        Status,
        Configuration,
        Command,
        Accepting,
        Dispensing
    }

    public interface BillsMachineListener {
        void onConnected();
        void onStatusReceived(MachineStatusInfo status);
        void onError(String error);
        void onMoneyReceived(double amount);
        void onMoneyDispensed(boolean success, DispenseResult result);
        void onReset();
        void onConfigurationReceived(MachineConfiguration configuration);
        void onCommandTriggered(MachineCommand command);
    }

    /**
     * Each constant wraps a lower-case string that getValue returns and fromValue matches against.
     */
    public enum MachineCommand {
        ResetCoinMachine("resetcoinmachine"),
        UpdateLowBinStatus("updatelowbinstatus"),
        ResetMachineStatus("resetmachinestatus"),
        ClearCashBoxTotal("clearcashboxtotal");

        private final String mValue;

        MachineCommand(String command) {
            mValue = command;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Linear scan with an exact, case-sensitive match: "resetcoinmachine" gives
         * ResetCoinMachine, while "ResetCoinMachine" or a null argument gives null.
         */
        public static MachineCommand fromValue(String commandStr)
        {
            for (MachineCommand command : MachineCommand.values()) {
                if (command.getValue().equals(commandStr))
                    return command;
            }

            return null;
        }
    }

    /**
     * The boxed Boolean, Double and String fields can stay null. The three primitive *Connected
     * flags default to false.
     */
    public static class MachineConfiguration {
        public String billAcceptorSerialNumber;
        public Boolean billAcceptorDeviceJammed;
        public Boolean billAcceptorDeviceFailure;
        public Boolean billAcceptorCashBoxAttached;
        public Boolean billAcceptorCashBoxFull;
        public Double billAcceptorCashBoxTotal;
        public Boolean billAcceptorEnableAcceptance;
        public boolean billAcceptorConnected;
        public Boolean coinDispenserSensorActiveStatus;
        public Boolean coinDispenserLowCoinStatus;
        public String coinDispenserMachineError;
        public boolean coinDispenserConnected;
        public boolean billDispenserConnected;
        public Boolean billDispenserIsInconsistencyDetected;
        public Boolean billDispenserIsDeviceNotReady;
        public Boolean billDispenserIsCassetteNotReady;
        public Boolean billDispenserIsSensorAlarm;
        public Boolean billDispenserIsPaperJam;
        public Boolean billDispenserCassette1Empty;
        public Boolean billDispenserCassette2Empty;
    }

    /**
     * Unlike the static MachineConfiguration, this class and DispenseResult are inner classes, so
     * creating one needs an enclosing BillsMachine instance.
     */
    public class MachineStatusInfo {
        public boolean billsAcceptorConnected;
        public boolean billsDispenserConnected;
        public boolean coinsDispenserConnected;
    }

    public class DispenseResult {
        /**
         * Starts at 0.0 with empty, non-null maps; json stays null unless assigned.
         */
        public Double totalAmount = 0.0;
        public Map<String, Integer> bills = new HashMap<>();
        public Map<String, Integer> coins = new HashMap<>();
        public String json;

        public DispenseResult() {}

        /**
         * Calling this() keeps the same defaults before totalAmount is overwritten, and the value
         * passed may be null.
         */
        public DispenseResult(Double totalAmount) {
            this();
            this.totalAmount = totalAmount;
        }
    }
}
