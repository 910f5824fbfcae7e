// Stand-in for IDTech.MSR.uniMag.uniMagReader (IDTech uniMag card reader SDK, not served): the
// audio-jack magnetic stripe reader. All callbacks reach the uniMagReaderMsg on the main thread,
// after the call that caused them returns.
//
// Host's part (not in the SDK): plugging the reader in is the system's headset-plug broadcast
// (Intent.ACTION_HEADSET_PLUG with extras "state" = 1 and "microphone" = 1; "state" = 0 unplugs),
// which a listening reader (registerListen) answers with onReceiveMsgToConnect and
// onReceiveMsgConnected. A card swipe is swipeCard(bytes) on the listening reader
// (getListeningReader()): while a swipe is awaited (startSwipeCard, 20 s timeout) it gives
// onReceiveMsgProcessingCardData and onReceiveMsgCardData with those bytes.
package IDTech.MSR.uniMag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;

public class uniMagReader {

    public enum ReaderType {
        UM, UM_PRO, UM_II, SHUTTLE, UM_OR_PRO, UNKNOWN
    }

    private static final String TAG = "uniMagReader";
    private static final long SWIPE_TIMEOUT_MILLIS = 20000;

    private static uniMagReader sListeningReader;

    private final uniMagReaderMsg mCallback;
    private final Context mContext;
    private final ReaderType mReaderType;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver mReceiver;
    private uniMagSDKTools.SDKToolProxy mToolProxy;
    private String mXmlFileName;
    private boolean mVerbose;
    private boolean mConnected;
    private boolean mAwaitingSwipe;
    private boolean mReleased;

    private final Runnable mSwipeTimeout = new Runnable() {
        @Override
        public void run() {
            if (mAwaitingSwipe) {
                mAwaitingSwipe = false;
                mCallback.onReceiveMsgTimeout("Swipe card timeout.");
            }
        }
    };

    public uniMagReader(uniMagReaderMsg callback, Context context, ReaderType readerType) {
        mCallback = callback;
        mContext = context.getApplicationContext();
        mReaderType = readerType;
    }

    /** Host's part: the reader now listening for the jack (null if none). */
    public static synchronized uniMagReader getListeningReader() {
        return sListeningReader;
    }

    public void setVerboseLoggingEnable(boolean enable) {
        mVerbose = enable;
    }

    /** The SDK would also write its log to the SD card; the stand-in only logs verbosely if asked. */
    public void setSaveLogEnable(boolean enable) {
    }

    public void setXMLFileNameWithPath(String path) {
        mXmlFileName = path;
    }

    public void setSDKToolProxy(uniMagSDKTools.SDKToolProxy proxy) {
        mToolProxy = proxy;
    }

    /**
     * Reads the reader configuration file set with setXMLFileNameWithPath. True when it is there
     * and well-formed XML; without a file the SDK would download one, which is not possible here.
     */
    public boolean loadingConfigurationXMLFile(boolean downloadIfMissing) {
        if (mXmlFileName == null) {
            log("no configuration file");
            return false;
        }
        try (InputStream in = new FileInputStream(mXmlFileName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // reads the whole document, so a malformed one throws
            }
            log("configuration loaded from " + mXmlFileName);
            return true;
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Unable to read the configuration file " + mXmlFileName, e);
            return false;
        }
    }

    /** Starts listening for the reader being plugged into (or out of) the audio jack. */
    public void registerListen() {
        if (mReceiver != null || mReleased) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onHeadsetPlug(intent);
            }
        };
        Intent sticky = mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        synchronized (uniMagReader.class) {
            sListeningReader = this;
        }
        if (sticky != null) {
            onHeadsetPlug(sticky);
        }
    }

    public void unregisterListen() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        synchronized (uniMagReader.class) {
            if (sListeningReader == this) {
                sListeningReader = null;
            }
        }
    }

    public void release() {
        unregisterListen();
        stopSwipeCard();
        mConnected = false;
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    /** Waits for a swipe (20 s at most). False when no reader is connected. */
    public boolean startSwipeCard() {
        if (!mConnected || mReleased) {
            return false;
        }
        mAwaitingSwipe = true;
        mHandler.removeCallbacks(mSwipeTimeout);
        mHandler.postDelayed(mSwipeTimeout, SWIPE_TIMEOUT_MILLIS);
        post(new Runnable() {
            @Override
            public void run() {
                mCallback.onReceiveMsgToSwipeCard();
            }
        });
        return true;
    }

    public void stopSwipeCard() {
        mAwaitingSwipe = false;
        mHandler.removeCallbacks(mSwipeTimeout);
    }

    /** Host's part: a card is swiped through the reader. False when no swipe is awaited. */
    public boolean swipeCard(byte[] cardData) {
        if (!mAwaitingSwipe || mReleased) {
            return false;
        }
        stopSwipeCard();
        final byte[] data = cardData.clone();
        log("card swiped, " + data.length + " bytes");
        post(new Runnable() {
            @Override
            public void run() {
                mCallback.onReceiveMsgProcessingCardData();
                mCallback.onReceiveMsgCardData((byte) 0x00, data);
            }
        });
        return true;
    }

    private void onHeadsetPlug(Intent intent) {
        boolean plugged = intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 0) == 1;
        if (plugged && !mConnected) {
            mConnected = true;
            log(mReaderType + " reader plugged in");
            post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onReceiveMsgToConnect();
                    mCallback.onReceiveMsgConnected();
                }
            });
        } else if (!plugged && mConnected) {
            mConnected = false;
            stopSwipeCard();
            log(mReaderType + " reader unplugged");
            post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onReceiveMsgDisconnected();
                }
            });
        }
    }

    private void post(final Runnable callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased) {
                    callback.run();
                }
            }
        });
    }

    private void log(String message) {
        if (mVerbose) {
            Log.d(TAG, message);
        }
    }
}
