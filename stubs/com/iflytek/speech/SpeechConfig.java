// Stand-in for the speech recognizer SDK (maker's cloud service): the sample rates the
// recognizer records at.
package com.iflytek.speech;

public class SpeechConfig {
	public enum RATE {
		rate8k, rate11k, rate16k, rate22k
	}
}
