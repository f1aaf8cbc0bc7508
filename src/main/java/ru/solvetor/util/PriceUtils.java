/*
 * Formats a price with apostrophe grouping and a dot as the decimal separator, then attaches a
 * currency marker. Whole amounts print without decimals and others print with exactly two.
 * currency must be non-null, since equals is called on it.
 */
package ru.solvetor.util;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.solvetor.R;

public class PriceUtils {
	public static String format(float price, String currency, Context context) {
		Number money = price;
		
		DecimalFormat moneyFormat = new DecimalFormat();
		moneyFormat.setGroupingUsed(true);
		moneyFormat.setGroupingSize(3);

		DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
		formatSymbols.setDecimalSeparator('.');
		// For example, 1234567.5 becomes "1'234'567.50" and 2500 becomes "2'500".
		formatSymbols.setGroupingSeparator('\'');
		moneyFormat.setDecimalFormatSymbols(formatSymbols);

		// A whole value keeps the default settings, which print no fraction digits. Any fractional
		// part switches to exactly two digits.
		if (money.intValue() != money.doubleValue()) {
			moneyFormat.setMinimumFractionDigits(2);
			moneyFormat.setMaximumFractionDigits(2);
		}

		String moneyString = moneyFormat.format(money);
		
		// RUB, UAH, BYR, KZT, AUD, MXN and CAD get a resource suffix after a space. EUR, CNY and
		// GBP get a symbol prefix. MYR and BRL get a resource prefix with no space. Any other code
		// falls back to "$", so "EUR" with 2500 gives "€2'500" and "USD" gives "$2'500".
		return currency.equals("RUB")?String.format("%s %s", moneyString, context.getResources().getString(R.string.currency_rub)):
			currency.equals("EUR")?String.format("€%s", moneyString):
				currency.equals("UAH")?String.format("%s %s", moneyString, context.getResources().getString(R.string.currency_uah)):
					currency.equals("CNY")?String.format("¥%s", moneyString):
						currency.equals("GBP")?String.format("£%s", moneyString):
							currency.equals("BYR")?String.format("%s %s", moneyString, context.getResources().getString(R.string.currency_byr)):
								currency.equals("KZT")?String.format("%s %s", moneyString, context.getResources().getString(R.string.currency_kzt)):
									currency.equals("AUD")?String.format("%s %s", moneyString, context.getResources().getString(R.string.currency_aud)):
										currency.equals("MXN")?String.format("%s %s", moneyString, context.getResources().getString(R.string.currency_mxn)):
											currency.equals("CAD")?String.format("%s %s", moneyString, context.getResources().getString(R.string.currency_cad)):
												currency.equals("MYR")?String.format("%s%s", context.getResources().getString(R.string.currency_myr), moneyString):
													currency.equals("BRL")?String.format("%s%s", context.getResources().getString(R.string.currency_brl), moneyString):
														String.format("$%s", moneyString);	
	}
}
