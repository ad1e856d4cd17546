package unnamed;

/**
 * Tells the stream listener, on its own thread, that reading from the printer has stopped.
 */
public final class ListenerNotifier implements Runnable {
    public final PrinterStreams streams;
    public final PrinterStreams.Callback listener;

    public ListenerNotifier(PrinterStreams streams, PrinterStreams.Callback listener) {
        this.streams = streams;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The same streams object given to the constructor is passed on, so the listener can tell
        // which connection stopped.
        listener.onDisconnect(streams);
    }
}
