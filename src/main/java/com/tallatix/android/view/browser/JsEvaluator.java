/*
 * Lets callers run a JavaScript string in some host, such as a web page.
 */
package com.tallatix.android.view.browser;

public interface JsEvaluator {
	public void evaluate(String js);
}
