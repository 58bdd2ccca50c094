// Stand-in for an SMS MessageConnection (JSR-120, javax.wireless.messaging) on MicroEmulator,
// which has no SMS. Messages go through local folders instead of the network:
//
//   folder: system property standin.sms.dir (default target/standin/sms)
//   receiving ("sms://:port"): every file dropped into the folder itself is one incoming message.
//     Files whose names start with '.' or end with ".tmp" are left alone (write under such a name,
//     then rename). A received file is moved to the subfolder received/.
//   sending ("sms://number[:port]"): each sent message is written to the subfolder outbox/.
//
// A message file is the payload, optionally preceded by header lines and one empty line:
//   From: +3725551234   sender (incoming; "unknown" when missing)
//   To: +3725551234     destination (written for sent messages)
//   Port: 4628          SMS port; an incoming file with a port goes only to a connection on it
//   Type: text|binary   text is UTF-8 (default), binary is the raw bytes after the empty line
// A file that does not start with such a header line is a text message as a whole.
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {

    public static final String DIR_PROPERTY = "standin.sms.dir";

    /** Pause between two looks into the folder, in milliseconds. */
    private static final long POLL_MILLIS = 200;

    private static int sentCount;

    /** Destination number of a client connection; null for a server connection. */
    private final String number;

    /** Port, or null. */
    private final String port;

    private final File dir;

    private final LinkedList<Message> queue = new LinkedList<Message>();

    private MessageListener listener;

    private boolean closed;

    private Thread watcher;

    SmsConnection(String number, String port) {
        this.number = number;
        this.port = port;
        this.dir = new File(System.getProperty(DIR_PROPERTY, "target/standin/sms"));
        if (number == null) {
            dir.mkdirs();
            watcher = new Thread("sms-receiver:" + port) {
                public void run() {
                    watch();
                }
            };
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private String address() {
        return "sms://" + (number != null ? number : "") + (port != null ? ":" + port : "");
    }

    public Message newMessage(String type) {
        String to = number != null ? address() : null;
        if (MessageConnection.TEXT_MESSAGE.equals(type)) {
            return new SmsTextMessage(to);
        } else if ("binary".equals(type)) {
            return new SmsBinaryMessage(to);
        }
        throw new IllegalArgumentException("Unknown message type: " + type);
    }

    public void send(Message msg) throws IOException {
        synchronized (this) {
            if (closed) {
                throw new IOException("Connection closed");
            }
        }
        if (msg == null) {
            throw new NullPointerException();
        }
        String to = msg.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() == "sms://".length()
                || to.charAt("sms://".length()) == ':') {
            throw new IllegalArgumentException("Message without a destination number");
        }
        String rest = to.substring("sms://".length());
        int colon = rest.indexOf(':');
        StringBuilder head = new StringBuilder();
        head.append("To: ").append(colon < 0 ? rest : rest.substring(0, colon)).append('\n');
        if (colon >= 0) {
            head.append("Port: ").append(rest.substring(colon + 1)).append('\n');
        }
        byte[] body;
        if (msg instanceof TextMessage) {
            head.append("Type: text\n");
            String text = ((TextMessage) msg).getPayloadText();
            body = (text == null ? "" : text).getBytes("UTF-8");
        } else if (msg instanceof BinaryMessage) {
            head.append("Type: binary\n");
            byte[] data = ((BinaryMessage) msg).getPayloadData();
            body = data == null ? new byte[0] : data;
        } else {
            throw new IllegalArgumentException("Unknown message class: " + msg.getClass().getName());
        }
        head.append('\n');

        File outbox = new File(dir, "outbox");
        outbox.mkdirs();
        int n;
        synchronized (SmsConnection.class) {
            n = ++sentCount;
        }
        String base = System.currentTimeMillis() + "-" + n;
        File tmp = new File(outbox, "." + base + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(head.toString().getBytes("UTF-8"));
            out.write(body);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(new File(outbox, base + ".sms"))) {
            throw new IOException("Could not write to " + outbox);
        }
    }

    public Message receive() throws IOException {
        if (number != null) {
            throw new IOException("Not a receiving connection: " + address());
        }
        synchronized (this) {
            while (queue.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("Connection closed");
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Interrupted");
                }
            }
            return queue.removeFirst();
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        int waiting;
        synchronized (this) {
            if (closed) {
                throw new IOException("Connection closed");
            }
            if (number != null) {
                throw new IOException("Not a receiving connection: " + address());
            }
            listener = l;
            waiting = l == null ? 0 : queue.size();
        }
        // Messages that arrived before the listener was set are announced once each.
        for (int i = 0; i < waiting; i++) {
            l.notifyIncomingMessage(this);
        }
    }

    public void close() throws IOException {
        synchronized (this) {
            closed = true;
            listener = null;
            notifyAll();
        }
        if (watcher != null) {
            watcher.interrupt();
        }
    }

    private void watch() {
        File received = new File(dir, "received");
        while (true) {
            synchronized (this) {
                if (closed) {
                    return;
                }
            }
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    String name = f.getName();
                    if (!f.isFile() || name.startsWith(".") || name.endsWith(".tmp")) {
                        continue;
                    }
                    try {
                        take(f, received);
                    } catch (IOException e) {
                        System.err.println("SMS stand-in: cannot read " + f + ": " + e);
                    }
                }
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // closed
            }
        }
    }

    /** Reads one message file and, when it is for this port, queues it and tells the listener. */
    private void take(File f, File received) throws IOException {
        byte[] data = readAll(f);
        String from = "unknown";
        String filePort = null;
        boolean binary = false;
        int start = 0;
        if (startsWithHeader(data)) {
            int pos = 0;
            while (pos < data.length) {
                int end = pos;
                while (end < data.length && data[end] != '\n') {
                    end++;
                }
                String line = new String(data, pos, end - pos, "UTF-8").trim();
                pos = Math.min(end + 1, data.length);
                if (line.length() == 0) {
                    break;
                }
                int colon = line.indexOf(':');
                String key = colon < 0 ? line : line.substring(0, colon).trim();
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if (key.equalsIgnoreCase("From")) {
                    from = value;
                } else if (key.equalsIgnoreCase("Port")) {
                    filePort = value;
                } else if (key.equalsIgnoreCase("Type")) {
                    binary = value.equalsIgnoreCase("binary");
                }
            }
            start = pos;
        }
        if (filePort != null && !filePort.equals(port)) {
            return; // for another port: left in the folder
        }
        received.mkdirs();
        if (!f.renameTo(new File(received, f.getName()))) {
            return; // another connection took it first
        }
        byte[] payload = new byte[data.length - start];
        System.arraycopy(data, start, payload, 0, payload.length);
        String sender = "sms://" + from + (port != null ? ":" + port : "");
        Message msg;
        if (binary) {
            SmsBinaryMessage b = new SmsBinaryMessage(sender);
            b.setPayloadData(payload);
            msg = b;
        } else {
            String text = new String(payload, "UTF-8");
            // The line break that ends the file is not part of the message.
            while (text.endsWith("\n") || text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }
            SmsTextMessage t = new SmsTextMessage(sender);
            t.setPayloadText(text);
            msg = t;
        }
        MessageListener l;
        synchronized (this) {
            queue.addLast(msg);
            notifyAll();
            l = listener;
        }
        if (l != null) {
            l.notifyIncomingMessage(this);
        }
    }

    private static boolean startsWithHeader(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != '\n' && end < 64) {
            end++;
        }
        String first = new String(data, 0, end).trim().toLowerCase();
        return first.startsWith("from:") || first.startsWith("to:") || first.startsWith("port:")
                || first.startsWith("type:");
    }

    private static byte[] readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
