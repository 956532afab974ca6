// Stand-in for the speech recognizer SDK (maker's cloud service): one recognized text.
package com.iflytek.speech;

public class RecognizerResult {
	public String text;

	public RecognizerResult(String text) {
		this.text = text;
	}
}
