package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class POSListener {

    private ProxyFactory proxyFactory;
    private Proxy proxy;
    private Thread workerThread;
    private volatile boolean running;
    private volatile boolean processing;
    private CommSetting commSetting;

    public POSListener(ProxyFactory proxyFactory) {
        this.proxyFactory = proxyFactory;
    }

    public boolean isProcessing(){
        LogStaticWrapper.getLog().d("POSListener isProcessing:" + processing);
        return this.running && this.processing;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void setCommSetting(CommSetting setting) {
        this.commSetting = setting;
        this.proxy = proxyFactory.create(setting);
    }

    public void start(final Runnable onFinish) throws IOException {
        if (proxy == null) {
            if (commSetting != null) {
                proxy = proxyFactory.create(commSetting);
            }
            onFinish.run();
            return;
        }
        stop();
        int ret = proxy.getPosConnection().open();
        if (ret < 0) {
            throw new IOException("Connect Error");
        }
        final Proxy workerProxy = proxy;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                running = true;
                StringBuffer posRequest = new StringBuffer();
                int errorCount = 0;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        if (errorCount > 5) {
                            LogStaticWrapper.getLog().d("POSListener error. Please plug in the line again.");
                            return;
                        }

                        posRequest.setLength(0);

                        int ret = proxy.getPosConnection().recvData(posRequest, Integer.MAX_VALUE);
                        if (ret < 0) {
                            ++errorCount;
                            continue;
                        }
                        ret = proxy.getPosConnection().writeData("\u0006", 500);
                        if (ret < 0) {
                            ++errorCount;
                            continue;
                        }
                        LogStaticWrapper.getLog().v("[02]" + Log.convert2Hex(posRequest.toString(), Log.CONVERT_HEX_RECV));
                        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0006", Log.CONVERT_HEX_SEND));

                        POSListenerEvent.notifyStartProcess("Start handle command from POS");
                        processing = true;
                        String posResponse = proxy.proxyProcess(posRequest.substring(2));
                        processing = false;
                        POSListenerEvent.notifyFinishProcess(posResponse);
                        LogStaticWrapper.getLog().d("POSListener while:" + running);
                    }
                } catch (Exception e) {
                    LogStaticWrapper.getLog().d("POSListener exception:" + running);
                    LogStaticWrapper.getLog().exceptionLog(e);
                    e.printStackTrace();
                } finally {
                    if (!Thread.currentThread().isInterrupted()) {
                        workerProxy.getPosConnection().close();
                    }
                    running = false;
                    processing = false;
                    LogStaticWrapper.getLog().d("POSListener finally:" + running);
                    onFinish.run();
                }
            }
        }, "POSListener Thread");
        workerThread.start();
    }

    public void stop() {
        if (workerThread != null && !workerThread.isInterrupted()) {
            workerThread.interrupt();
            proxy.getPosConnection().close();
            commSetting = null;
            int count = 0;
            while (running) {
                try {
                    Thread.sleep(20);
                    LogStaticWrapper.getLog().d("POSListener stop count:" + ++count);
                    if (count == 25) {
                        stop();
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
