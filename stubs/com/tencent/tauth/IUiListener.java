// Stand-in for the QQ SDK: the outcome of a QQ call, delivered on the main looper.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
