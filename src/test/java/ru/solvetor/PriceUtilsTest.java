/*
 * Checks PriceUtils.format for each currency code: whole amounts drop the decimals, fractions are
 * padded to two digits (1234.5 gives "1'234.50"), thousands are grouped with an apostrophe, and
 * each code places its sign before or after the number. An unknown code falls back to the dollar
 * form.
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solvetor.util.PriceUtils;

@RunWith(RobolectricTestRunner.class)
public class PriceUtilsTest {

    @Test
    public void pricesAreWrittenInEachCurrency() {
        assertEquals("$1'234.50", PriceUtils.format(1234.5f, "USD", App.context()));
        assertEquals("€12", PriceUtils.format(12f, "EUR", App.context()));
        assertEquals("1'234'567 rub.", PriceUtils.format(1234567f, "RUB", App.context()));
        assertEquals("¥7.25", PriceUtils.format(7.25f, "CNY", App.context()));
        assertEquals("£0.99", PriceUtils.format(0.99f, "GBP", App.context()));
        assertEquals("RM4.70", PriceUtils.format(4.7f, "MYR", App.context()));
        assertEquals("R$10", PriceUtils.format(10f, "BRL", App.context()));
        assertEquals("99 KZT", PriceUtils.format(99f, "KZT", App.context()));
        // A code without a format of its own is written as dollars.
        assertEquals("$5", PriceUtils.format(5f, "JPY", App.context()));
    }
}
