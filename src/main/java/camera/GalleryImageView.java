/*
 * Shows the device's MediaStore images as a grid in place of the current screen and lets the user
 * pick up to five, or one when the callback is a trip controller. Each pick is copied into the
 * output directory, shrunk, turned upright and passed to the callback. The constructor calls
 * buildView, which measures the column width, loads the image IDs through GalleryAdapter and swaps
 * in the grid. A thumbnail click runs toggleSelection, which records the grid position in
 * selectedIds and fills that item's file path. The select button then runs copySelectedImages,
 * which sends each copy through prepareImage and restores the root view; the adapter reads and
 * writes the outer class's selection and image fields directly.
 */
package camera;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.forms.FormController;
import app.forms.MultiMediaMessage;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.IOUtils;
import app.util.Logger;
import app.util.UserSettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.brasatix.biz.mileage.TripController;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.MediaUtils;
import com.brasatix.ffm.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GalleryImageView {
	
	private static final Logger log = Logger.getLogger("Peripheral");
	
	private final View rootView;
	private LayoutInflater inflater;
	public GalleryAdapter adapter;
	public GridView grid;
	public Button selectButton;
	public Button cancelButton;
	/**
	 * Side length in pixels of each square thumbnail, set by computeColumnWidth before the adapter
	 * lays out any view.
	 */
	private int columnWidth;
	ResultCallback callback;
	File outputDir;
	/**
	 * Adapter over the outer images list, where each item is addressed by its position. getView
	 * stores that position as the thumbnail's view ID so a click can be traced back to its item.
	 */
	public class GalleryAdapter extends BaseAdapter
	{
		View selectedView;
		private final LayoutInflater inflater;
		
		public GalleryAdapter()
		{
			 inflater = (LayoutInflater) NativeActivity.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Adds or removes the clicked position in selectedIds. In single-select mode the previous
		 * pick is dropped first, so a new pick always fits under the limit. The method then
		 * queries the image's file path by its MediaStore ID, which copySelectedImages later
		 * reads, and enables the select button only while something is picked.
		 */
		private void toggleSelection(View view)
		{
			
			int id = view.getId();
			ImageItem itemData = images.get(id);			
			if(!selectedIds.contains(String.valueOf(id)))
			{
				if(singleSelect)
				{
					if(selectedView != null)
						markUnselected(selectedView);
					
					selectedView = view;
					selectedIds.clear();
				}
				// Example: with five positions already picked, a sixth click shows the
				// maximum-images toast and leaves the selection unchanged.
				if(selectedIds.size() < 5)
				{
					selectedIds.add(String.valueOf(id));
					markSelected(view);
				}				
				else
					showToastSafely(maxImagesText);
			}
			else
			{
				selectedIds.remove(String.valueOf(id));
				markUnselected(view);							
			}
						
			String[] columns = { MediaStore.Images.Media.DATA };			
			// Get the cursor
			
			Cursor cursor = NativeActivity.instance.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media._ID + " = " + itemData.id, null, MediaStore.Images.Media._ID);
			if (null != cursor && cursor.getCount()>0) {
				int position = 0;		
				
				cursor.moveToPosition(position);
		        // Get the column index of the Media
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        // Gets the Filepath 
		        String filePath = cursor.getString( columnIndex );
		        // Close the cursor
		        cursor.close();
		        itemData.path = filePath;
			}
			
			selectButton.setEnabled( selectedIds.size() > 0 ? true : false);
		}
		
		/**
		 * Rebuilds images from MediaStore IDs only; getView and toggleSelection fill the paths
		 * later. The query sorts by ascending ID and the list is then reversed, so position 0
		 * holds the highest ID. selectedIds refer to these positions, so a reload changes which
		 * image a stored position means.
		 */
		public ArrayList<ImageItem> loadImages() {
			images.clear();
			// Array specifying which columns to return
			String[] data = {  
			        MediaStore.Images.Media._ID,
				  	MediaStore.Images.Media.DISPLAY_NAME		         
			};		 

			Cursor cursor = NativeActivity.instance.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, data, null, null, MediaStore.Images.Media._ID);

			if (null != cursor) {

				// Gets the index of '_ID'
				int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);

				// get the total number of Images
				int rowCounter = cursor.getCount();

				// Add the Images to ArrayList
				for (int x = 0; x < rowCounter; x++) {

					// Position the cursor at a row of result
					cursor.moveToPosition(x);
					
					// Get the data in the media 
					int imageId = cursor.getInt(idColumn);
								
					ImageItem item = new ImageItem();

					item.id = String.valueOf(imageId);

					images.add(item);
				}
			cursor.close();
			}
			Collections.reverse(images);
			notifyDataSetChanged();
			return images;
		}

		@Override
		public int getCount() {
			return images.size();
		}
		

		/**
		 * Returns the position itself; callers work with positions, not item objects.
		 */
		@Override
		public Object getItem(int paramInt) {
			return paramInt;
		}

		@Override
		public long getItemId(int paramInt) {
			return paramInt;
		}

		/**
		 * A recycled view keeps its holder in its tag. Every call resets the ID, size, listener,
		 * image and selection look, because a recycled view may still show another position.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ThumbHolder holder;

			if (convertView == null) {
				
				holder = new ThumbHolder();

				convertView = inflater.inflate(R.layout.gallery_item, null);

				holder.thumb = (ImageView) convertView.findViewById(R.id.thumbImage);

				// Set the Tag(Cache) into convertView
				convertView.setTag(holder);
			} else {
				holder = (ThumbHolder) convertView.getTag();
			}

			// Set ID and the Image into the ImageView
			holder.thumb.setId(position);
			holder.thumb.setTag(position);
			holder.thumb.getLayoutParams().width = columnWidth;
			holder.thumb.getLayoutParams().height = columnWidth;
			holder.thumb.requestLayout();
			holder.thumb.setOnClickListener((view) -> {
				toggleSelection(view);
				});
			
			holder.thumb.setImageResource(R.drawable.background_fill); // Sets default image first.
			ImageItem item = images.get(position);
			
			// Array specifying which columns to return
			String[] columns = { MediaStore.Images.Media.DATA };			
			// Get the cursor
			Cursor cursor = NativeActivity.instance.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media._ID + " = " + item.id, null, MediaStore.Images.Media._ID);
			if (null != cursor && cursor.getCount()>0) {
				int position1 = 0;		
				
				cursor.moveToPosition(position1);
		        // Get the column index of the Media
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        // Gets the Filepath 
		        String filePath = cursor.getString( columnIndex );
		        // Close the cursor
		        cursor.close();
		        item.path = filePath;
			}
			
			// The tag is replaced by the file path, so the position tag set above does not last
			// past this call.
			holder.thumb.setTag(item.path);
			// Any Throwable, including an out-of-memory error, leaves the placeholder image in
			// place; 8 is the factor passed to MediaUtils.decodeScaledBitmap.
			try {
				holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.thumb.setImageBitmap(MediaUtils.decodeScaledBitmap(item.path, 8));
			} catch (Throwable e) {
				e.printStackTrace();
			}

			holder.thumb.setBackgroundColor(Color.DKGRAY);	
			
			if( selectedIds.contains(String.valueOf(holder.thumb.getId())) ) { // check for selected thumbnails and mark the background
				markSelected(holder.thumb);
			} else {
				markUnselected(holder.thumb);
			}
			return convertView;
		}
	}
	
	/**
	 * id is the MediaStore _ID as text; path stays null until a query for that ID has filled it.
	 */
	static class ImageItem
	{
		String id;
		String path;
	}
	
	static class ThumbHolder {
        ImageView thumb;
    }
	
	/**
	 * appContext is static and must be set before buildView runs, because computeColumnWidth reads
	 * it. Building the view also replaces the activity's content.
	 */
	public GalleryImageView(Context context, View rootView, File outDir, ResultCallback callback) {
		
		this.rootView = rootView;
		appContext = context;
		this.callback = callback;
		outputDir = outDir;
		buildView(context);
	}

	/**
	 * Grid positions of the picked images, stored as strings. buildView replaces this list with a
	 * fresh one when any images exist.
	 */
	List<String> selectedIds = new ArrayList<String>();
	
	SortableList<MultiMediaMessage> processed = new SortableList<MultiMediaMessage>();
	
	boolean singleSelect = false;
	public ArrayList<ImageItem> images = new ArrayList<ImageItem>();
	private static Context appContext;
	/**
	 * Built once when the class loads, from two text resources around the fixed limit of 5.
	 */
	private static final String maxImagesText = TextResources.getInstance().getText("forms.imagepicker.max.image1") + " 5 " + TextResources.getInstance().getText("forms.imagepicker.max.image2");
	
	/**
	 * Maps the EXIF orientation values 8, 3 and 6 to 270, 180 and 90 degrees. Any other value,
	 * including 1 and the mirrored ones, returns the same bitmap. A rotation creates a new bitmap,
	 * and width and height trade places at 90 and 270.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int orientation)
	{		
		log.debug("GalleryImageView", "Image Orientation 33: " + orientation +"");
		Matrix matrix = new Matrix();
		
		int rotation = 0;
		switch (orientation) {
        case 8:
        	rotation=270;
            break;
        case 3:
        	rotation = 180;
            break;
        case 6:
        	rotation = 90;
            break;
        default:
            break;
         }
		
		if(rotation!=0)
		{
	        matrix.setRotate(rotation);
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		}
		
		return bitmap;
	}
	
	/**
	 * Expects the longer side first; prepareImage swaps the arguments for portrait images.
	 * Example: 4000x3000 meets the first tier, giving 2592 and 3000*2592/4000 = 1944. 3000x1000 is
	 * too short for the higher tiers and lands on 1024, giving 1000*1024/3000 = 341.
	 */
	private int[] fitSize(int width, int height)	{
		int[] fit = new int[2];
		
		// Both sides must exceed a tier to use it; the height is then scaled to keep the aspect
		// ratio. An image that fits no tier keeps its own size.
		if(width > 2592 && height > 1944)
		{
			fit[0] = 2592;
			fit[1] = 1944;
		}
		else if(width > 2048 && height > 1536)
		{
			fit[0] = 2048;
			fit[1] = 1536;
		}
		else if(width > 1600 && height > 1200)
		{
			fit[0] = 1600;
			fit[1] = 1200;
		}
		else if(width > 1024 && height > 768)
		{
			fit[0] = 1024;
			fit[1] = 768;
		}
		else if(width > 512 && height > 384)
		{
			fit[0] = 512;
			fit[1] = 384;
		}
		
		// A zero here means no tier matched, as for 500x400, which keeps its size. The long cast
		// stops height times width from overflowing int.
		if(fit[0] == 0)
		{
			fit[0] = width;
			fit[1] = height;
		}
		else
			fit[1] = Math.max(1, (int) ((long) height * fit[0] / width));
		
		return fit;
	}

	View.OnClickListener selectClick = (view) -> {
		onSelectClicked(view);
	};

	/**
	 * Returns to the root view without copying anything; the current picks stay in selectedIds.
	 */
	View.OnClickListener cancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NativeActivity.instance.setContentView(rootView);
		}
	};

    private void onSelectClicked(View view)
    {
    	copySelectedImages();
    }

    /**
     * Shows nothing unless ApplicationController reports it has started. The toast is moved down
     * from the centre by a sixth of the window width, measured without system bars on API 30 and
     * later and from the default display before that.
     */
    private static void  showToast(String msg)
    {
		if(ApplicationController.isStarted()) {
			Toast t = Toast.makeText(NativeActivity.instance, msg, Toast.LENGTH_SHORT);
			WindowManager wm = (WindowManager) NativeActivity.instance.getSystemService(Context.WINDOW_SERVICE);
			int screenHeight;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				final WindowMetrics metrics = wm.getCurrentWindowMetrics();
				final Insets insets = metrics.getWindowInsets()
						.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
				screenHeight = metrics.getBounds().width() - insets.left - insets.right;
			} else {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(displayMetrics);
				screenHeight = displayMetrics.widthPixels;
			}
			t.setGravity(Gravity.CENTER, 0, screenHeight / 6);
			t.show();
		}
    }

	/**
	 * Rewrites the photo file in place and fills the message's size and dimensions. Files under
	 * the size limit are decoded at half size. Larger ones are scaled to a fitSize tier, and on
	 * OutOfMemoryError they fall back to half size. Returns null after a NullPointerException, for
	 * example from a decode that returned null.
	 */
	private MultiMediaMessage prepareImage(MultiMediaMessage msg, File photo) {
		if (photo != null && photo.exists()) {
			try {
				// Orientation stays 0 if EXIF cannot be read and is 1 when the tag is missing;
				// neither causes a rotation.
				int orientation = 0;

				try {
					ExifInterface ei = new ExifInterface(photo.getAbsolutePath());
					orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,1);

				} catch (IOException e) {
					e.printStackTrace();
				}

				log.debug("GalleryImageView", "Image Orientation : " + orientation + "");

				// The setting is in kilobytes. With the default of 1024, files under 1,048,576
				// bytes take this branch.
				long sizeLimit = UserSettings.getLong("device.max.media.size", 1024);
				if (photo.length() < sizeLimit*1024) {

					//Decode image, reduce size and flip if needed
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					// Half-size decode: a 3000x2000 photo becomes 1500x1000.
					bounds.inSampleSize = 2;
					Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
					if (orientation > 0) bitmap = rotateBitmap(bitmap, orientation);

				    try {
				    	IOUtils.writeJpeg(bitmap, photo);
				        log.debug("GalleryImageView", "New image file size is : "+photo.length());
				    } catch (Exception e) {
				    	log.errorWithThrowable("GalleryImageView", "Error while scaling the image.", e);
				    }

					// The dimensions recorded are those of the sampled decode, taken before
					// rotation. This branch returns without setting a packet count.
					bounds.inJustDecodeBounds = true;
					msg.setMediaWidth(bounds.outWidth);
					msg.setMediaHeight(bounds.outHeight);
					msg.setMediaSize(photo.length());
					return msg;
				}
				
				Bitmap scaledBitMap = null;
				try {
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					// Reads only the header dimensions, so no pixels are allocated yet.
					bounds.inJustDecodeBounds = true;

					bounds.inSampleSize = 1;

					FileInputStream fis = new FileInputStream(photo.getAbsolutePath());
					BitmapFactory.decodeStream(fis, null, bounds);
					fis.close();

				log.debug("GalleryImageView", "Image Size is : " + photo.length() + "  Image width : " + bounds.outWidth + "   Height: " + bounds.outHeight);
				
				int width = 0;
				int height = 0;
				// Portrait images are passed to fitSize with their long side first, and the result
				// is swapped back.
				if(bounds.outHeight > bounds.outWidth)
				{
					int[] newDimensions = fitSize(bounds.outHeight, bounds.outWidth);
					width = newDimensions[1];
					height = newDimensions[0];
				}
				else
				{
					int[] newDimensions = fitSize(bounds.outWidth, bounds.outHeight);
					width = newDimensions[0];
					height = newDimensions[1];
				}
				
				log.debug("GalleryImageView", "New width height is : width: "+width+"   height: "+height);
				
				// Decodes at full resolution before scaling. A large image can exhaust memory
				// here, which the OutOfMemoryError handler answers with a half-size decode.
				scaledBitMap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photo.getAbsolutePath()), width, height, false);
					
					log.debug("GalleryImageView", "New scaled image : width: "+scaledBitMap.getWidth()+"   height: "+scaledBitMap.getHeight());					
					
					if(orientation > 0)
						scaledBitMap = rotateBitmap(scaledBitMap, orientation);
					
				    try {
				    	IOUtils.writeJpeg(scaledBitMap, photo);
				        log.debug("GalleryImageView", "New image file size is : "+photo.length());
				        
				    } catch (Exception e) {
				    	log.errorWithThrowable("GalleryImageView", "Error while scaling the image.", e);
				    }
				} catch (OutOfMemoryError E) {
					log.debug("GalleryImageView", ">>>>>>>>>>>>>>>>>> Out of memory error <<<<<<<<<<<<<<<<<<<<");
					
					if(scaledBitMap != null)
					{
						scaledBitMap.recycle();						
					}
					
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inSampleSize = 2;
					
					scaledBitMap = BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
				    
					if(orientation > 0)
						scaledBitMap = rotateBitmap(scaledBitMap, orientation);
					
				    try {
				    	IOUtils.writeJpeg(scaledBitMap, photo);
				        log.debug("GalleryImageView", "New image file size is : "+photo.length());
				    } catch (Exception e) {
				    	log.errorWithThrowable("GalleryImageView", "Error while scaling the image.", e);
				    } catch (OutOfMemoryError e2) {
				    	log.error("GalleryImageView", "Even the fix scaling didn't work. Got OutOfMemory. Use the Original image..");
				    }
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally {
					if(scaledBitMap != null)
						scaledBitMap.recycle();
					
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;

					BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
					
					msg.setMediaSize(photo.length());
					msg.setMediaWidth(bounds.outWidth);
					msg.setMediaHeight(bounds.outHeight);
					
					// Counts chunk-size pieces of the file at the message's media path, which the
					// caller set to the same copied file.
					int chunks = countChunks(msg.getMediaPath(), msg.getChunkSize());
					msg.setPacketCount(chunks);
				}
				return msg;
			} catch(NullPointerException npe) {
				log.errorWithThrowable("GalleryImageView", "Got NullPointeExceptoin while scaling down the image...", npe);
				Toast toast = Toast.makeText(NativeActivity.instance, TextResources.getInstance().getText("camera.pic.lowmemory"), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();	
				return null;
			}
		}
		return msg;
	}
    
    /**
     * Prepares a Looper on a calling thread that has none, then posts the toast to the UI thread.
     */
    private void showToastSafely(String msg){
    	if(Looper.myLooper() == null){
    		Looper.prepare();
    	}
		ServiceManager.getInstance().getUiProvider().runOnUiThread(() -> {
			showToast(msg);
		});
    }
    
	/**
	 * Measures the column width before inflating, so getView can size thumbnails. It loads the
	 * images, installs the grid as the activity's content, and registers this object as the active
	 * prompt.
	 */
	public View buildView(Context appContext)
	{	
		if (inflater == null) inflater = (LayoutInflater.from(appContext));
				
		computeColumnWidth();		
		// Gets the content from the Layout
		View fragView = (RelativeLayout)inflater.inflate(R.layout.gallery_image_layout, null);
		
		adapter = new GalleryAdapter();
		ArrayList<ImageItem> data = adapter.loadImages(); // Load all images		
		
		TextView empty = (TextView) fragView.findViewById(R.id.gallery_empty_label);
		grid = (GridView)fragView.findViewById(R.id.PhoneImageGrid);
			
			selectButton = (Button) fragView.findViewById(R.id.selectBtn);
			cancelButton = (Button) fragView.findViewById(R.id.cancelBtn);
			grid.setAdapter(adapter);
			// The grid column is 90 percent of the thumbnail width; for example, a 360-pixel
			// thumbnail gives (360*90)/100 = 324.
			grid.setColumnWidth(Math.round((columnWidth * 90) / 100));
			grid.requestLayout();

			NativeActivity.instance.setContentView(fragView);

			FormController.setActivePrompt(this);
			// On select button click
			selectButton.setOnClickListener(selectClick);
			// On cancel button click
			cancelButton.setOnClickListener(cancelClick);		    
			
		if (data.size() == 0) {
			empty.setVisibility(View.VISIBLE);
			empty.setText(TextResources.getInstance().getText("images.gallery.nostoredimages"));
			empty.setTextColor(AndroidColorManager.getInstance().getColor("listcontroller.noitem.text"));
			AndroidFontManager.getInstance().applyToTextView(empty, "listcontroller.noitem.text");
			selectButton.setEnabled(false);
		}
		else
		{
			
				empty.setVisibility(View.GONE);
				// Fresh lists, so a rebuilt view starts with no picks and no processed messages.
				selectedIds = new ArrayList<String>();
				processed = new SortableList<MultiMediaMessage>();
				
				selectButton.setEnabled(false);
				
				// A trip controller accepts a single image only
				if(callback.getClass().getName().contains(TripController.class.getName()))
				{
					singleSelect = true;
					TripController.imagePickerActive = true;
				}
				else
					singleSelect = false;
		}
		return fragView;
	}

    
    /**
     * Ceiling division of the file size by chunkSize; a missing or empty file gives 0. Example:
     * 2500 bytes with chunkSize 1000 gives 2, plus 1 for the remainder, so 3. chunkSize must be
     * positive, because zero throws ArithmeticException.
     */
    public int countChunks(String path, int chunkSize){
    	int numChunks = 0;
    	
    	File f = new File(path);
    	
    	if(!f.exists()){
    		return 0;
    	}else{
    		long fileByteSize = f.length();
    	    numChunks = (int) (fileByteSize / chunkSize);
    	    
    	    if((fileByteSize % chunkSize) > 0){
    	    	numChunks++;
    	    }
    	    if(numChunks == 0 && (fileByteSize % chunkSize) > 0){
    	    	numChunks = 1;
    	    }
    	}
        
        return numChunks;
    }
    
    /**
     * Divides the screen's short side by a column count chosen by screen size class. Example: a
     * normal-size 1080-pixel width gives 1080/3 = 360, and an xlarge 1600 gives 1600/5 = 320.
     */
    public void computeColumnWidth()
    {
    	//Find the screen resolution to Set the grid view correctly
		Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int screenWidth = metrics.widthPixels;

		// In landscape the height is the short side, so thumbnails keep the same size in both
		// orientations.
		if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)		
			screenWidth = metrics.heightPixels;
		
		int size = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (size) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenWidth = screenWidth / 3;
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenWidth = screenWidth / 3;
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenWidth = screenWidth / 4;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenWidth = screenWidth / 5;
				break;
			default:
				screenWidth = screenWidth / 3;
				break;
		}
		columnWidth = Math.round(screenWidth);
    }
    
    public void markSelected(View view)
    {
    	view.setBackgroundResource(R.drawable.gallery_image_background);
    }
    
    /**
     * Clears any padding and restores the dark gray that getView gives every thumbnail.
     */
    public void markUnselected(View view)
    {
    	view.setPadding(0, 0, 0, 0);
		view.setBackgroundColor(Color.DKGRAY);
    }
	
	/**
	 * Restores the root view, as the cancel button does.
	 */
	public void showGallery()
    {
    	NativeActivity.instance.setContentView(rootView);
    }
    
	/**
	 * Handles each picked position in turn. An IOException skips only that image, and every other
	 * pick is still copied and reported.
	 */
	public void copySelectedImages()
	{
		for (int i=0; i < selectedIds.size(); i++)
		{		
			try {
				// The copy is named by the current time in milliseconds with a .jpg suffix.
				long timeStamp = (long) System.currentTimeMillis();
					
					File dst = new File(outputDir, String.valueOf(timeStamp)+".jpg");
					// Reads the path that toggleSelection or getView stored for this position; the
					// copy needs it to be filled.
					String srcPath = images.get(Integer.parseInt(selectedIds.get(i))).path;

				try (FileInputStream fis = new FileInputStream(srcPath);
						FileOutputStream fos = new FileOutputStream(dst);
						FileChannel source = fis.getChannel();
						FileChannel destination = fos.getChannel())
				{
					if (destination != null && source != null) {
						destination.transferFrom(source, 0, source.size());
					}
				}
				
				File src = new File(srcPath);
				if (src.exists()) {
					// The copy keeps the source's modification time.
					dst.setLastModified(src.lastModified());
				}
				
				// The message date is the source's modification time plus 100 to 999 milliseconds,
				// because nextInt(900) returns 0 to 899.
				MultiMediaMessage msg = new MultiMediaMessage(dst.getAbsolutePath(), new Date(src.lastModified() + new SecureRandom().nextInt(900) + 100));				

				msg = prepareImage(msg, dst);
				if(msg != null)
					msg.setMimeType("jpg");
				// When prepareImage returns null, that null is still added to processed and passed
				// to onResult.
				processed.add(msg);
				callback.onResult(msg);
				
			} catch (IOException e) {		
				e.printStackTrace();			
			}
		}
		// Multi-select returns to the root view and sends the whole list as a single event, which
		// opens the preview of the picked images; single select returns to the root view without one.
		if(!singleSelect){
			NativeActivity.instance.setContentView(rootView);
			callback.onEvent(processed);
			
		}else{
			NativeActivity.instance.setContentView(rootView);
		}
	}
}
