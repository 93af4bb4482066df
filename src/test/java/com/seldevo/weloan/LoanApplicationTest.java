/*
 * Fills the personal and business loan forms, attaches photos through the camera and album
 * intents, and submits them. It then checks the loan the server recorded: its owner, stage, form
 * fields and photo bytes. A content provider registered under the media store authority answers
 * the app's lookups, and camera and album results are fed back with receiveResult. Further tests
 * cover cancelled or empty picks, leaving during the upload, and the order of the personal form's
 * checks.
 */
package com.seldevo.weloan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.seldevo.weloan.util.ImageUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** The personal and business loan applications with their photos, taken by camera or picked from the album. */
public class LoanApplicationTest extends BackendTest {

	/**
	 * Stands in for the device's media store: an album Uri's DATA column names the picked file, and
	 * a file handed to the camera is scanned into its own file Uri, so the camera writes that file.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The album file returned for a Uri ending in /1; setUp replaces it for each test.
		 */
		static File picked;

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Whatever method is asked for, the reply carries arg as a file Uri under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			// The Uri ending picks the case: /1 gives the picked file, /3 gives a row with no
			// path, and any other ending, such as /2, gives an empty cursor.
			if (uri.getPath().endsWith("/1")) {
				cursor.addRow(new Object[]{picked.getPath()});
			} else if (uri.getPath().endsWith("/3")) {
				cursor.addRow(new Object[]{null});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private BackendServer.User user;
	private File cacheDir;

	@Before
	public void setUp() throws Exception {
		user = loggedIn("13812345678");
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MediaProvider.picked = jpeg(File.createTempFile("album", ".jpg"));
		cacheDir = new File(ImageUtil.getInstance().getDiskCacheDir(RuntimeEnvironment.getApplication()));
	}

	private static File jpeg(File file) throws Exception {
		// A blank 960x1280 RGB picture written as a JPEG.
		ImageIO.write(new BufferedImage(960, 1280, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** Taps the add-photo text and one of the popup's items. */
	private void choose(Activity activity, int addImg, int item) {
		click(activity, addImg);
		// The add-photo tap must have opened the latest popup before an item inside it is clicked.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(item).performClick();
	}

	/** 拍照: the camera writes a JPEG at the EXTRA_OUTPUT Uri and answers RESULT_OK. */
	private void takePhoto(Activity activity, int addImg) throws Exception {
		choose(activity, addImg, R.id.take_photo);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The file named by EXTRA_OUTPUT is written here, as a camera would write it. The result
		// then comes back with no data Intent because the photo is already in that file.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(output.getPath()));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** 从相册选择: the album answers a content Uri. */
	private void pickFromAlbum(Activity activity, int addImg, String uri, int resultCode) {
		choose(activity, addImg, R.id.choose_abulm);
		ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		// The data Intent carries the album Uri, and resultCode is passed through so that the
		// cancel cases can reuse this helper.
		shadowOf(activity).receiveResult(album.intent, resultCode, new Intent().setData(Uri.parse(uri)));
	}

	private void submitAndConfirm(Activity activity, int submit) throws Exception {
		click(activity, submit);
		assertEquals("添加成功,请您耐心等待官方审核", waitForDialog());
		Dialog success = ShadowDialog.getLatestDialog();
		// A second submit while the success dialog is up must be refused by the server as a
		// pending loan, leaving one recorded loan; only then does confirm2 close the screen.
		click(activity, submit);
		waitForToast("您之前有贷款尚未审核,暂不能申请新的贷款.");
		assertEquals(1, server.loans.size());
		success.findViewById(R.id.confirm2).performClick();
		assertTrue(activity.isFinishing());
	}

	private void assertPhotos(BackendServer.Loan loan, String... names) throws Exception {
		int i = 0;
		// Photos are compared in the order loan.photos yields them against the cache files named
		// in order, and the final count rules out extra or missing photos.
		for (byte[] photo : loan.photos.values()) {
			assertTrue(photo.length > 0);
			assertArrayEquals(Files.readAllBytes(new File(cacheDir, names[i++]).toPath()), photo);
		}
		assertEquals(names.length, i);
	}

	/**
	 * Every value is chosen to pass the form's checks, such as an 18-character id ending in X and
	 * a 19-digit account. The spinner indexes map to labels the tests assert.
	 */
	private void fillPersonalForm(Activity activity) {
		type(activity, R.id.userName, "张三");
		type(activity, R.id.id_num, "11010119900307123X");
		type(activity, R.id.phoneNumber, "13912345678");
		type(activity, R.id.company_name, "某某科技有限公司");
		type(activity, R.id.companyPhone, "010-12345678");
		((Spinner) activity.findViewById(R.id.position)).setSelection(1);
		((Spinner) activity.findViewById(R.id.education)).setSelection(3);
		((Spinner) activity.findViewById(R.id.personal_bank)).setSelection(2);
		type(activity, R.id.personal_bank_account, "6222020200112233445");
	}

	@Test
	public void aPersonalLoanIsSentWithItsTwoPhotos() throws Exception {
		Activity activity = Robolectric.buildActivity(PersonalLoanActivity.class).setup().get();
		fillPersonalForm(activity);
		// The camera fills the first slot and the album fills the second; both slot layouts must
		// turn visible and hold a drawable.
		takePhoto(activity, R.id.personal_add_img);
		pickFromAlbum(activity, R.id.personal_add_img, "content://media/external/images/media/1", Activity.RESULT_OK);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.personal_image1_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.personal_image2_layout).getVisibility());
		assertNotNull(((ImageView) activity.findViewById(R.id.personal_image1)).getDrawable());
		assertNotNull(((ImageView) activity.findViewById(R.id.personal_image2)).getDrawable());

		submitAndConfirm(activity, R.id.submit_per_apply);
		BackendServer.Loan loan = server.loans.get(0);
		assertEquals(user.userId, loan.userId);
		// A new loan waits at REVIEW, and its fields start with the user id, followed by the
		// form's values in order.
		assertEquals(BackendServer.Stage.REVIEW, loan.stage);
		assertEquals("[" + user.userId + ", 张三, 11010119900307123X, 13912345678, 某某科技有限公司, 010-12345678, 普通员工, 本科, 中国农业银行, 6222020200112233445]",
				loan.fields.values().toString());
		// per1 and per2 are the cached copies whose bytes must equal what the server recorded.
		assertPhotos(loan, "per1.jpeg", "per2.jpeg");
	}

	private void fillBusinessForm(Activity activity) {
		type(activity, R.id.legalUserName, "李四");
		type(activity, R.id.legalPhoneNumber, "13712345678");
		type(activity, R.id.business_name, "某某贸易有限公司");
		((Spinner) activity.findViewById(R.id.business_property)).setSelection(2);
		((Spinner) activity.findViewById(R.id.businessScope)).setSelection(2);
		((Spinner) activity.findViewById(R.id.business_bank)).setSelection(1);
		type(activity, R.id.business_bank_account, "6222020200112233445");
	}

	@Test
	public void aBusinessLoanIsSentWithItsThreePhotos() throws Exception {
		Activity activity = Robolectric.buildActivity(BusinessLoanActivity.class).setup().get();
		fillBusinessForm(activity);
		// Camera, album, camera fill the three business slots, which are cached as buss1 to buss3.
		takePhoto(activity, R.id.buss_add_img);
		pickFromAlbum(activity, R.id.buss_add_img, "content://media/external/images/media/1", Activity.RESULT_OK);
		takePhoto(activity, R.id.buss_add_img);

		submitAndConfirm(activity, R.id.submit_buss_apply);
		BackendServer.Loan loan = server.loans.get(0);
		assertEquals("[" + user.userId + ", 李四, 13712345678, 某某贸易有限公司, 民营企业, 批发零售, 中国工商银行, 6222020200112233445]",
				loan.fields.values().toString());
		assertPhotos(loan, "buss1.jpeg", "buss2.jpeg", "buss3.jpeg");
	}

	@Test
	public void leavingDuringTheUploadShowsNoDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(BusinessLoanActivity.class).setup().get();
		fillBusinessForm(activity);
		for (int i = 0; i < 3; i++) {
			takePhoto(activity, R.id.buss_add_img);
		}
		click(activity, R.id.submit_buss_apply);
		// The latest dialog right after the tap is the upload's progress dialog.
		final Dialog progress = ShadowDialog.getLatestDialog();
		// The screen finishes before the answer arrives. The answer must still hide the progress
		// dialog and record the loan, and assertSame proves no success dialog was opened for the
		// finished screen.
		activity.finish();
		waitFor("the answer", () -> !progress.isShowing());
		assertEquals(1, server.loans.size());
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void cancelledOrEmptyPhotoAnswersFillNoSlot() {
		Activity activity = Robolectric.buildActivity(PersonalLoanActivity.class).setup().get();
		choose(activity, R.id.personal_add_img, R.id.take_photo);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled camera and a cancelled album fill nothing, and the /2 album Uri finds no
		// row, giving 没找到图片 with slot one still hidden.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		pickFromAlbum(activity, R.id.personal_add_img, "content://media/external/images/media/1", Activity.RESULT_CANCELED);
		pickFromAlbum(activity, R.id.personal_add_img, "content://media/external/images/media/2", Activity.RESULT_OK);
		assertEquals("没找到图片", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.personal_image1_layout).getVisibility());

		// an album whose picture has no file path
		Activity business = Robolectric.buildActivity(BusinessLoanActivity.class).setup().get();
		// Clearing the earlier toast makes sure the next assertion sees a new toast from the /3
		// case, whose row holds no path.
		ShadowToast.reset();
		pickFromAlbum(business, R.id.buss_add_img, "content://media/external/images/media/3", Activity.RESULT_OK);
		assertEquals("没找到图片", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, business.findViewById(R.id.buss_image1_layout).getVisibility());
	}

	@Test
	public void thePersonalFormChecksRunInOrderAndSendNothing() throws Exception {
		Activity activity = Robolectric.buildActivity(PersonalLoanActivity.class).setup().get();
		fillPersonalForm(activity);
		// Each row sets one field bad, submits, expects its toast and then restores the good
		// value, so every toast belongs to that field alone. For example, a 16-digit id matches
		// neither the 18-digit nor the 15-digit form.
		Object[][] cases = {
				{R.id.userName, " ", "张三", "请输入您的姓名"},
				{R.id.id_num, "1101011990030712", "11010119900307123X", "请正确输入身份证号码"},
				{R.id.phoneNumber, "23912345678", "13912345678", "请正确输入联系电话(手机号)"},
				{R.id.companyPhone, "12345678", "010-12345678", "请正确输入单位电话(座机)"},
				{R.id.personal_bank_account, "622202", "6222020200112233445", "请正确输入收款账号"}};
		for (Object[] c : cases) {
			type(activity, (Integer) c[0], (String) c[1]);
			click(activity, R.id.submit_per_apply);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			type(activity, (Integer) c[0], (String) c[2]);
		}
		((Spinner) activity.findViewById(R.id.position)).setSelection(0);
		// Position 0 counts as no position chosen.
		click(activity, R.id.submit_per_apply);
		assertEquals("请选择您的职位", ShadowToast.getTextOfLatestToast());
		((Spinner) activity.findViewById(R.id.position)).setSelection(1);
		takePhoto(activity, R.id.personal_add_img);
		// All earlier cases ran with no photo yet got field toasts, so the field checks come
		// before the photo check; a single photo of the two is still refused.
		click(activity, R.id.submit_per_apply);
		assertEquals("请完整上传身份证正反面照片", ShadowToast.getTextOfLatestToast());
		// None of these refusals made a request.
		assertEquals(0, server.requestCount());
	}
}
