/*
 * Packages an installation identity's id, public key hash and public key as a record. The key is
 * turned into PEM text, and the signer, a callback adapter built from the same identity, signs
 * licensing challenges with the installation's keystore key.
 */
package tv.clear.player;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;

public record PublicKeyRecord(String installationId, String keyHash, String pem, CallbackAdapter signer) {

    /** Builds a record holding the identity's public key in PEM form. */
    public static PublicKeyRecord fromKeyPair(ProMediaSource keyPair) {
        // third must hold a PublicKey and first and second must hold Strings, or these casts throw
        // ClassCastException.
        PublicKey publicKey = (PublicKey) keyPair.third;

        String eol = "\n";

        // The MIME encoder breaks the Base64 body into 64-character lines joined by "\n", placed
        // between the BEGIN and END lines. The text ends with a newline after the END line.
        String pem = "-----BEGIN PUBLIC KEY-----" + eol +
                Base64.getMimeEncoder(64, eol.getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(publicKey.getEncoded()) +
                eol + "-----END PUBLIC KEY-----" + eol;

        // The PEM text is stored in the pem component, and the adapter gets kind 4 with the same
        // identity.
        return new PublicKeyRecord((String) keyPair.first, (String) keyPair.second, pem,
                new CallbackAdapter(4, keyPair));
    }
}
