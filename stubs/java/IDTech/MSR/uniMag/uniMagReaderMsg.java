// Stand-in for IDTech.MSR.uniMag.uniMagReaderMsg (IDTech uniMag card reader SDK, not served): the
// reader's callbacks, called on the main thread.
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {

    /** Card data of a swipe; flagOfCardData 0x00 for plain data. */
    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgToConnect();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgProcessingCardData();

    boolean getUserGrant(int position, String info);

    void onReceiveMsgFailureInfo(int position, String info);

    void onReceiveMsgCommandResult(int commandId, byte[] cmdReturn);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

    void onReceiveMsgAutoConfigProgress(int progressValue);

    void onReceiveMsgAutoConfigProgress(int progressValue, double timeValue, String waveName);

    void onReceiveMsgSDCardDFailed(String message);

    void onReceiveMsgToCalibrateReader();
}
