/*
 * Sends capture, path, deletion and chunk requests to the first configured MediaSource, and writes
 * one stored media chunk to an output stream as Base64 text. writeChunk reads the chunk from the
 * source and encodes it in 2048-byte slices. It answers 404 when the media path is blank or the
 * file is gone, and releases the source after each attempt made inside its try.
 */
package camera;

import app.forms.MultiMediaMessage;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.di.Service;
import app.util.Logger;
import app.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;

import android.util.Base64;
import android.util.Base64OutputStream;

public class CameraService extends Service {
	private static final Logger log = Logger.getLogger("Peripheral");
	private MediaSource source;

	public CameraService(MediaSource[] sources){
		super("Camera Service");
		// Only the first source is used; an empty array throws ArrayIndexOutOfBoundsException.
		this.source = sources[0];
	}

	public void deleteAll(){
		// Deletes the file behind every stored MultiMediaMessage from the polling service that has
		// a non-blank path.
		SortableList list =   ServiceManager.getInstance().getPollingService().queryAll(MultiMediaMessage.descriptor);
		for(int i=0;i<list.size();i++){
			MultiMediaMessage mm = (MultiMediaMessage)list.get(i);
			if(mm != null && !StringUtil.isBlank(mm.getMediaPath()))
				deleteFile(mm.getMediaPath());
		}
		
	}
	public void deleteFile(String mediaId){
		source.deleteFile(mediaId);
	}
	
	public int countChunks(String mediaId,int chunkSize){
		return source.countChunks(mediaId, chunkSize);
	}

	/**
	 * The blank-path check runs before the try, so release is not called for that early 404.
	 */
	public boolean writeChunk(MultiMediaMessage media, int chunkNumber, OutputStream os) throws IOException {
		if(StringUtil.isBlank(media.getMediaPath())){
			os.write("404".getBytes());
			return false;
		}
		try {
			// NO_WRAP keeps the output on one line, and NO_CLOSE leaves os open when the encoder
			// closes.
			Base64OutputStream encoder = new Base64OutputStream(os, Base64.NO_WRAP | Base64.NO_CLOSE);
			byte chunk[] = source.readChunk(media, chunkNumber);
			if(chunk == null){
				log.error("CameraService","Error while serializing the media chunk.. Media not found..");
				os.write("404".getBytes());
				return false;
			}
			// A 5000-byte chunk is written as slices of 2048, 2048 and 904 bytes, with a flush
			// after each.
			for(int i=0 ;i<chunk.length;){
				final int length = Math.min(2048, chunk.length - i);
				encoder.write(chunk, i, length);
				encoder.flush();
				i+=length;
			}
			// Closing writes the last partial group and its padding; os itself stays open.
			encoder.close();
		}catch(IOException e){
			log.error("CameraService","Error while serializing the media chunk..");
			os.write("404".getBytes());
			return false;
		}finally{
			source.release();
		}
		return true;
	}


	public void setImagePath(String imagePath){
		this.source.setImagePath(imagePath);
	}


	public void startCaptureSimple(ResultCallback callback){
			source.startCapture(callback,false);
	}	

	public void startCapture(ResultCallback callback,boolean finishCallback){
			source.startCapture(callback,finishCallback);
	}

	
	public void finishCapture(){
		source.notifyResult();
	}


	/**
	 * Filled once in Base64 order: 26 upper-case letters, 26 lower-case letters, 10 digits, then +
	 * and /.
	 */
	private 	static char[] alphabet = new char[64];

	static {
		int j = 0;
		for (char ch = 'A'; ch <= 'Z'; ch++) {
			alphabet[j++] = ch;
		}
		for (char ch = 'a'; ch <= 'z'; ch++) {
			alphabet[j++] = ch;
		}
		for (char ch = '0'; ch <= '9'; ch++) {
			alphabet[j++] = ch;
		}
		alphabet[j++] = '+';
		alphabet[j++] = '/';
	}


}
