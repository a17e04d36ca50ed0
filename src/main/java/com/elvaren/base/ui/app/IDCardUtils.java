package com.elvaren.base.ui.app;

import java.util.Calendar;

/**
 * 居民身份证号码校验: 18 位 (末位为 mod 11 校验码, 可为 X/x) 或旧的 15 位号码, 出生日期须有效。
 */
public class IDCardUtils {

	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String CHECK_CODES = "10X98765432";

	public static boolean validateCard(String card) {
		if (card == null) {
			return false;
		}
		if (card.matches("\\d{15}")) {
			return PageHelp.valifyDate("19" + card.substring(6, 12));
		}
		if (!card.matches("\\d{17}[0-9Xx]") || !PageHelp.valifyDate(card.substring(6, 14))) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (card.charAt(i) - '0') * WEIGHTS[i];
		}
		return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(card.charAt(17));
	}

	/**
	 * Age in whole years today, from the birth date in the number. -1 if the number is not valid.
	 */
	public static int getAgeByIdCard(String card) {
		if (!validateCard(card)) {
			return -1;
		}
		String birth = card.length() == 15 ? "19" + card.substring(6, 12) : card.substring(6, 14);
		int year = Integer.parseInt(birth.substring(0, 4));
		int month = Integer.parseInt(birth.substring(4, 6));
		int day = Integer.parseInt(birth.substring(6, 8));

		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - year;
		int nowMonth = now.get(Calendar.MONTH) + 1;
		// One less if this year's birthday has not come yet.
		if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
			age--;
		}
		return age;
	}
}
