/* Stand-in for the expansion downloader library's client stub: the client's messenger, and the
 * connection of the client to the downloading service. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
