// Stand-in for IDTech.MSR.XMLManager.StructConfigParameters (IDTech uniMag card reader SDK, not
// served): the audio settings auto-configuration finds for a phone. The stand-in reader has no
// audio link, so it has none to report.
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
