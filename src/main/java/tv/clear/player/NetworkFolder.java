/*
 * Turns a typed SMB or Windows network path into host, port, share and a backslash-separated
 * directory, and turns those back into an address or a recording file path. Each folder is saved
 * as its own SharedPreferences entry named "folder_" plus its id. The entry is encrypted with
 * AES-GCM under an AES key that key() keeps in the Android Keystore and creates on first use. load
 * decrypts one entry by id, and saved walks every such entry, so a folder comes back only if save
 * ran under the same Keystore key.
 */
package tv.clear.player;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class NetworkFolder {
    private static final String PREFERENCES = "network_recording";

    /**
     * A random UUID string is 36 lowercase hex digits and hyphens, the exact form load accepts,
     * and it is the suffix of this folder's preference key.
     */
    public String id = UUID.randomUUID().toString();
    public String name = "Network recordings";
    public String host = "";
    public String share = "";
    /**
     * Path below the share, with backslash separators; empty when the address names only the
     * share.
     */
    public String directory = "";
    public String username = "";
    public String password = "";
    public String domain = "";
    public int port = 445;

    public static NetworkFolder parse(String raw) {
        // Backslashes become slashes first, so a Windows path like \\server\share\rec turns into
        // //server/share/rec and then gets the smb: scheme below.
        String value = raw.trim().replace('\\', '/');
        if (value.startsWith("//")) value = "smb:" + value;
        if (!value.startsWith("smb://"))
            throw new IllegalArgumentException("Enter smb://server/share/folder or a Windows network path");
        URI uri;
        // Spaces are escaped because URI.create rejects them; getPath below hands them back
        // decoded.
        try { uri = URI.create(value.replace(" ", "%20")); }
        catch (Exception ignore) { throw new IllegalArgumentException("Check the network folder address"); }
        if (uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new IllegalArgumentException("Enter the folder address without login details");
        NetworkFolder folder = new NetworkFolder();
        folder.host = uri.getHost();
        folder.port = uri.getPort() < 0 ? 445 : uri.getPort();
        if (folder.port < 1 || folder.port > 65535)
            throw new IllegalArgumentException("Invalid network port");
        ArrayList<String> parts = new ArrayList<>();
        for (String part : uri.getPath().split("/")) {
            if (part.isEmpty()) continue;
            if (part.equals(".") || part.equals("..") || part.indexOf('\\') >= 0
                    || part.indexOf('\0') >= 0 || part.contains(":"))
                throw new IllegalArgumentException("Invalid folder path");
            parts.add(part);
        }
        if (parts.isEmpty()) throw new IllegalArgumentException("Include the share name");
        // The first part is the share and the rest are joined with backslashes, so that example
        // gives share media and directory tv\news.
        folder.share = parts.remove(0);
        folder.directory = String.join("\\", parts);
        return folder;
    }

    public static List<NetworkFolder> saved(Context context) {
        ArrayList<NetworkFolder> folders = new ArrayList<>();
        for (String key : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getAll().keySet()) {
            if (!key.startsWith("folder_")) continue;
            // Entries that fail to load are left out silently, so the list holds only folders that
            // decrypt and parse; the order follows getAll's key set.
            try { folders.add(load(context, key.substring("folder_".length()))); }
            catch (Exception ignore) {}
        }
        return folders;
    }

    public final String address() {
        return "smb://" + host + (port == 445 ? "" : ":" + port) + "/" + share
                + (directory.isEmpty() ? "" : "/" + directory.replace('\\', '/'));
    }

    public final String path(String file) {
        // Only letters, digits and hyphens followed by .ts, .ts.part or .tmp pass, so a name can't
        // add path separators.
        if (!file.matches("[a-zA-Z0-9-]+\\.(?:ts(?:\\.part)?|tmp)"))
            throw new IllegalArgumentException("Invalid recording filename");
        return directory.isEmpty() ? file : directory + "\\" + file;
    }

    public final void save(Context context) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore cipher generates a fresh one, which getIV returns
        // below; each save therefore stores a different IV.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(new Gson().toJson(this)
                .getBytes(StandardCharsets.UTF_8));
        // Stored as "base64(iv):base64(ciphertext)".
        String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        // commit writes before returning and replaces any earlier entry for the same id.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("folder_" + id, value).commit();
    }

    public static NetworkFolder load(Context context, String id) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        if (!id.matches("[a-f0-9-]{36}"))
            throw new IllegalArgumentException("Invalid network destination");
        String[] parts = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("folder_" + id, "").split(":");
        // A missing entry reads as the empty default, which splits into one element and lands
        // here, as does any value without exactly one colon.
        if (parts.length != 2)
            throw new IllegalStateException("Re-enter the network folder login");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal checks the 128-bit tag, so altered data or a key other than the one save used
        // throws instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        String json = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        Object folder = new Gson().fromJson(new StringReader(json),
                TypeToken.get(NetworkFolder.class));
        return (NetworkFolder) NetworkFolder.class.cast(folder);
    }

    private static SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is created once; if the alias has been removed, a new key is made, entries
        // written under the old one no longer decrypt, and saved then skips them.
        if (!store.containsAlias("clear_tv_recording_smb")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("clear_tv_recording_smb",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            return generator.generateKey();
        }
        return (SecretKey) store.getKey("clear_tv_recording_smb", null);
    }
}
