/*
 * Compares dotted version strings numerically, segment by segment, returning -1, 0 or 1 for older,
 * equal or newer.
 */
package com.cytario.prontoforms.utils;

import java.util.Scanner;

public class VersionUtils
{
    /**
     * Returns -1, 0, 1
     */
    public static int compare(final String thisOne, final String thatOne)
    {
        if (thisOne == null)
        {
            return -1; // older
        }

        final Scanner mine = new Scanner(thisOne).useDelimiter("\\.");
        final Scanner theirs = new Scanner(thatOne).useDelimiter("\\.");
        // Segments compare as integers, so "2.10" against "2.9" gives 1, where a string comparison
        // would say older. The loop also stops at the first segment on either side that is not an
        // integer.
        while (mine.hasNextInt() && theirs.hasNextInt())
        {
            final int first = mine.nextInt();
            final int second = theirs.nextInt();
            if (first < second)
            {
                return -1; // older
            }
            else if (first > second)
            {
                return 1; // newer
            }
            /* Else keep looking through the version numbers, they match so far. */
        }
        
        // Reached only when all shared segments are equal, so the version with more segments
        // counts as newer.
        if (mine.hasNextInt())
        {
            /* e.g. 2.1.1 vs 2.1 */
            return 1; // newer
        }

        if (theirs.hasNextInt())
        {
            /* e.g. 2.1 vs 2.1.1 */
            return -1; // older
        }

        return 0;
    }
}
