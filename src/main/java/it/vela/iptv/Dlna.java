/*
 * Finds UPnP media renderers on the local network and sends them a stream to play. discover
 * multicasts an SSDP search for AVTransport services and collects the LOCATION headers of the
 * replies. It then loads each device description through describe to get a name and an absolute
 * control URL. play sends two SOAP actions to the chosen Device through soap: SetAVTransportURI
 * first, then Play. Text placed in those envelopes is escaped by xml.
 */
package it.vela.iptv;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class Dlna {
    /**
     * Result of discovery, holding a display name and an absolute control URL. toString returns
     * the name, so a list of devices can be shown directly.
     */
    public static final class Device {
        public String name, controlUrl;
        public Device(String n, String u) { name = n; controlUrl = u; }
        @Override public String toString() { return name; }
    }

    public static List<Device> discover(Context context) throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock lock = wifi.createMulticastLock("vela-dlna");
        // Not reference-counted, so the single release in the finally block undoes the acquire
        // even if the search throws.
        lock.setReferenceCounted(false);
        lock.acquire();
        Map<String, String> locations = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The short receive timeout wakes the loop often enough to check the deadline instead
            // of blocking past it.
            socket.setSoTimeout(650);
            // MX: 2 asks devices to reply within two seconds; the 2800 ms listening window below
            // allows for that delay.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            DatagramPacket packet = new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900);
            // UDP does not guarantee delivery, so a second copy raises the chance that every
            // device sees the search. Duplicate replies are merged by the map.
            socket.send(packet); socket.send(packet);
            long deadline = System.currentTimeMillis() + 2800;
            while (System.currentTimeMillis() < deadline) {
                try {
                    byte[] bytes = new byte[8192];
                    DatagramPacket response = new DatagramPacket(bytes, bytes.length);
                    socket.receive(response);
                    for (String line : new String(bytes, 0, response.getLength(), StandardCharsets.UTF_8).split("\\r?\\n")) {
                        if (line.toLowerCase(Locale.ROOT).startsWith("location:")) {
                            String location = line.substring(line.indexOf(':') + 1).trim();
                            // Keying by URL drops repeated replies and keeps the order in which
                            // devices first answered.
                            locations.put(location, location);
                        }
                    }
                } catch (SocketTimeoutException ignore) { }
            }
        } finally { lock.release(); }
        List<Device> out = new ArrayList<>();
        for (String location : locations.keySet()) {
            // A device whose description fails to load, or has no AVTransport control URL, is left
            // out instead of failing the whole search.
            try { Device d = describe(location); if (d != null) out.add(d); } catch (Exception ignore) { }
        }
        out.sort(Comparator.comparing(d -> d.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    private static Device describe(String location) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
        c.setConnectTimeout(2500); c.setReadTimeout(3000); c.setRequestProperty("User-Agent", "YuppiDuTV/0.1 UPnP/1.1");
        try (InputStream in = c.getInputStream()) {
            XmlPullParser p = Xml.newPullParser(); p.setInput(in, null);
            // The fallback name is used when no friendlyName tag appears. av records whether the
            // most recent serviceType was AVTransport.
            int event = p.getEventType(); String name = "TV DLNA", control = ""; boolean av = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = p.getName();
                    if (tag.equals("friendlyName")) name = p.nextText();
                    else if (tag.equals("serviceType")) av = p.nextText().contains("AVTransport");
                    // First control URL that belongs to an AVTransport service wins.
                    else if (tag.equals("controlURL") && av) { control = p.nextText(); break; }
                }
                event = p.next();
            }
            if (control.isEmpty()) return null;
            return new Device(name, new URL(new URL(location), control).toString());
        } finally { c.disconnect(); }
    }

    public static void play(Device device, Channel channel) throws Exception {
        // The metadata is XML itself, so it is escaped a second time when it goes inside
        // CurrentURIMetaData.
        String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"0\" restricted=\"1\"><dc:title>" + xml(channel.name) + "</dc:title><upnp:class>object.item.videoItem</upnp:class><res>" + xml(channel.url) + "</res></item></DIDL-Lite>";
        // The URI must be set before Play. If this call throws, Play is never sent.
        soap(device, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + xml(channel.url) + "</CurrentURI><CurrentURIMetaData>" + xml(metadata) + "</CurrentURIMetaData>");
        soap(device, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
    }
    private static void soap(Device device, String action, String args) throws Exception {
        byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + args + "</u:" + action + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(device.controlUrl).openConnection();
        c.setConnectTimeout(4000); c.setReadTimeout(5000); c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#" + action + "\"");
        // Sends a Content-Length header for the known body size instead of using chunked transfer.
        c.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            int code = c.getResponseCode();
            // Any status outside 2xx becomes an IOException carrying the code, and play passes it
            // on to its caller.
            if (code < 200 || code >= 300) throw new IOException("La TV ha rifiutato il comando (" + code + ").");
        } finally { c.disconnect(); }
    }
    private static String xml(String s) {
        // & is replaced first; otherwise the & in entities made by the later replacements would be
        // escaped again, and < would end up as &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
    private Dlna() { }
}
