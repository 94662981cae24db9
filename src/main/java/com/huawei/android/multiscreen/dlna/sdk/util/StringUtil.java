/*
 * Static string helpers: a bounded scanner that finds the first character inside or outside a
 * character set, with a forward wrapper for the outside case; extraction of the opening DIDL-Lite
 * tag from metadata; per-character escaping; and yyyy-MM-dd date parsing.
 */
package com.huawei.android.multiscreen.dlna.sdk.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串处理工具类
 * 
 */
public final class StringUtil
{

    /**
     * 在text中从start到end按direction步进查找；bInclusive为true时返回第一个属于token的字符的下标，
     * 否则返回第一个不属于token的字符的下标，未找到返回-1
     */
    public static final int findOf(String text, String token, int start, int end, int direction,
            boolean bInclusive)
    {
        // A zero step would never advance, so it returns -1, as do null inputs; start and end are
        // not range-checked, so they must be valid indexes or charAt throws.
        if ((direction == 0) || (token == null) || (text == null))
        {
            return -1;
        }

        int index = start;
        int func = 0;
        int tokenLength = token.length();

        // func is the remaining distance to end in the step direction; if it is negative, start
        // already lies past end and the scan is skipped.
        if (direction > 0)
        {
            func = end - index;
        }
        else
        {
            func = index - end;
        }

        if (func >= 0)
        {
            for ( ; ; )
            {
                char curChar = text.charAt(index);

                // flag counts token characters that differ from the current one; only when all of
                // them differ is the character outside the set. With an empty token the inner loop
                // never runs, so both modes return -1.
                int j = 0, flag = 0;

                for (j = 0; j < tokenLength; j++)
                {
                    char curToken = token.charAt(j);
                    if (bInclusive)
                    {
                        if (curChar == curToken)
                        {
                            return index;
                        }
                    }
                    else
                    {
                        if (curChar != curToken)
                        {
                            flag += 1;
                        }

                        if (flag == tokenLength)
                        {
                            return index;
                        }
                    }
                }

                // Steps by direction, so a step of 2 checks every other character and may skip
                // end.
                index += direction;

                if (direction > 0)
                {
                    func = end - index;
                }
                else
                {
                    func = index - end;
                }

                if (func < 0)
                {
                    break;
                }
            }
        }

        return -1;
    }

    /**
     * 在text中查找token不包含的第一个字符的下标值
     * 
     * @param text
     * @param token
     * @return int
     */
    public static final int findFirstNotOf(String text, String token)
    {
        if (text == null)
        {
            return -1;
        }

        // Scans forward over the whole text; "  ab" with token " " returns 2. An empty text makes
        // end -1, so func is negative and the result is -1.
        return findOf(text, token, 0, text.length() - 1, 1, false);
    }

    public static final String getDIDLITEHeader(String md)
    {
        String keyWord = "<DIDL-Lite";

        String nullBack = null;

        if (TextUtils.isEmpty(md))
        {
            return nullBack;
        }

        int subStringIndex = md.indexOf(keyWord);
        if (subStringIndex == -1)
        {
            return nullBack;
        }
        // The search for the closing bracket starts at the keyword, so an earlier '>' cannot end
        // the header.
        String subStr = md.substring(subStringIndex, md.length());

        int headerLastIndex = subStr.indexOf(">");
        // For "x<DIDL-Lite a=\"1\"><item>" this returns "<DIDL-Lite a=\"1\">"; without a '>' after
        // the keyword it returns null.
        return headerLastIndex == -1 ? null : subStr.substring(0, headerLastIndex + 1);
    }

    public static String filterChar(char curValue)
    {
        String value;
        switch (curValue)
        {
            case ']':
            case '[':
            case '&':
            case '%':
            case '_':
            case '/':
            case '(':
            case ')':
                // Each of these eight characters gets a '/' prefix; '%' becomes "/%".
                value = "/" + curValue;
                break;
            case '\'':
                // A single quote is doubled rather than prefixed.
                value = "''";
                break;
            default:
                value = curValue + "";
                break;
        }
        return value;
    }

    public static Date convertStringToDate(String strDate) throws ParseException
    {
        // A new format is made per call, so no SimpleDateFormat, which is not thread-safe, is
        // shared; its default lenient mode rolls over out-of-range fields, and parse(String) may
        // ignore text after a valid date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.parse(strDate);
    }
}
