/*
 * Collects a company loan application from three text fields, three spinner choices and three
 * photos, then posts them to the server in one request. The photos come from the camera or the
 * gallery through a popup. onActivityResult puts each photo into the first empty image slot, shows
 * a thumbnail there and saves a compressed copy as buss1, buss2 or buss3.jpeg in the directory
 * that ImageUtil returns. On submit, the visibility of the three slot layouts tells whether all
 * photos exist, and then the fields are validated. getParams then signs the text fields with a
 * timestamp and attaches the saved images as base64. The response's statusCode and result pick a
 * success dialog or a toast.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessLoanActivity extends AppCompatActivity {
	//选中拍摄照片
	private final int Take_Photo = 1;
	//选中相册图片
	private final int ChooseAbulm = 2;
	/**
	 * Its text is cleared by changeaddImageBtn once the first picture result arrives.
	 */
	private TextView addImgBtn;
	/**
	 * A new popup is built on every add-image click; itemClickListener dismisses whichever one was
	 * shown last.
	 */
	private MyPopWindow popWindow;
	/**
	 * 把图片保存的SD卡里面
	 */
	private String imageUrl;
	/**
	 * 显示上传的图片
	 */
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	/**
	 * 图片
	 */
	private RelativeLayout image1Layout;
	private RelativeLayout image2Layout;
	private RelativeLayout image3Layout;
	/**
	 * 法人姓名
	 */
	private EditText legalName;
	/**
	 * 联系电话
	 */
	private EditText phone;
	/**
	 * 企业名称
	 */
	private EditText companyName;
	/**
	 * 企业性质
	 */
	private Spinner property;
	/**
	 * 经营范围
	 */
	private Spinner scope;
	/**
	 * 收款银行
	 */
	private Spinner bank;
	/**
	 * 收款账号
	 */
	private EditText account;
	/**
	 * 提交按钮
	 */
	private Button submitBtn;

	/**
	 * imageUrl must be set here, before any picker can open, because the camera output file and
	 * all saved photos are named under it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_loan);
		initToolbar();
		initView();
		imageUrl = ImageUtil.getInstance().getDiskCacheDir(this);
		initSubmitBussLoan();
		// The boolean result is ignored here; the submit handler calls it again and proceeds only
		// on true.
		HttpUtil.checkNetState(this);
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The built-in title is hidden so the custom toolbar_title TextView shows the heading
		// instead.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		toolbarTitle.setText("企业申请贷款");
		// Pressing this icon arrives as android.R.id.home in onOptionsItemSelected, which finishes
		// the activity.
		toolbar.setNavigationIcon(R.drawable.left_selector);
	}

	private void initView() {
		addImgBtn = (TextView) findViewById(R.id.buss_add_img);
		addImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWindow = new MyPopWindow(BusinessLoanActivity.this, itemClickListener);
				// Anchored to the bottom, horizontally centred, of the parent layout.
				popWindow.showAtLocation((View) findViewById(R.id.buss_parent_popwindow), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		imageView1 = (ImageView) findViewById(R.id.buss_image1);
		imageView2 = (ImageView) findViewById(R.id.buss_image2);
		imageView3 = (ImageView) findViewById(R.id.buss_image3);
		image1Layout = (RelativeLayout) findViewById(R.id.buss_image1_layout);
		image2Layout = (RelativeLayout) findViewById(R.id.buss_image2_layout);
		image3Layout = (RelativeLayout) findViewById(R.id.buss_image3_layout);
		legalName = (EditText) findViewById(R.id.legalUserName);
		phone = (EditText) findViewById(R.id.legalPhoneNumber);
		companyName = (EditText) findViewById(R.id.business_name);
		property = (Spinner) findViewById(R.id.business_property);
		scope = (Spinner) findViewById(R.id.businessScope);
		bank = (Spinner) findViewById(R.id.business_bank);
		account = (EditText) findViewById(R.id.business_bank_account);
		submitBtn = (Button) findViewById(R.id.submit_buss_apply);

	}

	/**
	 * 提交融资申请
	 */
	private void initSubmitBussLoan() {
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HttpUtil.checkNetState(BusinessLoanActivity.this)) {
					final String legalNameValue = legalName.getText().toString();
					final String phoneVlue = phone.getText().toString();
					final String bussName = companyName.getText().toString();
					final String bussProperty = property.getSelectedItem().toString();
					final String bussScope = scope.getSelectedItem().toString();
					final String bankValue = bank.getSelectedItem().toString();
					final String accountValue = account.getText().toString();
					// Photo completeness is read from slot visibility, which only
					// chooseDisplayImage sets; with two photos picked, slot 3 is still hidden, so
					// this is false and validation shows the three-photos toast.
					boolean imageResult = image1Layout.getVisibility() == View.VISIBLE
							&& image2Layout.getVisibility() == View.VISIBLE && image3Layout.getVisibility() == View.VISIBLE;
					if (paramsValidate(legalNameValue, phoneVlue, bussName, bussProperty, bussScope, bankValue,
							accountValue, imageResult)) {
						// Both the success and error listeners dismiss this dialog; outside
						// touches cannot close it while the upload runs.
						final ProgressDialog progressDialog = new ProgressDialog(BusinessLoanActivity.this);
						progressDialog.setTitle("请稍等");
						progressDialog.setMessage("正在上传企业信息...");
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
						StringRequest request = new StringRequest(Request.Method.POST, RequestURL.businessLoanURL,
								new Response.Listener<String>() {
									@SuppressLint("InflateParams")
									@Override
									public void onResponse(String response) {
										progressDialog.dismiss();
										try {
											JSONObject jsonObject = new JSONObject(response);
											String statusCode = jsonObject.optString("statusCode");
											System.out.println("statusCode=" + statusCode);
											// Any statusCode other than "200" is reported to the
											// user as a signature error; within "200", result 1
											// means accepted, -2 means an earlier loan is still
											// under review, and anything else is a plain failure.
											if ("200".equals(statusCode)) {
												int result = jsonObject.optInt("result");
												if (result == 1) {
													View dialogView = LayoutInflater.from(BusinessLoanActivity.this)
															.inflate(R.layout.dialog, null, false);
													TextView dialogContent = (TextView) dialogView.findViewById(R.id.dialog_content);
													dialogContent.setText("添加成功,请您耐心等待官方审核");
													LinearLayout layout2 = (LinearLayout) dialogView
															.findViewById(R.id.dialog_pattern2);
													layout2.setVisibility(View.VISIBLE);
													Button confirm2 = (Button) dialogView.findViewById(R.id.confirm2);
													AlertDialog.Builder builder = new AlertDialog.Builder(BusinessLoanActivity.this);
													final AlertDialog dialog = builder.setView(dialogView).create();
													dialog.setCanceledOnTouchOutside(false);
													// The user may have left while the upload was running.
													if (!isFinishing()) {
														dialog.show();
													}
													// Confirming closes the dialog and finishes the
													// activity, so a successful application leaves this
													// screen.
													confirm2.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View arg0) {
															dialog.dismiss();
															BusinessLoanActivity.this.finish();
														}
													});
												} else if (result == -2) {
													makeToast("您之前有贷款尚未审核,暂不能申请新的贷款.");
												} else {
													makeToast("提交失败");
												}
											} else {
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
								makeToast("服务器繁忙,请稍后再试");
							}
						}
						) {
							@Override
							protected Map<String, String> getParams() throws AuthFailureError {
								HashMap<String, String> params = new HashMap<String, String>();
								// The same millisecond timestamp is both sent and fed into the
								// sign, so one value must be used for both.
								String timestamp = System.currentTimeMillis() + "";
								// The sign is computed over these key=value strings, so this list
								// must stay in step with the text fields put into params below;
								// the images are not part of it.
								String[] toMd5 = new String[]{
										"userId=" + MyApplication.getInstance().getUserId(),
										"legalPersonName=" + legalNameValue,
										"legalPersonPhone=" + phoneVlue,
										"companyName=" + bussName,
										"companyNature=" + bussProperty,
										"businessScope=" + bussScope,
										"bank=" + bankValue,
										"account=" + accountValue};
								String sign = RequestSecurity.getInstance().md532Request(toMd5, timestamp);
								params.put("timestamp", timestamp);
								params.put("sign", sign);
								params.put("userId", MyApplication.getInstance().getUserId() + "");
								params.put("legalPersonName", legalNameValue);
								params.put("legalPersonPhone", phoneVlue);
								params.put("companyName", bussName);
								params.put("companyNature", bussProperty);
								params.put("businessScope", bussScope);
								params.put("bank", bankValue);
								params.put("account", accountValue);
								// The images are read from disk only when the request is built,
								// from the files onActivityResult saved; the names match the slot
								// order used by chooseImageName.
								String license = RequestSecurity.getInstance().base64Img(imageUrl + "/buss1.jpeg");
								String organization = RequestSecurity.getInstance().base64Img(imageUrl + "/buss2.jpeg");
								String taxation = RequestSecurity.getInstance().base64Img(imageUrl + "/buss3.jpeg");
								params.put("license", license);
								params.put("organization", organization);
								params.put("taxation", taxation);
								return params;
							}
						};
						// Volley delivers both listeners on the main thread, so they can touch
						// views and dialogs directly.
						MyApplication.getInstance().addToRequestQueue(request);
					}
				}

			}
		});
	}

	/**
	 * 验证输入的内容
	 *
	 * @param legalName    法人姓名
	 * @param phone        电话号码
	 * @param bussName     企业名称
	 * @param bussProperty 企业性质
	 * @param bussSpcope   经营范围
	 * @param bank         收款银行
	 * @param accountValue 银行账户
	 * @param imageResult  图片是否填写完整
	 */
	private boolean paramsValidate(String legalName, String phone, String bussName, String bussProperty,
								   String bussSpcope, String bank, String accountValue, boolean imageResult) {
		// Checks run in order; the first one that fails shows its own toast and the method returns
		// false, so the user sees one message at a time.
		if (legalName.trim().length() == 0) {
			makeToast("请输入法人姓名");
		} else if (!Validate.getInstance().validatePhone(phone)) {
			makeToast("请正确输入法人联系电话");
		} else if (bussName.trim().length() == 0) {
			makeToast("请输入企业名称");
		} else if (bussProperty.length() == 0) {
			makeToast("请选择企业性质");
		} else if (bussSpcope.length() == 0) {
			makeToast("请选择经营范围");
		} else if (bank.length() == 0) {
			makeToast("请选择对收款银行");
		} else if (accountValue.length() < 10) {
			makeToast("请正确输入收款账号");
		} else if (!imageResult) {
			makeToast("请完整上传企业三证");
		} else {
			return true;
		}
		return false;
	}

	private void makeToast(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or gallery pick leaves every slot and file unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The button text is cleared before the pick is read, so it stays cleared even if the
		// gallery image is later not found.
		changeaddImageBtn();
		if (requestCode == Take_Photo) {
			// The camera wrote to the file that chooseImageName named when the intent was started;
			// slot visibility has not changed since then, so this call returns the same name.
			String savedImageName = chooseImageName();
			ImageUtil imageUtil = ImageUtil.getInstance();
			// The small decode is for display; the file is then decoded again at 480x800,
			// compressed at 40 and written back over the same name, shrinking the camera's
			// full-size image.
			Bitmap showBitmap = imageUtil.getSmallBitmap(imageUrl + "/" + savedImageName, 48, 80); // 设置小图
			// This must come after chooseImageName, because chooseDisplayImage marks the slot
			// visible and would move the name on to the next slot.
			ImageView currentImage = chooseDisplayImage();
			currentImage.setImageBitmap(showBitmap);
			Bitmap savedBitmap = imageUtil.compressBitmap(imageUtil.getSmallBitmap(imageUrl + "/" + savedImageName, 480, 800), 40);
			imageUtil.saveImageToSDCoard(imageUrl, savedImageName, savedBitmap);
			savedBitmap.recycle();
		} else if (requestCode == ChooseAbulm) {
			try {
				// The DATA column of the content Uri gives a file path; providers that lack it
				// leave imagePath empty or throw.
				Uri originalUri = data.getData(); // 获得图片的uri
				String imagePath = "";
				String[] proj = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
				if (cursor != null) {
					try {
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						if (cursor.getCount() > 0 && cursor.moveToFirst()) {
							imagePath = cursor.getString(column_index);
						}
					} finally {
						cursor.close();
					}
				}
				if (imagePath.length() > 0) {
					String savedImageName = chooseImageName();
					ImageUtil imageUtil = ImageUtil.getInstance();
					Bitmap showBitmap = imageUtil.getSmallBitmap(imagePath, 48, 80);
					Bitmap savedBitmap = imageUtil.compressBitmap(imageUtil.getSmallBitmap(imagePath, 480, 800), 40);
					imageUtil.saveImageToSDCoard(imageUrl, savedImageName, savedBitmap);
					savedBitmap.recycle();
					// The slot is shown only once its file is saved, so a picture that cannot be
					// read fills no slot.
					ImageView currentImage = chooseDisplayImage();
					currentImage.setImageBitmap(showBitmap);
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

	/**
	 * Returns the file name for the first hidden slot without changing any state; with slots 1 and
	 * 2 visible it returns buss3.jpeg, and with all three visible it reuses buss1.jpeg, so a
	 * fourth photo replaces the first.
	 */
	private String chooseImageName() {
		boolean isDisplayed1 = image1Layout.getVisibility() == View.VISIBLE;
		boolean isDisplayed2 = image2Layout.getVisibility() == View.VISIBLE;
		boolean isDisplayed3 = image3Layout.getVisibility() == View.VISIBLE;
		String imageName = "";
		if (!isDisplayed1) {
			imageName = "buss1.jpeg";
		} else if (!isDisplayed2) {
			imageName = "buss2.jpeg";
		} else if (!isDisplayed3) {
			imageName = "buss3.jpeg";
		} else {
			imageName = "buss1.jpeg";
		}
		return imageName;
	}

	/**
	 * Follows the same slot order as chooseImageName but also makes the chosen slot visible, which
	 * is what counts a photo as present; when all three are full it returns imageView1, matching
	 * the reused buss1.jpeg.
	 */
	private ImageView chooseDisplayImage() {
		boolean isDisplayed1 = image1Layout.getVisibility() == View.VISIBLE;
		boolean isDisplayed2 = image2Layout.getVisibility() == View.VISIBLE;
		boolean isDisplayed3 = image3Layout.getVisibility() == View.VISIBLE;
		ImageView imageView = null;
		if (!isDisplayed1) {
			image1Layout.setVisibility(View.VISIBLE);
			imageView = imageView1;
		} else if (!isDisplayed2) {
			image2Layout.setVisibility(View.VISIBLE);
			imageView = imageView2;
		} else if (!isDisplayed3) {
			image3Layout.setVisibility(View.VISIBLE);
			imageView = imageView3;
		} else {
			imageView = imageView1;
		}
		return imageView;
	}


	private void changeaddImageBtn() {
		addImgBtn.setText("");
	}


	/**
	 * Handles the two popup choices; the popup is dismissed first, whichever choice was made.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			popWindow.dismiss();
			Intent intent;
			switch (v.getId()) {
				case R.id.take_photo:
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera saves straight into the file for the next empty slot, and
					// onActivityResult later overwrites it with the compressed version.
					Uri imageUri = Uri.fromFile(new File(imageUrl, chooseImageName()));
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, Take_Photo);
					break;
				case R.id.choose_abulm:
					// A gallery pick gives only a Uri; the file path is resolved in
					// onActivityResult.
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, ChooseAbulm);
					break;
				default:
					break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
