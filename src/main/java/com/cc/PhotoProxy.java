/*
 * Lets the user get a photo from the camera or the image picker through a bottom dialog,
 * optionally crops it, saves it as a JPEG and passes the path from Config.getPhotoPath to
 * OnGetPhotoDataListener. showPhotoDialog needs mImageUri set first, and the host activity must
 * forward results to onActivityResult. Camera results with PHOTO_TYPE_PIC are decoded at screen
 * size and saved; other types go to a crop activity whose result returns as REQUEST_DATA_PHOTO.
 * mPhotoType, mCropInfo and mCurrentPhotoPath carry state between these calls.
 */
package com.cc;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.GoodEar.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PhotoProxy implements View.OnClickListener {
	
	/**
	 对剪裁矩形信息的封装类
	 *
	 */
	public static class CropInfo {
		/**
		 * width and height serve as both the crop aspect ratio and the output pixel size in
		 * getShowPhotoIntent; photoType replaces mPhotoType when a CropInfo is passed to
		 * showPhotoDialog.
		 */
		public int width;
		public int height;
		public int photoType;
		
		public CropInfo(int w, int h, int photoType) {
			this.width = w;
			this.height = h;
			this.photoType = photoType;
		}
	}
	
	/**
	 * 当照片被删除的监听接口
	 *
	 */
	public interface OnRecordPhotoDeleteListener {
		void onPhotoDeleteClick();
	}
	
	/**
	 * 当获得数据之后的监听
	 *
	 */
	public interface OnGetPhotoDataListener {
		/**
		 * In the calls made here resultCode is always Activity.RESULT_OK and photoData is the path
		 * from Config.getPhotoPath; failures produce no callback.
		 */
		void onGetPhotoData(int resultCode, String photoData);
	}
	
	// 表示获取照片后仅仅进行压缩
	public static final int PHOTO_TYPE_PIC = 1;
	// 表示获取照片后进行剪裁
	public static final int PHOTO_TYPE_PORTRAIT = 2;

	public static final int REQUEST_TAKEN_PHOTO = 6;
	public static final int REQUEST_DATA_PHOTO = 7;
	public static final int REQUEST_SELECT_FROM_SYSTEM = 13;

	private int mPhotoType = 1; //默认值
	public int getmPhotoType() {
		return mPhotoType;
	}

	public void setmPhotoType(int mPhotoType) {
		this.mPhotoType = mPhotoType;
	}

	/**
	 * Set by startTakePictureIntent before the camera starts; the result handlers read the capture
	 * from mCurrentPhotoPath, and only the path is restored from saved state.
	 */
	private File mCurrentPhotoFile;
	private String mCurrentPhotoPath;
	private WeakReference<Activity> mActivity;
	private Dialog mPhotoDialog;
	private CropInfo mCropInfo;
	private OnGetPhotoDataListener mOnGetPhotoDataListener;

	/**
	 * Crop activities are told to write here through EXTRA_OUTPUT, and the portrait branch of
	 * onActivityResult writes the returned bitmap to its path; showPhotoDialog refuses to run
	 * while it is null.
	 */
	private Uri mImageUri;


	public Uri getmImageUri() {
		return mImageUri;
	}

	public void setmImageUri(Uri mImageUri) {
		this.mImageUri = mImageUri;
	}

	public PhotoProxy() {
		// The activity is held weakly, so showPhotoDialog, onActivityResult and onClick check
		// getActivity() for null and give up once it has been collected.
		this.mActivity = new WeakReference<Activity>(HDCocos2dxActivity.getActivity());
		HDCocos2dxActivity.getActivity().currentPhotoProxy = this;
	}
	/**
	 * @param info an Integer photo type or a CropInfo;
	 *             anything else uses a 320x320 crop with the current photo type
	 */
	public void showPhotoDialog(Object info) throws Exception {

		if (getActivity() == null) {
			throw new Exception("没有绑定 Activity");
		}
		if (mImageUri == null) {
			throw new Exception("没有设置图片路径");
		}

		// An Integer sets the type with a 320x320 crop, e.g. 2 gives portrait at 320x320; a
		// CropInfo such as (200, 100, 2) is kept and its type copied; anything else keeps the
		// current type with 320x320.
		if (info != null) {
			if (info instanceof Integer){
				mPhotoType = (Integer)info;
				mCropInfo = new CropInfo(320, 320, mPhotoType);
			}else if (info instanceof CropInfo) {
				mCropInfo = (CropInfo)info;
				mPhotoType = mCropInfo.photoType;
			}else{
				mCropInfo = new CropInfo(320, 320, mPhotoType);
			}
		} else {
			mCropInfo = new CropInfo(320, 320, mPhotoType);
		}

		// The dialog is built once and reused; later calls only refresh the crop settings and show
		// it again. The back key does not close it, while each of its three buttons dismisses it.
		if(mPhotoDialog == null)
		{
			mPhotoDialog = new Dialog(getActivity(), android.R.style.Animation_Dialog);
			mPhotoDialog.setCancelable(false);//禁用后退返回
			mPhotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.photo_dialog_content, null, false);
			view.findViewById(R.id.photograph_btn).setOnClickListener(this);
			view.findViewById(R.id.close_btn).setOnClickListener(this);
			view.findViewById(R.id.album_btn).setOnClickListener(this);
	
			mPhotoDialog.setContentView(view, new ViewGroup.LayoutParams(getActivity().getWindowManager().getDefaultDisplay().getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
			
			mPhotoDialog.getWindow().setGravity(Gravity.BOTTOM);
		}
		
		if (!mPhotoDialog.isShowing()) {
			mPhotoDialog.show();
		}
	}

	/**
	 * 一定要调用, 否则回调机制失效
	 * @param requestCode  requestCode
	 * @param resultCode   resultCode
	 * @param data         intent data
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (getActivity() == null) {
			return;
		}
		switch (requestCode) {
			case REQUEST_TAKEN_PHOTO:
				// Cancelled captures do nothing; PHOTO_TYPE_PIC saves the whole photo now, while
				// other types launch the crop activity.
				if (resultCode == Activity.RESULT_OK) {
					
					if (mPhotoType == PHOTO_TYPE_PIC) {
						doEntirePhoto();
					} else {
						doCropPhoto();
					}
				}
				break;
			case REQUEST_DATA_PHOTO:
			{
				Bitmap photo = null;
				boolean photoRecycle = false;						
				if (data != null) {
					// The crop activity was asked for return-data, so the cropped image arrives as
					// the data extra; it is re-encoded as JPEG at quality 75 and written to
					// mImageUri's path before the listener is called.
					if (mPhotoType == PHOTO_TYPE_PORTRAIT) {
						Bitmap bp = data.getExtras() == null ? null : (Bitmap) data.getExtras().getParcelable("data");
						if (bp == null) break; // 没有返回图片
						ByteArrayOutputStream stream = new ByteArrayOutputStream();  
						bp.compress(Bitmap.CompressFormat.JPEG, 75, stream);
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(new File(mImageUri.getPath()));
							fos.write(stream.toByteArray());
							fos.close();

							HDCocos2dxActivity.getActivity().currentPhotoProxy = null;
							if (mOnGetPhotoDataListener != null) {
								mOnGetPhotoDataListener.onGetPhotoData(Activity.RESULT_OK, Config.getPhotoPath(getActivity()));
							}								
							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							try { fos.close(); } catch (IOException e1) {}
						}
					} else {
						// The picked content URI is resolved to a file path through the MediaStore
						// DATA column and read by Helper.readBitmapAutoSize within the display
						// size; a missing URI returns, and a null cursor leaves photo null so
						// nothing is saved.
						Uri selectedImageURI = data.getData();
						if (selectedImageURI == null) return;
						String[] proj = {MediaStore.Images.Media.DATA};   
				        Cursor cursor = getActivity().managedQuery(selectedImageURI, proj, null, null, null); //get cursor    
				        if (cursor != null) {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
					        cursor.moveToFirst(); //move to first   
					        String img_path = cursor.getString(column_index);
					        if(photoRecycle)photo.recycle();
							photo = Helper.readBitmapAutoSize(img_path, getActivity().getWindowManager().getDefaultDisplay().getWidth(), getActivity().getWindowManager().getDefaultDisplay().getHeight());					
				        }
					}
				}
				if (photo != null) {
					compressBitmap(photo);
				}
				break;
			}
			default:
				break;
		}
	}

	/** 点击拍照对话框上的按钮时触发事件 */
	@Override
	public void onClick(final View v) {
		if (getActivity() == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.photograph_btn: // 表示拍照
				startTakePictureIntent();
				mPhotoDialog.dismiss();
				break;
			case R.id.album_btn: // 表示到相册选取
				Intent intent;
				if (mPhotoType == PHOTO_TYPE_PIC) {
					 intent = getShowPhotoIntent(null, false);
				} else {
					 intent = getShowPhotoIntent(null, true);
				}
				
				try {
					getActivity().startActivityForResult(intent, PhotoProxy.REQUEST_DATA_PHOTO);
				} catch (ActivityNotFoundException e) {							
					e.printStackTrace();
					Toast.makeText(getActivity(), "未能找到应用", Toast.LENGTH_SHORT).show();
				}
				mPhotoDialog.dismiss();
				break;
			case R.id.close_btn: // 表示关闭窗口
				mPhotoDialog.dismiss();
				break;
			default:
				break;
		}
	}

	/**
	 * Starts from the smaller of the rounded height and width ratios, then raises the factor until
	 * the sampled area is at most twice the requested area. E.g. 4000x3000 with reqWidth 1080 and
	 * reqHeight 1920: round(3000/1920)=2 and round(4000/1080)=4 give 2, and 12,000,000/4 =
	 * 3,000,000 is below the cap 4,147,200, so 2 is returned. An image that already fits gives 1;
	 * with only one positive dimension the cap is 0 and the loop is skipped.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    Helper.logv("calculate sample size:reqWidth:" + reqWidth + ", reqHeight:" + reqHeight + ", w:" + width + ", h:" + height);

	    if (height > reqHeight && reqHeight > 0|| width > reqWidth && reqWidth > 0) {
	        if (reqHeight > 0 && reqWidth > 0)
	        {
	            final int heightRatio = Math.round((float) height / (float) reqHeight);
	            final int widthRatio = Math.round((float) width / (float) reqWidth);
	            // Choose the smallest ratio as inSampleSize value, this will make sure
	            // that scaled image take at least the supplied size.
	            if(heightRatio < widthRatio)
	            	inSampleSize = heightRatio;
	            else
	            	inSampleSize =  widthRatio;
	        }
	        else if (reqHeight > 0)
	        {
	            inSampleSize = Math.round((float) height / (float) reqHeight);            
	        }
	        else if (reqWidth > 0)
	        {
	        	inSampleSize = Math.round((float) width / (float) reqWidth);
	        }
	        
	        float totalPixels = width * height;	  	
	        final float totalReqPixelsCap = (reqWidth * reqHeight * 2); 
	    
	        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap && totalReqPixelsCap > 0) {
	        	inSampleSize++;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * The first pass with inJustDecodeBounds only fills outWidth and outHeight; the second decodes
	 * pixels. On OutOfMemoryError it runs System.gc() and tries once more, leaving bitmap null if
	 * that also fails.
	 */
	private static Bitmap decodeSampledBitmapFromFile(String filename,
			int reqWidth, int reqHeight, int degree) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		Helper.logv("ImageResizer inSampleSize:" + options.inSampleSize);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(filename, options);
		} catch (OutOfMemoryError e) {
			Helper.logv("===outofmemory1===");
			e.printStackTrace();  			
			System.gc();
			try {
				bitmap = BitmapFactory.decodeFile(filename, options);
			} catch (OutOfMemoryError e1) {
				Helper.logv("===outofmemory2===");
				System.gc();
				e1.printStackTrace();
			}
		}

        // A non-zero degree first fits the image into reqWidth x reqHeight through
        // Helper.createIconBitmap, then rotates it about its centre with filtering and recycles
        // the intermediate bitmap.
        if(degree != 0) {
			// 旋转照片角度
			//需过度到bitmap obj
			BitmapDrawable bmDrawable = new BitmapDrawable(bitmap);
			Bitmap bm = Helper.createIconBitmap(bmDrawable, reqWidth, reqHeight);
			//旋转
			Matrix m = new Matrix();
			m.setRotate(degree, bm.getWidth() / 2, bm.getHeight() / 2);
			bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			bm.recycle();
		}
		if(bitmap == null)
		{
		Helper.logv("");
		}
		return bitmap;
	}

	/**
	 * 按屏幕尺寸采样读取拍摄的原图, 并保存到本地
	 */
	private void doEntirePhoto() {
		//從img平均取像素讀如bitmap

		Bitmap bitmap = decodeSampledBitmapFromFile(mCurrentPhotoPath,
				getActivity().getResources().getDisplayMetrics().widthPixels, getActivity().getResources().getDisplayMetrics().heightPixels, 0);

		//開始寫入bitmap obj
		compressBitmap(bitmap);
	}
	
	// 保存图片到本地, 大于 2M 的图片后不做任何处理
	private void compressBitmap(Bitmap bitmap) {
		// saved turns true only when compress reports success and no IOException follows; the JPEG
		// is written at quality 100.
		boolean saved = false;
		try {
			if (bitmap != null) {
				FileOutputStream fos = new FileOutputStream(Config.getPhotoPath(getActivity()));
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
					fos.flush();
					saved = true;
				}
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		
		File newBitmapFile = new File(Config.getPhotoPath(getActivity()));
		// The size test reads the file back from disk after the write attempt; a result above 2
		// shows a toast and skips the callback, otherwise the listener is called only if this save
		// succeeded.
		if (Helper.photoSize(newBitmapFile.length()) > 2) {
			Toast.makeText(getActivity(), "图片太大", Toast.LENGTH_LONG).show();
		} else {
			if (saved && mOnGetPhotoDataListener != null) {
				mOnGetPhotoDataListener.onGetPhotoData(Activity.RESULT_OK, Config.getPhotoPath(getActivity()));
			}
		}
	}

	private void doCropPhoto() {
		try {
			// The captured file is handed to the crop action as a file URI with crop extras; any
			// exception, including a missing crop activity, ends in a toast.
			Intent intent = getShowPhotoIntent(Uri.fromFile(new File(
					mCurrentPhotoPath)), true);
			// Start the intent
			getActivity().startActivityForResult(intent,
					PhotoProxy.REQUEST_DATA_PHOTO);
		} catch (Exception anfe) {
			// Display an error
			anfe.printStackTrace();
			Toast.makeText(getActivity(), "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
		}
	}
	
	private Intent getShowPhotoIntent(Uri photoUri, boolean withCrop) {
		Intent intent = new Intent();
		// A null URI opens the system image picker; a given URI opens the crop action on that
		// image.
		if (photoUri == null) {
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent.setAction("com.android.camera.action.CROP");
			intent.setDataAndType(photoUri, "image/*");
		}
		
		// Aspect and output both come from mCropInfo, so CropInfo(200, 100, ...) asks for a 2:1
		// crop at 200x100 pixels; return-data requests the bitmap in the result extras read by the
		// portrait branch.
		if (withCrop) {
			// 设置是否需要剪裁, 暂定头像剪裁，照片不剪裁
			if (mCropInfo == null) {
				mCropInfo = new CropInfo(320, 320, mPhotoType);
			}
			
			//截图大小
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", mCropInfo.width);
			intent.putExtra("aspectY", mCropInfo.height);
			intent.putExtra("outputX", mCropInfo.width);
			intent.putExtra("outputY", mCropInfo.height);			
			intent.putExtra("scale", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("return-data", true);
		}
		return intent;
	}
	
	private void startTakePictureIntent() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// The capture result carries no path, so the file is created here and its path stored
			// for doEntirePhoto and doCropPhoto.
			final File f = Helper.createImageFile(getActivity());
			mCurrentPhotoPath = f.getAbsolutePath();
			mCurrentPhotoFile = f;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		} catch (IOException e) {
			e.printStackTrace();
			mCurrentPhotoFile = null;
			return; // 没有照片文件时不启动相机
		}
		getActivity().startActivityForResult(intent, PhotoProxy.REQUEST_TAKEN_PHOTO);
	}

	private Bitmap decodeUriAsBitmap(Uri uri){
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void onHandleSavedInstanceState(final Bundle savedInstanceState) {
		// Uses the keys written by onSaveInstanceState; if no photo_file was saved, getString
		// returns null and mCurrentPhotoPath becomes null.
		if (savedInstanceState != null) {
			mPhotoType = savedInstanceState.getInt("photo_type");
			mCurrentPhotoPath = savedInstanceState.getString("photo_file");
		}
	}

	public void onSaveInstanceState(final Bundle outState) {
		outState.putInt("photo_type", mPhotoType);
		if (mCurrentPhotoFile != null) {
			outState.putString("photo_file", mCurrentPhotoPath);
		}
	}

	public Activity getActivity() {
		return mActivity.get();
	}

	/**
	 * 设置获取照片的方式， 将会影响裁剪
	 * @param type
	 */
	public void setPhotoType(int type) {
		mPhotoType = type;
	}
	
	public void setOnGetPhotoDataListener(OnGetPhotoDataListener onGetPhotoDataListener) {
		mOnGetPhotoDataListener = onGetPhotoDataListener;
	}
}
