/*
 * Provides a six-slot auth code entry. A PinNumberEditText takes the keystrokes, and the text
 * watcher moves each typed character into authCodeBuilder, then empties the edit text, so the
 * builder alone holds the code. Each stored character shows either as a digit in its cell or, in
 * password mode, as a filled square cell, and the placeholder circles for filled slots are hidden.
 * The delete key reaches deleteLast through the listener that the edit text's input connection
 * calls. The AuthCodeListener hears true when the sixth character lands and false on each removal.
 * passwordMode and codeTextColor are read as cells are filled, so set them before entry starts.
 */
package com.huawei.android.airsharing.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.looper.Logger;

public class AuthCodeInputLayout extends LinearLayout {

    /**
     * Capacity of the code: it sizes the builder, bounds input, and matches the six cells and six
     * circles wired in the constructor, so changing it needs matching views.
     */
    private static final int AUTHCODE_NUM = 6;

    static final Logger sLog = Logger.getInstance();

    AuthCodeListener authCodeListener;

    /**
     * Read whenever a cell is filled or cleared; toggling it mid-entry leaves cells that are
     * already filled as they were.
     */
    boolean passwordMode = false;

    Context mContext = null;

    /**
     * The edit text is emptied after every input, so this is the only record of what was typed.
     */
    StringBuilder authCodeBuilder;

    /**
     * Zero means no custom color: password-mode cells then get the plain input background instead
     * of a recolored one.
     */
    int codeTextColor = 0;

    private PinNumberEditText pinEditText;

    private TextView codeText1;

    private TextView codeText2;

    private TextView codeText3;

    private TextView codeText4;

    private TextView codeText5;

    private TextView codeText6;

    private TextView passwordCircle1;

    private TextView passwordCircle2;

    private TextView passwordCircle3;

    private TextView passwordCircle4;

    private TextView passwordCircle5;

    private TextView passwordCircle6;

    /**
     * Index i of both arrays belongs to code position i; the watcher and deleteLast address cells
     * by the builder length.
     */
    TextView[] codeTexts;

    TextView[] passwordCircles;

    /**
     * One drawable object serves as the background of every filled password cell, so recoloring it
     * changes every cell that shows it.
     */
    Drawable inputBackground;

    public AuthCodeInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        sLog.d("HiSight-U-AuthCodeInput", "initWidget");
        mContext = context;
        authCodeBuilder = new StringBuilder(AUTHCODE_NUM);
        // Inflated without a parent, so the root's XML layout parameters are not applied; the
        // MATCH_PARENT/WRAP_CONTENT params given to addView below supply them.
        View view = LayoutInflater.from(context).inflate(
                R.layout.cloudsetting_layout_authcode_edit, null);
        inputBackground = getResources().getDrawable(
                R.drawable.hwid_password_normal1, null);
        pinEditText = (PinNumberEditText) view.findViewById(R.id.authcode_edit);
        pinEditText.setFocusable(true);
        pinEditText.setFocusableInTouchMode(true);
        codeText1 = (TextView) view.findViewById(R.id.authcode_one_text);
        codeText2 = (TextView) view.findViewById(R.id.authcode_two_text);
        codeText3 = (TextView) view.findViewById(R.id.authcode_three_text);
        codeText4 = (TextView) view.findViewById(R.id.authcode_four_text);
        codeText5 = (TextView) view.findViewById(R.id.authcode_five_text);
        codeText6 = (TextView) view.findViewById(R.id.authcode_six_text);
        passwordCircle1 = (TextView) view.findViewById(R.id.password_circle1);
        passwordCircle2 = (TextView) view.findViewById(R.id.password_circle2);
        passwordCircle3 = (TextView) view.findViewById(R.id.password_circle3);
        passwordCircle4 = (TextView) view.findViewById(R.id.password_circle4);
        passwordCircle5 = (TextView) view.findViewById(R.id.password_circle5);
        passwordCircle6 = (TextView) view.findViewById(R.id.password_circle6);
        codeTexts = new TextView[] {
                codeText1, codeText2, codeText3, codeText4, codeText5, codeText6
        };
        passwordCircles = new TextView[] {
                passwordCircle1, passwordCircle2, passwordCircle3, passwordCircle4,
                passwordCircle5, passwordCircle6
        };

        this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // textWatcher and deleteListener are field initializers, which Java runs before the
        // constructor body, so both are set here; attaching them last means no callback runs
        // before the cell arrays exist.
        pinEditText.addTextChangedListener(textWatcher);
        pinEditText.setDeleteListener(deleteListener);
    }

    /**
     * Sends the delete key to deleteLast, since the edit text itself stays empty and has nothing
     * to delete.
     */
    private DeleteKeyListener deleteListener = new DeleteKeyListener() {
        @Override
        public void onDeleteKey() {
            deleteLast();
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The s.delete calls below change the text again and re-enter this method with empty
            // text; this return ends that second pass.
            if (TextUtils.isEmpty(s)) {
                sLog.w("HiSight-U-AuthCodeInput", "afterTextChanged s is isEmpty");
                return;
            }
            if (authCodeBuilder == null) {
                sLog.w("HiSight-U-AuthCodeInput", "mAutoCodeBuild is null");
                return;
            }
            // With six characters stored, further typing is thrown away and the listener is not
            // told again.
            if (authCodeBuilder.length() == AUTHCODE_NUM) {
                s.delete(0, s.length());
                sLog.d("HiSight-U-AuthCodeInput", "afterTextChanged mAutoCodeBuild is full");
                return;
            }
            if (authCodeBuilder.length() < AUTHCODE_NUM) {
                String textSegment;
                // Free slots left, used to cut input that is longer than the space remaining, such
                // as a paste.
                int dispalyCode = AUTHCODE_NUM - authCodeBuilder.length();
                // Example: builder "1234" and s "567" give 4 + 3 > 6, so only "56" (two free
                // slots) is kept and "7" is dropped.
                if (authCodeBuilder.length() + s.length() <= AUTHCODE_NUM) {
                    textSegment = s.toString();
                } else {
                    textSegment = s.toString().substring(0, dispalyCode);
                }

                authCodeBuilder.append(textSegment);
                int allLen = authCodeBuilder.toString().length();
                if (allLen <= AUTHCODE_NUM) {
                    int patternLen = textSegment.length();
                    for (int i = 0; i < patternLen; i++) {
                        // Maps segment character i to its cell: in the example above, allLen 6 and
                        // patternLen 2 give cells 4 and 5.
                        int displayIndex = allLen - patternLen + i;
                        if (displayIndex < codeTexts.length) {
                            // Password mode shows no digit: the cell is made visible, given the
                            // background and sized to a square of authcode_textview_width.
                            if (passwordMode) {
                                codeTexts[displayIndex].setVisibility(View.VISIBLE);
                                // The shared background is recolored in place, so every cell using
                                // it takes the latest codeTextColor.
                                if (codeTextColor != 0 && inputBackground instanceof GradientDrawable) {
                                    GradientDrawable backgroundCopy =
                                            (GradientDrawable) inputBackground;
                                    backgroundCopy.setColor(codeTextColor);
                                    codeTexts[displayIndex].setBackground(backgroundCopy);
                                }  else {
                                    codeTexts[displayIndex].setBackground(inputBackground);
                                }

                                codeTexts[displayIndex].setWidth(mContext.getResources()
                                        .getDimensionPixelSize(R.dimen.authcode_textview_width));
                                codeTexts[displayIndex].setHeight(mContext.getResources()
                                        .getDimensionPixelSize(R.dimen.authcode_textview_width));
                            } else {
                                // Common mode writes the single character into its cell.
                                codeTexts[displayIndex].setText(textSegment.substring(i, i + 1));
                            }
                        }
                    }
                }
            }
            // Emptying the field after copying means each later change carries only the new
            // characters.
            s.delete(0, s.length());
            // True fires only on the input that fills the sixth slot; the full-builder return
            // above keeps it from repeating.
            if (authCodeListener != null && authCodeBuilder.length() == AUTHCODE_NUM) {
                authCodeListener.onAuthCodeChanged(true);
            }

            // Circles mark empty slots, so the circles for positions 0 to length - 1 are hidden;
            // for example, length 3 hides circles 0, 1 and 2.
            int startCircle = authCodeBuilder.length();
            if (startCircle > 0 && startCircle <= passwordCircles.length) {
                for (int i = 0; i < startCircle; i++) {
                    passwordCircles[i].setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Removes the last stored character, tells the listener false, clears that cell's text and
     * shows the circles again from the new length onward; in password mode it also hides the cells
     * from there on. Example: "123" becomes "12", cell 2 is cleared and circles 2 to 5 are shown.
     */
    final void deleteLast() {
        // An empty builder only logs and returns, which is what the extra calls from clearAuthCode
        // reach.
        if (TextUtils.isEmpty(authCodeBuilder)) {
            sLog.e("HiSight-U-AuthCodeInput", "mAutoCodeBuild is empty");
            return;
        }

        int sharedTextLen = authCodeBuilder.toString().length();
        if (sharedTextLen == 0) {
            return;
        }
        if (sharedTextLen > 0 && sharedTextLen <= AUTHCODE_NUM) {
            authCodeBuilder.delete(sharedTextLen - 1, sharedTextLen);
            if (authCodeListener != null) {
                // Sent on every removal, including when the code was not yet complete.
                authCodeListener.onAuthCodeChanged(false);
            }
        }

        // sharedTextLen still holds the old length here, so this indexes the cell of the removed
        // character.
        codeTexts[sharedTextLen - 1].setText(null);
        sharedTextLen--;
        if (sharedTextLen >= 0 && sharedTextLen < AUTHCODE_NUM) {
            for (int i = sharedTextLen; i < AUTHCODE_NUM; i++) {
                passwordCircles[i].setVisibility(View.VISIBLE);
                if (passwordMode) {
                    codeTexts[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     *  Accredit Code.
     *
     * @return Accredit Code
     */
    public final String getAuthCode() {
        // The characters entered so far, which may be fewer than six.
        return (authCodeBuilder == null) ? "" : authCodeBuilder.toString();
    }

    /**
     * Assign a listener to authcode input events.
     *
     * @param authcodeListener
     *            the listener
     */
    public final void setAuthCodeListener(AuthCodeListener authcodeListener) {
        sLog.d("HiSight-U-AuthCodeInput", "setAuthCodeInputListener");
        this.authCodeListener = authcodeListener;
    }

    /**
     * Clear the already input authcode.
     */
    public final void clearAuthCode() {
        // Six calls empty any code; once the builder is empty the remaining calls only log, so a
        // two-character code gives two listener callbacks and four logged returns.
        for (int i = 0; i < AUTHCODE_NUM; i++) {
            deleteLast();
        }
        // Outside password mode the cells show digits again, so an earlier password prompt's
        // hidden, filled and shrunk cells are restored.
        if (!passwordMode) {
            for (TextView codeText : codeTexts) {
                codeText.setVisibility(View.VISIBLE);
                codeText.setBackground(null);
                codeText.setMinWidth(0);
                codeText.setMaxWidth(Integer.MAX_VALUE);
                codeText.setMinHeight(0);
                codeText.setMaxHeight(Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Request focus for the input field so the user can start inputting.
     */
    public final void requestInputFocus() {
        if (pinEditText != null) {
            pinEditText.requestFocus();
        }
    }

    /**
     * Set the input type of the input field.
     *
     * @param type
     *            input type
     */
    public final void setInputType(int type) {
        if (pinEditText != null) {
            pinEditText.setInputType(type);
        }
    }

    /**
     * Set auth code text mode.
     *
     * @param flag true if password mode, false if common mode.
     */
    public final void setPasswordMode(boolean flag) {
        // Takes effect for cells filled or cleared after this call.
        passwordMode = flag;
    }

    /**
     * Set auth code text color.
     *
     * @param color color of text
     */
    public final void setCodeTextColor(int color) {
        // Stored so that later password-mode fills use this color as their background.
        codeTextColor = color;
        codeText1.setTextColor(color);
        codeText2.setTextColor(color);
        codeText3.setTextColor(color);
        codeText4.setTextColor(color);
        codeText5.setTextColor(color);
        codeText6.setTextColor(color);

        float density = getResources().getDisplayMetrics().density;
        // 1.5 dp in pixels, rounded by adding 0.5 before the cast: density 2.0 gives 3.5 and then
        // 3 px, and density 3.0 gives 5 px.
        int strokeWidth = (int) (1.5 * density + 0.5);
        // Only circles whose background is a GradientDrawable get a recolored outline; other
        // backgrounds are left as they are.
        if (passwordCircle1.getBackground() instanceof GradientDrawable) {
            GradientDrawable backgroundCopy = (GradientDrawable) passwordCircle1.getBackground();
            backgroundCopy.setStroke(strokeWidth, color);
        }

        if (passwordCircle2.getBackground() instanceof GradientDrawable) {
            GradientDrawable backgroundCopy = (GradientDrawable) passwordCircle2.getBackground();
            backgroundCopy.setStroke(strokeWidth, color);
        }
        if (passwordCircle3.getBackground() instanceof GradientDrawable) {
            GradientDrawable backgroundCopy = (GradientDrawable) passwordCircle3.getBackground();
            backgroundCopy.setStroke(strokeWidth, color);
        }
        if (passwordCircle4.getBackground() instanceof GradientDrawable) {
            GradientDrawable backgroundCopy = (GradientDrawable) passwordCircle4.getBackground();
            backgroundCopy.setStroke(strokeWidth, color);
        }
        if (passwordCircle5.getBackground() instanceof GradientDrawable) {
            GradientDrawable backgroundCopy = (GradientDrawable) passwordCircle5.getBackground();
            backgroundCopy.setStroke(strokeWidth, color);
        }
        if (passwordCircle6.getBackground() instanceof GradientDrawable) {
            GradientDrawable backgroundCopy = (GradientDrawable) passwordCircle6.getBackground();
            backgroundCopy.setStroke(strokeWidth, color);
        }
    }
}
