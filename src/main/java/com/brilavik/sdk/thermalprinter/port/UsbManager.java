/*
 * Drives a printer over Android's USB host API. connect looks for an attached device with
 * VENDOR_ID and the requested product ID, claims its first interface and keeps its bulk IN and OUT
 * endpoints. send, receive, reset and deleteReceiveData then all use that connection and those
 * endpoints. Sends are split into 1024-byte bulk transfers under mOutputSync, all against one
 * deadline. receive starts a ReceiveThread that polls the IN endpoint while the caller waits under
 * mInputSync. A failed send that is not close to its deadline, or a failed reset, closes the
 * connection through connectionLost and sets the connect state to 0.
 */
package com.brilavik.sdk.thermalprinter.port;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.util.Date;
import java.util.Iterator;

/**
  * USBポートの管理機能を提供します。
  *
  *
  */
public class UsbManager extends ManagerBase {
    // ベンダーID
    private static final int VENDOR_ID = 0x0619;
    // USB接続用クラス名
    private static final String CLASS_NAME = "UsbManager";
    // usb権限取得のアクションコード
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    // 有効にするエンドポイント
    private UsbEndpoint mInputEndpoint = null;
    /**
     * Either endpoint stays null if the first interface has no bulk endpoint of that direction. In
     * that case send and reset, or receive for the input side, throw port-not-opened.
     */
    private UsbEndpoint mOutputEndpoint = null;
    // USB接続用インターフェイス
    private UsbInterface mInterface = null;
    // USB接続用Manager
    private android.hardware.usb.UsbManager mUsbManager = null;
    // USBデバイスとの接続
    private UsbDeviceConnection mConnection = null;
    // パーミッションインテント
    private PendingIntent mPermissionIntent = null;

    /**
      * コンストラクタ
      * @param context Context
      */
    public UsbManager(Context context) {
        // getSystemService
        mUsbManager = (android.hardware.usb.UsbManager)context.getSystemService(Context.USB_SERVICE);
        // The permission broadcast is limited to this app's package. FLAG_MUTABLE lets the system
        // fill in the result extras when it sends it back.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
    }
    /**
      * プリンタとUSB通信の接続をします。
      * @param portName ポート名(プロダクトID)
      * @throws PrinterException 接続できない場合
      */
    @Override
    public void connect(Object portName) throws PrinterException {
        String tmpArgument = portName.toString();
        // portName must be a decimal product ID. For example, "1234" gives 1234, which is logged
        // below as 000004D2. Text that is not a number makes new Integer throw
        // NumberFormatException, not PrinterException.
        int productId = new Integer(tmpArgument).intValue();

        LogCatUtil.debug(CLASS_NAME, "connect", 0, String.format("%08X", productId));

        // This is null only if getSystemService returned no USB service in the constructor.
        if(mUsbManager == null) {
            throw new PrinterException(-1, "Failed to get handle.");
        }

        boolean connectedFlg = false;
        // The loop stops at the first device whose vendor and product IDs both match. If several
        // match, the iteration order of the device map decides which one is used.
        Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator();
        UsbDevice usbDevice = null;
        while(iterator.hasNext()) {
            usbDevice = iterator.next();
            int devVid = usbDevice.getVendorId();
            int devPid = usbDevice.getProductId();

            if(devVid == VENDOR_ID && devPid == productId) {
                // USBデバイスの使用権限を要求
                mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                // インターフェイス取得
                mInterface = usbDevice.getInterface(0);
                int endpoints = mInterface.getEndpointCount();
                // Only bulk endpoints are kept, sorted by direction. If there are several in one
                // direction, the last one found wins.
                for(int index = 0; index < endpoints; index++) {
                    if(mInterface.getEndpoint(index).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if(mInterface.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_IN) {
                            mInputEndpoint = mInterface.getEndpoint(index);
                        } else {
                            mOutputEndpoint = mInterface.getEndpoint(index);
                        }
                    }
                }
                // deviceに接続開始
                try {
                    mConnection = mUsbManager.openDevice(usbDevice);
                } catch(SecurityException e) {
                    throw new PrinterException(-1, "Failed to get handle.");
                }
                if(mConnection == null) {
                    throw new PrinterException(PrinterException.ERROR_DEVICE_NOT_CONNECTED, "Failed to connect.");
                }
                // Passing force as true lets the interface be claimed even if a kernel driver
                // holds it.
                mConnection.claimInterface(mInterface, true);
                connectedFlg = true;
                break;
            }
        }
        // This is also reached when no attached device matched, so it gives the same error code as
        // a failed openDevice.
        if(!connectedFlg) {
            throw new PrinterException(PrinterException.ERROR_DEVICE_NOT_CONNECTED, "Failed to connect.");
        }

        // close treats state 0 as not connected, so this nonzero value marks the port as open.
        // mLastSendSize starts at zero for the new connection.
        setConnectState(3);
        mLastSendSize = 0;
        LogCatUtil.debug(CLASS_NAME, "connect", 1);
    }
    /**
      * USB接続では使用できないため、常に例外を送出します。
      * @param portName ポート
      * @param force 再接続試行の有無
      * @throws PrinterException 常に
      */
    @Override
    public void connect(Object portName, boolean force) throws PrinterException {
        // The force variant is always rejected, whatever force is. USB callers must use the
        // one-argument connect.
        throw new PrinterException(-1, "Failed to get handle.");
    }
    /**
      * プリンタとの接続を切断します。
      * @param retryConnect リトライの有無
      * @throws PrinterException ポートが開かれていない場合
      */
    @Override
    public void close(boolean retryConnect) throws PrinterException {
        LogCatUtil.debug(CLASS_NAME, "close", 0);
        int deviceId = getConnectState();

        // Calling close twice, or before connect, throws instead of doing nothing. retryConnect is
        // not used.
        if(mConnection == null || deviceId == 0) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }
        // This releases the interface, closes the connection and clears both endpoints. Any later
        // send or receive therefore fails with port-not-opened.
        closeUsbDeviceConnection(mConnection, mInterface);
        setConnectState(0);
        LogCatUtil.debug(CLASS_NAME, "close", 1);
    }
    /**
      * コマンドを送信します。
      * @param sendID 連番ID
      * @param sendBuff 送信データ
      * @param timeout タイムアウト時間(msec)
      * @throws PrinterException 送信条件が矛盾した場合
      */
    @Override
    public void send(int sendID, byte[] sendBuff, int timeout) throws PrinterException {
        // The counter is cleared before validation, so a rejected call reports zero bytes sent.
        mLastSendSize = 0;
        if((sendBuff == null) || (sendBuff.length == 0)) {
            throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO, "The data whose data size is 0 byte was specified.");
        }
        send(sendID, sendBuff, 0, sendBuff.length, timeout);
    }
    /**
      * コマンドを送信します。
      * @param sendID 連番ID(無視)
      * @param sendBuff 送信データ
      * @param offset データオフセット
      * @param size 送信データサイズ
      * @param timeout タイムアウト時間(msec)
      * @throws PrinterException 送信失敗した場合
      */
    @Override
    public void send(int sendID, byte[] sendBuff, int offset, int size, int timeout) throws PrinterException {
        LogCatUtil.debug(CLASS_NAME, "send", 0);

        // sendID is ignored. Only a null or empty buffer is checked, so callers must keep offset +
        // size within sendBuff or arraycopy throws. A size of 0 sends nothing.
        mLastSendSize = 0;
        if((sendBuff == null) || (sendBuff.length == 0)) {
            throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO, "The data whose data size is 0 byte was specified.");
        } else if(mConnection == null || mOutputEndpoint == null) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        } else if(timeout <= 0) {
            throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Send timeout.");
        }

        synchronized(mOutputSync) {
            // There is one deadline for the whole buffer, not one per chunk.
            long endTime = new Date().getTime() + timeout;
            // 1024バイトづつ送信
            byte[] work = new byte[1024];
            int sendSize = 0;
            // For example, size 2500 goes out as chunks of 1024, 1024 and 452, with mLastSendSize
            // going 1024, 2048, 2500. If a chunk fails, mLastSendSize keeps the bytes that were
            // done before it.
            while(mLastSendSize < size) {
                sendSize = size - mLastSendSize;

                // 1024バイト以内の場合はそのバイト数のみ送信
                if(sendSize > work.length) {
                    sendSize = work.length;
                }
                // offset only shifts where the data is read from. Each chunk is copied to the
                // start of work because the transfer reads work from index 0.
                System.arraycopy(sendBuff, mLastSendSize + offset, work, 0, sendSize);

                // The next chunk gets whatever time is left. For example, with timeout 3000 and
                // 2900 ms already used, it gets 100 ms, and at 0 or less it throws a timeout
                // before sending.
                int sendTimeout = (int)(endTime - new Date().getTime());
                if(sendTimeout <= 0) {
                    throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Send timeout.");
                }

                int ret = mConnection.bulkTransfer(mOutputEndpoint, work, sendSize, sendTimeout);
                if(ret < 0) {
                    // A failure with more than 16 ms still left cannot be the transfer timing out,
                    // so it is treated as a disconnect and the connection is closed. With 16 ms or
                    // less left it is reported as a timeout and the connection stays open.
                    if((int)(endTime - new Date().getTime()) > 16) {
                        // 切断されたため、ステータスを変更する
                        connectionLost();
                        throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
                    } else {
                        // タイムアウト
                        throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Send timeout.");
                    }
                }
                mLastSendSize += sendSize;
            }
        }
        LogCatUtil.debug(CLASS_NAME, "send", 1);
    }
    // データ受信
    @Override
    public byte[] receive(int receiveID, int timeout) throws PrinterException {
        LogCatUtil.debug(CLASS_NAME, "receive", 0);
        // receiveID is ignored. The same checks as send apply to the input endpoint.
        if(mConnection == null || mInputEndpoint == null) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        } else if(timeout <= 0) {
            throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Receive timeout.");
        }

        byte[] readBuff = null;
        // mInputSync also guards deleteReceiveData, so a flush cannot take bytes in the middle of
        // a receive.
        synchronized(mInputSync) {
            long endTime = new Date().getTime() + timeout;
            int timeoutFlag = 0;
            
            // Each call uses a new thread for the short blocking reads, so this loop can enforce
            // the overall timeout by checking every 10 ms.
            ReceiveThread tmpRecvThread = new ReceiveThread(mConnection, mInputEndpoint);
            tmpRecvThread.start();
            boolean isCompleate = false;
            do {
                isCompleate = tmpRecvThread.isCompleate();
                if(isCompleate == true) {
                    break;
                } else {
                    // When the deadline passes, the thread is only flagged. It checks the flag
                    // before each read, so it stops within about one read-and-sleep cycle.
                    if(endTime <= new Date().getTime()) {
                        timeoutFlag = 1;
                        tmpRecvThread.cancel();
                        break;
                    }
                    try {
                        // An interrupt is swallowed, and waiting goes on until the read completes
                        // or the deadline passes.
                        Thread.sleep(10);
                    } catch(InterruptedException e) {}
                }
            } while(true);
            
            if(timeoutFlag == 1) {
                LogCatUtil.debug(CLASS_NAME, "receive", 2, "Receive timeout.");
                throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Receive timeout.");
            }
            // This holds the bytes of one successful read, at most 1024. Callers that expect
            // longer replies must call receive again.
            readBuff = tmpRecvThread.getReceiveData();
        }
        LogCatUtil.debug(CLASS_NAME, "receive", 1);
        return readBuff;
    }
    // 受信データ破棄
    @Override
    public void deleteReceiveData(int receiveID) throws PrinterException {
        // It does nothing when not connected. A single read of up to 256 bytes with a 10 ms
        // timeout drops what is waiting, and its result is not checked.
        if(mConnection != null && mInputEndpoint != null) {
            synchronized(mInputSync) {
                byte[] readBuff = new byte[256];
                int tmpTimeout = 10;
                mConnection.bulkTransfer(mInputEndpoint, readBuff, readBuff.length, tmpTimeout);
            }
        }

    }
    /**
      * USB通信リセット
      * @param timeout タイムアウト時間
      * @throws PrinterException 送信失敗した場合
      */
    @Override
    public void reset(int timeout) throws PrinterException {
        LogCatUtil.debug(CLASS_NAME, "reset", 0);

        if(mConnection == null || mOutputEndpoint == null) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        } else if(timeout <= 0) {
            throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Send timeout.");
        }

        synchronized(mOutputSync) {
            // This control request has no data stage. It runs under mOutputSync so it cannot fall
            // between the chunks of a send, and a negative result is handled as a disconnect, as
            // in send.
            int ret = mConnection.controlTransfer(0x21, 0x02, 0x0000, 0, null, 0, timeout);
            if(ret < 0) {
                connectionLost();
                throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
            }
        }
        LogCatUtil.debug(CLASS_NAME, "reset", 1);
    }
    
    /**
      * USBの接続切断処理
      */
    private void connectionLost() {
        // The shared close clears the interface and endpoints, and state 0 makes a later close
        // throw port-not-opened.
        closeUsbDeviceConnection(mConnection, mInterface);
        setConnectState(0);
    }
    /**
      * USB接続クローズ処理
      * @param connection 接続
      * @param iFace 接続インターフェース
      */
    private synchronized void closeUsbDeviceConnection(UsbDeviceConnection connection, UsbInterface iFace) {
        // Exceptions from release or close are ignored, and the fields are cleared in finally
        // either way. mConnection itself is kept, so later calls see the port as closed through
        // the null endpoints and state 0.
        if(connection != null) {
            try {
                if(iFace != null) {
                    connection.releaseInterface(iFace);
                }
                connection.close();
            } catch(Exception e) {
            } finally {
                mInterface = null;
                mInputEndpoint = null;
                mOutputEndpoint = null;
            }
        }
    }
    /**
      * USBデータ受信スレッド
      *
      *
      */
    public class ReceiveThread extends Thread {
        private static final String CLASS_NAME = "ReceiveThread";
        /**
         * The thread keeps its own references to the connection and endpoint. Clearing the outer
         * fields during a close does not change what a running read uses.
         */
        private UsbDeviceConnection mConnection = null;
        private UsbEndpoint mInputEndpoint = null;
        /**
         * mCompleate is written by this thread and polled by receive. mCancel is written by
         * receive and read here before each attempt.
         */
        private boolean mCompleate = false;
        private boolean mCancel = false;
        private byte[] mReceiveData = null;
        public ReceiveThread(UsbDeviceConnection connection, UsbEndpoint inputEndpoint) {
            mConnection = connection;
            mInputEndpoint = inputEndpoint;
            mCompleate = false;
            mCancel = false;
            // This starts as an empty array, so getReceiveData never returns null, even before run
            // finishes.
            mReceiveData = new byte[0];
        }
        @Override
        public void run() {
            LogCatUtil.debug(CLASS_NAME, "run", 0);
            int readTimeOut = 10;
            int readBuffSize = 1024;
            byte[] readBuff = new byte[readBuffSize];
            int readSize = 0;
            while(true) {
                if(mCancel) {
                    break;
                }
                // Each read waits at most 10 ms. A result of zero or below, meaning no data or an
                // error, is retried after a 10 ms sleep, so the loop ends only on data or cancel.
                readSize = mConnection.bulkTransfer(mInputEndpoint, readBuff, readBuff.length, readTimeOut);
                if(readSize > 0) {
                    break;
                }
                try {
                    sleep(10);
                } catch(InterruptedException e) {
                }
            }
            // Exactly readSize bytes are copied; a 3-byte read gives a 3-byte array. If the thread
            // was cancelled before any data arrived, the result is an empty array.
            if(readSize > 0) {
                mReceiveData = new byte[readSize];
                System.arraycopy(readBuff, 0, mReceiveData, 0, readSize);
            } else {
                mReceiveData = new byte[0];
            }
            LogCatUtil.debug(CLASS_NAME, "receive", 2, "Receive size:" + Integer.toString(readSize));
            // The flag is set after mReceiveData, because receive reads the data as soon as it
            // sees the flag.
            mCompleate = true;
            LogCatUtil.debug(CLASS_NAME, "run", 1);
        }
        public boolean isCompleate() {
            return mCompleate;
        }
        public void cancel() {
            mCancel = true;
        }
        public byte[] getReceiveData() {
            return mReceiveData;
        }
    }
}
