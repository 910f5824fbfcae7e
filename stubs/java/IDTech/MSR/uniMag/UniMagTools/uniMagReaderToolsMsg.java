// Stand-in for IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg (IDTech uniMag card reader SDK,
// not served): callbacks of the SDK tools (firmware update, challenge).
package IDTech.MSR.uniMag.UniMagTools;

public interface uniMagReaderToolsMsg {

    void onReceiveMsgUpdateFirmwareProgress(int progressValue);

    void onReceiveMsgUpdateFirmwareResult(int result);

    void onReceiveMsgChallengeResult(int result, byte[] data);
}
