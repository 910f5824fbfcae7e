// Stand-in for IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools (IDTech uniMag card reader SDK, not
// served): the SDK tools (firmware update, challenge) for one reader. The app only hands their proxy
// to the reader and starts no tool, so the stand-in has no tool to run.
package IDTech.MSR.uniMag.UniMagTools;

import android.content.Context;

import IDTech.MSR.uniMag.uniMagReader;

public class uniMagSDKTools {

    /** What the reader is given to reach the tools. */
    public static final class SDKToolProxy {

        private final uniMagSDKTools mTools;

        SDKToolProxy(uniMagSDKTools tools) {
            mTools = tools;
        }
    }

    private final SDKToolProxy mProxy = new SDKToolProxy(this);
    private uniMagReader mReader;

    public uniMagSDKTools(uniMagReaderToolsMsg callback, Context context) {
    }

    public void setUniMagReader(uniMagReader reader) {
        mReader = reader;
    }

    public SDKToolProxy getSDKToolProxy() {
        return mProxy;
    }
}
