// Stand-in for the mail servers the app names (smtp.nauta.cu:25, imap.nauta.cu:143, smtp.gmail.com:587,
// imap.gmail.com:993): GreenMail, in process on this machine (stubs/hosts points those names at 127.0.0.1).
// One mail store serves all four, so a mail sent through either SMTP server reaches every account's IMAP box.
// GreenMail has one SMTP service per instance: port 587 is relayed byte for byte to port 25 (GreenMail speaks no
// STARTTLS, so the app's "starttls.enable" goes on in plain text). Port 993 is IMAP over TLS, ended here with the
// test certificate stubs/tls/standin.p12 (GreenMail's own IMAPS asks for cipher suites that Robolectric's TLS
// provider refuses) and relayed to port 143; the app trusts it through javax.net.ssl.trustStore. Gmail's SASL XOAUTH2 is checked by
// GreenMail against the user's password: the Google sign-in stand-in sets it to the access token it issues.
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one shared GreenMail instance for SMTP and IMAP on loopback the first time it is needed,
 * then forwards ports 587 and 993 to it through daemon threads; setUser and purge both call start,
 * so either can be called first. Each relayed connection gets two pipe threads, one per direction,
 * and each pipe closes the socket it writes to when its input ends, which in turn ends the read in
 * the opposite direction.
 */
public final class MailServers {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static GreenMail mail;

    private MailServers() {
    }

    /** Starts the servers once per process. */
    public static synchronized GreenMail start() throws IOException {
        if (mail == null) {
            mail = new GreenMail(new ServerSetup[] {
                    new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                    new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
            mail.start();
            relay(new ServerSocket(), 587, 25);
            relay(tls().getServerSocketFactory().createServerSocket(), 993, 143);
        }
        return mail;
    }

    /** An account on the mail servers (a Nauta password, or a Gmail access token). */
    public static void setUser(String email, String password) throws IOException {
        start().setUser(email, email, password);
    }

    /** Empties every mailbox (a test's fresh start). */
    public static void purge() throws Exception {
        start().purgeEmailFromAllMailboxes();
    }

    /** TLS with the test certificate (stubs/tls/standin.p12, password "changeit"). */
    public static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream("stubs/tls/standin.p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void relay(ServerSocket server, int from, int to) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), from));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    Socket target = new Socket(InetAddress.getLoopbackAddress(), to);
                    pipe(client.getInputStream(), target.getOutputStream(), target);
                    pipe(target.getInputStream(), client.getOutputStream(), client);
                } catch (IOException e) {
                    return;
                }
            }
        }, "smtp-relay-" + from);
        accept.setDaemon(true);
        accept.start();
    }

    private static void pipe(InputStream in, OutputStream out, Socket closeAtEnd) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
                // the other side closed
            }
            try {
                closeAtEnd.close();
            } catch (IOException ignored) {
                // already closed
            }
        }, "smtp-relay-pipe");
        thread.setDaemon(true);
        thread.start();
    }
}
