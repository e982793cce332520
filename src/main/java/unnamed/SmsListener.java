/*
 * Receives SMS text messages on a port that connect opens once, and passes each text payload to
 * the controller's showAlert. The platform's listener callback only counts a pending message and
 * starts a thread, whose run takes one count and does the blocking receive. poll instead receives
 * at once when the push registry reports waiting input. Until connect succeeds, connection stays
 * null and receive does nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Listens for new-mail SMS text messages on a port and hands each text to the controller as a
 * push summary.
 */
public final class SmsListener implements MessageListener, Runnable {
    private MailController controller;
    private MessageConnection connection;
    /**
     * Messages announced but not yet taken by a thread, guarded by this object's lock so that each
     * run consumes one announcement.
     */
    private int pending;

    public SmsListener(MailController controller, SlotPool pool) {
        this.controller = controller;
    }

    public final void connect(int type, String host, String filter, int port) {
        if (connection != null) {
            return;
        }
        try {
            connection = (MessageConnection) Connector.open("sms://" + host + ":" + port);
            if (connection != null) {
                connection.setMessageListener(this);
            }
        } catch (Throwable e) {
            // A failed open leaves connection null, so a later connect tries again.
            connection = null;
        }
    }

    // Reads a message that is already waiting, e.g. the one that launched the MIDlet.
    public final void poll(int type, int port) {
        String[] waiting = PushRegistry.listConnections(true);
        // Only receives when the registry lists a connection with input waiting, since receive
        // blocks until a message arrives.
        if (waiting == null || waiting.length == 0) {
            return;
        }
        connect(type, "", "", port);
        receive();
    }

    public final void notifyIncomingMessage(MessageConnection conn) {
        synchronized (this) {
            pending++;
        }
        new Thread(this).start();
    }

    public final void run() {
        synchronized (this) {
            if (pending == 0) {
                return;
            }
            pending--;
        }
        receive();
    }

    private void receive() {
        if (connection == null) {
            return;
        }
        try {
            Message message = connection.receive();
            if (message instanceof TextMessage) {
                // Messages that are not text are read and dropped.
                controller.showAlert(((TextMessage) message).getPayloadText());
            }
        } catch (IOException e) {
        }
    }
}
