/*
 * Keeps a searchable SQLite index of channels with per-item favorite and recently-played activity,
 * and stores the fields that are not searched as an AES-GCM encrypted blob. Writers replace all
 * rows, or one playlist's rows, inside a transaction and mark the catalog complete. Readers
 * filter, page and join against activity, then decrypt each row back into a Channel. The data key
 * is created once, wrapped by an Android Keystore key, kept in a vault file and cached in memory
 * for every encrypt and decrypt. Rows are keyed by Channel.key(), which links the channels and
 * activity tables.
 */
package it.vela.iptv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CatalogStore extends SQLiteOpenHelper {
  private static final String DB = "catalog-index.db";
  /**
   * Alias of the Keystore key that this class uses only to wrap and unwrap the random data key
   * stored in keyFile.
   */
  private static final String WRAP_ALIAS = "vela-catalog-wrap";
  private final AtomicFile keyFile;
  /**
   * In-memory data key; null until dataKey() first loads or creates it, then reused for the rest
   * of this object's lifetime.
   */
  private SecretKeySpec dataKey;

  CatalogStore(Context context) {
    super(context, DB, null, 1);
    keyFile = new AtomicFile(new File(context.getFilesDir(), "catalog-key.vault"));
    // Write-ahead logging lets reads on the readable connection proceed while a long write
    // transaction such as replaceAll is open.
    setWriteAheadLoggingEnabled(true);
  }

  @Override public void onConfigure(SQLiteDatabase db) {
    db.setForeignKeyConstraintsEnabled(false);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // k holds Channel.key() and is the only unique column. name_search is the lowercase name that
    // query matches with LIKE, and payload holds the encrypted remaining fields.
    db.execSQL("CREATE TABLE channels(k TEXT PRIMARY KEY,id TEXT NOT NULL,"
        + "name TEXT NOT NULL,name_search TEXT NOT NULL,kind TEXT NOT NULL,"
        + "group_name TEXT NOT NULL,playlist TEXT NOT NULL,payload BLOB NOT NULL)");
    // The composite indexes follow the filters query builds: kind always, optionally group_name
    // and playlist, ordered by case-insensitive name.
    db.execSQL("CREATE INDEX channels_kind_name ON channels(kind,name COLLATE NOCASE)");
    db.execSQL("CREATE INDEX channels_kind_group_name ON channels(kind,group_name,name COLLATE NOCASE)");
    db.execSQL("CREATE INDEX channels_kind_playlist_name ON channels(kind,playlist,name COLLATE NOCASE)");
    db.execSQL("CREATE INDEX channels_kind_group_playlist_name ON channels(kind,group_name,playlist,name COLLATE NOCASE)");
    db.execSQL("CREATE INDEX channels_playlist ON channels(playlist)");
    // activity shares the channel key but declares no foreign key, so its rows survive when a
    // playlist's channels are deleted and join again once the same key is reinserted.
    db.execSQL("CREATE TABLE activity(k TEXT PRIMARY KEY,favorite INTEGER NOT NULL DEFAULT 0,"
        + "recent INTEGER NOT NULL DEFAULT 0)");
    db.execSQL("CREATE TABLE metadata(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Le tabelle vengono ricreate da zero a ogni cambio di versione.
    db.execSQL("DROP TABLE IF EXISTS channels");
    // Activity is dropped as well, so favorites and recent history do not survive a schema version
    // change.
    db.execSQL("DROP TABLE IF EXISTS activity");
    db.execSQL("DROP TABLE IF EXISTS metadata");
    onCreate(db);
  }

  /**
   * Returns true only after a replaceAll or replaceSource has committed, because the complete flag
   * is written in the same transaction as the rows. Any failure opening or reading the database
   * reports false.
   */
  boolean ready() {
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT v FROM metadata WHERE k='complete'", null)) {
      return c.moveToFirst() && "1".equals(c.getString(0));
    } catch (Exception e) {
      return false;
    }
  }

  void replaceAll(List<Channel> channels) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // Delete and insert share one transaction, so readers see either the old catalog or the new
      // one. If insert throws, endTransaction rolls back to the old rows.
      db.delete("channels", null, null);
      insert(db, channels);
      setComplete(db);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  void replaceSource(String playlist, List<Channel> channels) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // Only this playlist's rows are replaced; rows from other playlists stay as they are.
      db.delete("channels", "playlist=?", new String[] { playlist });
      insert(db, channels);
      setComplete(db);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Runs outside a transaction and leaves both the complete flag and the activity rows unchanged.
   */
  void removeSource(String playlist) {
    getWritableDatabase().delete("channels", "playlist=?", new String[] { playlist });
  }

  /**
   * Upserts the single metadata key, so repeated imports keep one row.
   */
  private void setComplete(SQLiteDatabase db) {
    ContentValues v = new ContentValues();
    v.put("k", "complete");
    v.put("v", "1");
    db.insertWithOnConflict("metadata", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  private void insert(SQLiteDatabase db, List<Channel> channels) throws Exception {
    // One compiled statement is reused for every channel. INSERT OR REPLACE lets a later channel
    // with the same key overwrite an earlier one from the same list.
    try (SQLiteStatement st = db.compileStatement(
        "INSERT OR REPLACE INTO channels(k,id,name,name_search,kind,group_name,playlist,payload)"
        + " VALUES(?,?,?,?,?,?,?,?)")) {
      int cycle = 0;
      for (Channel ch : channels) {
        st.clearBindings();
        st.bindString(1, ch.key());
        st.bindString(2, ch.id);
        st.bindString(3, ch.name);
        // Lowercased with Locale.ROOT, the same way query lowercases the search text, so matching
        // ignores case whatever the device locale.
        st.bindString(4, ch.name.toLowerCase(Locale.ROOT));
        st.bindString(5, ch.kind);
        st.bindString(6, ch.group);
        st.bindString(7, ch.playlist);
        // Each row is encrypted separately, so each gets its own IV.
        st.bindBlob(8, encrypt(payload(ch)));
        st.executeInsert();
        // Cede brevemente la CPU ogni duemila inserimenti.
        if (++cycle % 2000 == 0) Thread.yield();
      }
    }
  }

  void syncActivity(Set<String> favorites, Map<String, Long> recent) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // The table is rebuilt from the given set and map. A key in both becomes one row with
      // favorite 1 and its timestamp; a key only in recent gets favorite 0.
      db.delete("activity", null, null);
      Set<String> keys = new HashSet<>(favorites);
      keys.addAll(recent.keySet());
      for (String key : keys) {
        ContentValues v = new ContentValues();
        v.put("k", key);
        v.put("favorite", favorites.contains(key) ? 1 : 0);
        // Keys that are only favorites get recent 0, which loadActivity treats as never played.
        v.put("recent", recent.getOrDefault(key, 0L));
        db.insert("activity", null, v);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  void loadActivity(Set<String> favorites, Map<String, Long> recent) {
    // Both collections are cleared first, so afterwards they mirror the table exactly.
    favorites.clear();
    recent.clear();
    try (Cursor c = getReadableDatabase().rawQuery("SELECT k,favorite,recent FROM activity", null)) {
      while (c.moveToNext()) {
        String k = c.getString(0);
        if (c.getInt(1) != 0) favorites.add(k);
        long at = c.getLong(2);
        // A row with favorite 1 and recent 0 ends up in favorites only.
        if (at > 0) recent.put(k, at);
      }
    }
  }

  void updateActivity(String k, boolean favorite, long at) {
    // Un contenuto senza preferenza e mai avviato non viene conservato.
    if (!favorite && at <= 0) {
      getWritableDatabase().delete("activity", "k=?", new String[] { k });
      return;
    }
    ContentValues v = new ContentValues();
    v.put("k", k);
    v.put("favorite", favorite ? 1 : 0);
    v.put("recent", at);
    // Replace keeps one row per key and overwrites both columns with the new values.
    getWritableDatabase().insertWithOnConflict(
        "activity", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  int count(String kind) {
    return scalar("SELECT COUNT(*) FROM channels WHERE kind=?", new String[] { kind });
  }

  int countAll() { return scalar("SELECT COUNT(*) FROM channels", null); }

  int countSource(String playlist) {
    return scalar("SELECT COUNT(*) FROM channels WHERE playlist=?", new String[] { playlist });
  }

  /**
   * Returns 0 when the query yields no row.
   */
  private int scalar(String sql, String[] args) {
    try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
      return c.moveToFirst() ? c.getInt(0) : 0;
    }
  }

  List<String> groups(String kind, String playlist) {
    ArrayList<String> out = new ArrayList<>();
    // An empty playlist means all playlists. The condition and its argument are added together so
    // placeholders and arguments stay aligned.
    String sql = "SELECT DISTINCT group_name FROM channels WHERE kind=?"
        + (playlist.isEmpty() ? "" : " AND playlist=?");
    sql += " ORDER BY group_name COLLATE NOCASE";
    try (Cursor c = getReadableDatabase().rawQuery(sql,
        playlist.isEmpty() ? new String[] { kind } : new String[] { kind, playlist })) {
      while (c.moveToNext()) out.add(c.getString(0));
    }
    return out;
  }

  List<Channel> query(String kind, String group, String playlist, String search,
      boolean favoritesOnly, int limit, int offset) {
    StringBuilder sql = new StringBuilder(
        "SELECT c.id,c.name,c.kind,c.group_name,c.playlist,c.payload FROM channels c");
    ArrayList<String> args = new ArrayList<>();
    // The inner join drops channels that have no activity row or are not marked favorite.
    if (favoritesOnly) sql.append(" JOIN activity a ON a.k=c.k AND a.favorite=1");
    sql.append(" WHERE c.kind=?");
    args.add(kind);
    // The group name "Tutti" means all groups and adds no filter.
    if (!group.equals("Tutti")) {
      sql.append(" AND c.group_name=?");
      args.add(group);
    }
    if (!playlist.isEmpty()) {
      sql.append(" AND c.playlist=?");
      args.add(playlist);
    }
    // A blank or whitespace-only search adds no filter. Otherwise the untrimmed, lowercased text
    // is escaped and wrapped, so "50%_x" becomes "%50\%\_x%" and the percent sign and underscore
    // match literally.
    if (!search.trim().isEmpty()) {
      sql.append(" AND c.name_search LIKE ? ESCAPE '\\'");
      args.add("%" + like(search.toLowerCase(Locale.ROOT)) + "%");
    }
    sql.append(" ORDER BY c.name COLLATE NOCASE LIMIT ? OFFSET ?");
    // LIMIT and OFFSET are passed as strings because rawQuery only takes string arguments.
    args.add(String.valueOf(limit));
    args.add(String.valueOf(offset));
    return read(sql.toString(), args.toArray(new String[0]));
  }

  /**
   * Returns only items with a positive timestamp, newest first. The join skips activity rows whose
   * channel no longer exists.
   */
  List<Channel> recent(int limit) {
    return read("SELECT c.id,c.name,c.kind,c.group_name,c.playlist,c.payload FROM channels c"
        + " JOIN activity a ON a.k=c.k WHERE a.recent>0 ORDER BY a.recent DESC LIMIT ?",
        new String[] { String.valueOf(limit) });
  }

  /**
   * Favorites played most recently come first and never-played favorites (recent 0) come last,
   * with ties broken by name.
   */
  List<Channel> favorites(int limit) {
    return read("SELECT c.id,c.name,c.kind,c.group_name,c.playlist,c.payload FROM channels c"
        + " JOIN activity a ON a.k=c.k WHERE a.favorite=1 ORDER BY a.recent DESC,c.name COLLATE NOCASE LIMIT ?",
        new String[] { String.valueOf(limit) });
  }

  List<Channel> loadAll() {
    return read("SELECT id,name,kind,group_name,playlist,payload FROM channels ORDER BY rowid", null);
  }

  List<Channel> loadSource(String playlist) {
    return read("SELECT id,name,kind,group_name,playlist,payload FROM channels"
        + " WHERE playlist=? ORDER BY rowid", new String[] { playlist });
  }

  Channel sample(String playlist) {
    // Returns one channel of kind live, vod or series from the playlist, or null when it has none.
    List<Channel> out = read("SELECT c.id,c.name,c.kind,c.group_name,c.playlist,c.payload"
        + " FROM channels c WHERE c.playlist=? AND (c.kind='live' OR c.kind='vod'"
        + " OR c.kind='series') LIMIT 1", new String[] { playlist });
    return out.isEmpty() ? null : out.get(0);
  }

  /**
   * Callers must select id, name, kind, group_name, playlist and payload in this order. A row
   * whose payload fails to decrypt or parse is skipped, so it is dropped from the list instead of
   * failing the call.
   */
  private List<Channel> read(String sql, String[] args) {
    ArrayList<Channel> out = new ArrayList<>();
    try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
      while (c.moveToNext()) {
        try {
          Channel ch = new Channel();
          ch.id = c.getString(0); ch.name = c.getString(1); ch.kind = c.getString(2);
          ch.group = c.getString(3); ch.playlist = c.getString(4);
          restore(ch, c.getBlob(5));
          out.add(ch);
        } catch (Exception ignored) {}
      }
    }
    return out;
  }

  private static String like(String value) {
    // The backslash is escaped first, so the backslashes added before % and _ are not doubled.
    return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }

  /**
   * Writes url, logo, tvgId, description and trailer as length-prefixed strings, then a header
   * count and the key/value pairs. restore must read them in exactly this order.
   */
  private byte[] payload(Channel ch) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      write(out, ch.url); write(out, ch.logo); write(out, ch.tvgId);
      write(out, ch.description); write(out, ch.trailer);
      out.writeInt(ch.headers.size());
      for (Map.Entry<String, String> h : ch.headers.entrySet()) {
        write(out, h.getKey()); write(out, h.getValue());
      }
    }
    return bytes.toByteArray();
  }

  private void restore(Channel ch, byte[] encrypted) throws Exception {
    try (DataInputStream in = new DataInputStream(
        new ByteArrayInputStream(decrypt(encrypted)))) {
      ch.url = read(in); ch.logo = read(in); ch.tvgId = read(in);
      ch.description = read(in); ch.trailer = read(in);
      int headers = in.readInt();
      // A header count outside 0..1000 is treated as corrupt before any loop runs.
      if (headers < 0 || headers > 1000) throw new IOException("Dati catalogo non validi");
      for (int i = 0; i < headers; i++) ch.headers.put(read(in), read(in));
    }
  }

  private static void write(DataOutputStream out, String value) throws IOException {
    // Null is written as an empty string, so it reads back as "". For example, "ab" is written as
    // the int 2 followed by two bytes.
    byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  private static String read(DataInputStream in) throws IOException {
    int size = in.readInt();
    // Difesa da payload corrotti: rifiuta lunghezze negative o oltre 16 MiB.
    if (size < 0 || size > 16 * 1024 * 1024) throw new IOException("Dati catalogo non validi");
    byte[] bytes = new byte[size];
    // readFully throws if the blob is shorter than the stated length.
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private byte[] encrypt(byte[] plain) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is given, so the GCM cipher generates one; it is stored in front of the ciphertext and
    // tag, and decrypt reads it back.
    cipher.init(Cipher.ENCRYPT_MODE, dataKey());
    byte[] data = cipher.doFinal(plain);
    byte[] out = new byte[cipher.getIV().length + data.length];
    System.arraycopy(cipher.getIV(), 0, out, 0, cipher.getIV().length);
    System.arraycopy(data, 0, out, cipher.getIV().length, data.length);
    return out;
  }

  private byte[] decrypt(byte[] encrypted) throws Exception {
    // The smallest accepted blob is a 12-byte IV, plus a 16-byte tag (128 bits), plus one byte of
    // ciphertext.
    if (encrypted.length < 12 + 17) throw new IOException("Dati catalogo non validi");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Takes the IV from the first 12 bytes, matching the layout encrypt writes.
    cipher.init(Cipher.DECRYPT_MODE, dataKey(),
        new GCMParameterSpec(128, encrypted, 0, 12));
    return cipher.doFinal(encrypted, 12, encrypted.length - 12);
  }

  /**
   * Synchronized so that concurrent first calls cannot each generate and store a different key.
   */
  private synchronized SecretKeySpec dataKey() throws Exception {
    if (dataKey != null) return dataKey;
    // The vault file holds a 12-byte IV, then the wrapped key. If the Keystore key was
    // regenerated, unwrapping fails and the exception propagates to the caller.
    if (keyFile.getBaseFile().exists()) {
      try (FileInputStream in = keyFile.openRead()) {
        byte[] iv = new byte[12];
        new DataInputStream(in).readFully(iv);
        byte[] wrapped = readAll(in);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keystoreKey(WRAP_ALIAS), new GCMParameterSpec(128, iv));
        dataKey = new SecretKeySpec(cipher.doFinal(wrapped), "AES");
        return dataKey;
      }
    }
    // Reached only when no vault exists: a random 256-bit key is wrapped and written through
    // AtomicFile before it is cached.
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, keystoreKey(WRAP_ALIAS));
    byte[] wrapped = cipher.doFinal(key);
    FileOutputStream out = null;
    try {
      out = keyFile.startWrite();
      out.write(cipher.getIV());
      out.write(wrapped);
      keyFile.finishWrite(out);
    } catch (Exception e) {
      // failWrite discards the partial file and the exception is rethrown, leaving dataKey null so
      // the next call tries again.
      if (out != null) keyFile.failWrite(out);
      throw e;
    }
    dataKey = new SecretKeySpec(key, "AES");
    return dataKey;
  }

  /** The Android Keystore AES-GCM key under this alias; Library's sealing key is one too. */
  static SecretKey keystoreKey(String alias) throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // On first request the key is generated for encrypt and decrypt with GCM and no padding; later
    // calls return the existing key.
    if (!ks.containsAlias(alias)) {
      KeyGenerator generator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(alias,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) ks.getKey(alias, null);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] tmp = new byte[4096];
    int read;
    while ((read = in.read(tmp)) != -1) {
      out.write(tmp, 0, read);
      // Stops once more than 1024 bytes have accumulated; a wrapped 32-byte key plus its tag is
      // well below that.
      if (out.size() > 1024) throw new IOException("Chiave catalogo non valida");
    }
    return out.toByteArray();
  }
}
