/*
 * Holds one catalog entry's fields with defaults and derives the per-playlist key that
 * CatalogStore uses as the primary key linking channels and activity.
 */
package it.vela.iptv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Channel {
  public String id = "", name = "", url = "", logo = "";
  public String group = "Generali", tvgId = "";
  public String kind = "live", playlist = "";
  public String description = "", trailer = "", parentKey = "";
  public final Map<String, String> headers = new LinkedHashMap<>();
  private String cachedIdentity, cachedKey;
  /**
   * Uses the id, or the url when the id is empty, and reuses the cached result while playlist and
   * that value are unchanged. For example, playlist "p1" with id "42" gives "p1:" followed by the
   * 64 hex digits of SHA-256("42").
   */
  public String key() {
    String identity = playlist + ":" + (id.isEmpty() ? url : id);
    if (identity.equals(cachedIdentity)) return cachedKey;
    try {
      // Chiave: playlist + SHA-256 esadecimale dell'id (o dell'URL se l'id manca).
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest((id.isEmpty() ? url : id).getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(playlist + ":");
      final String HEX = "0123456789abcdef";
      for (byte value : hash) sb.append(HEX.charAt((value & 0xff) >>> 4)).append(HEX.charAt(value & 0x0f));
      cachedIdentity = identity;
      return cachedKey = sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
