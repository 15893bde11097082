// Stand-in for a DLNA/UPnP media renderer (a Smart TV): answers SSDP M-SEARCH for AVTransport
// with its LOCATION, serves a device description with an AVTransport controlURL, and accepts
// SetAVTransportURI and Play, keeping what it was sent. Run it only inside a network namespace
// (build/test.sh): its multicast must never leave the machine.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaRenderer implements AutoCloseable {
    private static final Pattern ACTION = Pattern.compile("<u:(\\w+)[\\s>]");
    private static final Pattern URI = Pattern.compile("<CurrentURI>([^<]*)</CurrentURI>");
    private final String name;
    private final HttpServer http;
    private final MulticastSocket ssdp;
    /** Actions received, in order, as "Action" or "SetAVTransportURI <uri>". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public DlnaRenderer(String name) throws IOException {
        this.name = name;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/description.xml", ex -> IptvServer.send(ex, 200, "text/xml", description().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/AVTransport/control", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher action = ACTION.matcher(body), uri = URI.matcher(body);
            if (!action.find()) { IptvServer.send(ex, 400, "text/plain", new byte[0]); return; }
            received.add(action.group(1) + (uri.find() ? " " + uri.group(1).replace("&amp;", "&") : ""));
            // Any action name is accepted and answered with an empty response of that name, where
            // a UPnP AVTransport service carries the action out and returns its output arguments.
            String reply = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
                    + action.group(1) + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"/></s:Body></s:Envelope>";
            IptvServer.send(ex, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
        });
        http.start();
        InetAddress group = InetAddress.getByName("239.255.255.250");
        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(new InetSocketAddress(group, 1900), NetworkInterface.getByName("lo"));
        Thread listener = new Thread(this::answer, "dlna-ssdp");
        listener.setDaemon(true);
        listener.start();
    }

    private void answer() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(in);
                String request = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
                if (!request.startsWith("M-SEARCH") || !(request.contains("AVTransport") || request.contains("ssdp:all"))) continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                        + http.getAddress().getPort() + "/description.xml\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\n"
                        + "USN: uuid:vela-standin::urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private String description() {
        // RenderingControl is listed with a controlURL that no context serves, so a call there
        // gets the HTTP server's 404 instead of a SOAP reply.
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + name + "</friendlyName>"
                + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                + "<controlURL>/RenderingControl/control</controlURL></service>"
                + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                + "<controlURL>/AVTransport/control</controlURL></service></serviceList></device></root>";
    }

    @Override public void close() {
        ssdp.close();
        http.stop(0);
    }
}
