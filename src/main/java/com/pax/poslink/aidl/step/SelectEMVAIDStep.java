/*
 * Step handler for choosing an EMV application. It unpacks the message's list of candidate AIDs
 * into a fresh list and hands that list to the account-input callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 選擇 EMV 應用: the candidate AIDs come in the message's list
 * </pre>
 */
public class SelectEMVAIDStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String jsonString, InputAccount.InputAccountCallback callback) {
        LogStaticWrapper.getLog().v("onSelectEMVApp");
        // A new list for every message; it starts empty, so if nothing is unpacked the callback
        // receives an empty list.
        List<String> aids = new ArrayList<>();
        ResponseUnpacker.unpackList(jsonString, aids);
        callback.onSelectEMVApp(aids);
    }
}
