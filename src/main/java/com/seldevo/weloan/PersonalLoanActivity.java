/*
 * Collects a personal loan application made of form fields and two ID card photos, then sends it
 * all as one signed POST. Photos come from the camera or the gallery through a pop-up menu.
 * onActivityResult scales and compresses each one into per1.jpeg or per2.jpeg under the directory
 * held in imageUrl. The visibility of the two image layouts decides both the file name and the
 * slot that shows the thumbnail. On submit the fields are validated in a fixed order, and the
 * Volley request goes out only when both slots are showing; it reads the two saved files back from
 * disk as its photo parameters.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.weloan.util.HttpUtil;
import com.seldevo.weloan.util.ImageUtil;
import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.RequestSecurity;
import com.seldevo.weloan.util.RequestURL;
import com.seldevo.weloan.util.Validate;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalLoanActivity extends AppCompatActivity {
	
	/**
	 * 用户输入的各个参数
	 */
	private EditText userName;
	private EditText idNum;
	private EditText phone;
	private EditText companyName;
	private EditText companyPhone;
	private Spinner position;
	private Spinner education;
	private Spinner bank;
	private EditText bankAccount;
	

	/** 相片的路径 */
	private String imageUrl;
	/**
	 * Tapping this opens the photo source menu; its text is cleared once a picture comes back.
	 */
	private TextView addImgBtn;
	/**
	 * A new menu is built on each tap of addImgBtn, and itemClickListener dismisses it before
	 * acting on the choice.
	 */
	private MyPopWindow popWindow;
	/** 显示照片的ImageView */
	private ImageView imageView1;
	private ImageView imageView2;
	/**
	 * The visibility of these two layouts records which photos have been added: per1.jpeg goes
	 * with the first, per2.jpeg with the second, and submit needs both visible.
	 */
	private RelativeLayout image1Layout;
	private RelativeLayout image2Layout;
	/** 请求码 */
	private final int Take_Photo = 1;
	/**
	 * Distinct request codes let onActivityResult tell a camera result from a gallery result.
	 */
	private final int ChooseAbulm = 2;
	
	/** 提交贷款申请 */
	private Button submitBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_loan);
		
		initToolbar();
		initView();
		// Must be set before any photo action, since the camera output file and the saved copies
		// are both placed in this directory.
		imageUrl = ImageUtil.getInstance().getDiskCacheDir(PersonalLoanActivity.this);
		initSubmitPersonalLoan();
		
		// Checked once on open; the submit button checks again before each request.
		HttpUtil.checkNetState(this);
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		// The title goes into the custom toolbar_title view instead of the action bar's own title.
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		title.setText("个人申请贷款");
		// A tap on this icon arrives as android.R.id.home in onOptionsItemSelected, which finishes
		// the screen.
		toolbar.setNavigationIcon(R.drawable.left_selector);
	}
	
	private void initView() {
		addImgBtn = (TextView) findViewById(R.id.personal_add_img);
		addImgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popWindow = new MyPopWindow(PersonalLoanActivity.this, itemClickListener);
				// The menu is anchored to parent_popwindow at the bottom center.
				popWindow.showAtLocation((View) PersonalLoanActivity.this.findViewById(R.id.parent_popwindow), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); 
			}
		});
		imageView1 = (ImageView) findViewById(R.id.personal_image1);
		imageView2 = (ImageView) findViewById(R.id.personal_image2);
		image1Layout = (RelativeLayout) findViewById(R.id.personal_image1_layout);
		image2Layout = (RelativeLayout) findViewById(R.id.personal_image2_layout);
		
		userName = (EditText) findViewById(R.id.userName);
		idNum = (EditText) findViewById(R.id.id_num);
		phone = (EditText) findViewById(R.id.phoneNumber);
		companyName = (EditText) findViewById(R.id.company_name);
		companyPhone = (EditText) findViewById(R.id.companyPhone);
		position = (Spinner) findViewById(R.id.position);
		education = (Spinner) findViewById(R.id.education);
		bank = (Spinner) findViewById(R.id.personal_bank);
		bankAccount = (EditText) findViewById(R.id.personal_bank_account);
		
		submitBtn = (Button) findViewById(R.id.submit_per_apply);
	}

	/**
	 * 相机或相册选择动作监听
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismissed first for either choice, so the menu is gone before the camera or gallery
			// takes over.
			popWindow.dismiss();
			switch (v.getId()) {
			case R.id.take_photo:
				/**
				 * 两次选择照片需要为两次不同的名字，否则后一张会将前一张覆盖
				 */
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 指定存储路径，这样就可以保存原图了
				Uri imageUri = Uri.fromFile(new File(imageUrl, chooseImageName()));
				// Because the camera writes straight to this file, onActivityResult reads the
				// picture by name instead of from the returned Intent.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(cameraIntent, Take_Photo);
				break;
			case R.id.choose_abulm:
				Intent abulmIntent = new Intent(Intent.ACTION_GET_CONTENT);
				// The gallery result carries only a content Uri, which onActivityResult resolves
				// to a file path.
				abulmIntent.setType("image/*");
				startActivityForResult(abulmIntent, ChooseAbulm);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 点击拍照或点击相册，向哪个imageView中显示图片
	 */
	private ImageView chooseDisplayImage() {
		ImageView imageView = null;
		// Fills the first empty slot and makes it visible. Neither shown gives slot 1, only slot 1
		// gives slot 2, only slot 2 gives slot 1, and both shown gives slot 1 again, replacing its
		// thumbnail. Because it changes visibility, it must run after chooseImageName for the same
		// picture.
		boolean display1 = image1Layout.getVisibility() == View.VISIBLE;
		boolean display2 = image2Layout.getVisibility() == View.VISIBLE;
		if (!display1 && !display2) {
			image1Layout.setVisibility(View.VISIBLE);
			imageView = imageView1;
		} else if (display1 && !display2) {
			image2Layout.setVisibility(View.VISIBLE);
			imageView = imageView2;
		} else if(!display1 && display2) {
			image1Layout.setVisibility(View.VISIBLE);
			imageView = imageView1;
		} else {
			imageView = imageView1;
		}
		return imageView;
	}
	
	/**
	 * 存储图片的名字
	 */
	private String chooseImageName() {
		String imageName = "";
		// Mirrors chooseDisplayImage case by case so the file name and the slot agree. The first
		// photo is per1.jpeg in slot 1 and the second is per2.jpeg in slot 2. A third, with both
		// shown, is per1.jpeg again and overwrites the front photo. It only reads visibility, so
		// repeated calls give the same name until chooseDisplayImage runs.
		boolean display1 = image1Layout.getVisibility() == View.VISIBLE;
		boolean display2 = image2Layout.getVisibility() == View.VISIBLE;
		if (!display1 && !display2) {
			imageName = "per1.jpeg";
		} else if (display1 && !display2) {
			imageName = "per2.jpeg";
		} else if(!display1 && display2) {
			imageName = "per1.jpeg";
		} else {
			imageName = "per1.jpeg";
		}
		return imageName;
	}
	
	/**
	 * 清空添加图片按钮的文字
	 */
	private void changeaddImageBtn() {
		addImgBtn.setText("");
	}
	
	/**
	 * 相机拍照与相册选择响应事件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK leaves the slots and files unchanged.
		if (resultCode == RESULT_OK) {
			changeaddImageBtn();
			if (requestCode == Take_Photo) {
				try {
					// Visibility is still as it was when the camera was launched, so this yields
					// the file the camera wrote; it must come before chooseDisplayImage, which
					// changes visibility.
					String imageName = chooseImageName();
					ImageUtil imageUtil = ImageUtil.getInstance();
					// A small bitmap is decoded for the thumbnail, and a larger one is decoded
					// from the same file for the stored copy.
					Bitmap showBitmap = imageUtil.getSmallBitmap(imageUrl + "/" + imageName, 48, 80);
					// 根据拍摄的相片设置需要显示到的ImageView
					chooseDisplayImage().setImageBitmap(showBitmap);
					
					//对拍完的照片进行缩放和压缩后保存
					Bitmap smallBitmap = imageUtil.getSmallBitmap(imageUrl + "/" + imageName, 480, 800);
					Bitmap bitmap = imageUtil.compressBitmap(smallBitmap, 50);
					// The compressed copy overwrites the camera's file under the same name; that
					// file is what the submit request later encodes.
					imageUtil.saveImageToSDCoard(imageUrl, imageName, bitmap);
					//回收压缩后的bitmap的空间
					bitmap.recycle();
				} catch (Exception e) {
					// An exception from the first decode leaves the slot hidden, but one from the
					// later scaling or saving comes after the thumbnail is already shown.
					makeToast(e.getMessage());
				}
			} else if (requestCode == ChooseAbulm) {
				try {
					//获取图片的uri
					Uri uri = data.getData();
					//获取图片路径
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					String imagePath = "";
					// A null cursor or a query with no row leaves imagePath empty, which ends in
					// the not-found toast below.
					Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
					if (cursor != null) {
						try {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							if (cursor.getCount() > 0 && cursor.moveToFirst()) {
							    imagePath = cursor.getString(column_index);
							}
						} finally {
							// Closing in finally releases the cursor even when
							// getColumnIndexOrThrow throws for a missing column.
							cursor.close();
						}
					}
					if (imagePath.length() > 0) {
						// The name is taken before chooseDisplayImage runs, for the same reason as
						// in the camera branch.
						String imageName = chooseImageName();
						ImageUtil imageUtil = ImageUtil.getInstance();
						Bitmap showBitmap = imageUtil.getSmallBitmap(imagePath, 48, 80);
						//选取照片后要进行缩放
						Bitmap smallBitmap = imageUtil.getSmallBitmap(imagePath, 480, 800);
						Bitmap bitmap = imageUtil.compressBitmap(smallBitmap, 50);
						// The gallery file is only read; a scaled, compressed copy is written into
						// imageUrl under the slot's name, so the upload reads the same two names
						// whatever the source.
						imageUtil.saveImageToSDCoard(imageUrl, imageName, bitmap);
						bitmap.recycle();
						// Shown only once the file is saved, so a picture that cannot be read
						// fills no slot.
						chooseDisplayImage().setImageBitmap(showBitmap);
					} else {
						makeToast("没找到图片");
					}
				} catch (Exception e) {
					// A Uri without a DATA path, or a picture that cannot be read, ends here.
					e.printStackTrace();
					makeToast("没找到图片");
				}
			}
		}
	}
	
	/**
	 * 提交贷款申请
	 */
	private void initSubmitPersonalLoan() {
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network is checked on each tap, and without a connection nothing else
				// happens here.
				if (HttpUtil.checkNetState(PersonalLoanActivity.this)) {
					final String name = userName.getText().toString();
					final String idCardNumber = idNum.getText().toString();
					final String phoneNumber = phone.getText().toString();
					final String cmpName = companyName.getText().toString();
					final String companyPhNumber = companyPhone.getText().toString();
					// A spinner's selected item is turned into text with toString, and that text
					// is what gets validated and sent.
					final String job = position.getSelectedItem().toString();
					final String educational = education.getSelectedItem().toString();
					final String targetBank = bank.getSelectedItem().toString();
					final String bankAcc = bankAccount.getText().toString();
					
					// Both slots being visible is taken to mean both ID card photos have been
					// added.
					boolean isContentComplete = image1Layout.getVisibility() == View.VISIBLE && image2Layout.getVisibility() == View.VISIBLE;
					/**
					 * 先进行输入参数的验证
					 */
					if (paramValidate(name, idCardNumber, phoneNumber, cmpName, companyPhNumber, job, educational, targetBank, bankAcc, isContentComplete)) {
						final ProgressDialog progressDialog = new ProgressDialog(PersonalLoanActivity.this);
						progressDialog.setTitle("请稍等");
						progressDialog.setMessage("正在上传个人信息...");
						// The dialog is dismissed in both the response and the error callback.
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
						
						// The form values were captured as final locals at tap time, so later
						// edits to the fields do not change what this request sends.
						StringRequest stringRequest = new StringRequest(Method.POST, RequestURL.personalLoanURL, 
								new Response.Listener<String>() {
							@SuppressLint("InflateParams")
							@Override
							public void onResponse(String response) {
								progressDialog.dismiss();
								try {
									JSONObject json = new JSONObject(response);
									// optString also turns a numeric 200 into "200"; any other
									// status code is reported as a signature failure.
									String statusCode = json.optString("statusCode");
									if ("200".equals(statusCode)) {
										// 1 is success and -2 means an earlier loan still awaits
										// review. Any other value, including a missing key read as
										// 0, is a plain failure.
										int result = json.optInt("result");
										if (result == 1) {
											View contentView = LayoutInflater.from(PersonalLoanActivity.this).inflate(R.layout.dialog, null, false);
											TextView dialogContent = (TextView) contentView.findViewById(R.id.dialog_content);
											dialogContent.setText("添加成功,请您耐心等待官方审核");
											LinearLayout layout2 = (LinearLayout) contentView.findViewById(R.id.dialog_pattern2);
											// The layout's dialog_pattern2 section supplies the
											// single confirm button used here.
											layout2.setVisibility(View.VISIBLE);
											Button confirm2 = (Button) contentView.findViewById(R.id.confirm2);
											Builder builder = new Builder(PersonalLoanActivity.this);
											final AlertDialog alertDialog = builder.setView(contentView).create();
											alertDialog.setCanceledOnTouchOutside(false);
											// The user may have left while the upload was running.
											if (!isFinishing()) {
												alertDialog.show();
											}
											// Confirming closes the dialog and then the activity,
											// so a successful application leaves this screen.
											confirm2.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													alertDialog.dismiss();
													PersonalLoanActivity.this.finish();
												}
											});
										} else if (result == -2) {
											makeToast("您之前有贷款尚未审核,暂不能申请新的贷款.");
										} else {
											makeToast("提交失败");
										}
									} else {
										//签名验证错误
										makeToast("签名验证错误");
									}
								} catch (JSONException e) {
									makeToast("服务器繁忙,请稍后再试");
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								progressDialog.dismiss();
								// Network failures and error statuses from the server all end in
								// this same busy message.
								makeToast("服务器繁忙,请稍后再试");
							}
						}){
							@Override
							protected Map<String, String> getParams() throws AuthFailureError {
								Map<String, String> params = new HashMap<String, String>();
								
								// The same timestamp string is passed to the signer and sent as
								// the timestamp field.
								String presentTime = System.currentTimeMillis() + "";
								// These ten values, in this order, are the ones put into params
								// below. The timestamp is passed to the signer separately, and the
								// two photos are not signed.
								String [] paramStrArray = {
										"userId="+MyApplication.getInstance().getUserId(),
										"name=" + name,
										"idCardNumber=" + idCardNumber,
										"phone=" + phoneNumber,
										"companyName=" + cmpName,
										"companyPhone=" + companyPhNumber,
										"job=" + job,
										"educational=" + educational,
										"bank=" + targetBank,
										"account=" + bankAcc
								};
								String signature = RequestSecurity.getInstance().md532Request(paramStrArray, presentTime);
								
								params.put("timestamp", presentTime);
								params.put("sign", signature);
								// Appending an empty string turns the user id into its text form,
								// matching the signed userId= entry.
								params.put("userId", MyApplication.getInstance().getUserId() + "");
								params.put("name", name);
								params.put("idCardNumber", idCardNumber);
								params.put("phone", phoneNumber);
								params.put("companyPhone", companyPhNumber);
								params.put("companyName", cmpName);
								params.put("job", job);
								params.put("educational", educational);
								params.put("bank", targetBank);
								params.put("account", bankAcc);
								
								// The files are read at send time, so the request carries whatever
								// per1.jpeg and per2.jpeg hold then: the first slot as the front
								// of the ID card, the second as the back.
								String imageFront = RequestSecurity.getInstance().base64Img(imageUrl + "/per1.jpeg");
								String imageBack = RequestSecurity.getInstance().base64Img(imageUrl + "/per2.jpeg");
								params.put("positivePhotoIDCard", imageFront);
								params.put("backPhotoIDCard", imageBack);
								return params;
							}
						};
						// The request runs on the application's shared queue, and both callbacks
						// above close the progress dialog.
						MyApplication.getInstance().addToRequestQueue(stringRequest);
					}
				} 
			}
		});
	}

	/**
	 * 提示框显示
	 */
	private void makeToast(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * 检验输入的参数是否符合要求
	 */
	private boolean paramValidate(String name,String idCardNumber, String phoneNumber, 
			String cmpName, String companyPhNumber, String job, String educational, 
			String targetBank, String bankAcc, boolean isContentComplete) {
		// Checks run in form order and stop at the first failure, so each tap shows at most one
		// message, with the photo check last. Name and company only need to be non-blank after
		// trimming. The ID number, both phones and the account go through Validate.
		if (name.trim().length() == 0) {
			makeToast("请输入您的姓名");
			return false;
		} else if (!Validate.getInstance().validataIdNum(idCardNumber)) {
			makeToast("请正确输入身份证号码");
			return false;
		} else if (!Validate.getInstance().validatePhone(phoneNumber)) {
			makeToast("请正确输入联系电话(手机号)");
			return false;
		} else if (cmpName.trim().length() == 0) {
			makeToast("请输入您的单位名称");
			return false;
		} else if (!Validate.getInstance().validateFixPhone(companyPhNumber)) {
			makeToast("请正确输入单位电话(座机)");
			return false;
		} else if (job.length() == 0) {
			makeToast("请选择您的职位");
			return false;
		} else if (educational.length() == 0) {
			makeToast("请选择您的学历");
			return false;
		} else if (targetBank.length() == 0) {
			makeToast("请选择您的收款银行");
			return false;
		} else if (!Validate.getInstance().validateBankAccount(bankAcc)) {
			makeToast("请正确输入收款账号");
			return false;
		} else if (!isContentComplete) {
			makeToast("请完整上传身份证正反面照片");
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The navigation icon arrives as android.R.id.home; the event is still passed on to the
		// superclass.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
