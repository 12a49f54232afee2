/*
 * An entry that LicenseChecker's registry kind files under its descriptor's id and its
 * descriptor owner's name.
 */
package entries;

public class ActivationEntry {
    public AudioShiftFormatter descriptor;
}
