/*
 * Callback host of account input. Each account-input step casts its host to this type and calls
 * the method for its own step, for example onEnterCVV from EnterCVVStep.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount;

import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import java.util.List;

/**
 * Application callback of InputAccount: the terminal asks for each input in turn.
 */
public interface InputAccountCallback extends CallbackHost {
    void onInputAccountStart();

    void onEnterExpiryDate();

    void onEnterZip();

    void onEnterCVV();

    void onSelectEMVApp(List<String> aids);

    void onWarnRemoveCard();

    void onProcessing(String state, String msg);

    void onSelectLanguage(String language);
}
