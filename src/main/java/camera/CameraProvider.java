/*
 * Takes a photo through the system camera app, or offers a choice between the camera and a gallery
 * view. It then shrinks and rotates the saved JPEG, returns it as a MultiMediaMessage, and serves
 * its bytes in fixed-size chunks. startCapture picks a storage folder and a timestamped file, and
 * launchCameraIntent asks the camera app to write into that file. notifyResult, called afterwards,
 * runs scaleImage and passes the result to the callback that startCapture stored. The imageFile,
 * storageDir and callback fields carry the state between these steps, so notifyResult only finds a
 * file after a capture or setImagePath has set one.
 */
package camera;

import app.forms.MultiMediaMessage;
import app.resources.TextResources;
import app.util.IOUtils;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class CameraProvider extends CameraBase{
	private static final Logger log = Logger.getLogger("Peripheral");

	/**
	 * Target JPEG of the current capture. It is replaced by each startCapture or prepareCapture,
	 * read by the camera intent, notifyResult and scaleImage, and rewritten in place by scaling.
	 */
	File imageFile;
	/**
	 * Folder for capture files; it is also handed to the gallery choice as the folder to browse.
	 */
	File storageDir = null ;
	/**
	 * Receiver of the capture result; it is stored only when the device has a camera.
	 */
	private ResultCallback callback;

	/**
	 * Rounds the file length up to whole chunks: a 5000-byte file with 2048-byte chunks has 2 full
	 * chunks and a 904-byte remainder, so the result is 3. A missing file gives 0, and a chunkSize
	 * of zero throws ArithmeticException from the division.
	 */
	@Override
	public int countChunks(String mediaId, int chunkSize) {
		File mediaFile  = new File(mediaId);
		if(!mediaFile.exists())
			return 0;
		int result = 0;
		result = (int) (mediaFile.length() /chunkSize);
		if ((mediaFile.length() % chunkSize) > 0)
			result += 1;
		if(result == 0 && (mediaFile.length() % chunkSize) >0)
			result = 1;
		return result;
	}


	/**
	 * Uses the app's external files folder when external storage is mounted, else the internal
	 * files folder, and names the file after the current time in milliseconds. Touchscreen devices
	 * go through launchCamera; other devices use prepareCapture, which picks a fresh file name.
	 * Without a camera only an error dialog appears, and the stored callback is left as it was.
	 */
	@Override
	public void startCapture(ResultCallback callback, boolean finishCallback) {
		if(UiUtil.hasCamera()) {
			this.callback = callback;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// create the file in the external storage
				imageFile = new File(NativeActivity.instance.getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");
				storageDir = NativeActivity.instance.getExternalFilesDir(null);
			} else {
				// create the file in the application's internal files dir
				imageFile = new File(NativeActivity.instance.getFilesDir(), System.currentTimeMillis() + ".jpg");
				storageDir = NativeActivity.instance.getFilesDir();
			}
			if(NativeActivity.instance.hasTouchscreen())
				launchCamera(finishCallback);
			else
				prepareCapture();
		}
		else
			showErrorDialog("camera.error.missingcamera.title", "camera.error.missingcamera.message");
	}

	/**
	 * Nothing further happens when requestCameraPermission returns false. With finishCallback set,
	 * the user chooses between camera and gallery; otherwise the camera opens directly. Any
	 * exception while starting becomes an error dialog.
	 */
	public void launchCamera(boolean finishCallback) {
		try {
			if(NativeActivity.instance.requestCameraPermission()) {
				if(finishCallback)
					showChoiceDialog(storageDir);
				else
					launchCameraIntent();
			}
		} catch(Exception ex) {
			showErrorDialog("camera.error.page_title", "camera.error.not.starting");
		}
	}

	/**
	 * The null branch builds the app's folder under external storage from the package name. It
	 * runs only while storageDir is still null, and startCapture sets storageDir before calling
	 * here.
	 */
	public void prepareCapture() {
		if(storageDir == null) {
			storageDir = new File(Environment.getExternalStorageDirectory().toString() +
					"/Android/data/" + NativeActivity.instance.getApplicationContext().getApplicationInfo().packageName
					+ "/files/");
			if(!storageDir.exists())
				storageDir.mkdir();
		}
		// The new timestamped name replaces the file that startCapture chose, so the camera writes
		// here instead.
		imageFile = new File(storageDir, System.currentTimeMillis() + ".jpg");
		if(NativeActivity.instance.requestCameraPermission())
			launchCameraIntent();
	}

	/**
	 * The title goes in as a key, while the message text is resolved here; the single button only
	 * dismisses the dialog.
	 */
	private void showErrorDialog(String titleKey, String messageKey) {
		DialogInterface.OnClickListener okListener = (dialog, which) -> {
			dismissDialog(dialog, which);
		};
		ConfirmDialog  alert = new ConfirmDialog(titleKey,TextResources.getInstance().getText(messageKey),"confirm.ok", okListener);
		alert.setErrorIcon();
		PageNavigator.getInstance().showDialog(alert);
	}
	private static void dismissDialog(DialogInterface dialog, int which){
		dialog.dismiss();
	}

	@Override
	public void release() {}

	/**
	 * Reads chunk chunkNumber, starting at chunkNumber times the chunk size. A missing file gives
	 * null, which CameraService answers with 404.
	 */
	@Override
	public byte[] readChunk(MultiMediaMessage media, int chunkNumber)
			throws IOException {
		File mediaFile = new File(media.getMediaPath());
		if(!mediaFile.exists())
			return null;
		int diff;		

		try(RandomAccessFile in = new RandomAccessFile(mediaFile,"r")){

			// Offsets are computed as long, so large chunk numbers cannot overflow int. When less
			// than a full chunk remains, the buffer shrinks to the remainder: a 5000-byte file
			// with 2048-byte chunks gives 904 bytes for chunk 2.
			if((in.length() - ((long)chunkNumber * media.getChunkSize())) < media.getChunkSize()){
				log.debug("AndroidCameraProvider","Diff  1 : " + in.length());
				log.debug("AndroidCameraProvider","Diff  2 : "+(chunkNumber * media.getChunkSize()));
				diff = Math.abs((int) in.length() - (chunkNumber * media.getChunkSize())) ;
			} else {
				diff = media.getChunkSize();
			}
			byte buf[] = new byte[diff];


			in.seek((long)chunkNumber * media.getChunkSize());
			in.read (buf);

			return buf;
		}
	}	

	/**
	 * Blank paths are ignored. While the current capture file exists, the given path is deleted
	 * rather than adopted; otherwise that path becomes the capture file that notifyResult reports.
	 */
	@Override
	public void setImagePath(String imageId) {
		log.error("AndroidCameraProvider","Set the new Image path : "+imageId);
		
		if(StringUtil.isBlank(imageId))
			return;
		if(imageFile != null && imageFile.exists())
			new File(imageId).delete();
		else
			imageFile = new File(imageId);
	}

	/**
	 * Does nothing when no callback is stored. An existing capture file is wrapped with the
	 * current date and a jpg mime type and sent through scaleImage, which can return null. A
	 * missing file sends null.
	 */
	@Override
	public void notifyResult() {
		
		if(this.callback != null) {
			if(imageFile != null && imageFile.exists()) {
				MultiMediaMessage media = new MultiMediaMessage(imageFile.getAbsolutePath(),new Date());
				media.setMimeType("jpg");
				callback.onResult(scaleImage(media));
			} else {
				callback.onResult(null);
			}
		}

		
	}


	/**
	 * Blank ids and missing files are ignored.
	 */
	@Override
	public void deleteFile(String mediaId) {
		if(StringUtil.isBlank(mediaId))
			return;
		File target = new File(mediaId);
		if(target.exists())
			target.delete();
	}

	
	/**
	 * Matches the picked label against the localized texts, so the labels must come from the same
	 * keys that showChoiceDialog uses. The camera item dismisses the list and starts the camera
	 * intent. The gallery item builds a GalleryImageView on view id 5000 with the folder and the
	 * stored callback, then dismisses the list.
	 */
	private void handleChoice(CharSequence str[], File mediaFolder, DialogInterface dialog,int which){
		if (str[which].equals(TextResources.getInstance().getText("camera.title"))) {
            dialog.dismiss();
			launchCameraIntent();
        } else if (str[which].equals(TextResources.getInstance().getText("gallary.title"))) {
        	View dlgView = NativeActivity.instance.findViewById(5000);
			GalleryImageView gView = new GalleryImageView(NativeActivity.instance, dlgView, mediaFolder, callback);
            dialog.dismiss();
        }			
	}
	
	/**
	 * The items are the camera label and then the gallery label, and the selected index is looked
	 * up in this same array.
	 */
	public void showChoiceDialog(final File mediaFolder)	{
		final CharSequence[] str ={TextResources.getInstance().getText("camera.title"),TextResources.getInstance().getText("gallary.title")};
		AlertDialog.Builder builder = new AlertDialog.Builder(NativeActivity.instance);
	    builder.setTitle(TextResources.getInstance().getText("camera.choose.alert"));
	    
	    builder.setItems(str, (dialog, which) -> {
			handleChoice(str, mediaFolder, dialog, which);

		});
	    builder.show();
	}
	
	/**
	 * EXTRA_OUTPUT gives the camera app a FileProvider content URI for imageFile, so the photo
	 * lands in that file. imageFile must therefore be set before this call. The request goes out
	 * with code 102.
	 */
	public void launchCameraIntent() {
		Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(NativeActivity.instance, "com.brasatix.fileProvider", imageFile));
		NativeActivity.instance.startActivityForResult(camIntent, 102);
	}

	/**
	 * Reads the EXIF orientation, then either halves a small file or fits a large one to a
	 * standard size. It rotates the image upright, rewrites imageFile as JPEG, and records size,
	 * dimensions and packet count on media. A NullPointerException anywhere shows a low-memory
	 * toast and returns null.
	 */
	private MultiMediaMessage scaleImage(MultiMediaMessage media) {
    	try {
			if (imageFile != null && imageFile.exists()) {
				int orientation = 0;
				try {
					ExifInterface imgExif = new ExifInterface(imageFile.getAbsolutePath());
					// If EXIF cannot be read, orientation stays 0 and no rotation is applied.
					orientation = imgExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				log.debug("AndroidCameraProvider", "Image Orientation : " + orientation);
				// Files below the device.max.media.size setting in KB (default 1024, so 1048576
				// bytes) are decoded at half width and height, rewritten, and returned without the
				// step sizing.
				if (imageFile.length() < (UserSettings.getLong("device.max.media.size", 1024L) * 1024L)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
					// rotate the image and convert it to bitmap.
					if (orientation > 0)
						bitmap = rotateBitmap(bitmap, orientation);
	
					try {
						IOUtils.writeJpeg(bitmap, imageFile);
						log.debug("AndroidCameraProvider", "New image file size is : " + imageFile.length());
					} catch (Exception e) {
						log.errorWithThrowable("AndroidCameraProvider", "Error while scaling the image.", e);
					}
					options.inJustDecodeBounds = true;
					// These dimensions come from the half-size decode, taken before rotation.
					media.setMediaWidth(options.outWidth);
					media.setMediaHeight(options.outHeight);
					media.setMediaSize(imageFile.length());
					// The packet count is taken after the rewrite, so it matches the new file
					// length.
					media.setPacketCount(countChunks(media.getMediaPath(),media.getChunkSize()));
					return media;
				}

				BitmapFactory.Options options = null;
				Bitmap bitmap = null;
				int imageHeight = 0;
				int imageWidth = 0;
				int width = 0;
				int height = 0;
				FileInputStream ins = null;
				try {
					options = new BitmapFactory.Options();
					// This first pass reads only the bounds, so no pixel memory is allocated.
					options.inJustDecodeBounds = true;
					options.inSampleSize = 1;
					ins = new FileInputStream(imageFile.getAbsolutePath());
					BitmapFactory.decodeStream(ins, null, options);
					ins.close();
					ins = null;
					log.debug("AndroidCameraProvider", "Image Size is : " + imageFile.length() + "  Image width : " + options.outWidth + "   Height: " + options.outHeight);
					imageHeight = options.outHeight;
					imageWidth = options.outWidth;
					// Landscape and square images are fitted width first. Portrait images pass the
					// height as the long side and are swapped back: 2000 wide by 3000 high becomes
					// 1728 by 2592.
					if (imageHeight <= imageWidth) {
						int[] newHW = computeScaledSize(imageWidth, imageHeight);
						width = newHW[0];
						height = newHW[1];
					} else {
						int[] newHW = computeScaledSize(imageHeight, imageWidth);
						width = newHW[1];
						height = newHW[0];
					}

					log.debug("AndroidCameraProvider", "New width height is : width: " + width + "   height: " + height);
					// A zero width or height is returned for images of 512x384 or smaller, and
					// createScaledBitmap rejects that size, so such images keep their own size.
					if (width == 0 || height == 0) {
						width = imageWidth;
						height = imageHeight;
					}
					// An OutOfMemoryError from this full-size decode or from the scaling drops to
					// the fixed half-size decode below.
					bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()), width, height, false);

					log.debug("AndroidCameraProvider", "New scaled image : width: " + bitmap.getWidth() + "   height: " + bitmap.getHeight());

					if (orientation > 0)
						bitmap = rotateBitmap(bitmap, orientation);


					try {
						IOUtils.writeJpeg(bitmap, imageFile);
						log.debug("AndroidCameraProvider", "New image file size is : " + imageFile.length());
					} catch (Exception e) {
						log.errorWithThrowable("AndroidCameraProvider", "Error while scaling the image.", e);
					}
				} catch (OutOfMemoryError e) {
					log.debug("AndroidCameraProvider", ">>>>>>>>>>>>>>>>>> Out of memory error <<<<<<<<<<<<<<<<<<<<");
					if (bitmap != null) {
						bitmap.recycle();
					}

					// fall back to a fixed scale.
					options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
					// rotate the image and convert it to bitmap.
					if(orientation > 0)
						bitmap = rotateBitmap(bitmap, orientation);

					try {
						IOUtils.writeJpeg(bitmap, imageFile);
						log.debug("AndroidCameraProvider", "New image file size is : " + imageFile.length());
					} catch (Exception ex) {
						log.errorWithThrowable("AndroidCameraProvider", "Error while scaling the image.", ex);
					}catch (OutOfMemoryError e1){
						log.error("AndroidCameraProvider", "Even the fix scaling didn't work. Got OutOfMemory. Use the Original image..");
					}
				}catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on every path. It frees the last bitmap and re-reads the bounds of
					// whatever is now on disk, so size, dimensions and packet count describe the
					// file actually sent, scaled or not.
					if(bitmap != null)
						bitmap.recycle();

					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imageFile.getAbsolutePath(),options);
					media.setMediaSize(imageFile.length());
					media.setMediaWidth(options.outWidth);
					media.setMediaHeight(options.outHeight);
					media.setPacketCount(countChunks(media.getMediaPath(),media.getChunkSize()));
				}
			}
		} catch (NullPointerException e) {
    		// A null bitmap from a failed decode can surface here. The user sees a low-memory
    		// message and the caller gets null.
    		log.errorWithThrowable("AndroidCameraProvider", "Got NullPointeExceptoin while scaling down the image...", e);

			Toast t = Toast.makeText(NativeActivity.instance, TextResources.getInstance().getText("camera.pic.lowmemory"), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return null;
		}
		return media;
	}

	/**
	 * Only the three plain rotation tags turn the image; the normal, mirrored and transposed tags
	 * leave it unchanged. The matrix copy swaps width and height for 90 and 270 degrees.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap,int orientation){
		int rotate = 0;	
		log.debug("AndroidCameraProvider","Image Orientation 33: "+orientation);
		switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotate = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotate = 180;
            break;

        case ExifInterface.ORIENTATION_ROTATE_270:
            rotate = 270;
            break;
        }	
	
		if(rotate != 0){
			Matrix matrix = new Matrix();
			matrix.setRotate(rotate);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, false);
		}	
		return bitmap;
	}


	/**
	 * Takes the width of the largest standard 4:3 size below the input on both sides and keeps the
	 * aspect ratio; for example 3000x2000 gives 2048x1365. Returns {0, 0} when no step fits.
	 */
	private int[] computeScaledSize(int imageWidth,int imageHeight){
		int[] result = new int[2];

		// Both sides must exceed a step for it to apply: 600x300 fails every step because 300 is
		// not above 384, so the result stays {0, 0}.
		if(imageWidth > 2592 && imageHeight > 1944 ){
			result[0] = 2592;
			result[1] = 1944;
		} else if(imageWidth > 2048 && imageHeight > 1536 ){
			result[0] = 2048;
			result[1] = 1536;
		} else if(imageWidth > 1600 && imageHeight > 1200 ){
			result[0] = 1600;
			result[1] = 1200;
		}else if(imageWidth > 1024 && imageHeight > 768 ){
			result[0] = 1024;
			result[1] = 768;
		}else if(imageWidth > 512 && imageHeight > 384 ){
			result[0] = 512;
			result[1] = 384;
		}
		// The height follows the chosen width at the input ratio, is computed in long so the
		// product cannot overflow, and never drops below 1. For example, 3000x2000 passes the
		// first step, giving 2592 and 2000*2592/3000 = 1728.
		if(result[0] != 0)
			result[1] = Math.max(1, (int) ((long) imageHeight * result[0] / imageWidth));

		return result;
	}

}
