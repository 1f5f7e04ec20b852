/*
 * Builds a Wake-on-LAN magic packet from a MAC string and sends it over UDP broadcast, then
 * optionally to a named host.
 */
package net.jalratra.macremote;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wake-on-LAN: kirim magic packet (102 byte) ke alamat broadcast 255.255.255.255
 * (port 9 dan 7; properti sistem {@code wol.broadcast} menggantinya), lalu ke host opsional (port 9).
 */
public final class WakeOnLan {
    private WakeOnLan() {}

    public static void send(String macAddress, String host) throws Exception {
        // Every non-hex character is stripped, so "00:11:22:33:44:55" and "001122334455" both
        // work; exactly 12 hex digits must remain.
        String clean = macAddress.replaceAll("[^0-9A-Fa-f]", "");
        if (clean.length() != 12) {
            throw new IllegalArgumentException("Alamat MAC tidak valid");
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(clean.substring(i * 2, i * 2 + 2), 16);
        }
        // Six 0xFF bytes followed by sixteen copies of the MAC: 6 + 16 * 6 = 102.
        byte[] packet = new byte[102];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xFF;
        }
        for (int rep = 0; rep < 16; rep++) {
            System.arraycopy(mac, 0, packet, 6 + rep * 6, 6);
        }
        DatagramSocket socket = new DatagramSocket();
        socket.setBroadcast(true);
        try {
            InetAddress bcast = InetAddress.getByName(System.getProperty("wol.broadcast", "255.255.255.255"));
            socket.send(new DatagramPacket(packet, packet.length, bcast, 9));
            socket.send(new DatagramPacket(packet, packet.length, bcast, 7));
            if (host != null && host.trim().length() > 0) {
                try {
                    InetAddress specific = InetAddress.getByName(host.trim());
                    socket.send(new DatagramPacket(packet, packet.length, specific, 9));
                } catch (Exception ignore) {}
            }
        } finally {
            socket.close();
        }
    }
}
