/*
 * Finds a payment terminal's network address in two ways and reports it through a broadcast intent
 * and a callback. One path asks a remote web service for the address registered to a serial number
 * and reads it from the XML reply. The other path stores a port and runs the inherited socket
 * search on a new thread. Once a search starts, it posts a search-started intent and then reports
 * either a found address or an error. Callback results are always queued on the main handler.
 */
package com.velmeren.Devices.PAX;

import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;
import com.velmeren.isskit.Webservice.XmlTask;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PinPadSocketClient extends SocketClient {
    /**
     * Created lazily by getInstance; the synchronized accessor keeps two threads from each
     * building an instance.
     */
    private static PinPadSocketClient sInstance;

    /**
     * Static, so it is shared across calls; it stays 0 until searchForAnyAvailablePinPad stores a
     * port, and getPort returns the last value stored.
     */
    private static int sPinPadPort;

    /**
     * Extra key under which found intents carry the address string.
     */
    private static final String PINPAD_IP_ADDRESS_KEY = "PINPAD_IP_ADDRESS_KEY";
    private static final String PINPAD_DID_START_DEVICE_SEARCH = "PINPAD_DID_START_DEVICE_SEARCH";
    private static final String PINPAD_SEARCH_DID_FIND_DEVICE = "PINPAD_SEARCH_DID_FIND_DEVICE";
    private static final String PINPAD_SEARCH_DID_NOT_FIND_DEVICE = "PINPAD_SEARCH_DID_NOT_FIND_DEVICE";

    private static final String POSLINK_IP_SERVICE_URL_FORMAT = "https://poslink.com/poslink/ws/process2.asmx/GetDeviceLocalIP?TerminalId=&Token=&SerialNo=";
    private static final String RESULT_CODE = "ResultCode";
    private static final String RESULT_MSG = "ResultMsg";
    private static final String IPADDRESS = "IPaddress";
    private static final String PORT = "Port";

    /**
     * ResultCode text that marks a successful lookup; any other code is reported as an error using
     * the ResultMsg text.
     */
    private static final String SUCCESS_CODE = "0";

    public static synchronized PinPadSocketClient getInstance() {
        if (sInstance == null) {
            sInstance = new PinPadSocketClient();
        }
        return sInstance;
    }

    @Override
    protected int getPort() {
        return sPinPadPort;
    }

    @Override
    public String getServerAddress() {
        return null;
    }

    /**
     * The serial number is appended as is to the end of the query string. An empty or null serial
     * fails at once on the main queue, without posting the search-started intent.
     */
    public void searchForTerminalBySerialNumber(final String serialNumber, final Callback searchCallback) {
        if (TextUtils.isEmpty(serialNumber)) {
            getMainQueueHandler().post(new Runnable() {
                @Override
                public void run() {
                    searchCallback.onError(new Exception("No serial number is specified to search for " +
                        "terminal's IP address"));
                }
            });
            return;
        }

        postIntent(new Intent(PINPAD_DID_START_DEVICE_SEARCH));

        LogManager.log(String.format("Getting PAX terminal IP by SN: %s...", serialNumber));
        new XmlTask(0, null) {
            @Override
            public String getUrl() {
                return POSLINK_IP_SERVICE_URL_FORMAT + serialNumber;
            }

            // Reports each missing node as its own error through notifyListenerOfError and returns
            // false for that node.
            private boolean validateElement(Element element, String name) {
                boolean result = true;

                if (element.getElementsByTagName(name).getLength() == 0) {
                    result = false;
                    String message = String.format("Bad response: Node absent: %s", name);
                    notifyListenerOfError(new Exception(message));
                }

                return result;
            }

            @Override
            protected boolean isReceivedResponseValid(Element root) {
                boolean result = true;

                // The non-short-circuit &= still runs every check after a failure, so a reply
                // missing both ResultCode and Port produces two error reports.
                result &= validateElement(root, RESULT_CODE);
                result &= validateElement(root, RESULT_MSG);
                result &= validateElement(root, IPADDRESS);
                result &= validateElement(root, PORT);

                return result;
            }

            @Override
            protected void onReceivedValidXml(Element root) {
                // Only the first occurrence of each tag is read.
                final Node responseCodeNode = root.getElementsByTagName(RESULT_CODE).item(0);
                final String responseCode = responseCodeNode.getTextContent();

                final Node responseDescriptionNode = root.getElementsByTagName(RESULT_MSG).item(0);
                final String responseDescription = responseDescriptionNode.getTextContent();

                final Node addressNode = root.getElementsByTagName(IPADDRESS).item(0);
                final String address = addressNode.getTextContent();

                // Success needs both ResultCode "0" and non-empty IPaddress text. A "0" code with
                // an empty address goes through onError, and so does any other code, with
                // ResultMsg as the message.
                if (responseCode.equals(SUCCESS_CODE)) {
                    if (!address.isEmpty()) {
                        LogManager.log(String.format("Got PAX terminal IP: %s by SN: %s", address, serialNumber));
                        Intent intent = new Intent(PINPAD_SEARCH_DID_FIND_DEVICE);
                        intent.putExtra(PINPAD_IP_ADDRESS_KEY, address);

                        // Qualified with the outer instance so the broadcast and the callback go
                        // through this client rather than the task.
                        PinPadSocketClient.this.postIntent(intent);

                        PinPadSocketClient.this.getMainQueueHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                searchCallback.onSuccess(address);
                            }
                        });
                    } else {
                        onError(new Exception("Address is empty"));
                    }
                } else {
                    onError(new Exception(responseDescription));
                }
            }

            @Override
            protected void onError(final Exception e) {
                // Wraps only the cause's message. For example, a ResultMsg of "Not found" reaches
                // the callback as a new Exception whose formatted message ends in ": Not found";
                // the original exception is not chained.
                final String msg = String.format("Getting PAX terminal IP error: %s", e.getMessage());
                LogManager.log(msg);

                PinPadSocketClient.this.postIntent(new Intent(PINPAD_SEARCH_DID_NOT_FIND_DEVICE));

                PinPadSocketClient.this.getMainQueueHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        searchCallback.onError(new Exception(msg));
                    }
                });
            }
        }.execute();
    }

    /**
     * Stores the port before the thread starts so getPort reports it during the search. The caller
     * returns immediately, and results arrive later through the intents and the callback.
     */
    public void searchForAnyAvailablePinPad(int port, final Callback searchCallback) {
        sPinPadPort = port;
        new Thread(new Runnable() {
            @Override
            public void run() {
                postIntent(new Intent(PINPAD_DID_START_DEVICE_SEARCH));

                final String serverAddressFound = searchForServerAddress();

                // A null result means nothing was found: the not-found intent is posted and the
                // callback gets the localized not-found message.
                if (serverAddressFound == null) {
                    postIntent(new Intent(PINPAD_SEARCH_DID_NOT_FIND_DEVICE));
                    getMainQueueHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            String error = LocalizationManager.getString(R.string.pinpad_has_not_been_found);
                            searchCallback.onError(new Exception(error));
                        }
                    });
                    return;
                }

                Intent intent = new Intent(PINPAD_SEARCH_DID_FIND_DEVICE);
                intent.putExtra(PINPAD_IP_ADDRESS_KEY, serverAddressFound);

                postIntent(intent);

                // Success reaches the callback on the main queue with the same address the found
                // intent carries.
                getMainQueueHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        searchCallback.onSuccess(serverAddressFound);
                    }
                });
            }
        }).start();
    }
}
