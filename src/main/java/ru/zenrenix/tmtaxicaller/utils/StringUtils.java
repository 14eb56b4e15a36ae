/*
 * String helpers for display text. It provides a Builder that joins non-blank values with newline
 * or comma separators, picks a plural form by count, cleans phone numbers for URLs, and runs small
 * checks and extractions on address text.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.Address;

@SuppressWarnings("WeakerAccess")
public class StringUtils {
	/**
	 * A separator is added only when the buffer already holds text, so the first value never gets
	 * a leading one. The check ignores which kind of separator came before.
	 */
	public static class Builder {
		private StringBuilder mInternalBuilder;

		public Builder() {
			mInternalBuilder = new StringBuilder();
		}

		private StringBuilder addNewLineIfNotEmpty() {
			if (mInternalBuilder.length() > 0)
				mInternalBuilder.append("\n");

			return mInternalBuilder;
		}

		private StringBuilder addCommaAndSpaceIfNotEmpty() {
			if (mInternalBuilder.length() > 0)
				mInternalBuilder.append(", ");

			return mInternalBuilder;
		}


		//Добавит преобразованный хранимый элемент построчно если он не пустой
		public Builder addLineIfNotEmpty(Context context, int stringResourcePattern, String valueToAdd) {
			// Blank or null values are skipped entirely, including their pattern text.
			if (!isEmpty(valueToAdd))
				addNewLineIfNotEmpty().append(context.getString(stringResourcePattern, valueToAdd));

			return this;
		}

		public Builder addWithCommaAndSpaceIfNotEmpty(Context context, int stringResourcePattern, String valueToAdd) {
			if (!isEmpty(valueToAdd))
				addCommaAndSpaceIfNotEmpty().append(context.getString(stringResourcePattern, valueToAdd));

			return this;
		}

		//Добавит преобразованный хранимый элемент построчно если он не пустой
		public Builder addLineIfNotEmpty(String format, String valueToAdd) {
			if (!isEmpty(valueToAdd))
				addNewLineIfNotEmpty().append(String.format(format, valueToAdd));

			return this;
		}


		//Добавит преобразованный хранимый элемент построчно если он не пустой
		public Builder addLineIfNotEmpty(String valueToAdd) {
			if (!isEmpty(valueToAdd))
				addNewLineIfNotEmpty().append(valueToAdd);

			return this;
		}

		//Сделает первую букву заглавной
		public Builder capitalize() {
			// Uppercases only the first character of everything appended so far.
			if (mInternalBuilder.length() > 0)
				mInternalBuilder.replace(0, 1, mInternalBuilder.substring(0, 1).toUpperCase());

			return this;
		}

		public String build() {
			return mInternalBuilder.toString();
		}
	}

    /**
     * Picks one of three forms: words[0] for counts ending in 1, words[1] for endings 2..4, and
     * words[2] otherwise. Any count whose value modulo 100 falls in 10..20 always uses words[2].
     * Examples: 21 gives words[0]; 111 gives words[2] because 111 % 100 = 11; 104 gives words[1].
     * Negative counts give negative remainders and fall to words[2].
     */
    public static String getWordByCount(int count, String[] words)
    {
        int preLastDigit = count % 100;
        String result;
        if (10 <= preLastDigit && preLastDigit <= 20)
            result = words[2];
        else
        {
            int lastDigit = preLastDigit % 10;
            switch (lastDigit)
            {
                case 1:
                    result = words[0];
                    break;
                case 2:
                case 3:
                case 4:
                    result = words[1];
                    break;
                default:
                    result = words[2];
                    break;
            }
        }
        return result;
    }


    public static String capitalize(String input)
    {
        // Null and empty input both return an empty string, not null.
        if (input == null || input.length() == 0) return "";

        StringBuilder s = new StringBuilder(input);
        s.setCharAt(0, Character.toUpperCase(s.charAt(0)));

        return s.toString();
    }

    /**
     * Keeps digits, drops every other character, and turns '+' into %2B. pos skips past the
     * inserted text so its '%' and 'B' are not deleted on the next pass. Example: +7 (912) 34
     * becomes %2B791234.
     */
    public static String cleanPhoneNumber(String phoneNumber) {
        StringBuilder builder = new StringBuilder(phoneNumber);
        int pos = 0;
        while ( pos < builder.length()) {
            char digit = builder.charAt(pos);
            if (digit >= '0' && digit <= '9') {
                pos++;
            } else if (digit == '+') {
                builder.deleteCharAt(pos);
                builder.insert(pos, "%2B");

                pos += "%2B".length();
            } else {
                builder.deleteCharAt(pos);
            }
        }

        return builder.toString();
    }

	public static String extractCity(String subTitleAddressString) {
		// Returns the text before the first comma, so "City, Street 1" gives "City". With no
		// comma, the whole string is returned.
		int pos = subTitleAddressString.indexOf(",");
		String result = pos >= 0
				? subTitleAddressString.substring(0, pos)
				: subTitleAddressString;
		return result;
	}

    public static boolean isEmpty(String string) {
        // Whitespace-only strings count as empty.
        return string == null || string.trim().length() == 0;
    }

    public static boolean isTextViewEmpty(TextView textView) {
        // A null view counts as empty.
        return textView == null || isEmpty(textView.getText().toString());
    }

	public static String toAddressesString(List<Address> addresses) {
		StringBuilder result = new StringBuilder();
		// Every caption, including the last, is followed by a newline. An empty list gives an
		// empty string.
		for (Address address: addresses) {
			result.append(address.getCaption());
			result.append("\n");
		}
		return result.toString();
	}

}
