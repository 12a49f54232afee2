/*
 * Single-method contract that turns a LicenseChecker and a PublicKeyRecord into an int, possibly
 * failing with IO or algorithm errors.
 */
package tv.clear.player;

import app.licensing.LicenseChecker;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface Resolver
{
   int resolve(LicenseChecker licenseChecker, PublicKeyRecord publicKeyRecord)
         throws IOException, NoSuchAlgorithmException;
}
