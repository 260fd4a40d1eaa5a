/*
 * Limits which remote-support modules the server side may offer: it reports only the Screen and
 * Clipboard module types as supported and refuses every other type.
 */
package com.ixnevan.sdk.screensharing.internal.session;

import com.ixnevan.incomingsessionlib.rsmodules.ServerModuleFactory;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

public class ModuleAccessFilter implements ServerModuleFactory.Factory
{
    @Override
    public boolean isSupported(RsModuleType moduleType)
    {
        switch (moduleType)
        {
            case Screen:
            case Clipboard:
                return true;
            default:
                return false;
        }
    }
}
