/*
 * Capture and storage contract: start a capture, report its result, and count, read or delete
 * stored media by path in fixed-size chunks.
 */
package camera;

import app.forms.MultiMediaMessage;

import java.io.IOException;

public interface MediaSource {
	public int countChunks(String mediaId, int chunkSize);
	public void startCapture(ResultCallback callback,boolean finishCallback);
	public void notifyResult();
	public byte[] readChunk(MultiMediaMessage media, int chunkNumber) throws IOException;
	public void release();
	public void setImagePath(String imageId);
	public void deleteFile(String mediaId);
}
