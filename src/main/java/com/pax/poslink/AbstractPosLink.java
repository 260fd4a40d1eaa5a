package com.pax.poslink;

import com.pax.poslink.device.BuildVariant;
import com.pax.poslink.device.MessageBuilder;
import com.pax.poslink.device.ProtocolChecker;
import com.pax.poslink.device.ProtocolMessage;
import com.pax.poslink.device.ProtocolParser;
import com.pax.poslink.device.ProtocolType;
import com.pax.poslink.device.UploadPacker;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.model.CommResponseJsonEntity;
import com.pax.poslink.internal.util.GsonUtil;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.log.SubLogSetting;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

abstract public class AbstractPosLink {
    public static final String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";
    public PaymentRequest PaymentRequest = null;
    public ManageRequest ManageRequest = null;
    public BatchRequest BatchRequest = null;
    public ReportRequest ReportRequest = null;
    public CustomFormRequest CustomFormRequest = null;
    public MultipleCommandsRequest MultipleCommandsRequest = null;
    public PayloadRequest PayloadRequest = null;
    public PaymentResponse PaymentResponse = null;
    public ManageResponse ManageResponse = null;
    public BatchResponse BatchResponse = null;
    public ReportResponse ReportResponse = null;
    public CustomFormResponse CustomFormResponse = null;
    public MultipleCommandsResponse MultipleCommandsResponse = null;
    public PayloadResponse PayloadResponse = null;
    protected ProcessFactoryDefault processFactory;
    protected ProxyFactory proxyFactory;
    protected boolean isCancel = false;
    protected ProcessType m_ProcessType = ProcessType.UNKNOWN;
    private ArrayList<String> requestList;
    protected String m_sResponse = "";
    protected ProcessTransResult m_transResult = new ProcessTransResult();
    protected CommSetting commsetting = null;
    private static String currentCommType = "";
    private Proxy proxy;
    private ReportStatusListener reportListener;
    protected static volatile boolean isProcessing = false;
    private ProcessBase processor;
    private int timeoutSeconds = -1;
    private InetAddress serverAddress;
    private MTimer timer;
    private ProtocolMessage protocolInfo;
    public String appDataFolder;

    private SubLogSetting subLogSetting;


    enum ProcessType {
        UNKNOWN,
        PAYMENT,
        MANAGE,
        REPORT,
        BATCH,
        CUSTOMIZE_FORM,
        MULTIPLE,
        PAYLOAD
    }

    /**
     * 获取lib版本号
     */
    public static String getVersion() {
        return "1.14.00";
    }

    AbstractPosLink() {
        processor = null;
        serverAddress = null;
        appDataFolder = "";
        requestList = new ArrayList<String>();
    }

    private void clearResponses() {
        PaymentResponse = null;
        ManageResponse = null;
        BatchResponse = null;
        ReportResponse = null;
    }

    private void resetTransState() {
        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        m_transResult.Msg = ProcessTransResult.UNKNOWN_ERROR;
        m_transResult.Response = "";
        m_transResult.Responses.clear();

        if (requestList != null)
            requestList.clear();
        m_sResponse = "";
        protocolInfo = null;
    }

    private int packRequest() {
        int ret;
        if (this.PaymentRequest != null) {
            ArrayList<String> packStringList = new ArrayList<String>();
            ret = PaymentPacker.packPayment(PaymentRequest, packStringList);
            this.requestList = packStringList;
            m_ProcessType = ProcessType.PAYMENT;
            if (ret < 0) {
                String strMsg = POSLinkCommon.errorMessages.get(ret);
                getLogger().e("Pack PaymentRequest error =" + strMsg);
            }
            return ret;
        } else if (this.ManageRequest != null) {
            ArrayList<String> packStringList = new ArrayList<String>();
            if (protocolInfo != null && protocolInfo.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                ret = ManagePacker.packProtocolFrames(this.ManageRequest, packStringList, protocolInfo);
            } else {
                ret = ManagePacker.packFrames(this.ManageRequest, packStringList);
            }

            if (ret == -996) {
                m_transResult.Msg = ProcessTransResult.READ_ERROR;
            }

            this.requestList = packStringList;
            m_ProcessType = ProcessType.MANAGE;
            if (ret < 0) {
                String strMsg = POSLinkCommon.errorMessages.get(ret);
                getLogger().e("Pack ManageRequest error =" + strMsg);
            }
            return ret;
        } else if (this.BatchRequest != null) {
            ArrayList<String> packStringList = new ArrayList<String>();
            ret = BatchPacker.packBatch(this.BatchRequest, packStringList);
            this.requestList = packStringList;
            m_ProcessType = ProcessType.BATCH;
            if (ret < 0) {
                String strMsg = POSLinkCommon.errorMessages.get(ret);
                getLogger().e("Pack BatchRequest error =" + strMsg);
            }
            return ret;
        } else if (this.ReportRequest != null) {
            ArrayList<String> packStringList = new ArrayList<String>();
            ret = ReportPacker.packReport(this.ReportRequest, packStringList);
            this.requestList = packStringList;
            m_ProcessType = ProcessType.REPORT;
            if (ret < 0) {
                String strMsg = POSLinkCommon.errorMessages.get(ret);
                getLogger().e("Pack ReportRequest error =" + strMsg);
            }
            return ret;
        } else if (this.CustomFormRequest != null) {
            ArrayList<String> packStringList = new ArrayList<String>();
            ret = CustomFormPacker.pack(this.CustomFormRequest, packStringList);
            this.requestList = packStringList;
            m_ProcessType = ProcessType.CUSTOMIZE_FORM;
            if (ret < 0) {
                String strMsg = POSLinkCommon.errorMessages.get(ret);
                getLogger().e("Pack customizeFormRequest error =" + strMsg);
            }
            return ret;
        } else if (this.MultipleCommandsRequest != null) {
            ArrayList<String> packStringList = new ArrayList<String>();
            ret = MultipleCommandsPacker.packMultipleCommands(this.MultipleCommandsRequest, packStringList, getLogger());
            this.requestList = packStringList;
            m_ProcessType = ProcessType.MULTIPLE;
            if (ret < 0) {
                String strMsg = POSLinkCommon.errorMessages.get(ret);
                getLogger().e("Pack customizeFormRequest error =" + strMsg);
            }
            return ret;
        } else if (this.PayloadRequest != null) {
            ArrayList<String> packStringList = new ArrayList<String>();
            ret = PayloadRequestPacker.packPayload(this.PayloadRequest, packStringList);
            this.requestList = packStringList;
            m_ProcessType = ProcessType.PAYLOAD;
            if (ret < 0) {
                String strMsg = POSLinkCommon.errorMessages.get(ret);
                getLogger().e("Pack PayloadRequest error =" + strMsg);
            }
            return ret;
        } else {
            m_ProcessType = ProcessType.UNKNOWN;
            m_transResult.Msg = ProcessTransResult.REQUESTNOTSET_ERROR;
            getLogger().e(m_transResult.Msg);
            return -1002;
        }
    }

    /**
     * 交易过程中禁止调用或修改
     *
     * @return true：是，false：否
     */
    public static boolean isProcessing() {
        return isProcessing;
    }

    /**
     * 取消交易
     */
    public void CancelTrans() {
        isCancel = true;
        if (processor != null)
            processor.CancelTrans();
    }

    /**
     * 获取通信控制类的具体对象，用于获取具体通信信息
     *
     * @return 返回通信类继承自CommSetting的具体对象
     */
    public CommSetting GetCommSetting() {
        return commsetting;
    }

    /**
     * 返回交易过程中出现的状态，交易中的错误不在此反馈。
     *
     * @return -1表示没有（交易状态）反馈信息
     */
    public int GetReportedStatus() {
        if (processor != null)
            return processor.GetReportedStatus();
        return -1;
    }

    /**
     * 设置交易通信类对象
     *
     * @param commsetting 通信控制类继承自CommSetting的具体对象
     * @return 是否设置成功
     */
    public boolean SetCommSetting(CommSetting commsetting) {
        this.commsetting = commsetting;
        POSLinkCommSettingListenerManager.handle(commsetting);
        return true;
    }

    public void SetLogSetting(SubLogSetting subLogSetting) {
        this.subLogSetting = subLogSetting;
    }

    /**
     * 执行交易动作（发送交易，取得回复）
     *
     * @return 返回执行结果
     */
    public ProcessTransResult ProcessTrans() {
        getLogger().v("ProcessTrans Start...");
        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = ProcessTransResult.PROXY_ERROR_PROXY_IS_RUNNING;
            getLogger().v(m_transResult.Msg);
            getLogger().v("ProcessTrans End...");
            return m_transResult;
        }
        try {
            beforeProcessTrans();
            isProcessing = true;
            timer = new MTimer();
            resetTransState();
            clearResponses();
            reserved();
            isCancel = false;
            if (commsetting == null) {
                m_transResult.Msg = ProcessTransResult.COMMSETTING_ERROR_COMM_TYPE_INVALID;
                getLogger().e(m_transResult.Msg);
                return m_transResult;
            }
            String timeoutString = commsetting.getTimeOut();
            try {
                timeoutSeconds = Integer.parseInt(timeoutString);
            } catch (NumberFormatException e) {
                getLogger().v("Timeout:" + timeoutString);
                timeoutSeconds = -1;
            }
            getLogger().v("SDK VERSION:V1.14.00_20231101; Timeout:" + timeoutSeconds);

            String commType = commsetting.getType();
            currentCommType = commType;

            processor = processFactory.create(commType, commsetting, getLogger());
            if (processor == null) {
                m_transResult.Msg = ProcessTransResult.COMMSETTING_ERROR_COMM_TYPE_INVALID;
                getLogger().e(m_transResult.Msg);
                return m_transResult;
            }

            if (!getProtocolType()) {
                getLogger().e(m_transResult.Msg);
                return m_transResult;
            }

            // 添加监听处理
            processor.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int statusCode) {
                    if (reportListener != null) {
                        reportListener.onReportStatus(statusCode);
                    }
                }
            });

            // 1.封包
            int ret = packRequest();
            if (ret < 0) {
                String strMsg = POSLinkCommon.errorMessages.get(ret);
                m_transResult.Msg = String.format("%s: %s", "PACK ERROR ", strMsg);
                getLogger().e("packTrans error : " + m_transResult.Msg);
                return m_transResult;
            }

            // 2.通信
            processor.setTransResult(m_transResult);
            processor.setRequestList(requestList);
            processor.initTimer(timer, timeoutSeconds);
            if (isCancel)
                processor.CancelTrans();

            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = ProcessTransResult.PROCESS_ERROR;
                getLogger().v(m_transResult.Msg);
            }

            m_sResponse = processor.getResponse();
            if (m_sResponse.length() > 0) {
                // 3.解包
                if (protocolInfo != null && protocolInfo.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    unpackPjResponse();
                } else {
                    unpackTrans();
                }
            }
            currentCommType = "";
            return m_transResult;
        } finally {
            if (processor != null) {
                processor.purgeAndCancel(this.timer);

                try {
                    processor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            BuildVariant.setEnabled(false);
            isProcessing = false;
            getLogger().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            getLogger().v("ProcessTrans End...");
        }
    }

    /**
     * 执行交易动作
     *
     * @param request 请求数据
     * @return 返回执行结果
     */
    public ProcessTransResult ProcessTrans(String request) {
        List<String> list = new ArrayList<>();
        list.add(request);
        return ProcessTrans(list);
    }

    /**
     * 执行交易动作 (根据不同的通信初始化不同的链接)
     *
     * @param requestList 请求数据列表
     * @return 返回执行结果
     */
    public ProcessTransResult ProcessTrans(List<String> requestList) {
        getLogger().v("ProcessTrans Start...");
        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = ProcessTransResult.PROXY_ERROR_PROXY_IS_RUNNING;
            getLogger().v(m_transResult.Msg);
            getLogger().v("ProcessTrans End...");
            return m_transResult;
        }
        try {
            beforeProcessTrans();
            isProcessing = true;
            timer = new MTimer();
            resetTransState();
            clearResponses();
            reserved();
            isCancel = false;
            if (commsetting == null) {
                m_transResult.Msg = ProcessTransResult.NO_COMM_SETTING;
                getLogger().e(m_transResult.Msg);
                return m_transResult;
            }
            String timeoutString = commsetting.getTimeOut();
            try {
                timeoutSeconds = Integer.parseInt(timeoutString);
            } catch (NumberFormatException e) {
                getLogger().v("Timeout:" + timeoutString);
                timeoutSeconds = -1;
            }
            getLogger().v("SDK VERSION:V1.14.00_20231101; Timeout:" + timeoutSeconds);

            currentCommType = commsetting.getType();

            this.requestList.addAll(requestList);
            //根据不同的通信初始化不同的链接
            processor = processFactory.create(currentCommType, commsetting, getLogger());
            if (processor == null) {
                m_transResult.Msg = ProcessTransResult.COMMSETTING_ERROR_COMM_TYPE_INVALID;
                getLogger().e(m_transResult.Msg);
                return m_transResult;
            }

            processor.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int statusCode) {
                    if (reportListener != null) {
                        reportListener.onReportStatus(statusCode);
                    }
                }
            });

            processor.setTransResult(m_transResult);

            processor.setRequestList(this.requestList);
            processor.initTimer(timer, timeoutSeconds);

            if (processor instanceof ProcessWithCable) {
                this.proxy = proxyFactory.create(commsetting);
                ((ProcessWithCable) processor).setProxy(proxy);
            }

            if (isCancel)
                processor.CancelTrans();
            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = ProcessTransResult.PROCESS_ERROR;
                getLogger().v(m_transResult.Msg);
            }

            if (this.processor.getResponses().size() >= 1)
                m_sResponse = processor.getResponses().get(0);

            if (m_sResponse.length() > 0) {
                m_transResult.Response = m_sResponse;
                m_transResult.Responses = processor.getResponses();
                if ("SUCC".equals(m_transResult.Msg)) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
                }
            }

            currentCommType = "";

            return m_transResult;
        } finally {
            if (processor != null) {
                processor.purgeAndCancel(this.timer);

                try {
                    processor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            isProcessing = false;
            getLogger().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            getLogger().v("ProcessTrans End...");
        }
    }

    /**
     * 根据POS厂商返回的ResultCode，区分代理和POS的异常回应，做特殊处理
     *
     * @param resultId resultCode
     * @return 代理连接失败时返回false
     */
    protected boolean filterResponse(String resultId) {

        if (resultId.equals("P00")) {//proxy response
            proxy = proxyFactory.create(commsetting);
            if (proxy != null) {
                m_sResponse = proxy.proxyProcess(m_sResponse);
                if (m_sResponse.equals(Proxy.HOST_CONNECT_ERROR) || m_sResponse.equals(Proxy.POS_CONNECT_ERROR)) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = ProcessTransResult.PROXY + m_sResponse;
                    return false;
                }
                m_sResponse = m_sResponse.substring(2, m_sResponse.length() - 2);
            }
        }

        return true;
    }

    private LogStaticWrapper.ILog getLogger() {
        if (this.subLogSetting != null) {
            return LogStaticWrapper.getLog(this.subLogSetting);
        }
        return LogStaticWrapper.getLog();
    }

    /**
     * 获取协议类型
     */
    public boolean getProtocolType() {
        if (processor != null && ManageRequest != null) {
            int transType = ManageRequest.TransType;
            if (transType == 43
                    || transType == 9) {
                if (ProtocolChecker.isProtocolSupported() && ProtocolChecker.isProtocolEnabled()) {

                    ArrayList<String> initInfo = new ArrayList<>();
                    MessageBuilder.buildInitMessage(initInfo);
                    processor.setRequestList(initInfo);
                    processor.initTimer(timer, timeoutSeconds);
                    try {
                        ProcessTransResult res = processor.process();
                        String response = processor.getResponse();

                        if (res.Code == ProcessTransResult.ProcessTransResultCode.OK
                                && response.length() > 0) {
                            protocolInfo = ProtocolParser.parseResponse(response);
                            // 创建对应协议的 Process
                            try {
                                processor.close();
                            } catch (IOException e) {
                                Log.exceptionLog(e);
                            }

                            processor = processFactory.create(commsetting.getType(), commsetting, protocolInfo.protocolType, getLogger());

                            processor.setProtocolType(protocolInfo);
                            processor.setLastPackageRecvTimeout(ManageRequest.TimeOut);
                        } else {
                            if ("POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE".equals(res.Msg)) {
                                return true;
                            }
                            protocolInfo = null;
                            m_transResult.Msg = res.Msg;
                            m_transResult.Code = res.Code;
                            return false;
                        }
                    } catch (Exception e) {
                        Log.exceptionLog(e);
                        m_transResult.Msg = ProcessTransResult.PROCESS_ERROR;
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获取sever ip
     *
     * @param domain 服务器域名
     * @return 服务器地址
     */
    public String getServerIP(String domain) {
        try {
            serverAddress = InetAddress.getByName(domain);
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            serverAddress = null;
            return null;
        }
        return serverAddress.getHostAddress();
    }

    /**
     * 设置交易状态回调
     *
     * @param listener 交易状态监听
     */
    public void setReportStatusListener(ReportStatusListener listener) {
        reportListener = listener;
    }


    protected abstract void beforeProcessTrans();

    protected abstract void afterProcessTrans();

    private void reserved() {
    }

    AbstractPosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
        processor = null;
        serverAddress = null;
        appDataFolder = "";
        requestList = new ArrayList<String>();

        this.processFactory = processFactory;
        this.proxyFactory = proxyFactory;
    }


    public static String getCurrentCom() {
        return currentCommType;
    }

    /**
     * 解析非pj回应
     */
    protected void unpackTrans() {
        if (m_sResponse.length() < 3) {
            m_transResult.Msg = ProcessTransResult.UNPACK_DATA_LEN_3;
            getLogger().e(m_transResult.Msg);
            return;
        }

        // 根据前三位判断回应来源，代理回应出错则直接return
        String resultId = m_sResponse.substring(0, 3);
        boolean proceed = filterResponse(resultId);
        if (proceed == false) {
            return;
        }

        String[] seperated = null;
        if (m_sResponse.contains("\u0003")) {
            seperated = m_sResponse.substring(0, m_sResponse.lastIndexOf("\u0003")).split("\u001c", -1);
        } else {
            seperated = m_sResponse.split("\u001c", -1);
        }

        String ResponseStr = seperated[0];

        int transtype = 0;

        if (ResponseStr.length() < 3) {
            if (m_ProcessType != ProcessType.MULTIPLE) {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
                getLogger().e(m_transResult.Msg);
                return;
            }
        } else {
            String transTypeStr = ResponseStr.substring(1, 3);

            try {
                transtype = Integer.parseInt(transTypeStr);
            } catch (NumberFormatException exception) {
                Log.exceptionLog(exception);
                this.PaymentResponse = null;

                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
                getLogger().e(m_transResult.Msg);
                return;
            }
        }
        String strHead = "Manage_";
        String strAll = "";
        String strMsg = "";
        if (m_ProcessType == ProcessType.PAYMENT) {
            PaymentResponseParser responseParser = new PaymentResponseParser();
            if (this.PaymentRequest == null) {
                this.PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.INVALID_REQUEST;
                getLogger().e(m_transResult.Msg);
                return;
            }
            this.PaymentResponse = new PaymentResponse();
            int ret = responseParser.parse(transtype, seperated, this.PaymentResponse, this.PaymentRequest.TenderType);
            if (ret < 0) {
                this.PaymentResponse = null;

                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
                getLogger().e("unpack PaymentResponse Error =" + ret);
                return;
            }
            try {
                String transTypeName = "TransType(NULL)";
                if (this.PaymentRequest.TransType >= 0 && this.PaymentRequest.TransType < POSLinkCommon.transTypeNames.length)
                    transTypeName = POSLinkCommon.transTypeNames[this.PaymentRequest.TransType];
                String tenderTypeName = "TenderType(NULL)";
                if (this.PaymentRequest.TenderType >= 0 && this.PaymentRequest.TenderType < POSLinkCommon.tenderTypeNames.length)
                    tenderTypeName = POSLinkCommon.tenderTypeNames[this.PaymentRequest.TenderType];

                strHead = "Payment_";
                if (this.PaymentResponse.ResultCode.compareTo("000000") == 0) {
                    strMsg = "Success";
                    strAll = strHead + tenderTypeName + "_" + transTypeName + " " + strMsg + "!";
                    getLogger().v(strAll);
                } else {
                    strMsg = "Fail";

                    strAll = strHead + tenderTypeName + "_" + transTypeName + " " + strMsg + "!,ResultTxt =" + this.PaymentResponse.ResultTxt;
                    getLogger().e(strAll);
                }
            } catch (Exception exception) {
                Log.exceptionLog(exception);
            }
        } else if (m_ProcessType == ProcessType.MANAGE) {
            ManageResponseParser responseParser = new ManageResponseParser();
            this.ManageResponse = new ManageResponse();
            int ret = responseParser.parse(transtype, seperated, this.ManageResponse, this.appDataFolder, this.ManageRequest.SigSavePath);
            if (ret < 0) {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;

                this.ManageResponse = null;
                getLogger().e("unpack ManageResponse Error =" + ret);
                return;
            }

            try {
                String transTypeName = "TransType(NULL)";
                if (this.ManageRequest.TransType >= 1 && this.ManageRequest.TransType <= POSLinkCommon.manageTransTypeNames.length)
                    transTypeName = POSLinkCommon.manageTransTypeNames[this.ManageRequest.TransType - 1];
                String edcTypeName = "EDCType(NULL)";
                if (this.ManageRequest.EDCType >= 0 && this.ManageRequest.EDCType < POSLinkCommon.edcTypeNames.length)
                    edcTypeName = POSLinkCommon.edcTypeNames[this.ManageRequest.EDCType];

                if (this.ManageResponse.ResultCode.compareTo("000000") == 0) {
                    strMsg = "Success";
                    strAll = strHead + transTypeName + "_" + edcTypeName + " " + strMsg + "!";
                    getLogger().v(strAll);
                } else {
                    strMsg = "Fail";
                    strAll = strHead + transTypeName + "_" + edcTypeName + " " + strMsg + "!,ResultTxt =" + this.ManageResponse.ResultTxt;
                    getLogger().e(strAll);
                }

            } catch (Exception exception) {
                Log.exceptionLog(exception);
            }
        } else if (m_ProcessType == ProcessType.BATCH) {
            strHead = "Batch_";

            BatchResponseParser responseParser = new BatchResponseParser();
            this.BatchResponse = new BatchResponse();
            int ret = responseParser.parse(transtype, seperated, this.BatchResponse);
            if (ret < 0) {
                this.BatchResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
                getLogger().e("unpack BatchResponse Error =" + ret);
                return;
            }
            try {
                String transTypeName = "TransType(NULL)";
                if (this.BatchRequest.TransType >= 1 && this.BatchRequest.TransType <= POSLinkCommon.batchTransTypeNames.length)
                    transTypeName = POSLinkCommon.batchTransTypeNames[this.BatchRequest.TransType - 1];
                String edcTypeName = "EDCType(NULL)";
                if (this.BatchRequest.EDCType >= 0 && this.BatchRequest.EDCType < POSLinkCommon.tenderTypeNames.length)
                    edcTypeName = POSLinkCommon.tenderTypeNames[this.BatchRequest.EDCType];


                if (this.BatchResponse.ResultCode.compareTo("000000") == 0) {
                    strMsg = "Success";
                    strAll = strHead + transTypeName + "_" + edcTypeName + " " + strMsg + "!";
                    getLogger().v(strAll);
                } else {
                    strMsg = "Fail";
                    strAll = strHead + transTypeName + "_" + edcTypeName + " " + strMsg + "!,ResultTxt =" + this.BatchResponse.ResultTxt;
                    getLogger().e(strAll);
                }

            } catch (Exception exception) {
                Log.exceptionLog(exception);
            }
        } else if (m_ProcessType == ProcessType.REPORT) {
            strHead = "Report_";

            ReportUnpacker reportUnpacker = new ReportUnpacker();
            if (this.ReportRequest == null) {
                m_transResult.Msg = ProcessTransResult.INVALID_REQUEST;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                this.ReportResponse = null;
                getLogger().e("Invalid ptr of REPORT REQUEST");
                return;
            }
            this.ReportResponse = new ReportResponse();
            int ret = reportUnpacker.unpackReport(transtype, seperated, this.ReportResponse, this.ReportRequest.EDCType);
            if (ret < 0) {
                this.ReportResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
                getLogger().e("unpack ReportResponse Error =" + ret);
                return;
            }

            try {
                String transTypeName = "TransType(NULL)";
                if (this.ReportRequest.TransType >= 1 && this.ReportRequest.TransType <= POSLinkCommon.reportTransTypeNames.length)
                    transTypeName = POSLinkCommon.reportTransTypeNames[this.ReportRequest.TransType - 1];
                String edcTypeName = "EDCType(NULL)";
                if (this.ReportRequest.EDCType >= 0 && this.ReportRequest.EDCType < POSLinkCommon.edcTypeNames.length)
                    edcTypeName = POSLinkCommon.edcTypeNames[this.ReportRequest.EDCType];
                String cardTypeName = "CardType(NULL)";
                if (this.ReportRequest.CardType >= 1 && this.ReportRequest.CardType <= POSLinkCommon.cardTypeNames.length)
                    cardTypeName = POSLinkCommon.cardTypeNames[this.ReportRequest.CardType - 1];
                String paymentName = "PaymentType(NULL)";
                if (this.ReportRequest.PaymentType >= 1 && this.ReportRequest.PaymentType <= POSLinkCommon.transTypeNames.length)
                    paymentName = POSLinkCommon.transTypeNames[this.ReportRequest.PaymentType];

                if (this.ReportResponse.ResultCode.compareTo("000000") == 0) {
                    strMsg = "Success";
                    strAll = strHead + transTypeName + "_" + edcTypeName + "_" + cardTypeName + "_" + paymentName + " " + strMsg + "!";
                    getLogger().v(strAll);
                } else {
                    strMsg = "Fail";
                    strAll = strHead + transTypeName + "_" + edcTypeName + "_" + cardTypeName + "_" + paymentName + " " + strMsg + "!,ResultTxt =" + this.ReportResponse.ResultTxt;
                    getLogger().e(strAll);
                }
            } catch (Exception exception) {
                Log.exceptionLog(exception);
            }
        } else if (m_ProcessType == ProcessType.CUSTOMIZE_FORM) {
            CustomFormResponseParser customFormResponseParser = new CustomFormResponseParser();

            if (this.CustomFormRequest == null) {
                m_transResult.Msg = ProcessTransResult.INVALID_REQUEST;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                this.ReportResponse = null;
                getLogger().v("Invalid CustomFormRequest");
                return;
            }
            this.CustomFormResponse = new CustomFormResponse();
            int ret = customFormResponseParser.parse(ResponseStr, seperated, this.CustomFormResponse);
            if (ret < 0) {
                this.CustomFormResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
                getLogger().v("unpack CustomFormManage Error =" + ret);
                return;
            }
            if ("000000".equals(this.CustomFormResponse.ResultCode)) {
                getLogger().v("CustomFormManage Success");
            } else {
                getLogger().v("CustomFormManage Fail, ResultTxt=" + this.CustomFormResponse.ResultTxt);
            }
        } else if (m_ProcessType == ProcessType.MULTIPLE) {
            MultipleCommandsParser multipleCommandsParser = new MultipleCommandsParser();

            if (this.MultipleCommandsRequest == null) {
                m_transResult.Msg = ProcessTransResult.INVALID_REQUEST;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                this.ReportResponse = null;
                getLogger().v("Invalid MultipleCommandsRequest");
                return;
            }
            this.MultipleCommandsResponse = new MultipleCommandsResponse();
            int ret = multipleCommandsParser.parseMultipleResponses(seperated, this.MultipleCommandsResponse, this.MultipleCommandsRequest, this.appDataFolder, this.getLogger());
            if (ret < 0) {
                this.CustomFormResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
                getLogger().v("unpack MultipleCommands Error =" + ret);
                return;
            }
            if ("000000".equals(this.MultipleCommandsResponse.ResultCode)) {
                getLogger().v("MultipleCommands Success");
            } else {
                getLogger().v("MultipleCommands Fail, ResultCode=" + this.MultipleCommandsResponse.ResultCode);
            }
        } else if (m_ProcessType == ProcessType.PAYLOAD) {
            PayloadResponseParser responseParser = new PayloadResponseParser();
            this.PayloadResponse = new PayloadResponse();
            int ret = responseParser.parsePayloadResponse(transtype, seperated, this.PayloadResponse);
            if (ret < 0) {
                this.PayloadResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
                getLogger().e("unpack PayloadResponse Error =" + ret);
                return;
            }

            try {
                if (this.PayloadResponse.ResultCode.compareTo("000000") == 0) {
                    strMsg = "Success";
                    strAll = "Payload " + strMsg + "!";
                    getLogger().v(strAll);
                } else {
                    strMsg = "Fail";
                    strAll = "Batch " + strMsg + "!,ResultTxt =" + this.PayloadResponse.ResultTxt;
                    getLogger().e(strAll);
                }

            } catch (Exception exception) {
                Log.exceptionLog(exception);
            }
        } else {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = ProcessTransResult.INVALID_PROCESS_TYPE;
            getLogger().e(m_transResult.Msg);
            return;
        }


        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        m_transResult.Msg = ProcessTransResult.SUCC;
    }

    /**
     * 解析pj回应
     */
    private void unpackPjResponse() {
        if (m_sResponse.length() == 0) {
            m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
            getLogger().e(m_transResult.Msg);
            return;
        }

        String strJson = m_sResponse;

        try {
            /* 返回数据实体类 */
            CommResponseJsonEntity commResponseJsonEntity = GsonUtil.createGson().fromJson(strJson, CommResponseJsonEntity.class);

            for (CommResponseJsonEntity.Response currentResponse : commResponseJsonEntity.getResponse()) {

                CommResponseJsonEntity.Properties properties = currentResponse.getProperties();
                String currCommand = currentResponse.getCommand();

                if (!"UploadResourceFile".equals(currCommand)) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
                    getLogger().e(m_transResult.Msg);
                    return;
                }

                String strResultCode = properties.getResponseCode();
                String resultMsg = properties.getResponseMessage();
                ManageResponse = new ManageResponse();
                ManageResponse.ResultCode = strResultCode;
                ManageResponse.ResultTxt = resultMsg;

                if (strResultCode.compareTo("000000") == 0)
                    getLogger().v("Manage_" + currCommand + "_" + "EDCType(NULL)" + " " + "Success" + "!");
                else
                    getLogger().e("Manage_" + currCommand + "_" + "EDCType(NULL)" + " " + "Fail" + "!,ResultTxt =" + (ManageResponse.ResultTxt));

                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
                m_transResult.Msg = resultMsg;
            }

        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Msg = ProcessTransResult.UNPACK_ERROR;
            getLogger().e(m_transResult.Msg);
        }

    }

    public UploadResult uploadLog(String[] uploadPaths) {
        UploadResult uploadResult = new UploadResult();
        String request = UploadPacker.buildRequest();
        ProcessTransResult result = ProcessTrans(request);
        if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
            getLogger().e(this.m_transResult.Msg);
            return uploadResult;
        }

        String response = result.Response;
        int index = response.indexOf("\u0003");
        response = response.substring(0, index);
        String[] responseStr = response.split("\u001c");
        String terminalStatusCode = responseStr[3];
        String msg = responseStr[4];

        if (!"000000".equals(terminalStatusCode)) {
            getLogger().e(msg);
            return uploadResult;
        }
        String posLinkResult = responseStr[5];
        String terminalUploadStatus = responseStr[6];
        getLogger().v("Terminal Upload Status: " + terminalUploadStatus);
        uploadResult.terminalUploadErrorCode = terminalUploadStatus;
        if (HexUtil.isEmpty(posLinkResult)) {
            return uploadResult;
        }

        int posLinkUploadStatus = UploadPacker.unpackResult(posLinkResult, uploadPaths, uploadResult);

        getLogger().v("POSLink Upload Status: " + posLinkUploadStatus);
        uploadResult.posLinkUploadErrorCode = String.valueOf(posLinkUploadStatus);
        if (posLinkUploadStatus == 0 && "0".equals(terminalUploadStatus)) {
            uploadResult.isSuccessful = true;
        }
        return uploadResult;
    }

    public interface ReportStatusListener {
        void onReportStatus(int statusCode);
    }


}
