/*
 * Checks PinPad's six-digit rule by clicking buttons of the inflated view_pin_pad layout. Under
 * six digits, submit is refused with the too-short message and the dots stay. At six, the digits
 * reach the callback and the display empties.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.quameren.android.R;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PinPadTest {

    @Test
    public void submitRefusesUnderSixDigitsAndHandsOnSix() {
        Context ctx = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(ctx).inflate(R.layout.view_pin_pad, null);
        String[] submitted = {null};
        // The callback is a Kotlin lambda, so it returns Unit; the one-slot array lets it record
        // the PIN from inside the lambda.
        PinPad pad = new PinPad(root, pin -> { submitted[0] = (String) pin; return Unit.INSTANCE; });

        // Five digits, shown as five dots, one per digit entered.
        for (int id : new int[]{R.id.btn_1, R.id.btn_3, R.id.btn_5, R.id.btn_7, R.id.btn_9}) root.findViewById(id).performClick();
        root.findViewById(R.id.btn_submit).performClick();
        assertNull(submitted[0]);
        assertEquals(ctx.getString(R.string.err_pin_too_short), pad.messageView.getText().toString());
        assertEquals("●●●●●", pad.dotDisplay.getText().toString());

        root.findViewById(R.id.btn_0).performClick();
        root.findViewById(R.id.btn_submit).performClick();
        assertEquals("135790", submitted[0]);
        assertEquals("", pad.dotDisplay.getText().toString());
    }
}
