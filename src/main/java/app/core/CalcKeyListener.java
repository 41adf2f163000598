/*
 * Handles the non-digit keys of a calculator screen, with each listener instance bound to one
 * action code: clear, backspace, equals, decimal point, the four operators and percent. Every
 * action edits the activity's shared expression buffer and its resultShown flag. The flag marks
 * that the buffer holds a finished result, so the next entry starts fresh. Equals splits the
 * buffer into alternating numbers and operators and evaluates multiplication and division before
 * addition and subtraction with BigDecimal. It then writes either the formatted result or an error
 * string back to the screen.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

import app.refs.Intrinsics;
import app.tasks.BackgroundTask;
import app.text.StringUtils;
import app.vault.MathConstants;
import com.quameren.android.CoverActivity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;

public final class CalcKeyListener implements View.OnClickListener {
    /**
     * Action code: 0 clear, 1 backspace, 2 equals, 3 decimal point, 4 to 7 the operators +, −, ×,
     * ÷, and any other value percent.
     */
    public final int action;
    public final CoverActivity activity;

    public CalcKeyListener(CoverActivity coverActivity, int action) {
        this.action = action;
        this.activity = coverActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                int none = CoverActivity.NONE;
                CoverActivity coverActivity = this.activity;
                // Clearing empties both the buffer and the expression line, then lets the activity
                // redraw its value view.
                coverActivity.expression.setLength(0);
                TextView textView = coverActivity.exprView;
                if (textView == null) {
                    Intrinsics.throwUninitialized("exprView");
                    throw null;
                }
                textView.setText("");
                coverActivity.resultShown = false;
                coverActivity.refreshValueView();
                return;
            }
            case 1: {
                CoverActivity coverActivity = this.activity;
                StringBuilder sb = coverActivity.expression;
                // After a result, backspace clears everything rather than deleting one character
                // of the result.
                if (coverActivity.resultShown) {
                    sb.setLength(0);
                    TextView textView = coverActivity.exprView;
                    if (textView == null) {
                        Intrinsics.throwUninitialized("exprView");
                        throw null;
                    }
                    textView.setText("");
                    coverActivity.resultShown = false;
                    coverActivity.refreshValueView();
                    return;
                }
                // Backspace on an empty buffer does nothing but redraw.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                coverActivity.refreshValueView();
                return;
            }
            case 2: {
                CoverActivity coverActivity = this.activity;
                StringBuilder sb = coverActivity.expression;
                String input = sb.toString();
                Intrinsics.checkExpression("toString(...)", input);
                // Equals on an empty buffer leaves everything unchanged.
                if (input.length() != 0) {
                    int length = input.length();
                    // An all-digit entry of 6 to 12 characters is also handed to a background task
                    if (6 <= length && length < 13) {
                        boolean allDigits = true;
                        int index = 0;
                        while (true) {
                            if (index >= input.length()) {
                                break;
                            }
                            char charAt = input.charAt(index);
                            // A character is a digit exactly when it lies from '0' up to but not
                            // including ':', the character after '9'. For example '123456'
                            // qualifies, while '12345' is too short and '1234+5678' holds an
                            // operator.
                            if ('0' > charAt || charAt >= ':') {
                                allDigits = false;
                                break;
                            } else {
                                index++;
                            }
                        }
                        if (allDigits) {
                            // The task gets its own thread only when a key file exists, and
                            // evaluation below continues either way on the calling thread.
                            if (VaultManager.hasKeyFile(coverActivity)) {
                                Thread thread = new Thread(new BackgroundTask(coverActivity, 2, input), "vh-cover");
                                thread.start();
                            }
                        }
                    }
                    MathContext mathContext = MathConstants.MATH_CONTEXT;
                    String trimmed = StringUtils.trim(input).toString();
                    String str;
                    // Input of only whitespace evaluates to null and so shows the error text.
                    if (trimmed.length() == 0) {
                        str = null;
                    } else {
                        MathContext evalContext = MathConstants.MATH_CONTEXT;
                        ArrayList numbers = new ArrayList();
                        ArrayList operators = new ArrayList();
                        // expectNumber is true where a number must come next and false where an
                        // operator must. Any character that fits neither role leaves the
                        // evaluation block, and the result becomes null.
                        boolean expectNumber = true;
                        int pos = 0;
                        while (true) {
                            evaluation:
                            {
                                if (pos < trimmed.length()) {
                                    char charAt2 = trimmed.charAt(pos);
                                    if (!expectNumber) {
                                        if (StringUtils.contains("+−×÷", charAt2)) {
                                            operators.add(Character.valueOf(charAt2));
                                            pos++;
                                            expectNumber = true;
                                            continue;
                                        }
                                    } else {
                                        // When a number is expected, a leading '−' (char 8722, the
                                        // display minus) is taken as its sign, so '2×−3' reads as
                                        // 2 times −3.
                                        int end = charAt2 == 8722 ? pos + 1 : pos;
                                        while (true) {
                                            if (end >= trimmed.length()) {
                                                break;
                                            }
                                            char charAt3 = trimmed.charAt(end);
                                            // A result in exponent form, such as 1.2E+20, reads back as one number.
                                            if (!Character.isDigit(charAt3) && charAt3 != '.' && charAt3 != 'E' && !(end > pos && trimmed.charAt(end - 1) == 'E' && (charAt3 == '+' || charAt3 == 8722))) {
                                                break;
                                            }
                                            end++;
                                        }
                                        String substring = trimmed.substring(pos, end);
                                        Intrinsics.checkExpression("substring(...)", substring);
                                        // BigDecimal accepts only the ASCII '-', so the display
                                        // minus is converted before parsing.
                                        String replace = substring.replace((char) 8722, '-');
                                        Intrinsics.checkExpression("replace(...)", replace);
                                        // A bare sign or point, or text BigDecimal rejects such as
                                        // '1.2.3', leaves bigDecimal null and ends in the error
                                        // result.
                                        if (replace.length() != 0 && !replace.equals("-") && !replace.equals(".")) {
                                            BigDecimal bigDecimal = null;
                                            try {
                                                if (kotlin.text.StringsKt.toBigDecimalOrNull(replace) != null) {
                                                    bigDecimal = new BigDecimal(replace);
                                                }
                                            } catch (NumberFormatException unused) {
                                            }
                                            if (bigDecimal != null) {
                                                // Each trailing '%' divides the number by 100
                                                while (end < trimmed.length() && trimmed.charAt(end) == '%') {
                                                    // For example '50%' becomes 0.5, and '5%%' becomes
                                                    // 0.0005.
                                                    bigDecimal = bigDecimal.divide(new BigDecimal(100), evalContext);
                                                    end++;
                                                }
                                                numbers.add(bigDecimal);
                                                pos = end;
                                                expectNumber = false;
                                                continue;
                                            }
                                        }
                                    }
                                } else if (!expectNumber) {
                                    // Multiplication and division first, then addition and subtraction
                                    int opIndex = 0;
                                    // Each × or ÷ folds the numbers at opIndex and opIndex+1 into
                                    // one and drops that operator, so opIndex isn't advanced after
                                    // a fold. For '2+3×4' the lists [2,3,4] and [+,×] become
                                    // [2,12] and [+].
                                    while (opIndex < operators.size()) {
                                        Character ch = (Character) operators.get(opIndex);
                                        if (ch == null || ch.charValue() != 215) {
                                            Character ch2 = (Character) operators.get(opIndex);
                                            if (ch2 == null || ch2.charValue() != 247) {
                                                opIndex++;
                                                continue;
                                            }
                                        }
                                        Object obj = numbers.get(opIndex);
                                        Intrinsics.checkExpression("get(...)", obj);
                                        BigDecimal left = (BigDecimal) obj;
                                        Object obj2 = numbers.get(opIndex + 1);
                                        Intrinsics.checkExpression("get(...)", obj2);
                                        BigDecimal right = (BigDecimal) obj2;
                                        Character ch3 = (Character) operators.get(opIndex);
                                        if (ch3 != null && ch3.charValue() == 215) {
                                            numbers.set(opIndex, left.multiply(right, evalContext));
                                        } else {
                                            // Division by zero leaves the evaluation block, so the
                                            // result is null and the error text appears.
                                            if (right.signum() == 0) {
                                                break evaluation;
                                            }
                                            numbers.set(opIndex, left.divide(right, evalContext));
                                        }
                                        numbers.remove(opIndex + 1);
                                        operators.remove(opIndex);
                                    }
                                    Object obj3 = numbers.get(0);
                                    Intrinsics.checkExpression("get(...)", obj3);
                                    BigDecimal total = (BigDecimal) obj3;
                                    int size = operators.size();
                                    // Only + and − remain, applied left to right: [2,12] with [+]
                                    // gives 14. Char 43 is '+', so any other remaining operator
                                    // subtracts.
                                    for (int i = 0; i < size; i++) {
                                        Character ch4 = (Character) operators.get(i);
                                        if (ch4 != null && ch4.charValue() == 43) {
                                            total = total.add((BigDecimal) numbers.get(i + 1), evalContext);
                                        } else {
                                            total = total.subtract((BigDecimal) numbers.get(i + 1), evalContext);
                                        }
                                    }
                                    Intrinsics.checkParameter("v", total);
                                    // A zero result, such as that of '2−2', is written as '0'
                                    // without further formatting.
                                    if (total.signum() == 0) {
                                        str = "0";
                                    } else {
                                        BigDecimal stripTrailingZeros = total.stripTrailingZeros();
                                        // precision minus scale counts the digits before the
                                        // point. A result with more than 16 such digits or more
                                        // than 16 decimals is rounded to 10 significant digits and
                                        // may print in exponent form. 10^20 strips to precision 1
                                        // and scale −20, giving 21, and prints as '1E+20'.
                                        // Otherwise the plain form is used, so 0.5 (precision 1,
                                        // scale 1) prints as '0.5'.
                                        if (stripTrailingZeros.precision() - stripTrailingZeros.scale() > 16 || stripTrailingZeros.scale() > 16) {
                                            MathContext rounding = new MathContext(10, RoundingMode.HALF_EVEN);
                                            str = stripTrailingZeros.round(rounding).toString();
                                        } else {
                                            str = stripTrailingZeros.toPlainString();
                                        }
                                        Intrinsics.checkNotNull(str);
                                        // The result uses the display minus again, so a later
                                        // equals can read it back.
                                        str = str.replace('-', (char) 8722);
                                        Intrinsics.checkExpression("replace(...)", str);
                                    }
                                    break;
                                }
                            }
                            // Every exit from the evaluation block without a result arrives here.
                            str = null;
                            break;
                        }
                    }
                    TextView textView = coverActivity.exprView;
                    if (textView == null) {
                        Intrinsics.throwUninitialized("exprView");
                        throw null;
                    }
                    // The expression line shows the text that was evaluated, before the buffer is
                    // replaced.
                    textView.setText(input);
                    if (str == null) {
                        TextView valueView = coverActivity.valueView;
                        if (valueView == null) {
                            Intrinsics.throwUninitialized("valueView");
                            throw null;
                        }
                        // On failure the buffer is emptied and the resource string is shown, with
                        // resultShown set so the next digit starts fresh.
                        valueView.setText(coverActivity.getString(2131886177));
                        sb.setLength(0);
                        coverActivity.resultShown = true;
                        return;
                    }
                    // On success the buffer holds the result text, so a later percent or equals
                    // reads it as a number.
                    sb.setLength(0);
                    sb.append(str);
                    coverActivity.resultShown = true;
                    TextView valueView = coverActivity.valueView;
                    if (valueView != null) {
                        valueView.setText(str);
                        return;
                    } else {
                        Intrinsics.throwUninitialized("valueView");
                        throw null;
                    }
                }
                return;
            }
            case 3: {
                CoverActivity coverActivity = this.activity;
                StringBuilder sb = coverActivity.expression;
                // After a result, a point starts a new entry instead of extending the result.
                if (coverActivity.resultShown) {
                    sb.setLength(0);
                    TextView textView = coverActivity.exprView;
                    if (textView == null) {
                        Intrinsics.throwUninitialized("exprView");
                        throw null;
                    }
                    textView.setText("");
                    coverActivity.resultShown = false;
                }
                // Find the number currently being typed, after the last operator
                int lastIndex = StringUtils.lastIndex(sb);
                CharSequence charSequence;
                while (true) {
                    // The scan passed the start without finding an operator, so the whole buffer
                    // is the current number.
                    if (-1 >= lastIndex) {
                        charSequence = sb.subSequence(0, sb.length());
                        break;
                    }
                    char charAt4 = sb.charAt(lastIndex);
                    MathContext mathContext = MathConstants.MATH_CONTEXT;
                    if (StringUtils.contains("+−×÷", charAt4)) {
                        charSequence = sb.subSequence(lastIndex + 1, sb.length());
                        break;
                    }
                    lastIndex--;
                }
                // A number that already has a point gets no second one.
                if (StringUtils.contains(charSequence, '.')) {
                    return;
                }
                // A point with no digits before it gets a leading zero, so '12+' becomes '12+0.'.
                if (charSequence.length() == 0) {
                    sb.append('0');
                }
                sb.append('.');
                coverActivity.refreshValueView();
                return;
            }
            case 4: {
                int none = CoverActivity.NONE;
                this.activity.appendKey('+');
                return;
            }
            case 5: {
                int none = CoverActivity.NONE;
                // This key and the next two pass the display characters − (8722), × (215) and ÷
                // (247), which the evaluator above matches.
                this.activity.appendKey((char) 8722);
                return;
            }
            case 6: {
                int none = CoverActivity.NONE;
                this.activity.appendKey((char) 215);
                return;
            }
            case 7: {
                int none = CoverActivity.NONE;
                this.activity.appendKey((char) 247);
                return;
            }
            default: {
                CoverActivity coverActivity = this.activity;
                // Percent clears resultShown, so it applies to a shown result: after '50' is
                // shown, this makes '50%'.
                coverActivity.resultShown = false;
                StringBuilder sb = coverActivity.expression;
                // A '%' is added only after a digit or another '%'. It can't follow an operator or
                // a point, and it can't start an empty buffer.
                if (sb.length() > 0 && (Character.isDigit(StringUtils.last(sb)) || StringUtils.last(sb) == '%')) {
                    sb.append('%');
                }
                coverActivity.refreshValueView();
                return;
            }
        }
    }
}
