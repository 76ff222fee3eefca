/*
 * Sends a result back to the page by calling its replySuc function with a request code and a
 * quoted, escaped string, but only when the given context implements JsEvaluator; any other
 * context drops the reply.
 */
package com.tallatix.android.view.browser;

import android.content.Context;

import java.util.Locale;

/**
 * 用来回复网页的js，使得网页能得到返回结果
 * 
 */
public class JsReplier {
	public static void replySuccess(Context context, int reqCode, String result) {
		if (context instanceof JsEvaluator) {
			String js = "javascript:replySuc(" + reqCode + ",\"" + escapeJsString(result)
					+ "\");";
			((JsEvaluator) context).evaluate(js);
		}
	}

	private static String escapeJsString(String s) {
		if (s == null) {
			// The caller wraps this in quotes, so a null result reaches the page as the string
			// "null".
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
