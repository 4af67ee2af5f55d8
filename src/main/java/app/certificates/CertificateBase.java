/*
 * Base for certificate data that compares by content. The constructor requires exactly 25 bytes
 * and keeps their array hash, which serves both hashCode and getCertHash. equals first compares
 * that hash with the other side's getCertHash. Only on a match does it unwrap the other side's
 * certificate bytes for a full array comparison, and it treats a RemoteException as unequal.
 */
package app.certificates;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import common.CertificateData;
import common.CertificateDataStub;

import wrapper.WrappedObject;
import wrapper.Wrappers;

abstract class CertificateBase extends CertificateDataStub {

  private final int mHash;

  protected CertificateBase(byte[] certificate) {
    // The hash comes from the constructor argument, while equals compares getCertificateBytes.
    // Subclasses must therefore return that same content, or equal hashes would not mean equal
    // bytes.
    common.Checks.checkArgument(certificate.length == 25);
    this.mHash = Arrays.hashCode(certificate);
  }

  protected static byte[] toLatin1Bytes(String text) {
    try {
      byte[] bytes = text.getBytes("ISO-8859-1");
      return bytes;
    } catch (UnsupportedEncodingException e) {
      // ISO-8859-1 is a charset that every Java platform must support, so this branch is not
      // expected to run.
      throw new AssertionError(e);
    }
  }

  abstract byte[] getCertificateBytes();

  @Override
  public final WrappedObject getWrappedCertificate() {
    return Wrappers.wrap(this.getCertificateBytes());
  }

  @Override
  public final boolean equals(Object other) {
    if (other != null) {
      if (!(other instanceof CertificateData)) {
        return false;
      } else {
        try {
          CertificateData data = (CertificateData) other;
          if (data.getCertHash() != this.mHash) {
            return false;
          } else {
            WrappedObject wrapped = data.getWrappedCertificate();
            if (wrapped == null) {
              return false;
            } else {
              byte[] bytes = (byte[]) Wrappers.unwrap(wrapped);
              return Arrays.equals(this.getCertificateBytes(), bytes);
            }
          }
        } catch (RemoteException e) {
          Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
          return false;
        }
      }
    } else {
      return false;
    }
  }

  @Override
  public final int getCertHash() {
    return this.mHash;
  }

  @Override
  public final int hashCode() {
    return this.mHash;
  }
}
