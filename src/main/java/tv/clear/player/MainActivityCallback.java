/*
 * Passes activity results and loading messages back to MainActivity. Kind 2 handles the voice
 * search permission answer, other kinds open the section that a launched screen returned, and
 * onConfirm shows a status message.
 */
package tv.clear.player;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import android.view.View;

/**
 * The permission answer is ignored once the search dialog is closed. A section result needs L
 * equal to RESULT_OK and a non-null intent M. Movies and Shows both open the library, passing true
 * only for Shows, and unknown sections do nothing. A single-action message replaces the spinner
 * with the label.
 */
public final class MainActivityCallback implements ConfirmListener, ActivityResultCallback { public final int kind;public final MainActivity owner; public MainActivityCallback(MainActivity m,int k){kind=k;owner=m;}@Override public void onActivityResult(Object r){switch(kind){case 2:Boolean a=(Boolean)r;if(owner.searchDialog!=null&&owner.searchDialog.isShowing()){if(a)owner.toggleVoiceSearch();else { owner.searchDialog.setListening("Microphone access is needed for voice search. You can still use the keyboard.",false);owner.searchDialog.voiceButton.requestFocus();}}break;default:{/** Opens the section picked in the launched screen, if it returned one. */ ActivityResult result=(ActivityResult)r; Intent i=result.getData();if(result.getResultCode()==Activity.RESULT_OK&&i!=null){String s=i.getStringExtra("section"); if("TV".equals(s))owner.switchToTv();else if("Search".equals(s))owner.openSearch();else if("Sports Guide".equals(s))owner.showSportsGuide();else if("Movies".equals(s)||"Shows".equals(s))owner.openVodLibrary("Shows".equals(s));else if("Recordings".equals(s))owner.openCatchUp(null);else if("Settings".equals(s))owner.showSettingsMenu();}}}} @Override public void onConfirm(String message,boolean singleAction){if(singleAction){owner.spinner.setVisibility(View.GONE);owner.loadingLabel.setText(message);owner.loadingLabel.setVisibility(View.VISIBLE);}else owner.showLoadingMessage(message);owner.showStatus(message);}}
