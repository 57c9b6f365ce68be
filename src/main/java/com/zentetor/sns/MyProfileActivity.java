package com.zentetor.sns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.RoundedAvatarDrawable;
import com.zentetor.sns.helper.StoryService;
import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import net.iharder.Base64;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyProfileActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private static final int pickPictureCode = 1;
	private static final int pickStoryCode = 2;

	private ActionBar actionBar;
	private TextView txtName;
	private TextView txtStatus;
	private ImageView imgProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getText(R.string.txt_my_profile));
		actionBar.setIcon(R.drawable.ic_action_social_person);

		txtName = (TextView) findViewById(R.id.profile_name);
		txtStatus = (TextView) findViewById(R.id.profile_status_msg);
		imgProfile = (ImageView) findViewById(R.id.profile_avatar);
		txtName.setOnClickListener(this);
		txtStatus.setOnClickListener(this);
		imgProfile.setOnClickListener(this);
		findViewById(R.id.btnMyStories).setOnClickListener(this);
		findViewById(R.id.btnPostStory).setOnClickListener(this);
		loadProfile();
	}

	private void loadProfile() {
		txtName.setText(Utils.getFullName(this));
		txtStatus.setText(Utils.getStatusMsg(this));
		Bitmap profile = Utils.getProfilePicture(this);
		if (profile != null) {
			imgProfile.setImageDrawable(new RoundedAvatarDrawable(profile));
		} else {
			imgProfile.setImageResource(R.drawable.ic_action_social_person_default);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_name:
			edit(Utils.editNameCode);
			break;
		case R.id.profile_status_msg:
			edit(Utils.editStatusCode);
			break;
		case R.id.profile_avatar:
			pickImage(pickPictureCode);
			break;
		case R.id.btnMyStories:
			Intent intent = new Intent(this, UserStoryView.class);
			intent.putExtra("userId", Utils.getUserJID(this));
			startActivity(intent);
			break;
		case R.id.btnPostStory:
			pickImage(pickStoryCode);
			break;
		}
	}

	private void edit(int requestCode) {
		Intent intent = new Intent(this, GenericEditorActivity.class);
		intent.putExtra("requestCode", requestCode);
		startActivityForResult(intent, requestCode);
	}

	private void pickImage(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == Utils.editNameCode || requestCode == Utils.editStatusCode) {
			loadProfile();
			setResult(Activity.RESULT_OK);
			return;
		}
		Bitmap bm;
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			bm = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			Toast.makeText(this, "Can not open the picture", Toast.LENGTH_LONG).show();
			return;
		}
		if (requestCode == pickStoryCode) {
			Utils.storyBm = bm;
			Utils.when = String.valueOf(System.currentTimeMillis());
			StoryService.serviceType = 1;
			startService(new Intent(this, StoryService.class));
		} else {
			new uploadPicture().execute(bm);
		}
	}

	class uploadPicture extends AsyncTask<Bitmap, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Bitmap... params) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			params[0].compress(Bitmap.CompressFormat.JPEG, 90, baos);
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("image", Base64.encodeBytes(baos.toByteArray())));
			postParameters.add(new BasicNameValuePair("userId", Utils.getUserJID(MyProfileActivity.this)));
			postParameters.add(new BasicNameValuePair("userName", Utils.getFullName(MyProfileActivity.this)));
			postParameters.add(new BasicNameValuePair("message", Utils.getStatusMsg(MyProfileActivity.this)));
			try {
				new CustomHttpClient().executeHttpPost(Url.Server + Url.Profile, postParameters);
				Utils.setProfilePicture(params[0], MyProfileActivity.this);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok) {
				loadProfile();
				setResult(Activity.RESULT_OK);
			} else {
				Toast.makeText(MyProfileActivity.this, "Error during saving data. Please check your network connection and try again.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
