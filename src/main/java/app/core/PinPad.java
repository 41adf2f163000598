/*
 * Runs a PIN entry screen built from a layout root. It finds the dot display, the message line,
 * the submit and backspace buttons and ten digit buttons, then wires each of them to a listener
 * object. Every listener shares the entered StringBuilder and calls back into updateDots or
 * showMessage, so the typed digits live only in this pad. Digit taps append up to 12 characters,
 * backspace removes one character or, on a long press, all of them, and submit passes an entry of
 * six or more digits to onComplete as a String. setEnabled switches every button at once.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

import app.refs.NullChecks;

import com.quameren.android.R;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Pair;
import app.collections.CollectionUtils2;
import app.collections.CollectionUtils3;
import kotlin.jvm.functions.Function1;

public final class PinPad {
    public final View root;

    /**
     * Receives the finished PIN string; the submit listener calls it after clearing the entry.
     */
    public final Function1 onComplete;

    public final TextView dotDisplay;
    public final TextView messageView;
    public final View submitButton;
    public final View backspaceButton;
    /**
     * Pairs each digit button view with the character it types, in order from 0 to 9.
     */
    public final ArrayList digitButtons;

    /**
     * Holds the digits typed so far; the click listeners change it directly.
     */
    public final StringBuilder entered;

    public boolean enabled;

    public PinPad(View view, Function1 function1) {
        NullChecks.checkParameter("root", view);
        this.root = view;
        this.onComplete = function1;
        View viewFindViewById = view.findViewById(R.id.dot_display);
        NullChecks.checkResult("findViewById(...)", viewFindViewById);
        this.dotDisplay = (TextView) viewFindViewById;
        View viewFindViewById2 = view.findViewById(R.id.message);
        NullChecks.checkResult("findViewById(...)", viewFindViewById2);
        this.messageView = (TextView) viewFindViewById2;
        View viewFindViewById3 = view.findViewById(R.id.btn_submit);
        NullChecks.checkResult("findViewById(...)", viewFindViewById3);
        this.submitButton = viewFindViewById3;
        View viewFindViewById4 = view.findViewById(R.id.btn_backspace);
        NullChecks.checkResult("findViewById(...)", viewFindViewById4);
        this.backspaceButton = viewFindViewById4;
        // Each layout id is paired with its digit and then resolved to its view, so that listeners
        // can be attached to it.
        Pair[] pairs = {new Pair(Integer.valueOf(R.id.btn_0), '0'), new Pair(Integer.valueOf(R.id.btn_1), '1'), new Pair(Integer.valueOf(R.id.btn_2), '2'), new Pair(Integer.valueOf(R.id.btn_3), '3'), new Pair(Integer.valueOf(R.id.btn_4), '4'), new Pair(Integer.valueOf(R.id.btn_5), '5'), new Pair(Integer.valueOf(R.id.btn_6), '6'), new Pair(Integer.valueOf(R.id.btn_7), '7'), new Pair(Integer.valueOf(R.id.btn_8), '8'), new Pair(Integer.valueOf(R.id.btn_9), '9')};
        Iterable pairList = CollectionUtils2.toList(pairs);
        ArrayList arrayList = new ArrayList(CollectionUtils3.sizeOrDefault(pairList, 10));
        Iterator it = pairList.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            Character digit = (Character) pair.getSecond();
            digit.getClass();
            arrayList.add(new Pair(this.root.findViewById(((Number) pair.getFirst()).intValue()), digit));
        }
        this.digitButtons = arrayList;
        this.entered = new StringBuilder();
        this.enabled = true;
        Iterator it2 = this.digitButtons.iterator();
        while (it2.hasNext()) {
            Pair pair2 = (Pair) it2.next();
            View view2 = (View) pair2.getFirst();
            view2.setOnClickListener(new DigitClickListener(this, view2, ((Character) pair2.getSecond()).charValue()));
        }
        this.backspaceButton.setOnClickListener(new PadButtonListener(this, 0));
        this.backspaceButton.setOnLongClickListener(new PadLongClickListener(this));
        this.submitButton.setOnClickListener(new PadButtonListener(this, 1));
        // Draws the empty starting state, so the display and its content description match the
        // buffer from the start.
        updateDots();
    }

    /**
     * Also records the flag in enabled; the typed entry is kept while the buttons are disabled.
     */
    public final void setEnabled(boolean z) {
        this.enabled = z;
        Iterator it = this.digitButtons.iterator();
        while (it.hasNext()) {
            ((View) ((Pair) it.next()).getFirst()).setEnabled(z);
        }
        this.backspaceButton.setEnabled(z);
        this.submitButton.setEnabled(z);
    }

    /**
     * Shows one dot per typed character and sets an accessibility description that gives the count
     * rather than the digits.
     */
    public final void updateDots() {
        String string = "●";
        StringBuilder sb = this.entered;
        int length = sb.length();
        if (length < 0) {
            throw new IllegalArgumentException(("Count 'n' must be non-negative, but was " + length + ".").toString());
        }
        if (length == 0) {
            string = "";
        } else if (length == 1) {
            string = string.toString();
        } else {
            int length2 = string.length();
            if (length2 != 0) {
                if (length2 != 1) {
                    StringBuilder sb2 = new StringBuilder(string.length() * length);
                    int i = 1;
                    if (1 <= length) {
                        while (true) {
                            sb2.append((CharSequence) string);
                            if (i == length) {
                                break;
                            } else {
                                i++;
                            }
                        }
                    }
                    string = sb2.toString();
                    NullChecks.checkNotNull(string);
                } else {
                    // The dot is a single character, so the text is built by filling a char array
                    // of the entry length with it.
                    char cCharAt = string.charAt(0);
                    char[] cArr = new char[length];
                    for (int i2 = 0; i2 < length; i2++) {
                        cArr[i2] = cCharAt;
                    }
                    string = new String(cArr);
                }
            } else {
                string = "";
            }
        }
        this.dotDisplay.setText(string);
        this.dotDisplay.setContentDescription(this.root.getContext().getString(R.string.pin_dots_desc, Integer.valueOf(sb.length())));
    }

    /**
     * A null message is shown as empty text.
     */
    public final void showMessage(String text) {
        if (text == null) {
            text = "";
        }
        this.messageView.setText(text);
    }
}
