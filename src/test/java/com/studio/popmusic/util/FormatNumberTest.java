/*
 * Pins FormatNumber's cut, not rounded, tenths at each unit.
 */
package com.studio.popmusic.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatNumberTest {
    @Test
    public void cutsToOneDecimalWithTheUnit() {
        assertEquals("999", FormatNumber.format(999));
        assertEquals("1K", FormatNumber.format(1000));
        assertEquals("1.2K", FormatNumber.format(1234));
        // 15999 gives 159 tenths of a thousand, so 15.9K rather than a rounded 16K.
        assertEquals("15.9K", FormatNumber.format(15999));
        assertEquals("999.9K", FormatNumber.format(999_999));
        assertEquals("2.5M", FormatNumber.format(2_500_000));
        assertEquals("1.2B", FormatNumber.format(1_200_000_000));
    }
}
