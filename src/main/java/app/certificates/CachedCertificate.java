/*
 * Caches the bytes that a subclass computes in computeBytes behind a weak reference. It recomputes
 * them under the object's lock whenever the garbage collector has cleared them.
 */
package app.certificates;

import java.lang.ref.WeakReference;

abstract class CachedCertificate extends CertificateBase {

  /**
   * A shared reference that is already cleared, so the first lookup always computes the bytes.
   */
  private static final WeakReference EMPTY_REF = new WeakReference(null);
  private WeakReference<byte[]> cachedBytes;

  CachedCertificate(byte[] certificate) {
    super(certificate);
    this.cachedBytes = EMPTY_REF;
  }

  protected abstract byte[] computeBytes();

  @Override
  final byte[] getCertificateBytes() {
    synchronized (this) {
      byte[] bytes = (byte[]) this.cachedBytes.get();
      if (bytes == null) {
        bytes = this.computeBytes();
        this.cachedBytes = new WeakReference(bytes);
      }

      return bytes;
    }
  }
}
