// Stand-in for IDTech.MSR.uniMag.Common (IDTech uniMag card reader SDK, not served): helpers.
package IDTech.MSR.uniMag;

import java.util.Locale;

public final class Common {

    private Common() {
    }

    /** The value as text with three decimals, e.g. 0.5 gives "0.500". */
    public static String getDoubleValue(double value) {
        return String.format(Locale.US, "%.3f", value);
    }
}
