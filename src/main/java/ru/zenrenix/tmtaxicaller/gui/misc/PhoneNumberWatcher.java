package ru.zenrenix.tmtaxicaller.gui.misc;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Приводит вводимый номер к маске службы (Customization.getPhoneMask): '#' - цифра номера, прочие
 * знаки маски вставляются сами, лишние цифры отбрасываются.
 */
public class PhoneNumberWatcher implements TextWatcher {

	private final String mMask;

	private PhoneNumberWatcher(String mask) {
		mMask = mask;
	}

	public static void setupPhoneEdit(EditText edit) {
		ViewUtils.clearErrorOnEdit(edit);
		String mask = Customization.getPhoneMask();
		// Error clearing is set up even when no mask is configured.
		if (!StringUtils.isEmpty(mask))
			edit.addTextChangedListener(new PhoneNumberWatcher(mask));
	}

	// цифра маски (код страны) берётся из ввода, если он с неё начинается; иначе вставляется
	private String format(String text) {
		// Mask "+7(###)###" with input 79161234567 gives "+7(916)123": the leading 7 matches the
		// literal and extra digits are dropped. Input 916 gives "+7(916": output stops when digits
		// run out, so trailing literals are not appended.
		String digits = text.replaceAll("\\D", "");
		StringBuilder result = new StringBuilder();
		int index = 0;
		for (int i = 0; i < mMask.length() && index < digits.length(); i++) {
			char maskChar = mMask.charAt(i);
			if (maskChar == '#') {
				result.append(digits.charAt(index++));
			} else {
				result.append(maskChar);
				if (maskChar == digits.charAt(index))
					index++;
			}
		}
		return result.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String formatted = format(s.toString());
		// замена вызывает этот же метод ещё раз, но уже с готовым текстом
		if (!formatted.contentEquals(s))
			s.replace(0, s.length(), formatted);
	}
}
