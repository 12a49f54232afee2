/*
 * An encodable ASN.1 value: encode writes it to PlayerAdapter's DER/BER writer kind, with its tag
 * when withTag is set.
 */
package encoding;

import app.player.adapter.PlayerAdapter;

import java.io.IOException;

public interface RecordIcon {
    void encode(PlayerAdapter out, boolean withTag) throws IOException;
}
