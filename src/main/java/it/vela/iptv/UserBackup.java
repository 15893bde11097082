/*
 * Saves and restores the library's sources, favourites and recent list together with three
 * preference files as one password-encrypted blob. Export turns everything into JSON, derives an
 * AES-256 key from the password and a random salt with PBKDF2-HMAC-SHA256, encrypts with AES-GCM
 * and writes magic, salt, IV, length and ciphertext. Import reads that layout in the same order,
 * decrypts, rebuilds the data for Library.restorePortable and then replaces each preference file.
 * preferences and restorePreferences are the matching pair for typed preference values.
 */
package it.vela.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserBackup {
    private static final byte[] MAGIC="YUPPIBK1".getBytes(StandardCharsets.US_ASCII);
    private UserBackup(){}

    static void exportBackup(Context context,Library lib,OutputStream out,String password)throws Exception{
        // Null or passwords under 6 characters are rejected with an IOException before anything is
        // read.
        if(password==null||password.length()<6)throw new IOException("La password deve contenere almeno 6 caratteri.");
        JSONObject root=new JSONObject().put("format",1).put("created_at",System.currentTimeMillis());
        JSONArray sources=new JSONArray();
        // Sources, favourites and recent are all copied while holding the library's monitor, so
        // they form one snapshot under that lock.
        synchronized(lib){for(Library.Source s:lib.sources)sources.put(new JSONObject().put("id",s.id).put("name",s.name).put("type",s.type).put("url",s.url).put("user",s.user).put("password",s.password).put("epg",s.epg).put("updated",s.updated).put("expires_at",s.expiresAt));
        root.put("favorites",new JSONArray(lib.favorites));JSONObject recent=new JSONObject();for(Map.Entry<String,Long>e:lib.recent.entrySet())recent.put(e.getKey(),e.getValue());root.put("recent",recent);}
        root.put("sources",sources).put("ui",preferences(context,"vela_ui")).put("player",preferences(context,"vela_player")).put("progress",preferences(context,"vela_playback_progress"));
        // A fresh salt and IV for each export keep the key and IV pair from repeating across
        // backups made with the same password.
        byte[] salt=random(16),iv=random(12),payload=root.toString().getBytes(StandardCharsets.UTF_8);
        // doFinal appends a 128-bit tag, so a 100-byte JSON text becomes a 116-byte payload.
        Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(Cipher.ENCRYPT_MODE,key(password,salt),new GCMParameterSpec(128,iv));payload=c.doFinal(payload);
        // The header is 8 magic, 16 salt and 12 IV bytes, then a big-endian int length; the stream
        // is flushed but left open for the caller.
        DataOutputStream data=new DataOutputStream(new BufferedOutputStream(out));data.write(MAGIC);data.write(salt);data.write(iv);data.writeInt(payload.length);data.write(payload);data.flush();
    }

    static void importBackup(Context context,Library lib,InputStream in,String password)throws Exception{
        // readFully throws EOFException if the input ends early, and the magic is checked before
        // anything else is read.
        DataInputStream data=new DataInputStream(new BufferedInputStream(in));byte[] magic=new byte[MAGIC.length];data.readFully(magic);if(!Arrays.equals(magic,MAGIC))throw new IOException("Il file non \u00e8 un backup YUPPI DU TV.");
        // A payload shorter than the 16-byte tag cannot be valid, and the 16 MiB cap stops a
        // damaged length from forcing a huge allocation.
        byte[] salt=new byte[16],iv=new byte[12];data.readFully(salt);data.readFully(iv);int len=data.readInt();if(len<16||len>16*1024*1024)throw new IOException("Backup non valido.");
        byte[] payload=new byte[len];data.readFully(payload);
        // A wrong password or any altered byte fails the tag check as AEADBadTagException,
        // reported as an IOException; malformed JSON still throws JSONException.
        try{Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(Cipher.DECRYPT_MODE,key(password,salt),new GCMParameterSpec(128,iv));JSONObject root=new JSONObject(new String(c.doFinal(payload),StandardCharsets.UTF_8));
        // A missing sources array throws; missing fields fall back, with id keeping the Source
        // constructor's default, type m3u, expiresAt -1, updated 0 and strings empty.
        JSONArray src=root.getJSONArray("sources");ArrayList<Library.Source>sources=new ArrayList<>();for(int i=0;i<src.length();i++){JSONObject o=src.getJSONObject(i);Library.Source s=new Library.Source();s.id=o.optString("id",s.id);s.name=o.optString("name");s.type=o.optString("type","m3u");s.url=o.optString("url");s.user=o.optString("user");s.password=o.optString("password");s.epg=o.optString("epg");s.updated=o.optLong("updated");s.expiresAt=o.optLong("expires_at",-1);sources.add(s);}
        // Absent favourites or recent give empty collections, and non-numeric recent values become
        // 0.
        HashSet<String>favorites=new HashSet<>();JSONArray fa=root.optJSONArray("favorites");if(fa!=null)for(int i=0;i<fa.length();i++)favorites.add(fa.optString(i));LinkedHashMap<String,Long>recent=new LinkedHashMap<>();JSONObject recentJson=root.optJSONObject("recent");if(recentJson!=null){Iterator<String>keys=recentJson.keys();while(keys.hasNext()){String k=keys.next();recent.put(k,recentJson.optLong(k));}}
        // A missing ui, player or progress object leaves that preference file untouched, since
        // restorePreferences returns on null.
        lib.restorePortable(sources,favorites,recent);restorePreferences(context,"vela_ui",root.optJSONObject("ui"));restorePreferences(context,"vela_player",root.optJSONObject("player"));restorePreferences(context,"vela_playback_progress",root.optJSONObject("progress"));
        }catch(AEADBadTagException bad){throw new IOException("Password errata o backup danneggiato.");}
    }

    /**
     * String sets become JSON arrays; longs and floats become {"long": n} or {"float": n}, since
     * parsed JSON gives a small long or a whole float back as an Integer; other values are stored
     * as they are.
     */
    private static JSONObject preferences(Context context,String name)throws JSONException{JSONObject out=new JSONObject();SharedPreferences prefs=context.getSharedPreferences(name,Context.MODE_PRIVATE);for(Map.Entry<String,?>e:prefs.getAll().entrySet()){Object v=e.getValue();if(v instanceof Set)out.put(e.getKey(),new JSONArray((Set<?>)v));else if(v instanceof Long||v instanceof Float)out.put(e.getKey(),new JSONObject().put(v instanceof Long?"long":"float",v));else out.put(e.getKey(),v);}return out;}
    /**
     * Clears the whole file, then maps parsed JSON types back: Double becomes float, {"long"} and
     * {"float"} objects their type, arrays become string sets, and anything unmatched becomes a
     * string.
     */
    private static void restorePreferences(Context context,String name,JSONObject prefs)throws JSONException{if(prefs==null)return;SharedPreferences.Editor edit=context.getSharedPreferences(name,Context.MODE_PRIVATE).edit().clear();Iterator<String>keys=prefs.keys();while(keys.hasNext()){String k=keys.next();Object v=prefs.get(k);if(v instanceof Boolean)edit.putBoolean(k,(Boolean)v);else if(v instanceof Integer)edit.putInt(k,(Integer)v);else if(v instanceof Long)edit.putLong(k,(Long)v);else if(v instanceof Double)edit.putFloat(k,((Double)v).floatValue());else if(v instanceof JSONObject){JSONObject typed=(JSONObject)v;if(typed.has("long"))edit.putLong(k,typed.getLong("long"));else edit.putFloat(k,(float)typed.getDouble("float"));}else if(v instanceof JSONArray){HashSet<String>set=new HashSet<>();JSONArray a=(JSONArray)v;for(int i=0;i<a.length();i++)set.add(a.optString(i));edit.putStringSet(k,set);}else edit.putString(k,String.valueOf(v));}edit.apply();}
    /**
     * 150000 PBKDF2-HMAC-SHA256 iterations over password and salt yield 256 bits used directly as
     * the AES key.
     */
    private static SecretKey key(String password,byte[]salt)throws Exception{PBEKeySpec spec=new PBEKeySpec(password.toCharArray(),salt,150000,256);return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(),"AES");}
    private static byte[] random(int size){byte[] out=new byte[size];new SecureRandom().nextBytes(out);return out;}
}
