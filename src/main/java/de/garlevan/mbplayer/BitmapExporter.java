/*
 * Turns the current OpenGL frame into a bitmap and hands it on according to the target chosen at
 * construction. captureAndDispatch stores the frame in bitmap. For Export_Email and
 * Export_Gallerie it posts this exporter to the activity's messageHandler with the target's
 * ordinal as what. For Export_Preview it writes a thumbnail into the visuFile row directly.
 * Import_Model matches no branch, so the frame is only kept. shareOrSave does the MediaStore work
 * and acts only on the main thread.
 */
package de.garlevan.mbplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLException;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import app.model.VisuDatabase;
import app.model.VisuFile;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Capture the OpenGL frame buffer into a bitmap and:
 * - Share it as an image
 * - Save it to the gallery
 * - Save a scaled JPEG as the file's preview thumbnail
 */

public class BitmapExporter {
    /**
     * The ordinals double as Message.what codes, so reordering the constants changes the codes the
     * message handler receives.
     */
    public enum ExportTarget {
        Export_Email, Export_Gallerie, Export_Preview, Import_Model
    }
    private ExportTarget target;
    private VisuFile     visuFile;
    private DisplayActivity activity;
	public Bitmap bitmap;

	public BitmapExporter(final ExportTarget target, final DisplayActivity activity, final VisuFile visuFile) {
		this.target = target;
		this.activity = activity;
		this.visuFile = visuFile;
	}

    /**
     * Reads a width by height block from the frame buffer origin and returns it as an ARGB_8888
     * bitmap, or null if OpenGL reports an error. The GL context must be current on the calling
     * thread.
     */
    private Bitmap readFrame(final GL10 gl, final int width, final int height) {
        // Each call allocates two int arrays of width times height; at 1920 by 1080 that is
        // 2,073,600 ints, about 8.3 MB per array.
        System.gc();
        final int nrOfPixels = width * height;

        final int pixelsBuffer[] = new int[nrOfPixels];
        final int iArgbBuffer[] = new int[nrOfPixels];
        IntBuffer pixelBuffer = IntBuffer.wrap(iArgbBuffer);
        pixelBuffer.position(0);

        try {
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
            int bufferIndex;
            int pixelIndex;
            int pixel;
            int pixelA;
            int pixelR;
            int pixelB;
            // Flip vertically and swap the red and blue channels
            for (int h = 0; h < height; h++) {
                bufferIndex = h * width;
                // OpenGL rows start at the bottom and bitmap rows at the top, so source row h
                // lands in row height-h-1; with height 1080, row 0 becomes row 1079.
                pixelIndex  = (height - h - 1) * width;
                for (int w = 0; w < width; w++) {
                    pixel = iArgbBuffer[bufferIndex + w];
                    // Bits 0-7 move to 16-23 here and bits 16-23 move to 0-7 on the next line,
                    // while bits 24-31 and 8-15 stay in place. The mask after the arithmetic shift
                    // drops copied sign bits. For example, 0xFF0000FF becomes 0xFFFF0000.
                    pixelR = pixel << 16 & 0x00ff0000;
                    pixelB = pixel >> 16 & 0x000000ff;
                    pixelA = pixel & 0xff00ff00;
                    pixelsBuffer[pixelIndex + w] = pixelA | pixelR | pixelB;
                }
            }
        } catch (GLException e) {
            // A GL error leaves bitmap null, and captureAndDispatch then does nothing.
            return null;
        }

        // Copy buffer to the bitmap
        final Bitmap frameBitmap = Bitmap.createBitmap(pixelsBuffer, width, height, Bitmap.Config.ARGB_8888);
        System.gc();

        return frameBitmap;
    }

	public void captureAndDispatch(final GL10 gl, int width, int height) {
		bitmap = readFrame(gl, width, height);
		if(bitmap != null){
	        if (target == ExportTarget.Export_Email){
				// obj carries this exporter, so the receiver gets bitmap and visuFile with the
				// message.
				Message msg = Message.obtain();
	            msg.obj = BitmapExporter.this;
	            msg.what = ExportTarget.Export_Email.ordinal();
	            activity.messageHandler.sendMessage(msg);
	        } else if (target == ExportTarget.Export_Gallerie){
	            Message msg = Message.obtain();
	            msg.obj = BitmapExporter.this;
	            msg.what = ExportTarget.Export_Gallerie.ordinal();
	            activity.messageHandler.sendMessage(msg);
	        }
	        else if (target == ExportTarget.Export_Preview){
	        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        	
	        	float targetX = bitmap.getWidth();
	        	float targetY = bitmap.getHeight();
	        	
	        	// Frames up to 256 pixels on both sides are compressed as they are. Larger ones
	        	// are scaled so the longer side becomes 256. For 1920 by 1080, s is 256/1920,
	        	// giving a 256 by 144 target.
	        	if (targetX > 0 && targetY > 0 && (targetX > 256 || targetY > 256)) {
	        		float s = 256f / Math.max(targetX, targetY);
	        		
	        		// Create a new image with different size and the same content.
	        		targetX *= s;
	        		targetY *= s;
	        		Bitmap scaledBitmap = Bitmap.createBitmap((int) targetX, (int) targetY, Bitmap.Config.RGB_565);
	        		float centerX = targetX / 2.0f;
	        		float centerY = targetY / 2.0f;
	        		
		        	// Scale the original bitmap to match the scaled bitmap.
	        		Matrix transformation = new Matrix();
	        		// Scaling about the target centre (128, 72) maps the frame's corner drawn at
	        		// (-832, -468) onto (0, 0), and its far corner at (1088, 612) onto (256, 144),
	        		// so the scaled frame fills the target exactly.
	        		transformation.setScale(s, s, centerX, centerY);
	        		Canvas canvas = new Canvas(scaledBitmap);
	        		canvas.setMatrix(transformation);
	        		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	        		canvas.drawBitmap(
	        				bitmap, 
	        				centerX - bitmap.getWidth() / 2.0f, 
	        				centerY - bitmap.getHeight() / 2.0f, 
	        				paint);
	        		
	        		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
	        	} else {
	        		bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
	        	}
	        	
	        	// updateFile matches on visuFile.rowId and rewrites every column from visuFile, so
	        	// the file must have been read from the table rather than built with the default
	        	// rowId -1.
	        	VisuDatabase db = new VisuDatabase(activity);
	        	visuFile.preview = stream.toByteArray();
				db.updateFile(visuFile);
	        }
		}
	}

	public void shareOrSave() {
		// Any exception ends the export without a message.
		try {
			// Only proceed if the current thread is the UI thread:
			if (Looper.myLooper() == Looper.getMainLooper() && bitmap != null) {
				// When the permission helper returns false, nothing is exported in this call.
				if (!MainActivity.requestStoragePermission(DisplayActivity.permissionHelper, target, activity)) {
					return;
				}
				if (target == ExportTarget.Export_Email){
					// insertImage returns the new image's URI as a string, or null when saving
					// fails. The file's name serves as both title and description.
					String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, visuFile.name, visuFile.name);
					if (url != null) {
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/html");
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, visuFile.name);
						Uri uri = Uri.parse(url);
						if (uri != null) {
							intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_intent_name)));
						}
					}
				}
				else if (target == ExportTarget.Export_Gallerie){
					MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, visuFile.name, visuFile.name);
				}
			}
		} catch (Exception e) {
		}
	}

}
