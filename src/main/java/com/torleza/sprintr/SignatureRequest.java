/*
 * Collects a drawn signature and any number of photos for one order destination, then queues the
 * REST calls that upload them. saveSignature and savePicture fill the instance state, so they must
 * run before sendRequest. sendRequest Base64-encodes each bitmap, builds one POST per photo and
 * then a single PUT carrying the caller's order data with the signature added, and passes the
 * whole list to MyWorkManager. A signature that was never saved is sent as an empty string.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Base64;
import android.view.View;

import com.torleza.sprintr.Log;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.MyWorkManager;
import com.torleza.sprintr.sprinternet.OrderType;
import com.torleza.sprintr.sprinternet.RequestListener;
import com.torleza.sprintr.sprinternet.RestType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignatureRequest {
	private final Context c;
	private final String orderID;
	private final OrderType orderType;
	/**
	 * Replaced on each successful saveSignature; stays null until then.
	 */
	private Bitmap signature;
	private List<Bitmap> pictures;
	private final int destinationID;

	public SignatureRequest(Context c, String orderID, OrderType orderType, int destinationID) {
		super();
		this.c = c;
		this.orderID = orderID;
		this.orderType = orderType;
		this.destinationID = destinationID;

		this.pictures = new ArrayList<>();
	}
	
	/**
	 * Renders the view's current drawing into a new bitmap of the given size. Any failure, such as
	 * a zero width, returns false and keeps the previous signature.
	 */
	public boolean saveSignature(int width, int height, View placeHolder){
		try {
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565 );
			Canvas canvas = new Canvas(b); 
			placeHolder.draw(canvas);
			signature = b;
			return true;
		} catch (Exception e) {
			Log.d("signaturerequest savesig", e);
			return false;
		}
		
	}
	
	/**
	 * Scales the photo to the configured long and short sides, keeping its orientation. For
	 * example, a 3000x4000 photo is not wider than tall, so it gets the short side as width.
	 * Square photos are treated the same way. A null picture is logged, then fails at getWidth,
	 * and the method returns false.
	 */
	public boolean savePicture(Bitmap picture){
		try {
			int desiredWidth = Settings.image_large_dimension;
			int desiredHeight = Settings.image_short_dimension;
			
			if(picture == null)
				android.util.Log.d("keno", "bitmap is null");
			
			if(!isWidthLargestDimension(picture.getWidth(), picture.getHeight())){
				desiredWidth = Settings.image_short_dimension;
				desiredHeight = Settings.image_large_dimension;
			}
			
			// The bitmap is stretched to exactly these dimensions, whatever the source ratio.
			Bitmap b = Bitmap.createScaledBitmap(picture, desiredWidth, desiredHeight, false);
			pictures.add(b);
			return true;
		} catch (Exception e) {
			Log.d("signaturerequest savepic", e);
			return false;
		}
		
	}
	
	/**
	 * The caller's JSONObject is changed in place. If adding the signature fails, the error is
	 * only printed and the detail request is still queued without it.
	 */
	public void sendRequest(JSONObject data, RequestListener responseCallback){

		String signature_enc = convertBitmapToBase64(signature, 0);
		try {
			data.put("signature", signature_enc);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<MakeRestRequest> apiRequests = new ArrayList<>();

		for(int i = 0; i < pictures.size(); i++){
			String pic_enc = convertBitmapToBase64(pictures.get(i), 0);
			JSONObject photoObj = new JSONObject();

			try {
				photoObj.put("picture", pic_enc);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The photo index in the URL starts at 1, so the first picture's path ends in "/1".
			int correctIndex = i + 1;
			MakeRestRequest request = new MakeRestRequest(RestType.POST, "order/savepicture/" + this.orderType.getNum() + "/" + this.orderID + "/" + this.destinationID + "/" + correctIndex, photoObj.toString(), true , false);
			apiRequests.add(request);
		}

		// The detail PUT is added after every picture POST, so it is last in the list given to the
		// work manager.
		MakeRestRequest request = new MakeRestRequest(RestType.PUT, "order/detail/" + this.orderType.getNum() + "/" + this.orderID + "/" + this.destinationID, data.toString(), true, false);
		apiRequests.add(request);

		MyWorkManager.addToJobManager(c, apiRequests);
	}

	/**
	 * Returns PNG only when Settings.image_extension equals "png", ignoring case. Any other value,
	 * for example "jpg", gives JPEG.
	 */
	private CompressFormat getFormat() {
		String extension = Settings.image_extension;
        extension = extension.toLowerCase(Locale.getDefault());
 
        String png  = CompressFormat.PNG.name().toLowerCase(Locale.getDefault());
 
        if (png.equals(extension)) {
        	return CompressFormat.PNG;
        }
        return CompressFormat.JPEG;
	}
	
	/**
	 * Decodes the file and rotates it before encoding. A missing file returns an empty string.
	 */
	private String ConvertFileToBase64(File imageFile, int rotation){
		if(imageFile.exists()){
			Bitmap bm = BitmapFactory.decodeFile(imageFile.toString());
			bm = RotateBitmap(bm, rotation);
			
			return convertBitmapToBase64(bm, rotation);
		}
		
		android.util.Log.d("test", imageFile.toString() + " does not exists");
		return "";
	}
	
	private String convertBitmapToBase64(Bitmap bm, int rotation) {
		try {
			String Base64_bm = "";
			if (bm != null) {
				ByteArrayOutputStream unscaled_image = new ByteArrayOutputStream();
				CompressFormat format = getFormat();
				// Settings.image_resolution is the compression quality. Android ignores quality
				// for PNG.
				bm.compress(format, Settings.image_resolution, unscaled_image);
				byte[] b = unscaled_image.toByteArray();
				// Base64.DEFAULT inserts line breaks into the output.
				Base64_bm = Base64.encodeToString(b, Base64.DEFAULT);
				unscaled_image.flush();
				unscaled_image.close();
			}

			return Base64_bm;
		} catch (Exception ex) {
			Log.d("sensignature convertbase64", ex);
			return "";
		}
	}

	/**
	 * Returns null on failure, and convertBitmapToBase64 turns a null bitmap into an empty string.
	 */
	private Bitmap RotateBitmap(Bitmap original, float angle) {
		try {
			Matrix m = new Matrix();
			m.postRotate(angle);
			return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true);
		} catch (Exception ex) {
			Log.d("sensignature rotate bitmap", ex);
			return null;
		}
	}

	/**
	 * Returns the text of the first child of the first element with the tag, or "" when the tag or
	 * its text is absent, because the exception is caught.
	 */
	private String getInnerText(Element e, String tag) {
		Element item;
		String ret = "";
		try {
			item = (Element) e.getElementsByTagName(tag).item(0);
			NodeList childs = item.getChildNodes();
			if (childs.item(0) != null) {
				ret = childs.item(0).getNodeValue();
			}
		} catch (Exception ex) {
			Log.d("signaturerequest getinnertext", ex);
		}
		return ret;
	}

	private boolean isWidthLargestDimension(int width, int height){
		return width > height;
	}
}
