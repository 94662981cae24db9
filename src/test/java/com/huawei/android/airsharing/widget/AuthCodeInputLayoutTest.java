/*
 * Checks AuthCodeInputLayout's six-digit PIN entry by inflating authcode_process under AuthTheme,
 * finding the layout and its PinNumberEditText, and typing into the edit text one character at a
 * time. The listener records a boolean each time the code's completeness changes: true when the
 * sixth digit lands and false after a deletion. A second test checks that leaving password mode
 * and then clearing restores text, visibility, background and width on the cells.
 */
package com.huawei.android.airsharing.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.huawei.android.airsharing.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthCodeInputLayoutTest {
    /**
     * Ids of the six digit cells in display order, so cell(i) is the cell for the i-th digit.
     */
    private static final int[] CELLS = {
        R.id.authcode_one_text, R.id.authcode_two_text, R.id.authcode_three_text,
        R.id.authcode_four_text, R.id.authcode_five_text, R.id.authcode_six_text
    };

    private AuthCodeInputLayout input;
    private PinNumberEditText edit;
    private final List<Boolean> reports = new ArrayList<>();

    @Before
    public void inflateThePinDialogContent() {
        // As AuthDialog does: the dialog's layout under AuthTheme.
        Application app = RuntimeEnvironment.getApplication();
        View content = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AuthTheme))
                .inflate(R.layout.authcode_process, null);
        input = (AuthCodeInputLayout) content.findViewById(R.id.authcode_layout_2);
        edit = (PinNumberEditText) input.findViewById(R.id.authcode_edit);
        // reports collects every boolean passed to the listener, in order.
        input.setAuthCodeListener(reports::add);
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            // Appending one character per call fires the text watchers once per key, as typing
            // would.
            edit.append(String.valueOf(key));
        }
    }

    private TextView cell(int index) {
        return (TextView) input.findViewById(CELLS[index]);
    }

    @Test
    public void takesSixDigitsIntoTheCellsAndDeletesTheLast() {
        type("12345");
        assertEquals("12345", input.getAuthCode());
        assertEquals(0, reports.size());
        // The seventh key "7" is dropped: the code stays 123456 and true is reported only once.
        type("67");
        assertEquals("123456", input.getAuthCode());
        assertEquals(List.of(true), reports);
        assertEquals("6", cell(5).getText().toString());
        // password_circle6 is hidden while the sixth cell holds a digit and shows again once that
        // digit is deleted.
        assertEquals(View.GONE, input.findViewById(R.id.password_circle6).getVisibility());

        // Deletes through an input connection, the path a soft keyboard's backspace takes, rather
        // than by editing the text directly.
        edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        assertEquals("12345", input.getAuthCode());
        assertEquals(List.of(true, false), reports);
        assertEquals("", cell(5).getText().toString());
        assertEquals(View.VISIBLE, input.findViewById(R.id.password_circle6).getVisibility());
    }

    @Test
    public void showsDigitsAgainAfterAPasswordPrompt() {
        input.setPasswordMode(true);
        type("123");
        // In password mode the cell shows no text but does have a background.
        assertEquals("", cell(0).getText().toString());
        assertNotNull(cell(0).getBackground());

        // DeviceListActivity reuses the widget: the next prompt sets its mode, then clears.
        input.setPasswordMode(false);
        input.clearAuthCode();
        type("4");
        assertEquals("4", cell(0).getText().toString());
        assertEquals(View.VISIBLE, cell(0).getVisibility());
        assertNull(cell(0).getBackground());
        // Integer.MAX_VALUE is TextView's unlimited max width, so plain mode leaves no width cap
        // on the cell.
        assertEquals(Integer.MAX_VALUE, cell(0).getMaxWidth());
        assertEquals(View.VISIBLE, cell(1).getVisibility());
    }
}
