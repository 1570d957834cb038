/*
 * Tests the updater end to end by starting it in a separate JVM whose working directory is a
 * temporary folder holding ecg.ini and a trust store. An in-process HTTP server answers from the
 * served map, and GreenMail receives mail over SMTPS. Each test fills served through serve() or
 * put(), then calls run() and checks the exit code, the files left in dir, the mail and sometimes
 * a socket message. The served map is shared between the test thread and the server's handler, and
 * start() builds a new server for each test.
 */
package valnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

/** Runs Execute.main as the program runs, in a child java, against a local update server and GreenMail. */
class ExecuteTest {
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTPS)
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    /**
     * Installed settings with CRLF line ends and version 1.0.0; serving version 1.0.1 is what
     * makes a run update, while serving 1.0.0 leaves everything untouched.
     */
    private static final String ECG = "city=Cidade\r\nfile-path=C:/ecg/\r\nerror-path=C:/erro/\r\nextentions=xml\r\nversion=1.0.0";

    @TempDir
    Path dir;
    /**
     * Keys are request paths without the leading slash; a missing key gives a 404.
     */
    private final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS pick a free port, so url is built from the bound address afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = served.get(exchange.getRequestURI().getPath().substring(1));
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends headers with no body, which suits the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        Files.write(dir.resolve("ecg.ini"), ECG.getBytes(StandardCharsets.UTF_8));
        // The child gets the trust store by the relative name greenmail.p12, which resolves
        // against its working directory dir, so the file must be copied there.
        try (InputStream in = ExecuteTest.class.getResourceAsStream("/greenmail.p12")) {
            Files.copy(in, dir.resolve("greenmail.p12"));
        }
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * path and file may each hold several entries joined by "/-/", paired by position, as the
     * multi-file tests show.
     */
    private void serve(String version, String path, String file, String execute) {
        served.put("version.ini", "version=" + version);
        served.put("configuration.ini", "URL=" + url + "/\npath=" + path + "\nfile=" + file + "\nexecute=" + execute);
    }

    /**
     * Returns the child's exit code, or -1 if it runs past 60 seconds and is killed.
     */
    private int run(int smtpPort) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dserver=" + url,
                "-Dsmtp.host=127.0.0.1", "-Dsmtp.port=" + smtpPort,
                "-Djavax.net.ssl.trustStore=greenmail.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
                "valnonex.Execute").directory(dir.toFile()).inheritIO();
        // Putting the stubs directory, resolved against the test JVM's working directory, first on
        // PATH makes the child find those programs before any system ones of the same name.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return -1;
        }
        return process.exitValue();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    void umArquivoEBaixadoExecutadoEAvisado() throws Exception {
        Files.createDirectories(dir.resolve("destino"));
        // The old content "antigo" proves that the download overwrote the existing file.
        Files.write(dir.resolve("destino/script.sh"), "antigo".getBytes(StandardCharsets.UTF_8));
        served.put("script.sh", "echo ok > executado.txt\n");
        String path = dir.resolve("destino") + "/";
        serve("1.0.1", path, "script.sh", "1");

        assertEquals(0, run(ServerSetupTest.SMTPS.getPort()));

        assertEquals("echo ok > executado.txt\n", read("destino/script.sh"));
        assertEquals(ECG.replace("1.0.0", "1.0.1"), read("ecg.ini"));
        assertFalse(Files.exists(dir.resolve("configuration.ini")));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("Atualização : script.sh ", mails[0].getSubject());
        String body = (String) mails[0].getContent();
        for (String line : new String[] {"Município: Cidade", "URL: " + url + "/", "Caminho(s): " + path,
                "Arquivo(s): script.sh", "Posição do Arquivo a ser Executado: 1", "Versão: 1.0.1"}) {
            assertTrue(body.contains(line), line);
        }
        // Polls for up to 50 × 100 ms = 5 s, because the executed script may write its file after
        // the child has already exited.
        for (int i = 0; i < 50 && !Files.exists(dir.resolve("executado.txt")); i++) {
            Thread.sleep(100);
        }
        assertEquals("ok\n", read("executado.txt"));
    }

    @Test
    void variosArquivosComTransferenciaAvisamOServicoLocal() throws Exception {
        Files.createDirectories(dir.resolve("a"));
        Files.createDirectories(dir.resolve("b"));
        Files.createFile(dir.resolve("temp.lock"));
        served.put("Transferencia.jar", "jar");
        served.put("outro.txt", "outro");
        // This expands to dir/a/ and dir/b/, so Transferencia.jar goes to a and outro.txt goes to
        // b.
        serve("1.0.1", dir + "/a//-/" + dir + "/b/", "Transferencia.jar/-/outro.txt", "0");
        // The test listens on 7001 itself. The one-second timeout makes accept fail instead of
        // hang if the child never connects.
        try (ServerSocket service = new ServerSocket(7001)) {
            service.setSoTimeout(1000);

            assertEquals(0, run(ServerSetupTest.SMTPS.getPort()));

            try (Socket client = service.accept()) {
                // The child must have sent the single int 80 over the connection before exiting.
                assertEquals(80, new DataInputStream(client.getInputStream()).readInt());
            }
        }
        assertEquals("jar", read("a/Transferencia.jar"));
        assertEquals("outro", read("b/outro.txt"));
        assertFalse(Files.exists(dir.resolve("temp.lock")));
        assertEquals("Atualização : Transferencia.jar outro.txt ", greenMail.getReceivedMessages()[0].getSubject());
    }

    @Test
    void semVersaoNovaNadaMuda() throws Exception {
        served.put("novo.txt", "novo");
        serve("1.0.0", dir + "/", "novo.txt", "0");

        assertEquals(0, run(ServerSetupTest.SMTPS.getPort()));

        assertEquals(ECG, read("ecg.ini"));
        assertFalse(Files.exists(dir.resolve("novo.txt")));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void errosVerificadosNaoImpedemOFim() throws Exception {
        served.put("x.txt", "x");
        served.put("y.txt", "y");
        // Three paths for two files, with no a, b or c directory yet; the run must still exit 0,
        // and no file named ax.txt may appear.
        serve("1.0.1", dir + "/a/-/" + dir + "/b/-/" + dir + "/c", "x.txt/-/y.txt", "0");
        assertEquals(0, run(ServerSetupTest.SMTPS.getPort()));
        assertFalse(Files.exists(dir.resolve("ax.txt")));

        // Restores version 1.0.0 so the next run again sees a newer version.
        Files.write(dir.resolve("ecg.ini"), ECG.getBytes(StandardCharsets.UTF_8));
        // falta.txt is not in served, so its download gets a 404, and ecg.ini must stay at 1.0.0.
        serve("1.0.1", dir + "/", "falta.txt", "0");
        assertEquals(0, run(ServerSetupTest.SMTPS.getPort()));
        assertFalse(Files.exists(dir.resolve("falta.txt")));
        assertEquals(ECG, read("ecg.ini"));

        int closed;
        // Binding and then closing yields a port with no listener, so the SMTP connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Files.write(dir.resolve("ecg.ini"), ECG.getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("a"));
        serve("1.0.1", dir + "/a/", "x.txt", "0");
        assertEquals(0, run(closed));
        // The file is still installed when mail fails, and the failure is written to log.txt.
        assertEquals("x", read("a/x.txt"));
        assertTrue(read("log.txt").contains("Erro:"));

        Files.delete(dir.resolve("log.txt"));
        // A directory named log.txt makes writing the log fail too; the run must still exit 0 and
        // remove configuration.ini.
        Files.createDirectories(dir.resolve("log.txt"));
        Files.write(dir.resolve("ecg.ini"), ECG.getBytes(StandardCharsets.UTF_8));
        assertEquals(0, run(closed));
        assertFalse(Files.exists(dir.resolve("configuration.ini")));
    }

    @Test
    void semConfiguracaoVersaoOuEcgEncerraSemAtualizar() throws Exception {
        served.put("x.txt", "x");
        // With nothing but x.txt served, configuration.ini and version.ini are both 404, and the
        // child must exit with 1.
        assertEquals(1, run(ServerSetupTest.SMTPS.getPort()));

        serve("1.0.1", dir + "/", "x.txt", "0");
        served.remove("version.ini");
        assertEquals(1, run(ServerSetupTest.SMTPS.getPort()));
        assertFalse(Files.exists(dir.resolve("configuration.ini")));

        served.put("version.ini", "version=1.0.1");
        // Without ecg.ini, the third run must also exit 1, leaving no download, no
        // configuration.ini and no mail.
        Files.delete(dir.resolve("ecg.ini"));
        assertEquals(1, run(ServerSetupTest.SMTPS.getPort()));
        assertFalse(Files.exists(dir.resolve("configuration.ini")));
        assertFalse(Files.exists(dir.resolve("x.txt")));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
