/*
 * Describes one side of the messaging link and the byte format of its packets. encode writes
 * target, source, channel and JSON in that order as length-prefixed strings, and decode reads them
 * back in the same order.
 */
package dev.flint.net;

import dev.flint.vm.FlintError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/** One instance's end of the Flint network between a proxy and its backend servers. */
public interface Network {

  record Packet(String target, String source, String channel, String json) {}

  String serverName();

  List<String> servers();

  void send(String target, String channel, String json);

  void connect(Object player, String server);

  static byte[] encode(Packet p) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      for (String s : new String[] { p.target(), p.source(), p.channel(), p.json() }) out.writeUTF(s);
    } catch (IOException e) {
      // writeUTF rejects a string whose encoding is longer than 65535 bytes, and that failure
      // surfaces as a script error.
      throw new FlintError(e.getMessage());
    }
    return bytes.toByteArray();
  }

  static Packet decode(byte[] data) {
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
      Packet p = new Packet(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
      // Bytes left over mean the input was more than one packet, so it is refused as null; input
      // that ends too early raises an IOException, which also gives null.
      return in.available() == 0 ? p : null;
    } catch (IOException e) {
      return null;
    }
  }
}
