// Stand-in for the local transfer service that Execute.commandSocket talks to before it
// replaces Transferencia.jar: listens on localhost port 7001, reads one int, prints it and ends.
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Transferencia {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(7001, 1, InetAddress.getLoopbackAddress());
             Socket client = server.accept()) {
            System.out.println("Comando recebido: " + new DataInputStream(client.getInputStream()).readInt());
        }
    }
}
