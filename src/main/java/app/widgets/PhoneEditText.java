/*
 * Phone-number field that reformats its text as the user types into "123-4567" or "(123) 456-7890"
 * form and tracks whether the result counts as valid. After each edit the text watcher checks the
 * text against a pattern of acceptable partial forms. If the check fails, the digits are
 * reformatted and written back, which fires the watcher once more on text that now matches.
 * Validity depends on the formatted length and on two switches for empty and seven-digit input,
 * and the Runnable runs only when validity flips.
 */
package app.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.regex.Pattern;

/**
 * A text box for phone numbers. It formats phone numbers, and validates them against a pattern,
 * notifying a listener when the validity changes.
 */
public final class PhoneEditText extends AppCompatEditText {

    private Runnable validityListener;
    /**
     * Starts false, so the first edit that makes the text valid runs the listener.
     */
    private boolean valid;
    private boolean validWhenEmpty = true;
    private boolean validWithSevenDigits = true;

    public static final PhoneEditTextConstants constants = new PhoneEditTextConstants(null);
    /**
     * Accepts up to three bare digits, "ddd-d" to "ddd-dddd", or "(ddd) ddd-dd" to "(ddd)
     * ddd-dddd". Every output of formatPhone matches one of these, so the write-back can't repeat
     * indefinitely.
     */
    private static final Pattern validPattern =
            Pattern.compile("^(\\d{0,3}|(\\d{3}-\\d{1,4})|(\\(\\d{3}\\) \\d{3}-\\d{2,4}))$");
    private static final Pattern nonDigitPattern = Pattern.compile("[^\\d]");

    public PhoneEditText(Context context, AttributeSet set) {
        super(context, set);
        Intrinsics.checkNotNullParameter(context, "context");

        setInputType(InputType.TYPE_CLASS_PHONE);
        setHint(R.string.phone_edit_text_hint);
        setSingleLine();

        addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                Intrinsics.checkNotNullParameter(editable, "s");
                // Example: typing an eighth digit into "123-4567" gives "123-45678", which fails
                // the pattern and becomes "(123) 456-78".
                if (!matchesPattern(editable.toString())) {
                    String formatPhone = formatPhone(editable.toString());
                    editable.replace(0, editable.length(),
                            formatPhone, 0, formatPhone.length());
                }

                int length = editable.length();

                // Length 8 is "123-4567" (seven digits) and length 14 is "(123) 456-7890" (ten
                // digits); partial forms such as "(123) 456-78" are invalid.
                PhoneEditText.this.setValid((length == 0
                        && PhoneEditText.this.validWhenEmpty)
                        || (length == 8
                        && PhoneEditText.this.validWithSevenDigits)
                        || length == 14);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(s, "s");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(s, "s");
            }
        });
    }

    /**
     * The listener runs only when the state actually changes, so repeated edits with the same
     * validity stay silent.
     */
    private void setValid(boolean newValid) {
        if (this.valid != newValid) {
            this.valid = newValid;
            Runnable validityListener = this.validityListener;
            if (validityListener != null) {
                validityListener.run();
            }
        }
    }

    /**
     * Strips everything but digits, so "(123) 456-78" gives "12345678".
     */
    public final String getDigits() {
        String unformattedNumber = nonDigitPattern.matcher(String.valueOf(getText())).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(unformattedNumber, "replaceAll(...)");
        return unformattedNumber;
    }

    /**
     * Re-evaluates immediately only when the field holds exactly seven digits; otherwise the flag
     * takes effect on the next edit.
     */
    public final void setSevenDigitValidity(boolean valid) {
        this.validWithSevenDigits = valid;
        if (getDigits().length() == 7) {
            setValid(valid);
        }
    }

    /**
     * Re-evaluates immediately only when the text is empty; otherwise the flag takes effect on the
     * next edit.
     */
    public final void setEmptyValidity(boolean valid) {
        this.validWhenEmpty = valid;
        if (String.valueOf(getText()).length() == 0) {
            setValid(valid);
        }
    }

    protected final String formatPhone(String phone) {
        if (phone == null) {
            phone = "";
        }

        String digits = nonDigitPattern.matcher(phone).replaceAll("");
        int length = digits.length();
        // Digits past the tenth are dropped, while the branch test below still uses the original
        // count, which is above 7 in that case.
        if (length > 10) {
            digits = digits.substring(0, 10);
            Intrinsics.checkNotNullExpressionValue(digits, "substring(...)");
        }
        // Eight to ten digits become area code, exchange and remainder, so "12345678" gives "(123)
        // 456-78".
        if (length > 7) {
            String areaCode = digits.substring(0, 3);
            Intrinsics.checkNotNullExpressionValue(areaCode, "substring(...)");
            String exchange = digits.substring(3, 6);
            Intrinsics.checkNotNullExpressionValue(exchange, "substring(...)");
            String lineNumber = digits.substring(6);
            Intrinsics.checkNotNullExpressionValue(lineNumber, "substring(...)");
            digits = "(" + areaCode + ") " + exchange + "-" + lineNumber;
        } else if (length > 3) {
            String prefix = digits.substring(0, 3);
            Intrinsics.checkNotNullExpressionValue(prefix, "substring(...)");
            String rest = digits.substring(3);
            digits = prefix + "-" + rest;
            Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
        }
        return digits;
    }

    protected final boolean matchesPattern(String phone) {
        if (phone == null) {
            phone = "";
        }

        return validPattern.matcher(phone).matches();
    }

    public final void setValidityChangeListener(Runnable validityListener) {
        this.validityListener = validityListener;
    }

    /**
     * Holds no members; its public constructor ignores the marker argument and delegates to the
     * private one.
     */
    public static final class PhoneEditTextConstants {

        public PhoneEditTextConstants(DefaultConstructorMarker marker) {
            this();
        }

        private PhoneEditTextConstants() {
        }
    }
}
