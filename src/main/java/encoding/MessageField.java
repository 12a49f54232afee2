/*
 * An element of an ASN.1 constructed value, which gives the value to encode.
 */
package encoding;

public interface MessageField {
    RecordIcon toRecord();
}
