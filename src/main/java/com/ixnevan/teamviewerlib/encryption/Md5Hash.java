/*
 * Feeds bytes or strings into an MD5 digest through update calls, and digest returns the 16-byte
 * result.
 */
package com.ixnevan.teamviewerlib.encryption;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hash
{
  private MessageDigest m;

  public Md5Hash()
  {
    try
    {
      m = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      // If MD5 is unavailable, m stays null and any later update or digest throws
      // NullPointerException.
      Logging.d("CryptoHash", "create MD5 " + e.getMessage());
    }
  }

  public void update(byte[] data)
  {
    m.update(data);
  }

  public void update(String data)
  {
    update(HelperFuncs.toUtf16LeBytes(data));
  }

  public byte[] digest()
  {
    // MessageDigest resets after digest, so the same object can hash a new input.
    return m.digest();
  }
}
