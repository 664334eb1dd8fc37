/*
 * ReaderController's constructor posts this to the UI thread, so the Handler binds to the main
 * looper. It then builds the loader and starts the ticker, both of which get that handler.
 */
package com.prisanex.textreader;

import android.os.Handler;

class HandlerSetup implements Runnable {
    final ReaderController reader;

    HandlerSetup(ReaderController r) {
        reader = r;
    }

    public void run() {
        reader.handler = new Handler(new ReaderMessageHandler(this));
        reader.loader = new DocumentLoader(reader.settings, reader.handler);
        reader.ticker = new TickerThread(reader.handler);
        reader.ticker.start();
    }

}
